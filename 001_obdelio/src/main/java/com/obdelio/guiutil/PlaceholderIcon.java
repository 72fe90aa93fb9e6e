package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon which paints nothing: it just takes room, for example to align
 * the text of menu items or list cells which have no icon.
 */
public final class PlaceholderIcon implements Icon {
    private final int width;
    private final int height;

    private static PlaceholderIcon smallInstance;

    public PlaceholderIcon(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns a shared placeholder having the size of a small (16x16,
     * scaled to the screen resolution) icon.
     */
    public static synchronized PlaceholderIcon getSmallInstance() {
        if (smallInstance == null) {
            int size = AWTUtil.px(16);
            smallInstance = new PlaceholderIcon(size, size);
        }
        return smallInstance;
    }

    public int getIconWidth() {
        return width;
    }

    public int getIconHeight() {
        return height;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {}
}
