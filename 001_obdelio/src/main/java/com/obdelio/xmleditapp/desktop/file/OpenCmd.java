/*
 * Lets a text command drive the app's "openAction" OpenAction. prepare parses the argument and
 * writes inURL and readOnly straight into the action, then returns whether execution should go on.
 * doExecute must follow a successful prepare. Depending on the argument, it shows the chooser,
 * applies the reopen-if-newer test or the opened-document shortcut, and then calls doExec. Every
 * path clears app and action and resets the action's fields, so a later menu use of the action
 * starts clean.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

/**
 * Executes the Open command using the "openAction" OpenAction of the App
 * tied to the DocumentView.
 * 
 * The argument may be empty (a file chooser is displayed), a URL or file
 * name, "[reopen]", "[reopenIfNewer]" or "[checkIsOpened]" followed by a
 * URL or file name. It may be prefixed by "[readOnly]".
 */
public final class OpenCmd extends CommandBase
{
    private App app;
    private OpenAction action;
    
    public OpenCmd()
    {
        super(false, true);
    }
    
    public boolean prepare(DocumentView view, String args, int x, int y)
    {
        action = null;
        app = App.getApp(view);
        if (app == null) {
            return false;
        }

        AppAction a = app.getAction("openAction");
        if (a == null || !(a instanceof OpenAction)) {
            app = null;
            return false;
        }
        action = (OpenAction) a;
        // Clears any inURL or readOnly left over from a previous use of the shared action.
        resetAction(action);
        
        Document doc = view.getDocument();
        if (doc == null) {
            action = null;
            app = null;
            return false;
        }
        
        boolean doExecute;
        if (args != null && args.startsWith("[readOnly]")) {
            // 10 is the length of "[readOnly]"; "[readOnly] a.xml" leaves "a.xml".
            args = args.substring(10).trim();
            action.readOnly = true;
        }
        // An empty argument leaves inURL null, which makes doExecute show the file chooser.
        if (args == null || args.length() == 0) {
            doExecute = true;
        } else if ("[reopen]".equals(args) || "[reopenIfNewer]".equals(args)) {
            // Reopening applies only when this view's document is the active one; it reuses that
            // document's source URL.
            Document d = app.getActiveDocument();
            if (d != doc) {
                doExecute = false;
            } else {
                action.inURL = d.getSourceURL();
                doExecute = true;
            }
        } else if (args.startsWith("[checkIsOpened]")) {
            // 15 is the length of "[checkIsOpened]". The command goes on only if the URL is
            // already open.
            action.inURL = URLUtil.urlOrFile(args.substring(15).trim());
            if (action.inURL == null || app.getOpenedDocument(action.inURL) == null) {
                doExecute = false;
            } else {
                doExecute = true;
            }
        } else {
            action.inURL = URLUtil.urlOrFile(args);
            // A plain argument must resolve to a URL or file that exists.
            doExecute = action.inURL != null && URLUtil.exists(action.inURL);
        }

        if (!doExecute) {
            resetAction(action);
            action = null;
            app = null;
        }
        return doExecute;
    }
    
    private void resetAction(OpenAction action)
    {
        action.inURL = null;
        action.readOnly = false;
    }
    
    public CommandResult doExecute(DocumentView view, String args, int x, int y)
    {
        OpenedDocument od;
        // A null inURL means no URL was given, so the chooser decides; cancelling it yields
        // CANCELED.
        if (action.inURL == null) {
            if (!action.init()) {
                resetAction(action);
                action = null;
                app = null;
                return CommandResult.CANCELED;
            }
        } else if (args != null && args.indexOf("[reopenIfNewer]") >= 0) {
            od = app.getActiveOpenedDocument();
            long m = od.lastSaved();
            // The file is reloaded only if it changed after the last save. For example,
            // lastModified 1000 and lastSaved 1000 gives no reload, and the current document is
            // returned.
            if (URLUtil.lastModified(action.inURL) <= m) {
                resetAction(action);
                action = null;
                app = null;
                return CommandResult.done(od.getDocument());
            }
        } else if (args != null && args.indexOf("[checkIsOpened]") >= 0) {
            // prepare already checked that this URL is open, so its document is returned without
            // reopening.
            od = app.getOpenedDocument(action.inURL);
            resetAction(action);
            action = null;
            app = null;
            return CommandResult.done(od.getDocument());
        }
        
        app.waitCursor(true);
        CommandResult r;
        try {
            // For "[reopen]" the URL is already open, so doExec closes and reopens it, asking
            // first if there are unsaved changes.
            r = action.doExec(action.inURL, action.readOnly, null);
        } finally {
            app.waitCursor(false);
        }

        resetAction(action);
        action = null;
        app = null;
        return r;
    }
}
