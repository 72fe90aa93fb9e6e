/*
 * Base for app parts that own one menu. initMenu binds the menu once, and getMenu returns it to
 * subclasses and callers. The two static helpers give a button or an action the shared small
 * placeholder icon.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.PlaceholderIcon;
import com.obdelio.xmledit.edit.CommandEnv;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;

/**
 * Initialization, enabling/disabling etc of menu commands of an {@link
 * App}.
 */
public abstract class AppMenuItems extends AppPartBase
{
    protected JMenu menu;

    protected AppMenuItems()
    {}

    public void initMenu(JMenu menu, CommandEnv cmdEnv)
    {
	// A second call throws, so the menu is bound at most once; cmdEnv is not used at this level
	// and is left to subclasses.
	if (this.menu != null)
	{
	    throw new IllegalStateException("menu already set to " + this.menu);
	}

	this.menu = menu;
    }

    public JMenu getMenu()
    {
	return this.menu;
    }

    /**
     * Utility method.
     */
    public static final void setNonIconic(AbstractButton button)
    {
	// The same placeholder is set for both the normal and the disabled state.
	Icon icon = PlaceholderIcon.getSmallInstance();
	button.setIcon(icon);
	button.setDisabledIcon(icon);
    }

    /**
     * Utility method.
     */
    public static final void setNonIconic(Action action)
    {
	action.putValue(Action.SMALL_ICON, 
	    PlaceholderIcon.getSmallInstance());
    }
}
