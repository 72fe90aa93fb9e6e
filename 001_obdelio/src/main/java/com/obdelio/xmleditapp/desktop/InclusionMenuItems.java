/*
 * A ShowMenu that, the first time it is prepared, builds a one-item menu running the
 * "XXE.editInclusion" command. The item is labeled from the app's "editInclusionAction" action.
 * After that, prepare only asks the command whether it can run on the given view.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.cmd.edit.ShowMenu;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandItem;
import com.obdelio.xmledit.control.CommandMenu;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.view.DocumentView;

public final class InclusionMenuItems extends ShowMenu
{
    private boolean initialized;
    private CommandBase editInclusionCmd;

    public InclusionMenuItems()
    {
        super(null);
    }

    @Override
    public boolean prepare(DocumentView view, String params, int x, int y)
    {
        // Setup runs only once. If the label or the command is missing then, editInclusionCmd
        // stays null and every later prepare returns false.
        if( !initialized ) {
            initialized = true;

            String label = null;

            CommandEnv commandEnv = view.getCommandEnv();
            App app = (App) App.getApp(commandEnv);

            if( app != null ) {
                AppAction action = app.getAction("editInclusionAction");
                if( action != null ) {
                    label = DialogUtil.buttonLabel(action.getLabel());
                }
            }

            Command command = commandEnv.getCommandRegistry().getCommand(
                "XXE.editInclusion");

            if( label != null && command != null && command instanceof CommandBase ) {
                editInclusionCmd = (CommandBase) command;
                menu = new CommandMenu(null,
                    new CommandItem[] {
                    new CommandItem(label, null, null, null, editInclusionCmd,
                            null),
                    });
            }
        }

        // The menu is offered only when the command can run on this view now; it is prepared with
        // no parameters and -1 coordinates.
        return editInclusionCmd != null &&
            editInclusionCmd.prepareCommand(view, null, -1, -1);
    }
}
