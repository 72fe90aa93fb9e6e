package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.Ribbon;
import com.obdelio.xmledit.edit.CommandEnv;

/**
 * Initialization, enabling/disabling etc of ribbon commands of an {@link
 * App}.
 *
 * @see AppMenuItems
 */
public abstract class AppRibbonItems extends AppPartBase
{
    protected Ribbon ribbon;

    protected AppRibbonItems()
    {}

    public void initRibbon(Ribbon ribbon, CommandEnv cmdEnv)
    {
	// The ribbon can be set only once. A second call throws IllegalStateException, even with the
	// same ribbon.
	if (this.ribbon != null)
	{
	    throw new IllegalStateException("ribbon already set to " + this.ribbon);
	}

	this.ribbon = ribbon;
    }

    public Ribbon getRibbon()
    {
	return this.ribbon;
    }
}
