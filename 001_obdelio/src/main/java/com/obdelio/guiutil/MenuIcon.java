/*
 * Paints a wrapped icon followed by a small downward triangle, both centered vertically in a
 * height that is the larger of the two. The triangle takes the component's foreground, gray when
 * the component is disabled, and black when no component is given.
 */
package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Icon of a button which pops up a menu: the client icon followed by a
 * small downward arrow.
 */
public final class MenuIcon implements Icon {
    public final Icon clientIcon;

    private final int gap;
    private final int arrowWidth;

    public MenuIcon(Icon icon) {
        clientIcon = icon;
        gap = AWTUtil.px(2);
        // An odd width gives a symmetric arrow.
        arrowWidth = (AWTUtil.px(7) / 2) * 2 + 1;
    }

    public int getIconWidth() {
        return clientIcon.getIconWidth() + gap + arrowWidth;
    }

    public int getIconHeight() {
        return Math.max(clientIcon.getIconHeight(), (arrowWidth + 1) / 2);
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        int h = getIconHeight();
        clientIcon.paintIcon(c, g, x, y + (h - clientIcon.getIconHeight()) / 2);

        Color fg = (c == null)? Color.black : c.getForeground();
        if (c != null && !c.isEnabled()) {
            fg = Color.gray;
        }
        g.setColor(fg);

        int arrowX = x + clientIcon.getIconWidth() + gap;
        // The triangle is drawn as rows, each one pixel shorter at both ends: for a width of 7 the
        // rows are 7, 5, 3 and 1 pixels long, a height of (7+1)/2 = 4, with the point on the
        // middle column.
        int arrowHeight = (arrowWidth + 1) / 2;
        int arrowY = y + (h - arrowHeight) / 2;
        for (int i = 0; i < arrowHeight; ++i) {
            g.drawLine(arrowX + i, arrowY + i, arrowX + arrowWidth - 1 - i,
                       arrowY + i);
        }
    }
}
