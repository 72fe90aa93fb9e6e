/*
 * Table header whose right end of the value column acts as a button. Pressing there opens a popup
 * with one checkbox per attribute-visibility category of the current element. Toggling a checkbox
 * flips that category's visibility and has the model reload the element with resetElement. The
 * button width is read lazily from the value column's header renderer, which must be an
 * AttributeValueHeaderRenderer, and is then cached. The tooltip uses the same hit region.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.edit.NamedItemVisibility;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

final class AttributeTableHeader
    extends JTableHeader
    implements MouseListener
{
    private int buttonWidth;

    public AttributeTableHeader(TableColumnModel cm) {
	super(cm);

	setToolTipText("");

	// Stays negative until buttonWidth() first reads the renderer; the value is then kept.
	buttonWidth = -1; // Not known yet.

	addMouseListener(this);
    }

    public String getToolTipText(MouseEvent event) {
	Rectangle rect = getHeaderRect(1);

	// Example: a value column at x 100 with width 200 and a 20-pixel button gives a hit region
	// starting at x 280.
	if (event.getX() >= rect.x + rect.width - buttonWidth())
	    return DialogUtil.multiLineToHTML(Msg.msg("ATH.menuToolTip"));
	return null;
    }

    private int buttonWidth() {
	if (buttonWidth < 0) {
	    TableColumn column = getColumnModel().getColumn(1);
	    AttributeValueHeaderRenderer renderer = (AttributeValueHeaderRenderer)
		column.getHeaderRenderer();

	    buttonWidth = renderer.getButtonWidth();
	}
	return buttonWidth;
    }

    // -----

    // MouseListener

    public void mousePressed(MouseEvent event) {
	Rectangle rect = getHeaderRect(1);

	// Only presses open the menu; the other mouse callbacks are empty.
	if (event.getX() >= rect.x + rect.width - buttonWidth()) {
	    // Button has been clicked.

	    showMenu(rect);
	}
    }

    public void mouseReleased(MouseEvent event) {
    }

    public void mouseClicked(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    private void showMenu(Rectangle rect) {
        final AttributeTableModel model = (AttributeTableModel) 
            getTable().getModel();

        final Element element = model.getElement();
        if (element == null)
            return;
        
        AttributeVisibility visibility =
            AttributeVisibility.getAttributeVisibility(element);
        // No menu is shown when there is no element, no visibility data or no category.
        if (visibility == null || visibility.categories.length == 0)
            return;
        
        // -----
        
        JPopupMenu menu = new JPopupMenu();
        
        for (final NamedItemVisibility.Category category:
		 visibility.categories) {
            String label = Msg.msg("ATH.menuItem", category.getLabel());
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(label, 
                category.isVisible());

            item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        category.setVisible(! category.isVisible(),
                            element);
                        model.resetElement();
                    }
                });

            menu.add(item);
        }
        
        // -----
        
        Dimension size = menu.getPreferredSize();
        // Aligns the menu's right edge with the column's right edge, just below the header.
        menu.show(this, 
            rect.x + rect.width - size.width, rect.height);
    }
}
