/*
 * Measures a text once with a component's font metrics, then paints it at that fixed size,
 * optionally over a filled background rectangle. setText and setPadding both recompute the cached
 * width, height and ascent, so the icon size always follows the last text and padding, and
 * paintIcon reuses those values.
 */
package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * An icon displaying a short text, with an optional background.
 */
public final class TextIcon implements Icon {
    /** The blue used for the text of stock text icons. */
    public static final Color STOCK_BLUE_FOREGROUND = new Color(0x2060C0);

    private String text;
    private final Font font;
    private final Color foreground;
    private final Color background;
    private Color disabledForeground;
    private int padding;

    /**
     * Cached by setText: width is the text width plus padding on both sides, and height is ascent
     * plus descent plus padding on both sides. For a 40-pixel-wide text with padding 3, width is
     * 46.
     */
    private int width;
    private int height;
    private int ascent;

    /**
     * @param background may be null (transparent background)
     * @param component used to measure the text
     */
    public TextIcon(String text, Font font, Color foreground,
                    Color background, Component component) {
        this.font = font;
        this.foreground = foreground;
        this.background = background;
        // padding is still 0 here, so the first measurement has no padding until setPadding is
        // called.
        setText(text, component);
    }

    public void setText(String text, Component component) {
        this.text = text;
        FontMetrics fm = component.getFontMetrics(font);
        width = fm.stringWidth(text) + 2*padding;
        ascent = fm.getAscent();
        height = ascent + fm.getDescent() + 2*padding;
    }

    public String getText() {
        return text;
    }

    /** Sets the room added on each side of the text. */
    public void setPadding(int padding, Component component) {
        this.padding = padding;
        // Remeasures the current text with the new padding; component again supplies the font
        // metrics.
        setText(text, component);
    }

    public void setDisabledForeground(Color color) {
        disabledForeground = color;
    }

    public int getIconWidth() {
        return width;
    }

    public int getIconHeight() {
        return height;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Drawing on a copy, disposed at the end, leaves the caller's color and font unchanged.
        Graphics2D g2 = (Graphics2D) g.create();
        if (background != null) {
            g2.setColor(background);
            g2.fillRect(x, y, width, height);
        }
        Color fg = foreground;
        if (c != null && !c.isEnabled() && disabledForeground != null) {
            fg = disabledForeground;
        }
        AWTUtil.setTextAntialiasing(g2);
        g2.setColor(fg);
        g2.setFont(font);
        g2.drawString(text, x + padding, y + padding + ascent);
        g2.dispose();
    }
}
