package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmledit.styled.Style;

import java.awt.Graphics;

/**
 * A box showing an image through a viewport. The viewport has a width and
 * a height of its own (in pixels or in percents of the available space),
 * or takes the size of the image. The image is scaled as specified by the
 * content width and height; a content size of type FIT or MAX is relative
 * to the viewport. The image is aligned in the viewport as specified by
 * setHAlign and setVAlign.
 * <p>
 * The image is obtained from {@link #createImageContent}, at layout time,
 * and kept until {@link #discardImageContent} is called.
 */
public abstract class AbstractImageViewport extends Box
{
    /** Horizontal alignments. */
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_CENTER = 2;
    public static final int ALIGN_RIGHT = 4;
    /** Vertical alignments. */
    public static final int ALIGN_BOTTOM = 16;
    public static final int ALIGN_MIDDLE = 32;
    public static final int ALIGN_TOP = 64;

    protected static final int FLAG_PRESERVE_ASPECT_RATIO = 0x1;
    protected static final int FLAG_SMOOTH = 0x2;

    /** FLAG_* bits; subclasses may use bits above 0x2. */
    protected int flags;

    protected double viewportWidth = -1;
    protected SizeType viewportWidthType;
    protected double viewportHeight = -1;
    protected SizeType viewportHeightType;
    protected double contentWidth;
    protected SizeType contentWidthType = SizeType.NONE;
    protected double contentHeight;
    protected SizeType contentHeightType = SizeType.NONE;
    protected int hAlign = ALIGN_LEFT;
    protected int vAlign = ALIGN_TOP;

    /** The image shown; null until the next layout. */
    protected ImageContent imageContent;
    private ImageContent previousImageContent;
    // The arguments of the last createImageContent.
    private double createdWidth, createdHeight;

    protected AbstractImageViewport(Style style)
    {
        super(style);
    }

    // ---------------------------------------------------------------------

    public void setViewportWidth(double width, SizeType type)
    {
        viewportWidth = width;
        viewportWidthType = type;
        discardImageContent();
    }

    public void setViewportHeight(double height, SizeType type)
    {
        viewportHeight = height;
        viewportHeightType = type;
        discardImageContent();
    }

    public void setContentWidth(double width, SizeType type)
    {
        contentWidth = width;
        contentWidthType = (type == null) ? SizeType.NONE : type;
        discardImageContent();
    }

    public void setContentHeight(double height, SizeType type)
    {
        contentHeight = height;
        contentHeightType = (type == null) ? SizeType.NONE : type;
        discardImageContent();
    }

    public void setPreserveAspectRatio(boolean preserve)
    {
        setFlag(FLAG_PRESERVE_ASPECT_RATIO, preserve);
    }

    public boolean isPreserveAspectRatio()
    {
        return (flags & FLAG_PRESERVE_ASPECT_RATIO) != 0;
    }

    public void setSmooth(boolean smooth)
    {
        setFlag(FLAG_SMOOTH, smooth);
    }

    public boolean isSmooth()
    {
        return (flags & FLAG_SMOOTH) != 0;
    }

    private void setFlag(int flag, boolean set)
    {
        if (set) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
        discardImageContent();
    }

    /**
     * Sets the horizontal alignment: ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT.
     */
    public void setHAlign(int align)
    {
        hAlign = align;
    }

    /**
     * Sets the vertical alignment: ALIGN_TOP, ALIGN_MIDDLE or ALIGN_BOTTOM.
     */
    public void setVAlign(int align)
    {
        vAlign = align;
    }

    public ImageContent getImageContent()
    {
        return imageContent;
    }

    /**
     * Forgets the image: a new one is created by the next layout.
     */
    public void discardImageContent()
    {
        if (imageContent != null) {
            previousImageContent = imageContent;
            imageContent = null;
        }
    }

    /**
     * Creates the image content, scaled as specified by width, widthType,
     * height and heightType; autoWidth (resp. autoHeight) is true when the
     * viewport has no width (resp. height) of its own. previousContent is
     * the content replaced, if any.
     */
    protected abstract ImageContent createImageContent(
        double width, SizeType widthType, double height, SizeType heightType,
        boolean autoWidth, boolean autoHeight, ImageContent previousContent)
        throws Exception;

    /**
     * Returns the image shown when createImageContent fails; null for the
     * standard error image.
     */
    protected ImageContent fallbackImageContent()
    {
        return null;
    }

    // ---------------------------------------------------------------------

    private static int resolveViewportSize(double size, SizeType type, int max)
    {
        if (type == SizeType.PIXEL && size > 0) {
            return (int) Math.rint(size);
        }
        if (type == SizeType.PERCENT && size > 0 && max > 0) {
            return (int) Math.rint(size*max/100.0);
        }
        return -1;
    }

    protected void layoutContent(int maxWidth, int maxHeight,
                                 boolean layoutChildren)
    {
        int viewWidth = resolveViewportSize(viewportWidth, viewportWidthType, maxWidth);
        int viewHeight = resolveViewportSize(viewportHeight, viewportHeightType, maxHeight);

        // A size relative to the viewport is given in pixels to the image.
        double cw = contentWidth;
        if ((contentWidthType == SizeType.FIT || contentWidthType == SizeType.MAX) &&
            cw <= 0) {
            cw = (viewWidth > 0) ? viewWidth : -1;
        }
        double ch = contentHeight;
        if ((contentHeightType == SizeType.FIT || contentHeightType == SizeType.MAX) &&
            ch <= 0) {
            ch = (viewHeight > 0) ? viewHeight : -1;
        }
        SizeType cwType = (cw < 0) ? SizeType.NONE : contentWidthType;
        SizeType chType = (ch < 0) ? SizeType.NONE : contentHeightType;

        if (imageContent != null && (cw != createdWidth || ch != createdHeight)) {
            discardImageContent();
        }
        if (imageContent == null) {
            try {
                imageContent = createImageContent(cw, cwType, ch, chType,
                                                  viewWidth < 0, viewHeight < 0,
                                                  previousImageContent);
            } catch (Exception e) {
                imageContent = null;
            }
            if (imageContent == null) {
                imageContent = fallbackImageContent();
                if (imageContent == null) {
                    imageContent = ImageContentImpl.getErrorContent();
                }
            }
            previousImageContent = null;
            createdWidth = cw;
            createdHeight = ch;
        }

        width = (viewWidth > 0) ? viewWidth : imageContent.getContentWidth();
        height = (viewHeight > 0) ? viewHeight : imageContent.getContentHeight();
        if (width <= 0) {
            width = 1;
        }
        if (height <= 0) {
            height = 1;
        }
    }

    protected void paintContent(Graphics graphics)
    {
        if (imageContent == null) {
            return;
        }
        int viewWidth = width - getFrameWidth(style);
        int viewHeight = height - getFrameHeight(style);
        int imageWidth = imageContent.getContentWidth();
        int imageHeight = imageContent.getContentHeight();

        int x;
        switch (hAlign) {
        case ALIGN_CENTER:
            x = (viewWidth - imageWidth)/2;
            break;
        case ALIGN_RIGHT:
            x = viewWidth - imageWidth;
            break;
        default:
            x = 0;
            break;
        }
        int y;
        switch (vAlign) {
        case ALIGN_MIDDLE:
            y = (viewHeight - imageHeight)/2;
            break;
        case ALIGN_BOTTOM:
            y = viewHeight - imageHeight;
            break;
        default:
            y = 0;
            break;
        }

        Graphics g = graphics.create(0, 0, viewWidth, viewHeight);
        try {
            imageContent.paintContent(g, x, y);
        } finally {
            g.dispose();
        }
    }
}
