package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppMenuItems;

import java.io.PrintWriter;
import java.util.Map;

import javax.swing.JMenu;

import org.xml.sax.Attributes;

/**
 * The specification of a list of optional menu items (actually: an 
 * {@link com.obdelio.xmleditapp.desktop.AppMenuItems AppMenuItems}).
 */
final class MenuItemsSpec extends PartSpec
{
    // Document --------------------------------------------------------

    /**
     * <code>int</code> (default: -1). 
     * The expected number of menu items. When this value is not greater
     * than zero, these menu items must be the last component of their menu.
     */
    public int count = -1;

    // Construction ----------------------------------------------------

    public MenuItemsSpec()
    {
	super("menuItems");
    }

    protected Map<String,GUIItemSpec> getPartSet(GUISpec gs)
    {
	return gs.menuItemsSet;
    }

    // Loading ---------------------------------------------------------

    public void startElement(String name, Attributes atts, GUISpec gs)
    {
	// Tested before the superclass handles the element, so the check sees systemId as it was on
	// entry.
	boolean first = "menuItems".equals(name) && (systemId == null);
	
	super.startElement(name, atts, gs);
	
	if (first)
	{
	    // Accepted values are 1 to Integer.MAX_VALUE. The default -1 means these items must be the
	    // last component of their menu.
	    count = getInt(atts, "count", 1, Integer.MAX_VALUE, -1);
	}
    }

    // Listing ---------------------------------------------------------

    protected void doListAttributes(PrintWriter out)
    {
	// Only a positive count is listed, so the default -1 never appears.
	if (count > 0)
	{
	    out.print(" count=");
	    out.print(count);
	}
    }    

    // Instantiation ---------------------------------------------------

    public AppMenuItems createMenuItems(JMenu jmenu, GUISpec gs, App app)
    {
	AppMenuItems mi = null;

	// Any Throwable is reported and yields null: an unknown class, a class that is not an
	// AppMenuItems, or a failing initMenu.
	try
	{
	    Class c = Class.forName(className);
	    mi = (AppMenuItems) c.getDeclaredConstructor().newInstance();
	    mi.initMenu(jmenu, app.getCommandEnv());
	}
	catch (Throwable e)
	{
	    cannotInstantiate(className, e, gs);
	    return null;
	}

	setBeanProperties(mi, gs);

	// If the part cannot be added, null is returned even though the menu was already initialized.
	if (!addPart(mi, name, gs, app))
	    return null;

	return mi;
    }
}
