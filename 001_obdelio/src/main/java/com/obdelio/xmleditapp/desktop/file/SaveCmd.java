/*
 * Runs the save action as an editor command for the view of the active document. prepare accepts
 * or rejects the command according to its parameter and the action's enabled state, and keeps the
 * action and the application in fields. doExecute applies the same parameter rules, lets init pick
 * the target, saves under a wait cursor, and clears the fields on every exit.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;

/**
 * A command which executes {@link SaveAction}.<p>
 *
 * Its parameter may be <code>[ifNeeded]</code> or
 * <code>[checkIsSaved]</code>.
 */
public final class SaveCmd extends CommandBase
{
    private App app;
    private SaveAction action;

    public SaveCmd()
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

        AppAction action_ = app.getAction("saveAction");
        if(action_ == null || !(action_ instanceof SaveAction)) {
            app = null;
            return false;
        }

        action = (SaveAction) action_;

        Document doc = dv.getDocument();
        // A view of any document other than the active one is rejected, because the action always
        // works on the active document.
        if(doc == null || doc != app.getActiveDocument()) {
            action = null;
            app = null;
            return false;
        }

        boolean enabled;

        // "[ifNeeded]" is always accepted. "[checkIsSaved]" is accepted only when the action is
        // disabled, that is, when nothing needs saving. With no parameter, the command is accepted
        // only when the action is enabled.
        if("[ifNeeded]".equals(parameter)) {
            enabled = true; // isEnabled() will be checked by doExecute().
        } else if("[checkIsSaved]".equals(parameter)) {
            // Do nothing and return true when !isEnabled().
            enabled = !action.isEnabled();
        } else {
            enabled = action.isEnabled();
        }

        if(!enabled) {
            action = null;
            app = null;
        }
        
        return enabled;
    }

    public CommandResult doExecute(DocumentView dv, String parameter, int x, int y)
    {
        if("[ifNeeded]".equals(parameter)) {
            if(!action.isEnabled()) {
                action = null;
                app = null;
                return CommandResult.DONE;
            }
        } else if("[checkIsSaved]".equals(parameter)) {
            // "[checkIsSaved]" never saves; prepare has already confirmed there is nothing to
            // save.
            action = null;
            app = null;
            return CommandResult.DONE;
        }

        // init returns false when nothing needs saving or the chooser is cancelled, and both cases
        // are reported as CANCELED.
        if(!action.init()) {
            action = null;
            app = null;
            return CommandResult.CANCELED;
        }

        CommandResult result;
            
        app.waitCursor(true);
        try {
            // The outURL set by init is null for an in-place save, and it is cleared afterwards
            // just as exec does.
            result = action.doExec(
                app.getActiveOpenedDocument(), action.outURL);
        } finally {
            app.waitCursor(false);
        }

        action.outURL = null;
        action = null;
        app = null;

        return result;
    }
}
