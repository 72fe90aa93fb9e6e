/*
 * Loads a menu bar definition from its menuBar element as an ordered list of menu names, and
 * registers it in the GUISpec's menu bar map under its name. A later definition with a merge spec,
 * taken from its attributes or from an insert child, amends the earlier one of the same name
 * instead of replacing it. createMenuBar looks each name up in the menu map when it is called, so
 * it can only use menus registered by then.
 */
package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xmleditapp.config.MergeItem;
import com.obdelio.xmleditapp.config.MergeList;
import com.obdelio.xmleditapp.config.MergeSpec;
import com.obdelio.xmleditapp.desktop.App;

import java.io.PrintWriter;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.xml.sax.Attributes;

/**
 * The specification of a menu bar.
 */
final class MenuBarSpec extends GUIItemSpec implements MergeList
{
    // Document --------------------------------------------------------

    public String name;
    public String helpId;
    public MenuRef[] menuRefs;

    /**
     * Non-null only when this definition amends an earlier one.
     */
    private MergeSpec mergeSpec;

    // Loading ---------------------------------------------------------

    public void startElement(String name, Attributes atts, GUISpec gs)
    {
	if ("menuBar".equals(name))
	{
	    // Only a spec whose systemId is still unset reads the attributes; a nested menuBar element
	    // is reported as an unknown child.
	    if (systemId == null)
	    {
		recordLocation(gs);

		this.name = getNMTOKEN(atts, "name", null);
		if (this.name == null)
		    missingOrInvalidAttribute("name", gs);

		helpId = getNMTOKEN(atts, "helpId", null);

		mergeSpec = MergeSpec.fromAttributes(atts);
		// Starts empty so that menu children can be appended to it.
		menuRefs = new MenuRef[0];
	    }
	    else
	    {
		unknownChildElement(name, gs);
	    }
	}
	else if ("insert".equals(name))
	{
	    // A second merge spec, from the attributes or from another insert, is reported but still
	    // replaces the first.
	    if (mergeSpec != null)
		multipleMergeSpecs(gs);

	    // Built from the count of menu references read so far: after two menu children this is new
	    // MergeSpec(2).
	    mergeSpec = new MergeSpec(menuRefs == null ? 0 : menuRefs.length);
	}
	else if ("menu".equals(name))
	{
	    String menuName = getNMTOKEN(atts, "name", null);
	    if (menuName == null)
		missingOrInvalidAttribute("name", gs);
	    else
		menuRefs = ArrayUtil.append(menuRefs, new MenuRef(menuName));
	}
	else
	{
	    unknownChildElement(name, gs);
	}
    }

    public void endElement(String name, char[] chars, int numChars, GUISpec gs)
    {
	if ("menuBar".equals(name))
	{
	    gs.popLoader();

	    if (this.name == null)
	    {
		invalidElement("menuBar", gs);
	    }
	    else
	    {
		Map menuBarSet = gs.menuBarSet;

		if (mergeSpec == null)
		{
		    // Without a merge spec, this definition replaces any earlier one with the same name.
		    menuBarSet.put(this.name, this);		    
		}
		else
		{
		    MenuBarSpec prev = (MenuBarSpec) menuBarSet.get(this.name);
		    if (prev == null)
		    {
			// An amendment with nothing to amend is reported and then registered as a full
			// definition.
			previousDefinitionNotFound("menuBar", this.name, gs);
			menuBarSet.put(this.name, this);
		    }
		    else
		    {
			prev.merge(this, gs);
		    }
		}
	    }
	}
    }

    // Inheritance -----------------------------------------------------

    private void merge(MenuBarSpec other, GUISpec gs)
    {
	if (other.helpId != null)
	    this.helpId = other.helpId;

	// This spec is passed in as the MergeList to change. A non-null result is error text, recorded
	// against the amending definition.
	String details = other.mergeSpec.merge(false, this, other.menuRefs);
	if (details != null)
	{
	    gs.errorList.add(GUISpec.newError(other, details));
	}
    }

    public MergeItem[] getMergeItems()
    {
	return menuRefs;
    }

    public String setMergeItems(MergeItem[] mergeItems)
    {
	// The array handed back must be a real MenuRef array, or the cast fails.
	menuRefs = (MenuRef[]) mergeItems;
	return null;
    }

    // Listing ---------------------------------------------------------

    public void list(PrintWriter out)
    {
	out.print("menuBar ");
	out.print(name);
	if (helpId != null)
	{
	    out.print(" helpId=");
	    out.print(helpId);
	}
	out.println(':');

	for (MenuRef mr : menuRefs)
	{
	    out.print("* menu ");
	    out.println(mr.name);
	}
    }

    // Instantiation ---------------------------------------------------

    public JMenuBar createMenuBar(GUISpec gs, App app)
    {
	// A bar with no menus yields null rather than an empty bar.
	if (menuRefs.length == 0)
	    return null;

	JMenuBar menuBar = new JMenuBar();
	Map menuSet = gs.menuSet;

	for (MenuRef mr : menuRefs)
	{
	    MenuSpec menu = (MenuSpec) menuSet.get(mr.name);
	    if (menu == null)
	    {
		componentNotDefined("menu", mr.name, gs);
		continue;
	    }

	    JMenu jmenu = menu.createMenu(gs, app);
	    // Unknown names are reported and skipped, and menus that come back null are left out, so
	    // the bar may hold fewer menus than menuRefs.
	    if (jmenu != null)
		menuBar.add(jmenu);
	}

	if (helpId != null)
	    app.setHelpId(menuBar, helpId);

	return menuBar;
    }
}
