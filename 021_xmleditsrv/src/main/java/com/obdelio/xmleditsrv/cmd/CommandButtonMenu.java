/*
 * Builds the JSON menu for a command button from a parameter of the form "type[json array]".
 * prepare splits off the button type and parses the array, which must hold a nonzero multiple of
 * three entries (label, command name, command parameter). doExecute handles a "command" menu by
 * prefixing each label "+" or "-" according to whether its command prepares. For the other button
 * types it expands the first triplet into one entry per choice returned by the add-attribute,
 * set-attribute or replace helpers. doExecute takes over and clears the parsed triplets and the
 * selected element, so each doExecute needs its own prior prepare.
 */
package com.obdelio.xmleditsrv.cmd;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonParser;
import com.grack.nanojson.JsonParserException;
import com.grack.nanojson.JsonWriter;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.cssext.edit.AddAttributeButtonVP;
import com.obdelio.xmledit.cssext.edit.ReplaceButtonVP;
import com.obdelio.xmledit.cssext.edit.SetAttributeButtonVP;
import com.obdelio.xmledit.view.DocumentView;

public final class CommandButtonMenu extends CommandBase {
	public CommandButtonMenu() {
		super(false, false);
	}

	@Override
	public boolean prepare(
		DocumentView view, String param, int x, int y)
	{
		buttonType = null;
		triplets = null;
		selectedElem = null;

		if (param != null) {
			// n > 0 requires a non-empty prefix before "[", so "[...]" alone leaves buttonType
			// null and prepare fails.
			int n = param.indexOf('[');

			if (n > 0) {
				buttonType = param.substring(0, n).trim();
				if (buttonType.length() == 0) {
					buttonType = null;
				}

				try {
					JsonArray arg =
						JsonParser.array().from(param.substring(n).trim());

					int count = arg.size();
					// Six entries give two triplets; five or zero entries, or a JSON parse error,
					// leave triplets null.
					if (count != 0 && count % 3 == 0) {
						triplets = arg;
					}
				} catch (JsonParserException ignored) {
				}
			}
		}

		// buttonType may be: command, add-attribute, set-attribute,
		// set-unset-attribute, convert, insert-before, insert, insert-after,
		// replace, wrap
		if (buttonType == null || triplets == null) {
			return false;
		}

		// For "set-unset-attribute" prepare() doesn't guarantee that the
		// attribute is truly unset!
		if ("add-attribute".equals(buttonType) ||
		    "set-attribute".equals(buttonType) ||
		    "set-unset-attribute".equals(buttonType)) {
			selectedElem = view.getSelectedElement(false);
			if (selectedElem == null) {
				return false;
			}
		}

		return true;
	}

	@Override
	public CommandResult doExecute(
		DocumentView view, String param, int x, int y)
	{
		// The field is cleared at once; only this local copy is mutated or replaced from here on.
		JsonArray triplets = this.triplets;
		this.triplets = null;

		if ("command".equals(buttonType)) {
			prepareMenu(view, triplets);
		} else {
			// Only the first triplet drives expansion; a blank or missing label becomes "%L",
			// which is later replaced by each item's label.
			String label = (String) triplets.get(0);
			if (label == null || (label = label.trim()).length() == 0) {
				label = "%L";
			}
			String cmdName = (String) triplets.get(1);
			String cmdParam = (String) triplets.get(2);

			// From here triplets is a fresh output array; if no helper supplies items it stays
			// empty and "[]" is returned.
			triplets = new JsonArray();

			if ("add-attribute".equals(buttonType)) {
				String[] items =
					AddAttributeButtonVP.getMenuItems(view, selectedElem);
				selectedElem = null;

				if (items != null) {
					expandMenu(
						items, 0, label, cmdName, cmdParam, triplets);
				}
			} else if ("set-attribute".equals(buttonType) ||
				   "set-unset-attribute".equals(buttonType)) {
				String attrName = cmdParam;
				Name name = null;
				// The attribute name is cmdParam with a trailing "%V" removed, so "lang %V" gives
				// lang; without "%V" no items are fetched.
				if (attrName.endsWith("%V")) {
					name = Name.fromString(
						attrName.substring(0, attrName.length()-2).trim());
				}

				String items[] = null;
				if (name != null) {
					items = SetAttributeButtonVP.getMenuItems(
						selectedElem, name, (buttonType.indexOf("unset") > 0));
				}
				selectedElem = null;

				if (items != null) {
					String[] menuItems = items;
					if ("set-unset-attribute".equals(buttonType)) {
						// For example, items ["a","1","","","None",null] lose their last four
						// entries and become ["a","1"].
						menuItems = discardUnsetAttrItem(items);
					}

					expandMenu(
						menuItems, 0, label, cmdName, cmdParam, triplets);
					// A shortened array means the unset entry was cut off. It is re-added after a
					// separator as an enabled removeAttribute command on the attribute, keeping
					// the dropped label.
					if (menuItems != items) {
						triplets.add(null);
						triplets.add(null);
						triplets.add(null);
						triplets.add("+" + items[items.length-2]);
						triplets.add("removeAttribute");
						triplets.add(name.toString());
					}
				}
			} else if ("convert".equals(buttonType) ||
				   "insert-before".equals(buttonType) ||
				   "insert".equals(buttonType) ||
				   "insert-after".equals(buttonType) ||
				   "replace".equals(buttonType) ||
				   "wrap".equals(buttonType)) {
				String elementPattern = cmdParam;
				// A pattern left empty after removing "%V" becomes null; each item's value then
				// fills "%V" in the command parameter.
				if (elementPattern.endsWith("%V")) {
					elementPattern = elementPattern.substring(
						0, elementPattern.length()-2).trim();
					if (elementPattern.length() == 0) {
						elementPattern = null;
					}
				}

				String[] items =
					ReplaceButtonVP.getMenuItems(
						view, cmdName, elementPattern);

				if (items != null) {
					expandMenu(items, 0, label, cmdName, "%V", triplets);
				}
			}
		}

		if (triplets == null) {
			return CommandResult.failed(
				"\"" + param + "\", invalid parameter");
		} else {
			String str = JsonWriter.string(triplets);
			return CommandResult.done(str);
		}
	}

	/**
	 * Rewrites menuSpec in place and recurses into submenus.
	 */
	private static void prepareMenu(DocumentView view, JsonArray menuSpec) {
		CommandRegistry registry = view.getCommandRegistry();
		int count = menuSpec.size();

		for (int i = 0; i < count; i += 3) {
			String label = (String) menuSpec.get(i);
			String cmdName = (String) menuSpec.get(i + 1);
			Object cmdParam = menuSpec.get(i + 2);

			// Entries without a label are left unchanged.
			if (label == null) {
				continue;
			}

			// With no command, an array parameter is a submenu whose own label stays unprefixed;
			// any other parameter turns the entry into an all-null separator.
			if (cmdName == null) {
				// Separator or submenu.
				if (!(cmdParam instanceof JsonArray)) {
					menuSpec.set(i, null);
					menuSpec.set(i + 2, null);
				} else {
					prepareMenu(view, (JsonArray) cmdParam);
				}
				continue;
			}

			Command command = registry.getCommand(cmdName);
			if (command == null) {
				label = "-" + label;
			} else {
				// Only a null or string parameter can be prepared; an unknown command or any other
				// parameter type gets "-".
				if ((cmdParam == null) || (cmdParam instanceof String)) {
					String str = (String) cmdParam;
					if (command.prepareCommand(view, str, -1, -1)) {
						label = "+" + label;
					} else {
						label = "-" + label;
					}
				} else {
					label = "-" + label;
				}
			}

			menuSpec.set(i, label);
		}
	}

	/**
	 * items holds label/value pairs from offset onward; each pair becomes one triplet appended to
	 * tripletsBuf.
	 */
	private static void expandMenu(
		String[] items,
		int offset,
		String label,
		String cmdName,
		String cmdParam,
		JsonArray tripletsBuf)
	{
		int count = 0;
		int n = items.length;

		for (int i = offset; i < n; i += 2) {
			// After 20 counted entries the rest move into a "···" submenu built recursively. With
			// no separators, 45 pairs give 20 entries here, 20 in the submenu and 5 one level
			// deeper.
			if (count == MAX_ITEM_COUNT) {
				JsonArray tripletsSub = new JsonArray();
				expandMenu(items, i, label, cmdName, cmdParam, tripletsSub);

				tripletsBuf.add("···");
				tripletsBuf.add(null);
				tripletsBuf.add(tripletsSub);

				break;
			}

			String str;
			String itemCmdParam;

			// An empty label becomes a separator triplet and does not count toward the limit.
			if (items[i].length() == 0) {
				tripletsBuf.add(null);
				tripletsBuf.add(null);
				tripletsBuf.add(null);
			} else {
				str = label;
				if (str.indexOf("%L") >= 0) {
					str = StringUtil.replaceAll(str, "%L", items[i]);
				}
				// Every expanded entry is marked enabled with "+".
				tripletsBuf.add("+" + str);
				tripletsBuf.add(cmdName);

				itemCmdParam = cmdParam;
				if ((cmdParam != null) && (cmdParam.indexOf("%V") >= 0)) {
					itemCmdParam = StringUtil.replaceAll(
						itemCmdParam, "%V", items[i+1]);
				}
				tripletsBuf.add(itemCmdParam);

				++count;
			}
		}
	}

	private static final int MAX_ITEM_COUNT = 20;

	/**
	 * If the array ends with a separator pair ("", "") followed by a nonempty label with a null
	 * value, those four entries are dropped; any other shape is returned unchanged.
	 */
	private static String[] discardUnsetAttrItem(String[] items) {
		int n = items.length;
		if ((n > 4) &&
		    ObjectUtil.equals(items[n-4], "") &&
		    ObjectUtil.equals(items[n-3], "") &&
		    !ObjectUtil.equals(items[n-2], "") &&
		    (items[n-1] == null)) {
			items = ArrayUtil.subArray(items, 0, n-4);
		}

		return items;
	}

	private String buttonType;
	private JsonArray triplets;
	private Element selectedElem;
}
