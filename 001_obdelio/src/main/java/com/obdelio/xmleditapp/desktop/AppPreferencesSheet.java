/*
 * Preferences sheet that also implements AppAware. initApp stores the app in a protected field for
 * subclasses, and destroyApp does nothing.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.PreferencesSheet;

public abstract class AppPreferencesSheet 
    extends PreferencesSheet implements AppAware
{
    protected App app;

    protected AppPreferencesSheet(String title, String icon)
    {
	super(title, icon);
    }

    // BEGIN AppAware implementation.

    public void initApp(App app)
    {
	this.app = app;
    }

    public App getApp()
    {
	return app;
    }

    public void destroyApp()
    {}

    // END AppAware implementation.
}
