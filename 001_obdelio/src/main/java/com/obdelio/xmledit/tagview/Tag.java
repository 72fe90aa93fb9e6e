/*
 * Draws an XML tag as a small outlined polygon with the tag text inside, pointed on one side to
 * show a start or an end. The constructor sets the shared pixel sizes once, layout sizes the
 * gadget from the style's font metrics, and paint builds the polygon in two static arrays, then
 * fills, outlines and labels it. Subclasses supply the text direction, which decides the pointed
 * side.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.PaintUtil;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.Styleable;
import com.obdelio.xmledit.styledgadget.TextLines;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public abstract class Tag extends Gadget implements Styleable, TextLines {
    public final String text;
    public final Style style;

    protected Tag(String text, Style style) {
        // Zero means the sizes are not yet computed; the first Tag constructed converts them to
        // pixels once for all instances.
        if (HMARGIN == 0) {
            HMARGIN = AWTUtil.px(2);
            HPAD1 = AWTUtil.px(2);
            HPAD2 = AWTUtil.px(7);
            VPAD = AWTUtil.px(2);
        }

        this.text = text;
        this.style = style;
    }

    /**
     * Empty text, text starting with '/', and the exact strings "?" and "--" count as closing
     * parts; for example "/p" is an end tag and "p" is a start tag.
     */
    public boolean isEndTag() {
        return (text.length() == 0 || text.charAt(0) == '/' ||
                "?".equals(text) || "--".equals(text));
    }

    // Styleable
    // -------------------------------------------------------------------------

    public void setStyle(Style style) {
        // Ignored.
    }

    public Style getStyle() {
        return style;
    }

    // Composite
    // -------------------------------------------------------------------------

    public boolean hasDynamicVerticalMargins() {
        return false;
    }

    public int getMarginTop() {
        return 0;
    }

    public int getMarginBottom() {
        return 0;
    }

    /**
     * Width is the margin plus both paddings plus the text width; empty text is measured as one
     * no-break space so the shape keeps a body. Height is ascent plus descent with VPAD above and
     * below.
     */
    public void layout(int availableWidth, int availableHeight, boolean full) {
        FontMetrics fm = getFontMetrics(style.fontSpec.font);

        width = HMARGIN + HPAD1 + HPAD2;
        if (text.length() == 0) {
            width += fm.charWidth('\u00A0');
        } else {
            width += fm.stringWidth(text);
        }

        height = VPAD + fm.getAscent() + fm.getDescent() + VPAD;
    }

    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        PaintUtil.configureTextRendering(g2);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);

        // In right-to-left text, start and end tag shapes are swapped.
        boolean endTag = isEndTag();
        if (getDirection() == Style.Direction.RTL) {
            endTag = !endTag;
        }

        // The margin is left out of the shape: end tags start at HMARGIN and start tags at 0, so
        // the gap sits left of an end tag and right of a start tag.
        int tagWidth = width - HMARGIN;
        int x;
        int paddingLeft;

        // End tag: pointed at mid-height on the left, with the right-hand corners cut by HPAD1.
        if (endTag) {
            x = HMARGIN;
            paddingLeft = HPAD2;

            shapeX[0] = x;
            shapeY[0] = height/2;

            shapeX[1] = x + HPAD2;
            shapeY[1] = 0;

            shapeX[2] = x + tagWidth - 1 - HPAD1;
            shapeY[2] = 0;

            shapeX[3] = x + tagWidth - 1;
            shapeY[3] = HPAD1;

            shapeX[4] = shapeX[3];
            shapeY[4] = height - 1 - HPAD1;

            shapeX[5] = shapeX[2];
            shapeY[5] = height - 1;

            shapeX[6] = shapeX[1];
            shapeY[6] = shapeY[5];
        } else {
            // Mirror image: pointed at mid-height on the right, with the left-hand corners cut by
            // HPAD1.
            x = 0;
            paddingLeft = HPAD1;

            shapeX[0] = x + HPAD1;
            shapeY[0] = 0;

            shapeX[1] = x + tagWidth - 1 - HPAD2;
            shapeY[1] = 0;

            shapeX[2] = x + tagWidth - 1;
            shapeY[2] = height/2;

            shapeX[3] = shapeX[1];
            shapeY[3] = height - 1;

            shapeX[4] = shapeX[0];
            shapeY[4] = shapeY[3];

            shapeX[5] = x;
            shapeY[5] = height - 1 - HPAD1;

            shapeX[6] = x;
            shapeY[6] = HPAD1;
        }

        Color color = style.color;
        color = AWTUtil.editHSB(color, -1, 0, 0.15f, false);

        // The fill is the grey luminance of the inverted outline color; if the edited color is
        // black, r=g=b=255 and l=rint(0.99*255)=252, a near-white fill.
        int r = 255 - color.getRed();
        int g_ = 255 - color.getGreen();
        int b = 255 - color.getBlue();
        int l = (int) Math.rint(0.21*r + 0.71*g_ + 0.07*b);

        g2.setColor(new Color(l, l, l));
        g2.fillPolygon(shapeX, shapeY, shapeX.length);

        g2.setColor(color);
        g2.drawPolygon(shapeX, shapeY, shapeX.length);

        g2.setColor(color);
        g2.setFont(style.fontSpec.font);
        // Uses the metrics of the font just set, so the baseline is VPAD plus ascent, as
        // getFirstBaseLine reports.
        g2.drawString(text, x + paddingLeft,
                      VPAD + g.getFontMetrics().getAscent());
    }

    protected Style.Direction getDirection() {
        return Style.Direction.LTR;
    }

    // TextLines
    // -------------------------------------------------------------------------

    public int getFirstBaseLine() {
        FontMetrics fm = getFontMetrics(style.fontSpec.font);
        return VPAD + fm.getAscent();
    }

    public int getLastBaseLine() {
        return getFirstBaseLine();
    }

    // Private
    // -------------------------------------------------------------------------

    private static int HMARGIN;
    private static int HPAD1;
    private static int HPAD2;
    private static int VPAD;

    /**
     * Scratch arrays shared by every Tag; paint rewrites all seven points before each use.
     */
    private static final int[] shapeX = new int[7];
    private static final int[] shapeY = new int[7];
}
