package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xmleditapp.desktop.App;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/*-[
specification:
preferencesSheets
	| @name
	  [@label]
	  (preferencesSheet | preferencesSheets)*
]-*/
/**
 * A list of preferences sheets. With a label, the list is a sheet of its own under which the
 * listed sheets are shown; without one, the listed sheets are added where the list is.
 */
final class PreferencesSheetsSpec extends GUIItemSpec
{
    public String name;
    public String label;
    public Ref[] sheets;

    /**
     * A reference to a preferencesSheet or, when nested is true, to a preferencesSheets.
     */
    public static final class Ref
    {
	public final String name;
	public final boolean nested;

	public Ref(String name, boolean nested)
	{
	    this.name = name;
	    this.nested = nested;
	}
    }

    // Number of nested preferencesSheets references started and not yet ended.
    private int depth;

    // True while this list is creating the sheets of a nested list.
    private boolean creating;

    public void startElement(String elementName, Attributes atts, GUISpec gs)
    {
	if ("preferencesSheets".equals(elementName) && systemId == null)
	{
	    recordLocation(gs);

	    name = getNMTOKEN(atts, "name", null);
	    if (name == null)
		missingOrInvalidAttribute("name", gs);

	    label = getNonEmptyToken(atts, "label", null);
	    sheets = new Ref[0];
	}
	else if ("preferencesSheet".equals(elementName) ||
		 "preferencesSheets".equals(elementName))
	{
	    boolean nested = "preferencesSheets".equals(elementName);
	    if (nested)
		++depth;

	    String sheetName = getNMTOKEN(atts, "name", null);
	    if (sheetName == null)
		missingOrInvalidAttribute("name", gs);
	    else
		sheets = ArrayUtil.append(sheets, new Ref(sheetName, nested));
	}
	else
	{
	    unknownChildElement(elementName, gs);
	}
    }

    public void endElement(String elementName, char[] chars, int length,
			   GUISpec gs)
    {
	if (!"preferencesSheets".equals(elementName))
	    return;

	// The end tag of a nested reference only closes that reference.
	if (depth > 0)
	{
	    --depth;
	}
	else
	{
	    gs.popLoader();

	    if (name == null)
		invalidElement("preferencesSheets", gs);
	    else
		gs.preferencesSheetsSet.put(name, this);
	}
    }

    public void translate(Map<String,String> map)
    {
	String translation = (label == null) ? null : map.get(label);
	if (translation != null)
	    label = translation;
    }

    public void list(PrintWriter out)
    {
	out.print("preferencesSheets ");
	out.print(name);
	if (label != null)
	{
	    out.print(" label=");
	    out.print(label);
	}
	out.println(':');

	for (Ref ref : sheets)
	{
	    out.print(ref.nested ? "* preferencesSheets " : "* preferencesSheet ");
	    out.println(ref.name);
	}
    }

    /**
     * Adds the listed sheets to app, below the sheet named parentName (null: at top level).
     */
    public void createPreferencesSheets(String parentName, GUISpec gs, App app)
    {
	if (label != null)
	{
	    app.addPreferencesSheet(new PreferencesSheet(name, label), parentName);
	    parentName = name;
	}

	for (Ref ref : sheets)
	{
	    String sheetName = ref.name;

	    if (ref.nested)
	    {
		PreferencesSheetsSpec spec =
		    (PreferencesSheetsSpec) gs.preferencesSheetsSet.get(sheetName);
		// A list that refers to itself, directly or through further lists, is skipped.
		if (spec == null || spec == this || spec.creating)
		    componentNotDefined("preferencesSheets", sheetName, gs);
		else
		{
		    creating = true;
		    try
		    {
			spec.createPreferencesSheets(parentName, gs, app);
		    }
		    finally
		    {
			creating = false;
		    }
		}
	    }
	    else
	    {
		PreferencesSheetSpec spec =
		    (PreferencesSheetSpec) gs.preferencesSheetSet.get(sheetName);
		if (spec == null)
		    componentNotDefined("preferencesSheet", sheetName, gs);
		else
		    spec.createPreferencesSheet(parentName, gs, app);
	    }
	}
    }
}
