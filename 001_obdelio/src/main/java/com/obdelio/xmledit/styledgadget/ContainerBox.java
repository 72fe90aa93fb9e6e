package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.Styleable;
import com.obdelio.xmledit.styled.Styled;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A container painted as a CSS box: background, border and padding around
 * its children. {@link #layoutContent} positions the children relative to
 * the top left corner of the content; {@link #layout} then moves them
 * inside the border and padding.
 */
public abstract class ContainerBox extends GadgetContainer implements Styleable
{
    protected Style style;

    /**
     * The maximum size of the content given by the last layout, which is
     * also the size within which the children have been laid out;
     * Integer.MIN_VALUE before the first layout.
     */
    protected int contentMaxWidth = Integer.MIN_VALUE;
    protected int contentMaxHeight = -1;

    protected ContainerBox()
    {
        this(Box.DEFAULT_STYLE);
    }

    protected ContainerBox(Style style)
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

    public Gadget getChild(int index)
    {
        return children[index];
    }

    // ---------------------------------------------------------------------
    // Layout and paint
    // ---------------------------------------------------------------------

    public void layout(int maxWidth, int maxHeight, boolean layoutChildren)
    {
        int frameWidth = Box.getFrameWidth(style);
        int frameHeight = Box.getFrameHeight(style);
        contentMaxWidth = Box.shrink(maxWidth, frameWidth);
        contentMaxHeight = Box.shrink(maxHeight, frameHeight);

        if (children.length == 0) {
            layoutEmptyContent(contentMaxWidth, contentMaxHeight);
        } else {
            layoutContent(contentMaxWidth, contentMaxHeight, layoutChildren);

            int dx = style.borderWidth + style.paddingLeft;
            int dy = style.borderWidth + style.paddingTop;
            for (Gadget child : children) {
                child.x += dx;
                child.y += dy;
            }
        }

        width += frameWidth;
        height += frameHeight;
    }

    /**
     * Positions the children (laid out again first if layoutChildren is
     * true) and sets width and height to the size of the content.
     */
    protected abstract void layoutContent(int maxWidth, int maxHeight,
                                          boolean layoutChildren);

    /**
     * Sets the size of the content of a box having no children: the size
     * of an empty text, as wide as maxWidth if positive.
     */
    protected void layoutEmptyContent(int maxWidth, int maxHeight)
    {
        Dimension size = Box.getEmptyContentSize(this, style);
        width = (maxWidth > 0) ? maxWidth : size.width;
        height = size.height;
    }

    public void paint(Graphics graphics)
    {
        Box.drawBackground(graphics, style, width, height);
        Box.drawBorder(graphics, style, width, height);

        if (children.length == 0) {
            int dx = style.borderWidth + style.paddingLeft;
            int dy = style.borderWidth + style.paddingTop;
            graphics.translate(dx, dy);
            try {
                paintEmptyContent(graphics);
            } finally {
                graphics.translate(-dx, -dy);
            }
        } else {
            super.paint(graphics);
        }
    }

    /**
     * Paints the content of a box having no children.
     */
    protected void paintEmptyContent(Graphics graphics)
    {
        Box.drawEmptyTextContent(graphics, style,
                                 width - Box.getFrameWidth(style),
                                 height - Box.getFrameHeight(style));
    }

    /**
     * The width of the content less the horizontal margins of child; the
     * height is not constrained.
     */
    public void getSizeConstraints(Gadget child, Dimension constraints)
    {
        if (contentMaxWidth == Integer.MIN_VALUE) {
            Box.getContentSizeConstraints(this, style, constraints);
        } else {
            constraints.width = contentMaxWidth;
        }
        constraints.width = getChildMaxWidth(child, constraints.width);
        constraints.height = -1;
    }

    /**
     * Returns maxWidth less the horizontal margins of child (at least 1),
     * or maxWidth if not positive.
     */
    protected static int getChildMaxWidth(Gadget child, int maxWidth)
    {
        if (maxWidth <= 0 || !(child instanceof Styled)) {
            return maxWidth;
        }
        Style childStyle = ((Styled) child).getStyle();
        if (childStyle.marginLeft > 0) {
            maxWidth -= childStyle.marginLeft;
        }
        if (childStyle.marginRight > 0) {
            maxWidth -= childStyle.marginRight;
        }
        return (maxWidth <= 0) ? 1 : maxWidth;
    }
}
