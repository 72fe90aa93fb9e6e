/*
 * Runs one item of a contextual menu produced by another command, without showing that menu.
 * prepare parses a parameter such as [2] "cmd" args into an item index, a command name and that
 * command's parameter, then prepares the named command. doExecute runs the command while ShowMenu
 * captures its menus into menuList, then prepares and executes the chosen item of the first
 * captured menu. All state set by prepare is cleared at the end of doExecute.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.cmd.edit.ShowMenu;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandItem;
import com.obdelio.xmledit.control.CommandMenu;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

public final class ExecuteMenuItem extends CommandBase {
    private int itemIndex;
    private CommandBase getMenuCmd;
    private String getMenuCmdParam;
    private ArrayList<CommandMenu> menuList = new ArrayList<CommandMenu>();

    public ExecuteMenuItem() {
        super(
                false,
                true);
    }

    public boolean prepare(
            DocumentView docView, String param, int clientX, int clientY) {
        itemIndex = 0;
        getMenuCmd = null;
        getMenuCmdParam = null;
        menuList.clear();

        Document doc = docView.getDocument();
        if (doc == null || param == null)
            return false;

        int i0, i1;
        String cmdName;
        String configName;

        param = param.trim();

        // The brackets need at least one character between them. For example, "[2] foo" gives
        // itemIndex 2 and leaves "foo" to parse.
        if (param.startsWith("[") && (i0 = param.indexOf(']', 1)) > 1) {
            try {
                itemIndex = Integer.parseInt(param.substring(1,i0));
            } catch (NumberFormatException ex) {
                itemIndex = -1;
            }
            if (itemIndex >= 0)
                param = param.substring(i0 + 1).trim();
        }

        // For example, "\"showMenu\" abc" gives the name showMenu and the parameter "abc". An
        // unquoted string is taken whole as the name, and the parameter stays null.
        if (param.startsWith("\"") && (i1 = param.indexOf('\"', 1)) > 1) {
            cmdName = param.substring(1, i1);
            getMenuCmdParam = param.substring(i1 +1).trim();
        } else {
            if (param.startsWith("\'") && (i1 = param.indexOf('\'', 1)) > 1) {
                cmdName = param.substring(1, i1);
                getMenuCmdParam = param.substring(i1 +1).trim();
            } else {
                cmdName = param;
            }
        }

        // Each $c is replaced by the document's configuration name; without that property, the
        // name is kept as written.
        if (cmdName.indexOf("$c") >= 0) {
            configName = (String) doc.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);
            if (configName != null) {
                cmdName = StringUtil.replaceAll(cmdName, "$c", configName);
            }
        }

        Command cmd = docView.getCommandRegistry().getCommand(cmdName);
        // Only CommandBase is accepted because doExecute is later called on it directly.
        if (cmd != null && cmd instanceof CommandBase) {
            getMenuCmd = (CommandBase) cmd;
            return getMenuCmd.prepare(docView, getMenuCmdParam, clientX, clientY);
        } else
            return false;
    }

    public CommandResult execute(
            DocumentView docView, String param, int clientX, int clientY) {
        // Calls doExecute directly instead of going through the base class's execute.
        return doExecute(docView, param, clientX, clientY);
    }

    public CommandResult doExecute(
            DocumentView docView, String param, int clientX, int clientY) {
        // Menus that the command would show are collected into menuList instead. The capture is
        // removed in finally, even if the command throws.
        ShowMenu.setCapturedContextualMenus(docView, menuList);

        try {
            getMenuCmd.doExecute(docView, getMenuCmdParam, clientX, clientY);
        } finally {
            ShowMenu.setCapturedContextualMenus(docView, null);
        }

        CommandResult result = CommandResult.FAILED;

        // Only the first captured menu is used. A missing item or an item without a command leaves
        // the result as FAILED.
        if (menuList.size() > 0) {
            CommandMenu menu = menuList.get(0);

            Command cmd = null;
            String cmdParam = null;

            if (itemIndex < menu.items.length) {
                CommandItem item = menu.items[itemIndex];

                if (item.command != null) {
                    cmd = item.command;
                    cmdParam = item.parameter;
                }
            }

            if (cmd != null && cmd.prepareCommand(docView, cmdParam, clientX, clientY)) {
                result = cmd.executeCommand(docView, cmdParam, clientX, clientY);
            }
        }

        // Cleared so no captured menu or command survives into the next run.
        itemIndex = 0;
        getMenuCmd = null;
        getMenuCmdParam = null;
        menuList.clear();

        return result;
    }
}
