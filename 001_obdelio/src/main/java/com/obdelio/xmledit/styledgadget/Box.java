package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.BackgroundImage;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.Styleable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * A gadget painted as a CSS box: background, border and padding around a
 * content which is laid out by {@link #layoutContent} and painted by
 * {@link #paintContent}. The margins are not part of the gadget: they are
 * taken into account by the container of the box.
 */
public abstract class Box extends Gadget implements Styleable
{
    /**
     * The style used when none is specified: default font, black on no
     * background, no margin, border or padding.
     */
    public static final Style DEFAULT_STYLE = new Style();

    protected Style style;

    protected Box()
    {
        this(DEFAULT_STYLE);
    }

    protected Box(Style style)
    {
        this.style = style;
    }

    // ---------------------------------------------------------------------
    // Styleable
    // ---------------------------------------------------------------------

    public void setStyle(Style style)
    {
        this.style = style;
    }

    public Style getStyle()
    {
        return style;
    }

    public boolean hasDynamicVerticalMargins()
    {
        return false;
    }

    public int getMarginTop()
    {
        return style.marginTop;
    }

    public int getMarginBottom()
    {
        return style.marginBottom;
    }

    // ---------------------------------------------------------------------
    // Layout and paint
    // ---------------------------------------------------------------------

    /**
     * Lays out the content within the space left by the border and
     * padding, then adds them to the size of the content.
     */
    public void layout(int maxWidth, int maxHeight, boolean layoutChildren)
    {
        int frameWidth = getFrameWidth(style);
        int frameHeight = getFrameHeight(style);

        layoutContent(shrink(maxWidth, frameWidth), shrink(maxHeight, frameHeight),
                      layoutChildren);

        width += frameWidth;
        height += frameHeight;
    }

    /**
     * Sets width and height to the size of the content, which must fit in
     * maxWidth x maxHeight when these are positive.
     */
    protected abstract void layoutContent(int maxWidth, int maxHeight,
                                          boolean layoutChildren);

    /**
     * Paints the background and the border, then the content, the origin
     * moved to the top left corner of the content.
     */
    public void paint(Graphics graphics)
    {
        drawBackground(graphics, style, width, height);
        drawBorder(graphics, style, width, height);

        int dx = style.borderWidth + style.paddingLeft;
        int dy = style.borderWidth + style.paddingTop;
        graphics.translate(dx, dy);
        try {
            paintContent(graphics);
        } finally {
            graphics.translate(-dx, -dy);
        }
    }

    protected abstract void paintContent(Graphics graphics);

    // ---------------------------------------------------------------------
    // Helpers shared by the styled gadgets
    // ---------------------------------------------------------------------

    static int shrink(int max, int frame)
    {
        if (max <= 0) {
            return max;
        }
        max -= frame;
        return (max <= 0) ? 1 : max;
    }

    static int getFrameWidth(Style style)
    {
        return 2*style.borderWidth + style.paddingLeft + style.paddingRight;
    }

    static int getFrameHeight(Style style)
    {
        return 2*style.borderWidth + style.paddingTop + style.paddingBottom;
    }

    /**
     * Returns in constraints the maximum size of the content of box (a
     * gadget having style): the constraints given by its parent, less the
     * border and padding; -1 when unconstrained.
     */
    public static void getContentSizeConstraints(Gadget box, Style style,
                                                 Dimension constraints)
    {
        if (box.parent == null) {
            constraints.width = -1;
            constraints.height = -1;
        } else {
            box.parent.getSizeConstraints(box, constraints);
        }
        constraints.width = shrink(constraints.width, getFrameWidth(style));
        constraints.height = shrink(constraints.height, getFrameHeight(style));
    }

    /**
     * Returns the size of an empty text drawn with style by gadget: one line
     * high and a few pixels wide, so that the caret can be put there.
     */
    public static Dimension getEmptyContentSize(Gadget gadget, Style style)
    {
        FontMetrics metrics = gadget.getFontMetrics(style.fontSpec.font);
        int height = (int) (0.5 + metrics.getHeight()*style.lineHeight);
        int width = Math.max(2, metrics.charWidth('n')/2);
        return new Dimension(width, height);
    }

    /**
     * Marks an empty text of size width x height by a light vertical bar.
     */
    public static void drawEmptyTextContent(Graphics graphics, Style style,
                                            int width, int height)
    {
        Color color = (style.color == null) ? Color.black : style.color;
        graphics.setColor(new Color(color.getRed(), color.getGreen(),
                                    color.getBlue(), 64));
        graphics.fillRect(0, 1, Math.max(1, width/2), Math.max(1, height - 2));
    }

    /**
     * Fills the width x height rectangle with the background color and
     * background paint (gradient, image) of style.
     */
    public static void drawBackground(Graphics graphics, Style style,
                                      int width, int height)
    {
        if (style.backgroundColor != null) {
            graphics.setColor(style.backgroundColor);
            graphics.fillRect(0, 0, width, height);
        }

        if (style.backgroundPaint != null) {
            Paint paint = style.backgroundPaint.getPaint(width, height);
            if (paint != null && graphics instanceof Graphics2D) {
                Graphics2D g2 = (Graphics2D) graphics;
                Paint savedPaint = g2.getPaint();
                g2.setPaint(paint);
                g2.fillRect(0, 0, width, height);
                g2.setPaint(savedPaint);
            } else if (style.backgroundPaint instanceof BackgroundImage) {
                Rectangle clip = graphics.getClipBounds();
                if (clip == null) {
                    clip = new Rectangle(0, 0, width, height);
                }
                ((BackgroundImage) style.backgroundPaint).paint(
                    graphics, width, height, clip.x, clip.y, clip.width, clip.height);
            }
        }
    }

    /**
     * Draws the four sides of the border of style around the width x height
     * rectangle.
     */
    public static void drawBorder(Graphics graphics, Style style,
                                  int width, int height)
    {
        int bw = style.borderWidth;
        if (bw <= 0) {
            return;
        }

        drawSide(graphics, style.borderTopStyle, style.borderTopColor, bw,
                 0, 0, width, bw, true, true);
        drawSide(graphics, style.borderBottomStyle, style.borderBottomColor, bw,
                 0, height - bw, width, bw, true, false);
        drawSide(graphics, style.borderLeftStyle, style.borderLeftColor, bw,
                 0, 0, bw, height, false, true);
        drawSide(graphics, style.borderRightStyle, style.borderRightColor, bw,
                 width - bw, 0, bw, height, false, false);
    }

    private static void drawSide(Graphics graphics, Style.BorderStyle borderStyle,
                                 Color color, int bw, int x, int y, int w, int h,
                                 boolean horizontal, boolean topLeft)
    {
        if (borderStyle == null || borderStyle == Style.BorderStyle.NONE ||
            borderStyle == Style.BorderStyle.HIDDEN || w <= 0 || h <= 0) {
            return;
        }
        if (color == null) {
            color = Color.black;
        }

        switch (borderStyle) {
        case INSET:
        case GROOVE:
            color = topLeft ? color.darker() : color.brighter();
            break;
        case OUTSET:
        case RIDGE:
            color = topLeft ? color.brighter() : color.darker();
            break;
        case GRIDLINE:
            color = Color.lightGray;
            break;
        default:
            break;
        }
        graphics.setColor(color);

        switch (borderStyle) {
        case DOTTED:
        case DASHED:
            if (graphics instanceof Graphics2D) {
                Graphics2D g2 = (Graphics2D) graphics;
                Stroke savedStroke = g2.getStroke();
                float dash = (borderStyle == Style.BorderStyle.DOTTED) ? bw : 3*bw;
                g2.setStroke(new BasicStroke(bw, BasicStroke.CAP_BUTT,
                                             BasicStroke.JOIN_MITER, 10.0f,
                                             new float[] { dash, dash }, 0.0f));
                if (horizontal) {
                    g2.drawLine(x, y + bw/2, x + w - 1, y + bw/2);
                } else {
                    g2.drawLine(x + bw/2, y, x + bw/2, y + h - 1);
                }
                g2.setStroke(savedStroke);
                return;
            }
            break;
        case DOUBLE:
            if (bw >= 3) {
                int third = bw/3;
                if (horizontal) {
                    graphics.fillRect(x, y, w, third);
                    graphics.fillRect(x, y + bw - third, w, third);
                } else {
                    graphics.fillRect(x, y, third, h);
                    graphics.fillRect(x + bw - third, y, third, h);
                }
                return;
            }
            break;
        default:
            break;
        }
        graphics.fillRect(x, y, w, h);
    }
}
