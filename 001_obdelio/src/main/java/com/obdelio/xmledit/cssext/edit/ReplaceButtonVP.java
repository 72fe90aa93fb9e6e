/*
 * Menu button part listing the choices of the replace command and running replace with the chosen
 * one. getMenu gets text/parameter pairs from getMenuItems and lays them out with createMenu.
 * Picking an item hands its parameter back to executeCommand.
 */
package com.obdelio.xmledit.cssext.edit;

import com.obdelio.xmledit.cmd.edit.ChooseFieldCommand;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.DocumentView;

public class ReplaceButtonVP extends MenuButtonVP {
    public ReplaceButtonVP(Style style, StyledElementView view,
                           StyledElementViewPart.Role role) {
        super(style, view, role);
    }

    @Override
    public com.obdelio.xmledit.control.CommandMenu getMenu() {
        // Null when this part is not attached to a document view; then no menu is shown.
        DocumentView docView = (DocumentView) getRoot();
        if (docView == null) {
            return null;
        }

        String[] items = getMenuItems(docView, "replace", null);
        if (items == null) {
            return null;
        }

        return createMenu(items);
    }

    /**
     * Returns the choices of the specified command as pairs of
     * (item text, command parameter), or <code>null</code> if there are
     * none.
     */
    public static String[] getMenuItems(DocumentView docView, String cmdName,
                                        String param) {
        // The named command must be a ChooseFieldCommand. It is prepared against the whole view
        // (position -1, -1) before its choices are listed, and if it refuses, no menu is built.
        ChooseFieldCommand cmd =
            (ChooseFieldCommand) getCommand(cmdName, docView);
        if (cmd == null) {
            return null;
        }

        if (!cmd.prepareCommand(docView, param, -1, -1)) {
            return null;
        }

        String[] items =
            cmd.listFieldChoices(docView, param).toCommandParameters(false);

        if (items == null || items.length == 0) {
            return null;
        }
        return items;
    }

    @Override
    public CommandResult executeCommand(Gadget gadget, String param,
                                        int x, int y) {
        DocumentView docView = (DocumentView) getRoot();
        if (docView == null) {
            return CommandResult.FAILED;
        }

        Command cmd = getCommand("replace", docView);
        if (cmd == null) {
            return CommandResult.FAILED;
        }

        // The command is prepared again with the chosen parameter before it runs. DONE is returned
        // even when preparation refuses.
        if (cmd.prepareCommand(docView, param, -1, -1)) {
            cmd.executeCommand(docView, param, -1, -1);
        }

        return CommandResult.DONE;
    }
}
