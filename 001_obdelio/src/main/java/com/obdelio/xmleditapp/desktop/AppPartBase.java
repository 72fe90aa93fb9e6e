/*
 * Default AppPart. initApp stores the app and the id in protected fields, which getApp and getId
 * return and subclasses read directly. Every notification does nothing, and
 * isEditingContextSensitive returns false until it is overridden.
 */
package com.obdelio.xmleditapp.desktop;

public abstract class AppPartBase implements AppPart
{
    protected App app;
    protected String id;

    protected AppPartBase()
    {}

    /**
     * Until this is called, getApp and getId return null; a later call simply overwrites both
     * fields.
     */
    public void initApp(App app, String id)
    {
	this.app = app;
	this.id = id;
    }

    public App getApp()
    {
	return app;
    }

    public String getId() 
    { 
	return id;
    }

    public void applyPreferences()
    {}

    public void flushPreferences()
    {}

    public void namespacePrefixesChanged()
    {}

    public void saveStateChanged()
    {}

    public void validityStateChanged()
    {}

    public void undoStateChanged()
    {}

    public void editingContextChanged()
    {}

    public boolean isEditingContextSensitive()
    {
	return false;
    }

    public void activeEditorChanged()
    {}

    public void destroyApp()
    {}
}
