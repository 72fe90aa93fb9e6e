/*
 * Draws diff highlights over node marks from the rectangles that NodeHighlight computes for each
 * node. A node is either outlined, with an optional texture fill, or, for "before" marks, marked
 * only by a thickened top-left corner. Settings objects are built lazily on the first getSettings
 * call and shared by all instances; only the "c" kinds carry a texture. A node drawn as one
 * rectangle is handled directly, while a node spanning several rectangles is traced into one
 * polygon by Envelope. Line width grows with the display scale through THICK_STROKE.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.NodeHighlight;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Comparator;

final class DiffNodeHighlight extends NodeHighlight implements MarkConstants
{
    /**
     * When texture is non-null, the shape is filled with it before the outline is drawn.
     * isBeforeMark replaces the whole outline with a top-left corner mark; only the "R" settings
     * set it.
     */
    public static class Settings extends NodeHighlight.Settings
    {
        public final TexturePaint texture;
        public final boolean isBeforeMark;

        public Settings(Color color, TexturePaint texture, 
            boolean isBeforeMark)
        {
            this.color = color;
            this.texture = texture;
            this.isBeforeMark = isBeforeMark;
        }
    }

    /**
     * Created only when one logical pixel maps to more than one device pixel; for example, px(1f)
     * = 2 gives a stroke 2 pixels wide. Otherwise it stays null and paint leaves the current
     * stroke untouched.
     */
    private static final BasicStroke THICK_STROKE =
        (AWTUtil.px(1f) > 1f) ? new BasicStroke(AWTUtil.px(1f)) : null;
    /**
     * Per-instance scratch objects reused on every paint call; each envelope.compute overwrites
     * points, so fill and outline must use them before the next rectangle group.
     */
    private final Envelope envelope = new Envelope();
    private final Envelope.Points points = new Envelope.Points();

    /**
     * All nine are assigned together in getSettings, which is why a null SETTINGS_aA alone is
     * taken to mean none have been built yet.
     */
    private static Settings SETTINGS_aA;
    private static Settings SETTINGS_aD;
    private static Settings SETTINGS_aa;
    private static Settings SETTINGS_ad;
    private static Settings SETTINGS_R;

    private static Settings SETTINGS_cA;
    private static Settings SETTINGS_cD;
    private static Settings SETTINGS_ca;
    private static Settings SETTINGS_cd;

    /**
     * Maps a two-letter kind (or "R") to its shared Settings, for example "cD" to COLOR_D with the
     * hatch texture; an unrecognised type returns null.
     */
    public static Settings getSettings(String type)
    {
        if (SETTINGS_aA == null)
        {
            // Type "a".

            SETTINGS_aA = new Settings(COLOR_A, null, false);
            SETTINGS_aD = new Settings(COLOR_D, null, false);
            SETTINGS_aa = new Settings(COLOR_a, null, false);
            SETTINGS_ad = new Settings(COLOR_d, null, false);

            // Type "R".

            SETTINGS_R = new Settings(COLOR_R, null, true);

            // Type "c".

            SETTINGS_cA = new Settings(COLOR_A, 
                createTexture("plusPattern.png", COLOR_A), false);
            
            SETTINGS_cD = new Settings(COLOR_D, 
                createTexture("hatchPattern.png", COLOR_D), false);

            SETTINGS_ca = new Settings(COLOR_a, 
                createTexture("plusPattern.png", COLOR_a), false);
            
            SETTINGS_cd = new Settings(COLOR_d, 
                createTexture("hatchPattern.png", COLOR_d), false);
        }

        Settings settings = null;

        if ("aA".equals(type))
            settings = SETTINGS_aA;
        else if ("aD".equals(type))
            settings = SETTINGS_aD;
        else if ("aa".equals(type))
            settings = SETTINGS_aa;
        else if ("ad".equals(type))
            settings = SETTINGS_ad;
        else if ("R".equals(type))
            settings = SETTINGS_R;
        else if ("cA".equals(type))
            settings = SETTINGS_cA;
        else if ("cD".equals(type))
            settings = SETTINGS_cD;
        else if ("ca".equals(type))
            settings = SETTINGS_ca;
        else if ("cd".equals(type))
            settings = SETTINGS_cd;

        return settings;
    }

    /**
     * Loads the named image through ImageResource with the given color and copies it into a new
     * TYPE_INT_ARGB image of the same width and height, so TexturePaint gets an image with alpha
     * whatever type the resource had.
     */
    private static TexturePaint createTexture(String fileName, Color color)
    {
        BufferedImage image = 
            ImageResource.get(DiffNodeHighlight.class, fileName, color, null);

        int width = ImageResource.getImageWidth(image);
        int height = ImageResource.getImageHeight(image);

        BufferedImage img = new BufferedImage(width, height,
            BufferedImage.TYPE_INT_ARGB);

        Graphics g = img.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();

        // The anchor rectangle starts at 0,0 with the image's own size, so tiles line up with view
        // coordinates rather than with each highlighted rectangle.
        return new TexturePaint(img, new Rectangle2D.Double(0, 0, 
            width, height));
    }

    public DiffNodeHighlight(DocumentView docView, NodeMark mark,
        Settings settings)
    {
        super(docView, mark, null, settings);
    }

    public boolean isPrintable()
    {
        return true;
    }

    /**
     * Draws nothing when the view is hiding marks. Each array in rectLists is drawn as a separate
     * shape, so a node split into several groups gets several outlines.
     */
    public void paint(Graphics graphics)
    {
        if (!docView.isShowingMarks())
            return;

        Graphics2D g2 = (Graphics2D) graphics;

        Stroke oldStroke = null;

        // The previous stroke is saved here and put back at the end so that later painting on the
        // shared Graphics is not thickened.
        if (THICK_STROKE != null)
        {
            oldStroke = g2.getStroke();
            g2.setStroke(THICK_STROKE);
        }

        g2.setColor(settings.color);

        TexturePaint texture = ((Settings) settings).texture;
        boolean isBeforeMark = ((Settings) settings).isBeforeMark;

        for (Rectangle[] rectArray : rectLists)
        {
            if (rectArray.length == 1)
            {
                // "Simple" case.

                Rectangle r = rectArray[0];

                if (isBeforeMark)
                {
                    drawTopLeftCorner(g2, r);
                }
                else
                {
                    if (texture != null)
                    {
                        // Fill the rectangle.

                        Paint oldPaint = g2.getPaint();
                        g2.setPaint(texture);
                        g2.fillRect(r.x, r.y, r.width, r.height);
                        g2.setPaint(oldPaint);
                    }

                    // Width and height are reduced by one because drawRect covers width+1 pixels;
                    // for a 10x5 rectangle at 0,0 the outline spans x 0..9 and y 0..4, staying
                    // inside r.
                    g2.drawRect(r.x, r.y, r.width-1, r.height-1);
                }
            }
            else
            {
                // Sort rectangleArray and only show the first rectangle
                // if isBeforeMark is true;

                if (isBeforeMark)
                {
                    // Sorting by y, then by x, puts the top-left-most rectangle first; for
                    // example, (10,20), (50,20) and (0,40) sort with (10,20) first. The sort
                    // reorders the inherited array in place.
                    Arrays.sort(rectArray, RECTANGLE_COMPARE);
                    drawTopLeftCorner(g2, rectArray[0]);
                }
                else
                {
                    // Envelope fills points with one polygon around all the rectangles, and both
                    // the texture fill and the outline use it.
                    envelope.compute(rectArray, rectArray.length, points);

                    if (texture != null)
                    {
                        // Fill the polygon.

                        Paint oldPaint = g2.getPaint();
                        g2.setPaint(texture);
                        g2.fillPolygon(points.x, points.y, points.count);
                        g2.setPaint(oldPaint);
                    }

                    g2.drawPolygon(points.x, points.y, points.count);
                }
            }
        }

        if (THICK_STROKE != null)
            g2.setStroke(oldStroke);
    }

    /**
     * Draws one to three nested L shapes, each starting a pixel further in but ending at the same
     * far edges. For a 10x10 rectangle at 0,0 the corners start at (0,0), (1,1) and (2,2) and
     * reach x=9 and y=9; a 6x6 rectangle gets two, and a 5x5 rectangle gets one.
     */
    private static void drawTopLeftCorner(Graphics2D g2, Rectangle r)
    {
        int w = r.width;
        int h = r.height;

        int x0 = r.x;
        int x1 = r.x + w - 1;
        int y0 = r.y;
        int y1 = r.y + h - 1;

        g2.drawLine(x0, y0, x1, y0);
        g2.drawLine(x0, y0, x0, y1);

        if (w >= 6 && h >= 6)
        {
            ++x0;
            ++y0; // x1 and y1 unchanged.

            g2.drawLine(x0, y0, x1, y0);
            g2.drawLine(x0, y0, x0, y1);

            if (w >= 9 && h >= 9)
            {
                ++x0;
                ++y0; // x1 and y1 unchanged.

                g2.drawLine(x0, y0, x1, y0);
                g2.drawLine(x0, y0, x0, y1);
            }
        }
    }

    private static class RectangleCompare implements Comparator<Rectangle>
    {
        /**
         * Orders rectangles top to bottom, then left to right. Subtracting coordinates works here
         * because screen coordinates are small enough not to overflow.
         */
        public int compare(Rectangle r1, Rectangle r2)
        {
            int diff = r1.y - r2.y;

            if (diff == 0)
                diff = r1.x - r2.x;

            return diff;
        }
    }
    private static RectangleCompare RECTANGLE_COMPARE = new RectangleCompare();
}
