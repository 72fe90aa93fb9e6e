/*
 * Shows an AWT component wrapped in the background, border and padding of a Style. The wrapper's
 * inner margins are the border width plus each side's padding, while getMarginTop and
 * getMarginBottom return the style's outer margins for the container. Painting reuses Box's static
 * background and border helpers.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.ComponentWrapper;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.Styleable;

import java.awt.Component;
import java.awt.Graphics;

/**
 * A ComponentWrapper painted as a CSS box: the wrapped component is
 * surrounded by the background, border and padding of the style.
 */
public class ComponentBox extends ComponentWrapper implements Styleable
{
    protected Style style;

    public ComponentBox(Style style, Component component)
    {
        super();
        // style is set before initialize and relayout because the margin getters and
        // paintBackground read it.
        this.style = style;
        initialize(component);
        relayout();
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

    /**
     * The border is counted once per side here, matching Box.getFrameWidth, which counts it twice
     * in total.
     */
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
