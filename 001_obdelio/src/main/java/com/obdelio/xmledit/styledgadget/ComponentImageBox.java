package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.ComponentImage;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.Styleable;

import java.awt.Graphics;

/**
 * A ComponentImage painted as a CSS box: the image of the component is
 * surrounded by the background, border and padding of the style. Its base
 * lines are given by its {@link ComponentImageBoxRenderer}.
 */
public class ComponentImageBox extends ComponentImage
    implements Styleable, TextLines
{
    protected Style style;

    /**
     * Leaves style and renderer null: a subclass must call
     * {@link #initialize(Style, ComponentImageBoxRenderer)} and then
     * relayout().
     */
    protected ComponentImageBox()
    {
        super();
    }

    public ComponentImageBox(Style style, ComponentImageBoxRenderer renderer)
    {
        super();
        initialize(style, renderer);
        relayout();
    }

    protected void initialize(Style style, ComponentImageBoxRenderer renderer)
    {
        this.style = style;
        initialize(renderer);
    }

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

    public int getFirstBaseLine()
    {
        return ((ComponentImageBoxRenderer) renderer).getFirstBaseLine(this);
    }

    public int getLastBaseLine()
    {
        return ((ComponentImageBoxRenderer) renderer).getLastBaseLine(this);
    }

    protected int getTopMargin()
    {
        return style.borderWidth + style.paddingTop;
    }

    protected int getRightMargin()
    {
        return style.borderWidth + style.paddingRight;
    }

    protected int getBottomMargin()
    {
        return style.borderWidth + style.paddingBottom;
    }

    protected int getLeftMargin()
    {
        return style.borderWidth + style.paddingLeft;
    }

    protected void paintBackground(Graphics graphics)
    {
        Box.drawBackground(graphics, style, width, height);
        Box.drawBorder(graphics, style, width, height);
    }
}
