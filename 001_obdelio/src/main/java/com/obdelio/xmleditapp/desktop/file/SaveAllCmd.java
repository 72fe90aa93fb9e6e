/*
 * Runs the save-all action as an editor command. prepare looks up the action and keeps it and the
 * application in fields. doExecute runs the action under a wait cursor and clears both fields on
 * every exit, so it relies on a successful prepare just before it.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;

/**
 * A command which executes {@link SaveAllAction}.
 */
public final class SaveAllCmd extends CommandBase
{
    private App app;
    private SaveAllAction action;

    public SaveAllCmd()
    {
        super(false, true);
    }

    public boolean prepare(DocumentView dv, String parameter, int x, int y)
    {
        action = null;

        app = App.getApp(dv);
        if(app == null) {
            return false;
        }

        AppAction action_ = app.getAction("saveAllAction");
        if(action_ == null || !(action_ instanceof SaveAllAction)) {
            app = null;
            return false;
        }

        action = (SaveAllAction) action_;

        // "[ifNeeded]" lets the command be accepted even when nothing needs saving; doExecute then
        // reports DONE without saving.
        boolean enabled = (action.isEnabled() || "[ifNeeded]".equals(parameter));
        if(!enabled) {
            action = null;
            app = null;
        }
        
        return enabled;
    }

    public CommandResult doExecute(DocumentView dv, String parameter, int x, int y)
    {
        boolean done;
            
	if(!action.isEnabled()) {
	    action = null;
            app = null;
            return CommandResult.DONE;
	}

        if(!action.init()) {
            action = null;
            app = null;
            return CommandResult.CANCELED;
        }

        app.waitCursor(true);
        try {
            // The cursor is restored even if saving throws; a false result, including a refused
            // savingAll, becomes FAILED.
            done = action.doExec();
        } finally {
            app.waitCursor(false);
        }

        action = null;
        app = null;
        
        return done ? CommandResult.DONE : CommandResult.FAILED;
    }
}
