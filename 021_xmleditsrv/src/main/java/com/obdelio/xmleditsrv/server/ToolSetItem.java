/*
 * Converts menu and toolbar specifications into JSON objects, shaped as in the interface sketch
 * inside the class, for a web client. compileMenu turns a context-menu spec into one item whose
 * children sit under "menu". compileToolBar turns a toolbar spec into an array of button groups
 * and labeled divisions whose children sit under "tools". Both walk the specs recursively and
 * resolve icons through addIcon. Every command emitted appends two entries, the name and then the
 * parameter (possibly null), to the caller's commands list.
 */
package com.obdelio.xmleditsrv.server;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.name.Name;
import com.obdelio.xmleditapp.config.MenuInfo;
import com.obdelio.xmleditapp.config.ToolBarInfo;
import com.obdelio.xmleditapp.desktop.toolbar.ListTypeMenu;
import com.obdelio.xmleditapp.desktop.toolbar.TextStyleMenu;
import com.obdelio.xmleditapp.desktop.toolbar.TextStyleToggle;
import com.obdelio.xmleditsrv.webview.IconCache;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

public final class ToolSetItem extends JsonObject
{
	// interface ToolSetItem
	// {
	//    items : ToolSetItem[];
	//       // present only if this item corresponds to a menu or a span.
	//
	//    tools : ToolSetItem[];
	//       // present only if this item corresponds to a group of buttons.
	//
	//    type : string; 
	//       // present only if this item corresponds to
	//       // a separator (value: "separator"), a spacer (value:
	//       // "spacer"), a span (value: "span"), a checkbox (value:
	//       // "checkbox") or a checkbox menu (value: "checkboxmenu").
	//
	//    line : boolean;
	//       // false for a separator drawn without a line.
	//
	//    // --------------------------------------------------------------------
	//
	//    label : string;
	//    iconName : string;
	//    iconSize : string;
	//       // "24" for a large icon.
	//    iconData : string;
	//    tooltip : string;
	//    cmdName : string;
	//    cmdParam : string;
	//
	//    // -------------------------------------------------------------------- 
	//
	//    menu : ToolSetItem[];
	//       // items of a context menu.
	// }

	public static final ToolSetItem[] EMPTY_LIST = new ToolSetItem[0];

	/**
	 * Instances are only built by the static methods below.
	 */
	private ToolSetItem()
	{}

	//-----------------------------------------------------------------------
	// ToolSetItem <-- MenuInfo.MenuSpec (context menu)
	//-----------------------------------------------------------------------

	public static ToolSetItem compileMenu(MenuInfo.MenuSpec menuSpec, 
		List<String> commands)
	{
		// createMenu returns null when the menu yields no items, and that null is passed straight
		// back to the caller.
		ToolSetItem item = createMenu(menuSpec, commands);

		if (item != null) {
			// For a context menu the children move from "items" to "menu". The top-level entry
			// keeps its label but loses any icon.
			Object items = item.remove("items");
			item.put("menu", items);

			item.remove("iconName");
			item.remove("iconData");
		}

		return item;
	}

	private static ToolSetItem createMenuItem(MenuInfo.MenuItemSpec itemSpec,
		List<String> commands)
	{
		if (itemSpec instanceof MenuInfo.MenuSpec) {
			// Submenus recurse, and a nested menu that yields nothing comes back null, which the
			// createMenu loop skips.
			return createMenu((MenuInfo.MenuSpec) itemSpec, commands);
		} else {
			ToolSetItem item = new ToolSetItem();
			
			if (itemSpec.label != null && itemSpec.commandName != null) {
				item.put("label", DialogUtil.buttonLabel(itemSpec.label));

				if (itemSpec.iconLocation != null) {
					addIcon(itemSpec.iconLocation.url, item);
				}

				item.put("cmdName", itemSpec.commandName);
				if (itemSpec.commandParameter != null) {
					item.put("cmdParam", itemSpec.commandParameter);
				}

				// Name and parameter are always added as a pair, even when the parameter is null,
				// so readers of commands must consume two entries at a time.
				commands.add(itemSpec.commandName);
				commands.add(itemSpec.commandParameter);
			}

			return item;
		}
	}

	private static ToolSetItem createMenu(MenuInfo.MenuSpec menuSpec, 
		List<String> commands)
	{
		ArrayList<ToolSetItem> items = new ArrayList<ToolSetItem>();

		for (MenuInfo.MenuItemSpec itemSpec : menuSpec.items) {
			ToolSetItem item = createMenuItem(itemSpec, commands);
			if (item != null) {
				items.add(item);
			}
		}

		if (items.size() == 0) {
			return null;
		}

		ToolSetItem item = new ToolSetItem();
		item.put("items", items.toArray(EMPTY_LIST));

		item.put("label", DialogUtil.buttonLabel(menuSpec.label));
		if (menuSpec.iconLocation != null) {
			addIcon(menuSpec.iconLocation.url, item);
		}
		
		return item;
	}

	public static boolean addIcon(URL iconUrl, JsonObject to)
	{
		// The lookup key is the URL's base name with its extension removed.
		String iconName = 
			URIComponent.setRawExtension(URLUtil.getBaseName(iconUrl), null);

		// Icons known to CommonIcons are sent by name only, with no image data.
		if (CommonIcons.contains(iconName)) {
			to.put("iconName", iconName);
			return true;
		}

		String imageData = null;

		if ("data".equals(iconUrl.getProtocol())) {
			// A data: URL already holds the image, so it is sent unchanged.
			imageData = iconUrl.toExternalForm();
		} else {
			// Prefer the double resolution variant of the icon.
			if (iconName.indexOf("@x2") < 0) {
				iconUrl = ImageResource.insertAtX2(iconUrl);
			}

			// A null result, when the image cannot be turned into a data URL, makes this method
			// add nothing and return false.
			imageData = IconCache.toDataURL(iconUrl);
		}

		if (imageData != null) {
			to.put("iconData", imageData);
			return true;
		}
		
		return false;
	}

	//-----------------------------------------------------------------------
	// ToolSetItem <-- ToolBarInfo.ToolBarSpec (toolbar)
	//-----------------------------------------------------------------------

	public static ToolSetItem[] compileToolBar(ToolBarInfo.ToolBarSpec toolBarSpec,
		List<String> commands)
	{
		// Consecutive non-division tools collect into one group. A division closes the current
		// group, so tools after it open a new one. For example, button, button, div, button gives
		// [group of 2, div, group of 1].
		ArrayList<ToolSetItem> items = new ArrayList<ToolSetItem>();
		ToolSetItem group = null;

		for (ToolBarInfo.ItemSpec itemSpec : toolBarSpec.getItems()) {
			if (itemSpec.type == ToolBarInfo.ItemSpecType.DIV) {
				group = null;

				ToolSetItem div = new ToolSetItem();
				items.add(div);

				ToolBarInfo.DivSpec divSpec = 
					(ToolBarInfo.DivSpec) itemSpec;
				if (divSpec.label != null) {
					div.put("label", divSpec.label);
				}

				// The division's own child specs go into its "tools" array.
				addTools(divSpec.items, "tools", div, commands);			 
			} else {
				ToolSetItem tool = createTool(itemSpec, commands);
				if (tool != null) {
					// A group is created only once a tool exists, so a run of tools that all come
					// back null leaves no empty group.
					if (group == null) {
						group = new ToolSetItem();
						items.add(group);
					}
					addTool(tool, "tools", group);
				}
			}
		}

		// Returns null rather than an empty array when nothing was produced.
		if (items.size() == 0) {
			return null;
		}

		return items.toArray(EMPTY_LIST);
	}

    private static void addTools(ToolBarInfo.ItemSpec[] itemSpecs, String name, 
    	ToolSetItem to, List<String> commands)
    {
    	for (ToolBarInfo.ItemSpec itemSpec : itemSpecs) {
    		ToolSetItem tool = createTool(itemSpec, commands);
    		if (tool != null) {
				addTool(tool, name, to);
    		}
    	}
    }

	private static void addTool(ToolSetItem tool, String name, ToolSetItem to)
	{
		// The array under name ("tools", or "items" for spans) is created lazily on the first add.
		JsonArray tools = (JsonArray) to.get(name);
		if (tools == null) {
			tools = new JsonArray();
			to.put(name, tools);
		}

		tools.add(tool);
	}

	private static ToolSetItem createTool(ToolBarInfo.ItemSpec itemSpec,
		List<String> commands)
	{
		ToolSetItem item = new ToolSetItem();

		switch (itemSpec.type) {
		case BUTTON:
		{
			ToolBarInfo.ButtonSpec buttonSpec = 
				(ToolBarInfo.ButtonSpec) itemSpec;

			// The large icon takes precedence. "iconSize" is set only if it actually resolved, and
			// there is no fallback to the small icon when it does not.
			if (buttonSpec.largeIconLocation != null) {
				if (addIcon(buttonSpec.largeIconLocation.url, item)) {
					item.put("iconSize", "24");
				}
			} else if (buttonSpec.iconLocation != null) {
				addIcon(buttonSpec.iconLocation.url, item);
			}

			if (buttonSpec.label != null) {
				item.put("label", buttonSpec.label);
			}

			if (buttonSpec.toolTip != null) {
				item.put("tooltip", buttonSpec.toolTip);
			}

			String customTool = null;
			String customParam = null;
			boolean checkable = false;

			if (buttonSpec.tool != null) {
				Object[] cc = new Object[3];
				// cc receives the custom command name, the parameter prefix and whether the
				// control is checkable.
				getCustomControlInfo(buttonSpec, cc);
			
				customTool = (String) cc[0];	
				customParam = (String) cc[1];
				checkable = (cc[2] == Boolean.TRUE);
			}

			if (buttonSpec.menu != null) {
				// "checkboxmenu" is used only for a checkable custom tool. Its menu items are then
				// rewritten to that tool's command by createMenuItems.
				if (customTool != null && checkable) {
					item.put("type", "checkboxmenu");
				}
				
				ToolSetItem[] items = createMenuItems(buttonSpec.menu, 
					customTool, customParam, checkable, commands);

				// A menu button whose menu yields no items is dropped by returning null.
				if (items == null) {
					item = null;
				} else {
					item.put("items", items);
				}
			} else if (buttonSpec.commandName != null) {
				String cmdName = buttonSpec.commandName;
				String cmdParam = buttonSpec.commandParameter;

				// The custom tool replaces the command name, and its parameter is prepended to the
				// button's own. For example, prefix "a b¶" and parameter "x" give "a b¶x".
				if (customTool != null) {
					cmdName = customTool;

					if (cmdParam == null) {
						cmdParam = customParam;
					} else {
						if (customParam != null) {
							cmdParam = customParam + cmdParam;
						}
					}

					if (checkable) {
						item.put("type", "checkbox");
					}
				}

				item.put("cmdName", cmdName);
				if (cmdParam != null) {
					item.put("cmdParam", cmdParam);
				}

				commands.add(cmdName);
				commands.add(cmdParam);
			} else {
				// A button with neither a menu nor a command yields null, which callers skip.
				item = null;
			}

			break;
		}
		case SPACER:
		{
			item.put("type", "spacer");
			break;
		}
		case SEPARATOR:
		{
			ToolBarInfo.SeparatorSpec separatorSpec = 
				(ToolBarInfo.SeparatorSpec) itemSpec;

			// A separator drawn with a line stays an empty object. Only a separator without a line
			// carries a type and "line": false.
			if (!separatorSpec.line) {
				item.put("type", "separator");
				item.put("line", Boolean.FALSE);
			}
			break;
		}
		case SPAN:
		{
			item.put("type", "span");

			ToolBarInfo.SpanSpec spanSpec = (ToolBarInfo.SpanSpec) itemSpec;
			// A span's children go under "items", not "tools".
			addTools(spanSpec.items, "items", item, commands);
			break;
		}
		default:
			// Other item types produce nothing.
			item = null;
			break;
		}

		return item;
	}

	private static void getCustomControlInfo(ToolBarInfo.ButtonSpec buttonSpec, 
		Object[] cc)
	{
		// These defaults remain for an unrecognized tool, and for a list-type menu whose names
		// cannot be collected.
		cc[0] = "fail";
		cc[1] = null;
		cc[2] = Boolean.FALSE;

		Object tool = buttonSpec.tool;

		if (tool instanceof TextStyleToggle || tool instanceof TextStyleMenu) {
			cc[0] = "toggleTextStyle";
			cc[2] = Boolean.TRUE;
		} else if (tool instanceof ListTypeMenu) {
			// 1. Get registered list types (stored in the "menu").

			IdentityHashMap<Name, Name> map = new IdentityHashMap<Name, Name>();

			// Distinct list-type names are gathered from the menu items' parameters. The
			// IdentityHashMap removes duplicates by reference, not by equals.
			if (buttonSpec.menu != null) {
				for (ToolBarInfo.MenuItemSpec itemSpec : buttonSpec.menu) {
					if (itemSpec.label != null && itemSpec.commandName != null &&
					    itemSpec.commandParameter != null) {
						// 'itemSpec.commandParameter' is a Name (possibly
						// followed by arguments).
						Name name = null;
						String[] args = StringUtil.splitArguments(
							itemSpec.commandParameter);
						
						if (args.length > 0) {
							name = Name.fromString(args[0]);
						}

						// One parameter whose first argument does not parse as a Name abandons the
						// whole list, leaving the defaults in cc.
						if (name == null) {
							// This is too dodgy. Give up.
							map = null;
							break;
						}

						map.put(name, name);
					}
				}
			}

			int nnames;

			if (map == null || (nnames = map.size()) <= 0) {
				return;
			}

			Name[] names = map.values().toArray(Name.EMPTY_LIST);
			if (nnames > 1) {
				// Sorting makes the prefix independent of menu order.
				Arrays.sort(names);
			}

			// 2. Build the parameter prefix from the list types.

			StringBuilder buf = new StringBuilder();
			boolean first = true;

			// Names are joined with single spaces and terminated by a pilcrow. For example, names
			// A and B, if A sorts first, give "A B¶".
			for (Name name : names) {
				if (first) {
					first = false;
				} else {
					buf.append(' ');
				}

				buf.append(name.toString());
			}

			// Pilcrow separator.
			buf.append('\u00b6');

			// On success the command becomes "changeListType", the joined names become the
			// parameter prefix, and the control is checkable.
			cc[0] = "changeListType";
			cc[1] = buf.toString();
			cc[2] = Boolean.TRUE;
		}			
	}

	private static ToolSetItem[] createMenuItems(ToolBarInfo.MenuItemSpec[] itemSpecs,
		String customTool, String customParam, boolean checkable, List<String> commands)
	{
		ArrayList<ToolSetItem> items = new ArrayList<ToolSetItem>();

		for (ToolBarInfo.MenuItemSpec itemSpec : itemSpecs) {
			ToolSetItem item = createMenuItem(itemSpec, customTool, customParam,
			                                  checkable, commands);
			if (item != null) {
				items.add(item);
			}
		}

		// Null instead of an empty array lets createTool drop the whole menu button.
		if (items.size() == 0) {
			return null;
		}

		return items.toArray(EMPTY_LIST);
	}

	private static ToolSetItem createMenuItem(ToolBarInfo.MenuItemSpec itemSpec,
		String customTool, String customParam, boolean checkable, List<String> commands)
	{
		ToolSetItem item = new ToolSetItem();

		if (itemSpec.label != null && itemSpec.commandName != null) {
			item.put("label", itemSpec.label);

			if (itemSpec.iconLocation != null) {
				addIcon(itemSpec.iconLocation.url, item);
			}

			String cmdName = itemSpec.commandName;
			String cmdParam = itemSpec.commandParameter;

			// The same rewrite as for buttons applies: the custom command replaces the item's
			// command, and its parameter prefix is prepended.
			if (customTool != null) {
				cmdName = customTool;

				if (cmdParam == null) {
					cmdParam = customParam;
				} else {
					if (customParam != null) {
						cmdParam = customParam + cmdParam;
					}
				}

				if (checkable) {
					item.put("type", "checkbox");
				}
			}
			
			item.put("cmdName", cmdName);
			if (cmdParam != null) {
				item.put("cmdParam", cmdParam);
			}

			commands.add(cmdName);
			commands.add(cmdParam);
		}

		return item;
	}
}
