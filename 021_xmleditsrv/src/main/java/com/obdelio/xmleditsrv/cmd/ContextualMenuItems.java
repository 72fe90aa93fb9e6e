/*
 * Collects the contextual menu items for the current document and returns them as JSON. doExecute
 * registers a list with ShowMenu as the capture target and runs the commands registered as
 * contextual menu items. Those keyed by the document's configuration name run first, then the
 * general ones. The captured menus are read afterwards and flattened into one array, with a null
 * between consecutive menus. The capture is cleared in a finally block, so an exception from one
 * command does not leave the view capturing.
 */
package com.obdelio.xmleditsrv.cmd;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonWriter;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.cmd.edit.ShowMenu;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandItem;
import com.obdelio.xmledit.control.CommandMenu;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditsrv.server.ToolSetItem;

import java.util.ArrayList;

public final class ContextualMenuItems extends CommandBase {
	private String confName;

	public ContextualMenuItems() {
		super(false, false);
	}

	@Override
	public boolean prepare(
		DocumentView view, String param, int x, int y)
	{
		return (view.getDocument() != null);
	}

	@Override
	public CommandResult doExecute(
		DocumentView view, String param, int x, int y)
	{
		String confName = (String) view.getDocument().getProperty(
			Constants.CONFIGURATION_NAME_PROPERTY);

		ArrayList<CommandMenu> menus = new ArrayList<CommandMenu>();

		CommandRegistry reg = view.getCommandRegistry();
		ShowMenu.setCapturedContextualMenus(view, menus);

		try {
			if (confName != null) {
				// Only CommandBase instances are run, each with a null parameter and only when its
				// prepare succeeds.
				Command[] commands = reg.getAllCommands(
					confName + " contextualMenuItems");
				for (Command cmd : commands) {
					if (cmd instanceof CommandBase) {
						CommandBase cmdb = (CommandBase) cmd;
						if (cmdb.prepare(view, null, x, y)) {
							cmdb.doExecute(view, null, x, y);
						}
					}
				}
			}

			Command[] commands = reg.getAllCommands("contextualMenuItems");
			for (Command cmd : commands) {
				if (cmd instanceof CommandBase) {
					CommandBase cmdb = (CommandBase) cmd;
					if (cmdb.prepare(view, null, x, y)) {
						cmdb.doExecute(view, null, x, y);
					}
				}
			}
		} finally {
			ShowMenu.setCapturedContextualMenus(view, null);
		}

		int count = menus.size();
		if (count == 0) {
			// With no captured menu the result carries no text; captured menus that produce no
			// items also yield null text.
			return CommandResult.DONE;
		} else {
			JsonArray triplets = new JsonArray();

			for (int i = 0; i < count; ++i) {
				if (i > 0) {
					triplets.add(null);
				}

				CommandMenu menu = menus.get(i);
				addMenuItems(view, reg, menu, triplets);
			}

			return CommandResult.done(
				((triplets.size() == 0) ? null : JsonWriter.string(triplets)));
		}
	}

	/**
	 * Appends one JSON object per command item and recurses into nested menus so they are
	 * flattened into the same array; an item with a null label becomes a null separator.
	 */
	private static void addMenuItems(
		DocumentView view,
		CommandRegistry reg,
		CommandMenu menu,
		JsonArray triplets)
	{
		for (CommandItem item : menu.items) {
			if ((Object) item instanceof CommandMenu) {
				addMenuItems(view, reg, (CommandMenu) (Object) item, triplets);
			} else if (item.label == null) {
				triplets.add(null);
			} else {
				String cmdName = reg.getName(item.command);
				// Items whose command has no registered name are dropped.
				if (cmdName != null) {
					JsonObject obj = new JsonObject();
					obj.put("label", item.label);
					if (item.iconURL != null) {
						ToolSetItem.addIcon(item.iconURL, obj);
					}

					obj.put("cmdName", cmdName);
					if (item.parameter != null) {
						obj.put("cmdParam", item.parameter);
					}
					// The "enabled" key is present only when the command prepares; otherwise it is
					// absent.
					if (item.command.prepareCommand(view, item.parameter, -1, -1)) {
						obj.put("enabled", Boolean.TRUE);
					}
					triplets.add(obj);
				}
			}
		}
	}
}
