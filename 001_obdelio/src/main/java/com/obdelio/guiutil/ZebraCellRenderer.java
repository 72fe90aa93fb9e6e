package com.obdelio.guiutil;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table cell renderer which paints the background of every other row in
 * a slightly darker color.
 */
public class ZebraCellRenderer extends DefaultTableCellRenderer {
    public ZebraCellRenderer() {}

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row, int column) {
        // DefaultTableCellRenderer keeps the background last set: reset it.
        setBackground(null);
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                                            row, column);
        if (!isSelected && (row % 2) == 1) {
            setBackground(ZebraRenderer.stripeColor(table.getBackground()));
        }
        return this;
    }
}
