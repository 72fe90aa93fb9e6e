/*
 * Wraps another header renderer so that a header label also shows a menu icon drawn at the
 * component's right edge, after a two-line divider. getButtonWidth reports how wide that area is,
 * measured from the right edge. MenuIcon sizes itself from the loaded image plus padding that is
 * scaled once and shared by every instance.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.IconResource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

final class AttributeValueHeaderRenderer implements TableCellRenderer
{
	public AttributeValueHeaderRenderer(TableCellRenderer delegate)
	{
		this.delegate = delegate;
		// The image is loaded as a resource that sits next to this class.
		menuIcon = new MenuIcon(new IconResource(AttributeValueHeaderRenderer.class,
			"attributeVisibilityMenu.png"));
	}

	public int getButtonWidth()
	{
		return menuIcon.getActiveWidth();
	}
	
	// ------------------------------------------------------------------------
    // javax.swing.table.TableCellRenderer
    // ------------------------------------------------------------------------
	
	public Component getTableCellRendererComponent(
		JTable table, Object value, boolean isSelected, boolean hasFocus, 
		int row, int column) 
	{
		Component c = delegate.getTableCellRendererComponent(table, value,
			isSelected, hasFocus, row, column);

		// Only a JLabel gets the icon; any other component is returned unchanged.
		if( c instanceof JLabel ) {
			JLabel label = (JLabel)c;
			
			label.setIcon(menuIcon);
			label.setDisabledIcon(menuIcon);
			// Putting the text before the icon keeps the header title on the left.
			label.setHorizontalTextPosition(SwingConstants.LEADING);
		}
		
		return c;
	}
	
	// ------------------------------------------------------------------------
	// Inner classes
	// ------------------------------------------------------------------------
	
	private static final class MenuIcon implements Icon 
	{
		public MenuIcon(Icon icon) 
		{
			clientIcon = icon;
			clientIconWidth = icon.getIconWidth();
			clientIconHeight = icon.getIconHeight();
			clientDisabledIcon = icon;
			
			// The padding is scaled through AWTUtil.px on first construction only; the fields are
			// static, so every later icon reuses the values.
			if( VERTICAL_PADDING == 0 ) {
				VERTICAL_PADDING = AWTUtil.px(2);
				HORIZONTAL_PADDING = AWTUtil.px(4);
				SEPARATOR_WIDTH = AWTUtil.px(2);
				SEPARATOR_GAP = AWTUtil.px(2);
			}
		}
		
		// Including icon width and horizontal padding.
		public int getActiveWidth() 
		{
			// For example, with px returning its argument and a 16-pixel image, this is 2 + 2 + 16
			// + 4 = 24.
			return SEPARATOR_WIDTH + SEPARATOR_GAP + clientIconWidth + 
				HORIZONTAL_PADDING;			
		}
		
		// ----------------------------------------------------------------
		// javax.swing.Icon
		// ----------------------------------------------------------------
		
		public int getIconWidth()
		{					
			// One more padding is added to the active width, making 28 in that example.
			return HORIZONTAL_PADDING + getActiveWidth();
		}
		
		public int getIconHeight() 
		{
			return clientIconHeight + 2*VERTICAL_PADDING;
		}
		
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			// The position comes from the component's right edge, so the x the label passes in is
			// ignored and the icon always sits at the far right.
			int splitterX = c.getWidth() - getActiveWidth();

			Color bg = c.getBackground();			
			g.setColor(AWTUtil.toBorderColor(bg));
			// A line in the border colour followed by one in the highlight colour forms the
			// divider; the gap comes next and then the image.
			g.drawLine(splitterX, y, splitterX, y + getIconHeight()-1);
			++splitterX;
			
			g.setColor(AWTUtil.toHighlightColor(bg));
			g.drawLine(splitterX, y, splitterX, y + getIconHeight()-1);
			++splitterX;
			splitterX += SEPARATOR_GAP;
			
			Icon icon = c.isEnabled() ? clientIcon : clientDisabledIcon;
			icon.paintIcon(c, g, splitterX, y + VERTICAL_PADDING);
		}		
		
		public final Icon clientIcon;
		public final int clientIconWidth;
		public final int clientIconHeight;
		public final Icon clientDisabledIcon;
		
		private static int VERTICAL_PADDING;
		private static int HORIZONTAL_PADDING;
		private static int SEPARATOR_WIDTH;
		private static int SEPARATOR_GAP;
	}	
		
	// ------------------------------------------------------------------------
    // Data
	// ------------------------------------------------------------------------
	
	public final TableCellRenderer delegate;

	private final MenuIcon menuIcon;
}
