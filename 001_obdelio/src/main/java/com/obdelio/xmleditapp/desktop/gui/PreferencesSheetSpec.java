package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.xmleditapp.desktop.App;

import java.util.Map;

/**
 * The specification of a {@link PreferencesSheet}, instantiated from its "class" child.
 */
final class PreferencesSheetSpec extends OpenedDocumentHookSpec
{
    public PreferencesSheetSpec()
    {
	super("preferencesSheet");
    }

    protected Map<String,GUIItemSpec> getHookSet(GUISpec gs)
    {
	return gs.preferencesSheetSet;
    }

    // Instantiation ---------------------------------------------------

    /**
     * Adds the sheet to app below the sheet named parentName (null: at top level). Returns null if
     * the class cannot be instantiated.
     */
    public PreferencesSheet createPreferencesSheet(String parentName, GUISpec gs,
						   App app)
    {
	PreferencesSheet sheet = null;

	try
	{
	    Class c = Class.forName(className);
	    sheet = (PreferencesSheet) c.getDeclaredConstructor().newInstance();
	}
	catch (Throwable e)
	{
	    cannotInstantiate(className, e, gs);
	    return null;
	}

	app.addPreferencesSheet(sheet, parentName);
	return sheet;
    }
}
