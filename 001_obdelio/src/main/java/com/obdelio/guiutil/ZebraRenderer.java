package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * A list cell renderer which paints the background of every other row in a
 * slightly darker color, making long lists easier to read.
 */
public class ZebraRenderer extends DefaultListCellRenderer {
    public ZebraRenderer() {}

    public Component getListCellRendererComponent(JList<?> list, Object value,
                                                  int index, boolean selected,
                                                  boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, selected,
                                           cellHasFocus);
        if (!selected && index >= 0 && (index % 2) == 1) {
            setBackground(stripeColor(list.getBackground()));
        }
        return this;
    }

    /**
     * Returns the background of odd rows for the specified background.
     */
    public static Color stripeColor(Color background) {
        if (background == null) {
            background = Color.white;
        }
        float[] hsb = Color.RGBtoHSB(background.getRed(),
                                     background.getGreen(),
                                     background.getBlue(), null);
        // Darken light backgrounds, lighten dark ones.
        float b = (hsb[2] > 0.5f)? hsb[2] - 0.05f : hsb[2] + 0.08f;
        return Color.getHSBColor(hsb[0], hsb[1], b);
    }
}
