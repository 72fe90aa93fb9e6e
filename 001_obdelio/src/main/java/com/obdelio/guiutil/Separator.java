package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A thin etched line separating groups of components.
 */
public final class Separator extends JComponent {
    private final boolean horizontal;
    private final int thickness;
    private final boolean etched;
    private final int length;

    /**
     * @param horizontal if true, a horizontal line, otherwise a vertical one
     * @param thickness room taken across the line (the line is centered)
     * @param etched if true, the line is drawn in relief (two lines)
     * @param length preferred length of the line; 0 means as long as the
     * room given by the layout
     */
    public Separator(boolean horizontal, int thickness, boolean etched,
                     int length) {
        this.horizontal = horizontal;
        this.thickness = thickness;
        this.etched = etched;
        this.length = length;
    }

    public Dimension getPreferredSize() {
        return horizontal? new Dimension(length, thickness) :
            new Dimension(thickness, length);
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    protected void paintComponent(Graphics g) {
        Color bg = getParent() != null? getParent().getBackground() :
            getBackground();
        if (bg == null) {
            bg = Color.lightGray;
        }
        int w = getWidth();
        int h = getHeight();
        int lines = etched? 2 : 1;

        g.setColor(AWTUtil.toBorderColor(bg));
        if (horizontal) {
            int y = (h - lines) / 2;
            g.drawLine(0, y, w - 1, y);
            if (etched) {
                g.setColor(AWTUtil.toHighlightColor(bg));
                g.drawLine(0, y + 1, w - 1, y + 1);
            }
        } else {
            int x = (w - lines) / 2;
            g.drawLine(x, 0, x, h - 1);
            if (etched) {
                g.setColor(AWTUtil.toHighlightColor(bg));
                g.drawLine(x + 1, 0, x + 1, h - 1);
            }
        }
    }
}
