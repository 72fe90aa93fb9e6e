/*
 * Runs the inclusion jump as an editor command by using the app's shared EditInclusionAction.
 * prepare accepts only when the view is the active XML view and the action already holds an
 * inclusion URL. doExecute relies on the app and action stored by a successful prepare.
 */
package com.obdelio.xmleditapp.desktop.edit;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;

public final class EditInclusionCmd extends CommandBase
{
    private App app;
    private EditInclusionAction action;

    public EditInclusionCmd()
    {
        super(false, true);
    }

    /////////////////////////////////////

    public boolean prepare(DocumentView docView, String cmdArg,
                           int x, int y)
    {
        action = null;
        app = App.getApp(docView);
        if (app == null)
            return false;

        AppAction act = app.getAction("editInclusionAction");
        if (act == null || !(act instanceof EditInclusionAction))
        {
            app = null;
            return false;
        }

        action = (EditInclusionAction) act;

        boolean b = ((docView == app.getActiveXMLDocumentView()) &&
                     (action.inclusionURL != null));

        if (!b)
        {
            action = null;
            app = null;
        }

        return b;
    }

    public CommandResult doExecute(DocumentView docView, String cmdArg,
                                   int x, int y)
    {
        // The "[readOnly]" argument selects read-only opening; the flag and both references are
        // reset after the run.
        action.readOnly = "[readOnly]".equals(cmdArg);

        // The finally block clears the wait cursor even when doExec throws.
        app.waitCursor(true);
        CommandResult result = CommandResult.FAILED;

        try
        {
            result = action.doExec();
        }
        finally
        {
            app.waitCursor(false);
        }

        action.readOnly = false;
        action = null;
        app = null;

        return result;
    }
}
