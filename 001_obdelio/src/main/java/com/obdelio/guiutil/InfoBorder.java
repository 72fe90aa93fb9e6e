package com.obdelio.guiutil;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * The look of read-only text fields which display information, such as a
 * status: no bevel, a thin line border and the panel background.
 */
public final class InfoBorder
{
    private InfoBorder() {}

    public static void configureField(JTextField field)
    {
        field.setEditable(false);
        field.setBackground(UIManager.getColor("Panel.background"));
        Border line = BorderFactory.createLineBorder(
            AWTUtil.toBorderColor(field.getBackground()));
        field.setBorder(BorderFactory.createCompoundBorder(
            line, DialogUtil.pxEmptyBorder(1, 2, 1, 2)));
    }
}
