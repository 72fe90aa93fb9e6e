package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import javax.swing.Icon;

/**
 * A color swatch: a rectangle filled with the foreground color of the
 * component it is painted on (e.g. the button which has this icon), framed
 * by the border color.
 */
public class ColorIcon implements Icon
{
    private final int width;
    private final int height;
    private Color borderColor;

    public ColorIcon(int size)
    {
        this(size, size);
    }

    public ColorIcon(Dimension size)
    {
        this(size.width, size.height);
    }

    public ColorIcon(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * Sets the color of the frame. Null (the default) means gray.
     */
    public void setBorderColor(Color color)
    {
        borderColor = color;
    }

    public Color getBorderColor()
    {
        return borderColor;
    }

    public int getIconWidth()
    {
        return width;
    }

    public int getIconHeight()
    {
        return height;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        Color saved = g.getColor();
        g.setColor(c.getForeground());
        g.fillRect(x, y, width, height);
        g.setColor((borderColor != null)? borderColor : Color.GRAY);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(saved);
    }
}
