package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;

import java.io.File;
import java.net.MalformedURLException;

/**
 * A command which executes {@link SaveAsAction}.<p>
 *
 * This command takes an optional URL or file name. When passed, the
 * document is saved to it.<p>
 *
 * If it is not passed, a file chooser is shown as for
 * {@link SaveAsAction}.
 */
public final class SaveAsCmd extends CommandBase
{
    private App app;
    private SaveAsAction action;

    public SaveAsCmd()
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

        AppAction action_ = app.getAction("saveAsAction");
        if(action_ == null || !(action_ instanceof SaveAsAction)) {
            app = null;
            return false;
        }

        action = (SaveAsAction) action_;
        // Cleared first so a target from an earlier invocation is never reused.
        action.outURL = null;

        // If enabled --> always has at least one document opened.
        if(!action.isEnabled() || app.getActiveDocument() != dv.getDocument()) {
            // The command also fails when dv does not show the active document, because the action
            // always saves the active one.
            action = null;
            app = null;
            return false;
        }

        boolean ok;

        // parameter is tried first as a URL. If that fails it is treated as a file name and converted
        // through File. For example, "out.xml" is not an absolute URL, so it is saved as a file.
        if(parameter != null && parameter.length() != 0) {
            try {
                action.outURL = URLUtil.createURL(parameter);
            } catch(MalformedURLException ex) {
            }

            if(action.outURL == null) {
                action.outURL = FileUtil.fileToURL(new File(parameter));
            }

            ok = (action.outURL != null);
        } else {
            // init() will show the file chooser.
            ok = true;
        }
            
        if(!ok) {
            action.outURL = null;
            action = null;
            app = null;
        }
        
        return ok;
    }

    public CommandResult doExecute(DocumentView dv, String parameter, int x, int y)
    {
        // With no target from parameter, init() shows the file chooser. Cancelling it returns CANCELED.
        if(action.outURL == null) {
            if(!action.init()) {
                action.outURL = null;
                action = null;
                app = null;
                return CommandResult.CANCELED;
            }
        }

        CommandResult result;
            
        app.waitCursor(true);
        try {
            result = action.doExec();
        } finally {
            app.waitCursor(false);
        }

        // The action object is shared, so its target is reset for the next menu or toolbar use.
        action.outURL = null;
        action = null;
        app = null;

        return result;
    }
}
