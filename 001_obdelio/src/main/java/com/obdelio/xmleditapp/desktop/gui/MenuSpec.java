/*
 * Loads a menu definition as an ordered list of typed items and registers it in the GUISpec's menu
 * map. Each item is a separator or a reference by name to an action, a menu-items part or another
 * menu. As in menu bars, a definition with a merge spec amends the earlier one of the same name,
 * overriding label, icon and helpId where it gives them. A menu left without a label after loading
 * or merging is removed from the map. createMenu later resolves every reference against the
 * action, menu and menu-items maps, and recurses into nested menus.
 */
package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xmleditapp.config.MergeItem;
import com.obdelio.xmleditapp.config.MergeList;
import com.obdelio.xmleditapp.config.MergeSpec;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;
import com.obdelio.xmleditapp.desktop.AppMenuItems;

import java.io.PrintWriter;
import java.net.URL;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.xml.sax.Attributes;

/**
 * The specification of a menu.
 */
final class MenuSpec extends GUIItemSpec implements MergeList
{
    // Document --------------------------------------------------------

    public static final class Item implements MergeItem
    {
	/**
	 * The type of this item.
	 */
	public final ItemType type;

	/**
	 * The name of a {@link ActionSpec action spec} 
	 * or of a {@link MenuItemsSpec menu items spec}
	 * or of a {@link MenuSpec menu spec}
	 * or <code>null</code>.
	 */
	public final String name;

	public Item(ItemType type, String name)
	{
	    this.type = type;
	    this.name = name;	    
	}

	// MergeItem
	
	public String getMergeItemName()
	{
	    return name;
	}
    }

    public static enum ItemType
    {
	SEPARATOR, ACTION, MENU, MENU_ITEMS;

	/**
	 * These strings match the child element names that startElement reads for each item type, so
	 * list prints items in element terms.
	 */
	public String toString()
	{
	    switch (this)
	    {
	    case SEPARATOR:
		return "separator";
	    case ACTION:
		return "action";
	    case MENU:
		return "menu";
	    case MENU_ITEMS:
		return "menuItems";
	    default:
		return "???";
	    }
	}
    }

    public String name;
    public String label;
    public URL icon; // can be null
    public String helpId;
    /**
     * Nested menus appear here only as MENU references by name.
     */
    public Item[] items;

    private MergeSpec mergeSpec;

    // Loading ---------------------------------------------------------

    public void startElement(String name, Attributes atts, GUISpec gs)
    {
	if ("menu".equals(name))
	{
	    // Only the spec's own element reads attributes; any further menu element is an inner menu.
	    if (systemId == null)
	    {
		recordLocation(gs);

		this.name = getNMTOKEN(atts, "name", null);
		if (this.name == null)
		    missingOrInvalidAttribute("name", gs);

		this.label = getNonEmptyToken(atts, "label", null);

		this.icon = getURL(atts, "icon", gs.getLocatorURL(), null);

		this.helpId = getNMTOKEN(atts, "helpId", null);
		
		mergeSpec = MergeSpec.fromAttributes(atts);
		items = new Item[0];
	    }
	    else
	    {
		// This is an inner menu; add a reference to this menu
		// in our list of menu items and skip (ignore) the
		// content of this menu element.
		String menuName = getNMTOKEN(atts, "name", null);
		if (menuName == null)
		    missingOrInvalidAttribute("name", gs);
		else
		    items = ArrayUtil.append(items, new Item(ItemType.MENU, menuName));

		// The skip loader is pushed and given the opening tag so that the nested element's content
		// is not read by this spec.
		GUIItemSkip skip = new GUIItemSkip("menu");
		gs.pushLoader(skip);
		skip.startElement("menu", null, gs);
	    }
	}
	else if ("insert".equals(name))
	{
	    if (mergeSpec != null)
		multipleMergeSpecs(gs);
	    
	    // Records how many items come before the insert child; after three items this is new
	    // MergeSpec(3).
	    mergeSpec = new MergeSpec(items == null ? 0 : items.length);
	}
	else if ("separator".equals(name))
	{
	    // Separators carry no name, so their merge item name is null.
	    items = ArrayUtil.append(items, new Item(ItemType.SEPARATOR, null));
	}
	else if ("action".equals(name))
	{
	    String actionName = getNMTOKEN(atts, "name", null);
	    if (actionName == null)
		missingOrInvalidAttribute("name", gs);
	    else
		items = ArrayUtil.append(items, new Item(ItemType.ACTION, actionName));
	}
	else if ("menuItems".equals(name))
	{
	    String menuItemsName = getNMTOKEN(atts, "name", null);
	    if (menuItemsName == null)
		missingOrInvalidAttribute("name", gs); 
	    else
		items = ArrayUtil.append(items, new Item(ItemType.MENU_ITEMS, menuItemsName));
	}
	else 
	{
	    unknownChildElement(name, gs);
	}
    }

    public void endElement(String name, char[] chars, int numChars, GUISpec gs)
    {
	if ("menu".equals(name))
	{
	    gs.popLoader();

	    if (this.name == null)
	    {
		invalidElement("menu", gs);
	    }
	    else
	    {
		MenuSpec spec = null;
		Map menuSet = gs.menuSet;

		if (mergeSpec == null)
		{
		    spec = this;
		    menuSet.put(this.name, this);
		}
		else
		{
		    spec = (MenuSpec) menuSet.get(this.name);
		    if (spec == null)
		    {
			previousDefinitionNotFound("menu", this.name, gs);
			spec = this;
			menuSet.put(this.name, this);
		    }
		    else
		    {
			spec.merge(this, gs);
		    }
		}

		// A menu must always have a label.
		if (spec.label == null)
		{
		    // The check runs on the merged spec, so an amendment can supply a missing label. When
		    // the check fails the name is removed, which also drops an earlier definition that was
		    // merged into.
		    invalidElement2("menu", 
				    Msg.msg("missingOrInvalidAttribute", 
					    "label"), 
				    gs);
		    menuSet.remove(this.name);
		}
	    }
	}
    }

    // Inheritance -----------------------------------------------------

    private void merge(MenuSpec other, GUISpec gs)
    {
	if (other.label != null)		
	    label = other.label;
	if (other.icon != null)		
	    icon = other.icon;
	if (other.helpId != null)
	    helpId = other.helpId;

	// A non-null result is error text, recorded against the amending definition.
	String details = other.mergeSpec.merge(false, this, other.items);
	if (details != null)
	{
	    gs.errorList.add(GUISpec.newError(other, details));
	}
    }

    public MergeItem[] getMergeItems()
    {
	return items;
    }

    public String setMergeItems(MergeItem[] mergeItems)
    {
	items = (Item[]) mergeItems;
	return null;
    }

    // Translation -----------------------------------------------------

    public void translate(Map<String,String> map)
    {
	// The current label is the lookup key; a label with no entry is kept.
	String translation = map.get(label);
	if (translation != null)
	    label = translation;
    }

    // Listing ---------------------------------------------------------

    public void list(PrintWriter out)
    {
	out.print("menu ");
	out.print(name);
	if (label != null)
	{
	    out.print(" label=");
	    out.print(label);
	}
	if (icon != null)
	{
	    out.print(" icon=");
	    out.print(icon);
	}
	if (helpId != null)
	{
	    out.print(" helpId=");
	    out.print(helpId);	    
	}
	out.println(':');

	for (Item item : items)
	{
	    out.print("* ");
	    out.print(item.type);
	    if (item.name != null)
	    {
		out.print(' ');
		out.print(item.name);
	    }
	    out.println();
	}
    }

    // Instantiation ---------------------------------------------------

    public JMenu createMenu(GUISpec gs, App app)
    {
	// maxItem is the index of the last item. An empty menu yields null, and the nested-menu case
	// below then adds nothing.
	int maxItem = items.length - 1;
	if (maxItem < 0)
	    return null;

	// The label goes through DialogUtil both for the displayed text and for the mnemonic.
	JMenu jmenu = new JMenu(DialogUtil.buttonLabel(label));
	DialogUtil.setMnemonic(jmenu, label);

	if (icon != null)
	{
	    IconResource ir = new IconResource(icon);
	    if (ir.image == null)
	    {
		// An icon that fails to load is reported, but the menu is still built without it.
		gs.errorList.add(GUISpec.newError(this, Msg.msg("badIcon", icon)));
	    }
	    else
	    {
		jmenu.setIcon(ir);
	    }
	}

	Item item;

	for (int i = 0; i <= maxItem; ++i)
	{
	    item = items[i];

	    switch (item.type)
	    {
	    case SEPARATOR:
		jmenu.addSeparator();
		break;
	    case MENU:
	    {
		MenuSpec spec = (MenuSpec) gs.menuSet.get(item.name);
		if (spec == null)
		{
		    componentNotDefined("menu", item.name, gs);
		    continue;
		}

		JMenu jmenu2 = spec.createMenu(gs, app);
		if (jmenu2 != null)
		{
		    // Submenus without an icon are marked non-iconic, the same treatment as action items
		    // below.
		    if (jmenu2.getIcon() == null)
			AppMenuItems.setNonIconic(jmenu2);

		    jmenu.add(jmenu2);
		}
		break;
	    }
	    case ACTION:
	    {
		ActionSpec as = (ActionSpec) gs.actionSet.get(item.name);
		if (as == null)
		{
		    componentNotDefined("action", item.name, gs);
		    continue;
		}

		AppAction aa = as.createAction(gs, app);
		if (aa != null)
		{
		    JMenuItem jitem = new JMenuItem(aa);
		    String tooltip = null;

		    // The tooltip comes from a value stored on the action under a string key; without it
		    // the item's tooltip is set to null.
		    tooltip = (String) aa.getValue("XXE_MODIFIERS_TOOLTIP_KEY");
		    tooltip = (tooltip != null ?
			       DialogUtil.multiLineTooltip(tooltip) : null);
		    jitem.setToolTipText(tooltip);

		    // Items with an icon get disabled icons from the action; items without one are marked
		    // non-iconic.
		    if (aa.getIcon() == null)
			AppMenuItems.setNonIconic(jitem);
		    else
			aa.setDisabledIcons(jitem); 

		    jmenu.add(jitem);
		}
		break;
	    }
	    case MENU_ITEMS:
	    {
		MenuItemsSpec mis = (MenuItemsSpec) gs.menuItemsSet.get(item.name);
		if (mis == null)
		{
		    componentNotDefined("menuItems", item.name, gs);
		    continue;
		}

		// A menu-items part without a positive count must be the last item. For items [action,
		// menuItems, separator] with count -1, i is 1 and maxItem is 2, so the part is reported
		// and not built.
		if (mis.count > 0 || i == maxItem)
		    mis.createMenuItems(jmenu, gs, app);
		else
		    mustBeLastComponent("menuItems", item.name, "menu", gs);
		break;
	    }
	    default:
		continue;
	    }
	}

	if (helpId != null)
	    app.setHelpId(jmenu, helpId);

	return jmenu;
    }
}
