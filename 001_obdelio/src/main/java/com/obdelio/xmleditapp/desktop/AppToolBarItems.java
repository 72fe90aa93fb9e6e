package com.obdelio.xmleditapp.desktop;

import com.obdelio.xmledit.edit.CommandEnv;

import javax.swing.JToolBar;

/**
 * Initialization, enabling/disabling etc of toolBar commands of an {@link
 * App}.
 *
 * @see AppMenuItems
 */
public abstract class AppToolBarItems extends AppPartBase
{
    protected JToolBar toolBar;

    protected AppToolBarItems()
    {}

    public void initToolBar(JToolBar toolBar, CommandEnv cmdEnv)
    {
	// The toolbar can be set only once. A second call throws IllegalStateException, even with the
	// same toolbar.
	if (this.toolBar != null)
	{
	    throw new IllegalStateException("toolBar already set to " + this.toolBar);
	}

	this.toolBar = toolBar;
    }

    public JToolBar getToolBar()
    {
	return this.toolBar;
    }
}
