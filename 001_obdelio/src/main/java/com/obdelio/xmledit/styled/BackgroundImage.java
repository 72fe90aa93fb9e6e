package com.obdelio.xmledit.styled;

import com.obdelio.guiutil.ImageResource;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A {@link BackgroundPaint} based on a background image with associated positioning and repeat settings.
 * <p>
 * This class is used to represent a single background image specified via CSS property <span class="cssprop">background-image</span> and its associated properties <span class="cssprop">background-position, background-repeat</span>.
 *
 */
public final class BackgroundImage implements BackgroundPaint, Cloneable {
    /**
     * Repeat modes for a background image. toString() yields the matching CSS background-repeat
     * keyword.
     */
    public enum Repeat {
        NO,
        X,
        Y,
        XY;

        /**
         * Returns the String representation of this Repeat.
         * <p>
         * The value is suitable for use in various CSS properties, e.g. <span class="cssprop">background-repeat</span>.
         *
         * @return A String representation of this Repeat.
         */
        public String toString() {
            switch (this) {
            case NO:
                return "no-repeat";
            case X:
                return "repeat-x";
            case Y:
                return "repeat-y";
            case XY:
                return "repeat";
            default:
                return "???";
            }
        }
    }

    /** Underlying image upon which this BackgroundImage is based. */
    public final Image image;

    /** Specification from which <i>image</i> was obtained. */
    public final String imageSpec;

    /** Horizontal position of <i>image</i>. */
    public final int xPos;

    /** True when <i>xPos</i> is a percentage. */
    public final boolean xPercent;

    /** Vertical position of <i>image</i>. */
    public final int yPos;

    /** True when <i>yPos</i> is a percentage. */
    public final boolean yPercent;

    /** Identifies how <i>image</i> is repeated, if at all. */
    public Repeat repeat;

    /** Width of <i>image</i>. */
    private final int imageW; // pixels.

    /** Height of <i>image</i>. */
    private final int imageH; // pixels.

    /**
     * Texture paint based on <i>image</i>.
     *
     * Created only when the repeat mode is XY, the image is a BufferedImage,
     * and the position of the image is (0, 0).
     */
    private final TexturePaint texturePaint; // may be null.

    /**
     * Creates a BackgroundImage.
     *
     * @param image A background image.
     * @param imageSpec Specification from which <i>image</i> was obtained.
     * @param xPos Horizontal position.
     * @param xPercent True when <i>xPos</i> is a percentage.
     * @param yPos Vertical position.
     * @param yPercent True when <i>yPos</i> is a percentage.
     * @param repeat Identifies how <i>image</i> is repeated, if at all.
     */
    public BackgroundImage(Image image, String imageSpec,
                           int xPos, boolean xPercent, int yPos, boolean yPercent, Repeat repeat) {

        // A TexturePaint always tiles from the origin, so it can stand in for paint() only when
        // tiling both ways from position (0, 0). A percentage position of 0 also qualifies,
        // because it resolves to 0.
        boolean textured =
            repeat == Repeat.XY &&
            (xPos == 0 && yPos == 0) &&
            image instanceof BufferedImage;

        // This must happen before imageW and imageH are read, so that the tile size matches the
        // image actually stored in this.image.
        if (textured && ImageResource.isDoubleSizeImage(image))
            image = ImageResource.downscaleDoubleSizeImage(image);

        this.image = image;
        this.imageSpec = imageSpec;
        this.xPos = xPos;
        this.xPercent = xPercent;
        this.yPos = yPos;
        this.yPercent = yPercent;
        // texturePaint reflects the repeat mode passed here. Assigning repeat later does not
        // recompute it.
        this.repeat = repeat;

        // These sizes are read after the image may have been replaced above.
        imageW = ImageResource.getImageWidth(image);
        imageH = ImageResource.getImageHeight(image);

        if (textured) {
            // The anchor is the image's own size at the origin, so tiles repeat every imageW x
            // imageH pixels starting at (0, 0).
            texturePaint = new TexturePaint((BufferedImage) image,
                  new Rectangle2D.Float(0, 0, imageW, imageH));
        } else {
            texturePaint = null;
        }
    }

    // ---

    @Override
    public int hashCode() {
        // The image itself is not hashed, only its spec and position. A null spec contributes 0.
        return (imageSpec == null ? 0 : imageSpec.hashCode()) ^
            xPos ^ (xPercent ? 1 : 0) ^ yPos ^ (yPercent ? 1 : 0) ^ repeat.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof BackgroundImage))
            return false;

        BackgroundImage o = (BackgroundImage) other;

        // Without a spec on both sides, the two images cannot be compared, so they are reported as
        // unequal.
        if (imageSpec == null || o.imageSpec == null) {
            // Can't tell.
            return false;
        }

        return imageSpec.equals(o.imageSpec) &&
            xPos == o.xPos &&
            xPercent == o.xPercent &&
            yPos == o.yPos &&
            yPercent == o.yPercent &&
            repeat == o.repeat;
    }

    /**
     * Returns a String representation of this BackgroundImage.
     * <p>
     * The value returned by this method is mostly useful for debugging.
     *
     * @return A String representation of this BackgroundImage.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("BackgroundImage[image=");
        if (imageSpec != null) {
            sb.append('"');
            sb.append(imageSpec);
            sb.append('"');
        } else {
            sb.append("(unknown location)");
        }

        sb.append(", xPos=");
        sb.append(xPos);
        sb.append(", xPercent=");
        sb.append(xPercent);

        sb.append(", yPos=");
        sb.append(yPos);
        sb.append(", yPercent=");
        sb.append(yPercent);

        sb.append(", repeat=");
        sb.append(repeat);
        sb.append(']');

        return sb.toString();
    }

    // ---

    @Override
    public Paint getPaint(int w, int h) {
        // This is null unless the texture case applied in the constructor. Callers then have to
        // fall back to paint(). w and h are ignored.
        return texturePaint;
    }

    // ---

    public void paint(Graphics g, int w, int h, int clipX, int clipY, int clipW, int clipH) {
        // A percentage places the image within the free space, w - imageW. For example, w=300,
        // imageW=100 and xPos=50 give 50*200/100 = 100, which centers the image. If the image is
        // larger than the area, the offset is negative.
        final int x0 = (xPercent ? (xPos * (w - imageW) / 100) : xPos);
        final int y0 = (yPercent ? (yPos * (h - imageH) / 100) : yPos);

        int x;
        int y;

        switch (repeat) {
        case X:
            // A horizontal strip is drawn only if its single row crosses the clip vertically.
            if (! (y0 < clipY + clipH && y0 + imageH > clipY)) {
                // Repeated image does not show.
                break;
            }
            {
                int x1 = x0;

                // This aligns x1 on the tile grid through x0, at or just left of clipX. For
                // example, x0=10, imageW=100 and clipX=250 give x1=210, while x0=300 gives x1=200.
                if (x0 < clipX) {
                    // Move to the right of clipX.
                    while (x1 + imageW <= clipX)
                        x1 += imageW;
                } else {
                    // Move to the left of clipX.
                    while (x1 > clipX)
                        x1 -= imageW;
                }

                // x2 is the first grid line at or beyond the right clip edge, so the tiles from x1
                // up to x2 cover the whole clip width.
                int x2 = x1;
                while (x2 < clipX + clipW)
                    x2 += imageW;

                for (x = x1; x < x2; x += imageW)
                    ImageResource.drawImage(g, image, x, y0);
            }
            break;

        case Y:
            if (! (x0 < clipX + clipW && x0 + imageW > clipX)) {
                // Repeated image does not show.
                break;
            }
            {
                int y1 = y0;

                if (y0 < clipY) {
                    // Move to the bottom of clipY.
                    while (y1 + imageH <= clipY)
                        y1 += imageH;
                } else {
                    // Move to the top of clipY.
                    while (y1 > clipY)
                        y1 -= imageH;
                }

                int y2 = y1;
                while (y2 < clipY + clipH)
                    y2 += imageH;

                for (y = y1; y < y2; y += imageH)
                    ImageResource.drawImage(g, image, x0, y);
            }
            break;

        // Tiling both ways fills every position, so no visibility test is needed. Only the grid
        // cells crossing the clip are drawn.
        case XY:
            {
                int x1 = x0;

                if (x0 < clipX) {
                    // Move to the right of clipX.
                    while (x1 + imageW <= clipX)
                        x1 += imageW;
                } else {
                    // Move to the left of clipX.
                    while (x1 > clipX)
                        x1 -= imageW;
                }

                int x2 = x1;
                while (x2 < clipX + clipW)
                    x2 += imageW;

                int y1 = y0;

                if (y0 < clipY) {
                    // Move to the bottom of clipY.
                    while (y1 + imageH <= clipY)
                        y1 += imageH;
                } else {
                    // Move to the top of clipY.
                    while (y1 > clipY)
                        y1 -= imageH;
                }

                int y2 = y1;
                while (y2 < clipY + clipH)
                    y2 += imageH;

                for (x = x1; x < x2; x += imageW) {
                    for (y = y1; y < y2; y += imageH)
                        ImageResource.drawImage(g, image, x, y);
                }
            }
            break;
        default:
            // With no repeat, the single image is drawn only when its rectangle intersects the
            // clip.
            if (x0 < clipX + clipW && y0 < clipY + clipH &&
                x0 + imageW > clipX && y0 + imageH > clipY) {
                // The image might show.
                ImageResource.drawImage(g, image, x0, y0);
            }
            break;
        }
    }
}
