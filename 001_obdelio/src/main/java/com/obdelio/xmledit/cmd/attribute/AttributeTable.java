/*
 * JTable over an AttributeTableModel that installs AttributeTableHeader and shows long values as
 * tooltips.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.util.StringUtil;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

final class AttributeTable extends JTable {
    public AttributeTable(AttributeTableModel model) {
	super(model);

	// A non-null tooltip registers the table with the tooltip manager, so
	// getToolTipText(MouseEvent) is consulted.
	setToolTipText("");
    }

    protected JTableHeader createDefaultTableHeader() {
	return new AttributeTableHeader(columnModel);
    }

    // -----

    // Shows long attribute values as a tooltip.

    public String getToolTipText(MouseEvent event) {
	int row = rowAtPoint(event.getPoint());
	if (row < 0)
	    return null;

	// -----

	AttributeTableModel model = (AttributeTableModel) getModel();
	AttributeInfo info = (AttributeInfo) model.getValueAt(row, 0);

	String text = info.value;
	if (text == null)
	    return null;

	// -----

	int n = text.length();

	// Values of up to 15 characters get no tooltip, values of up to 256 appear whole, and longer
	// ones, say 300 characters, are shortened to 256.
	if (n <= 15)
	    return null;

	if (n <= 256)
	    return text;

	return StringUtil.shortenText(text, 256);
    }
}
