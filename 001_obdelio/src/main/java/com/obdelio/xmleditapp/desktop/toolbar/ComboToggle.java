package com.obdelio.xmleditapp.desktop.toolbar;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.xmledit.styled.StockImage;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A toggle button, optionally followed by a narrow button which drops down a menu. Subclasses
 * configure both buttons.
 */
public abstract class ComboToggle extends JPanel
{
    protected final JToggleButton toggleButton;
    /**
     * null unless initMenuButton was asked for a menu.
     */
    protected JButton menuButton;

    protected ComboToggle()
    {
	super(new BorderLayout());
	setOpaque(false);

	toggleButton = new JToggleButton();
	toggleButton.setFocusable(false);
	DialogUtil.setRollover(toggleButton);
	add(toggleButton, BorderLayout.CENTER);
    }

    /**
     * As wide as the buttons: a tool bar stretches a panel up to its maximum size.
     */
    public Dimension getMaximumSize()
    {
	return getPreferredSize();
    }

    /**
     * Adds the menu button when hasMenu is true. With a position, both buttons get the border of a
     * group of buttons; the menu button then closes the group on the side of the toggle.
     */
    protected void initMenuButton(boolean hasMenu, ToolPosition position)
    {
	if (hasMenu) {
	    menuButton = new JButton(new IconResource(
		StockImage.get("pop-down", getForeground())));
	    menuButton.setFocusable(false);
	    DialogUtil.setIconic(menuButton);
	    DialogUtil.setRollover(menuButton);
	    add(menuButton, BorderLayout.EAST);
	}

	if (position != null) {
	    if (menuButton == null) {
		toggleButton.setBorder(new GroupedButtonBorder(position));
	    } else {
		boolean first = (position == ToolPosition.START || 
				 position == ToolPosition.OTHER);
		boolean last = (position == ToolPosition.END || 
				position == ToolPosition.OTHER);
		toggleButton.setBorder(new GroupedButtonBorder(
		    first ? ToolPosition.START : ToolPosition.MIDDLE));
		menuButton.setBorder(new GroupedButtonBorder(
		    last ? ToolPosition.END : ToolPosition.MIDDLE));
	    }
	}
    }
}
