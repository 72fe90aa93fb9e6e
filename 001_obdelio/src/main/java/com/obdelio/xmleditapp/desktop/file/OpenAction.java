/*
 * Opens XML documents in the app, either from a file chooser (menu action) or from a given URL
 * (OpenDocumentService and OpenCmd). The fields inURL and readOnly carry the request from init, or
 * from OpenCmd, to exec and doExec. doExec strips the fragment and closes any copy of the document
 * that is already open, asking first if it has unsaved changes. It then opens a fresh document,
 * adds it to the recent-files list and runs an on-open validity check. The diagnostics from that
 * check may bring the validity pane into view.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.Preferences;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticUtil;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppFileChooser;
import com.obdelio.xmleditapp.desktop.BrowseFilesService;
import com.obdelio.xmleditapp.desktop.LengthyAction;
import com.obdelio.xmleditapp.desktop.OpenDocumentService;
import com.obdelio.xmleditapp.desktop.OpenedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.awt.event.ActionEvent;
import java.net.URL;

public class OpenAction extends LengthyAction implements OpenDocumentService
{
    protected URL inURL;
    protected boolean readOnly;
    
    public OpenAction()
    {
    }
    
    // ---------------------------------------------------------------------
    // actionPerformed/updateEnabled
    // ---------------------------------------------------------------------
    
    public void actionPerformed(ActionEvent evt)
    {
        // Shift-click asks for read-only; the file chooser in init may still change this choice.
        readOnly = wasShiftClick(evt);
        doIt();
    }
    
    // ---------------------------------------------------------------------
    // Init/Exec
    // ---------------------------------------------------------------------
    
    protected boolean init()
    {
        // A one-element array lets selectOpenURL return the user's read-only choice as well as the
        // URL; it is copied back into readOnly only when a URL was chosen.
        boolean ro[] = new boolean[] {readOnly};
        inURL = app.getFileChooser().selectOpenURL(app, ro);
        if (inURL == null) {
            return false;
        }
        readOnly = ro[0];
        return true;
    }

    protected void exec()
    {
        BrowseFilesService bfs = app.getBrowseFilesService();
        // If a browse-files service accepts the URL, that service handles it and no document is
        // opened.
        if (bfs != null && bfs.canBrowseFiles(inURL)) {
            bfs.browseFiles(inURL);
        } else {
            doExec(inURL, readOnly, null);
        }
    }
    
    protected CommandResult doExec(URL inURL, boolean readOnly, Object os)
    {
        // The fragment is dropped so that "a.xml#part" and "a.xml" find the same opened document.
        URL url = URLUtil.setFragment(inURL, null);
        OpenedDocument od = app.getOpenedDocument(url);
        if (od != null) {
            // Unsaved changes are discarded only if the user confirms the revert; otherwise the
            // open fails and the existing copy stays as it is.
            if (od.isSaveNeeded() && !canRevertToSaved(od)) {
                return CommandResult.FAILED;
            }
            if (!od.closing()) {
                return CommandResult.FAILED;
            }
            
            // Settings of the copy being replaced are captured before it closes and override the
            // caller's os. They are then passed to addOpenedDocument, so a reopened document keeps
            // them.
            os = app.getOpenedDocumentSettings(od);
            od.close();
        }
        
        od = app.createOpenedDocument();
        if (!od.opening(url, readOnly)) {
            return CommandResult.FAILED;
        }
        
        // On failure the URL is removed from the recent-files list unless the resource still
        // exists.
        if (!od.open(url, readOnly)) {
            app.getFrameHost().getToolkit().beep();
            AppFileChooser.removeLastOpenedFileUnlessExists(app, url);
            return CommandResult.FAILED;
        }
        
        app.addOpenedDocument(od, os);
        
        AppFileChooser.addLastOpenedURL(app, url);
        
        // The check runs only when the document supports validation and the OPEN hook agrees to
        // it.
        if (od.canCheckValidity() && od.checkingValidity(Reason.OPEN, null)) {
            Diagnostic[] diags = od.checkValidity(Reason.OPEN, null);
            autoShowValidityPane(app, diags);
        }
        return CommandResult.done(od.getDocument());
    }
    
    /**
     * Shows the check-validity pane when the worst diagnostic is at least as important as the
     * severity named by the "autoShowValidityPane" preference.
     */
    public static void autoShowValidityPane(App app, Diagnostic[] diags)
    {
        if (diags == null || diags.length == 0) {
            return;
        }
        
        Preferences prefs = app.getPreferences();
        String id = prefs.getString("autoShowValidityPane", "SEMANTIC_ERROR");
        Diagnostic.Severity threshold = null;
        try {
            // An unknown name leaves threshold null, so the pane is never shown; NONE turns the
            // feature off explicitly.
            threshold = Diagnostic.Severity.valueOf(id);
        } catch (Exception e) {
            // ignored
        }
        if (threshold == null || threshold == Diagnostic.Severity.NONE) {
            return;
        }

        Diagnostic.Severity severity = DiagnosticUtil.getDiagnosticSeverity(diags);
        if (severity != null && severity.getImportance() >= threshold.getImportance()) {
            app.ensurePartIsVisible("checkValidityPane");
        } 
    }
    
    protected boolean canRevertToSaved(OpenedDocument od)
    {
        String m = Msg.msg("revertToSaved", od.getLabel());
        return Alert.confirm(app.getFrameHost(), m);
    }
    
    public void updateEnabled()
    {
    }

    // ---------------------------------------------------------------------
    // OpenDocumentService
    // ---------------------------------------------------------------------
    
    public boolean openDocument(URL inURL, boolean readOnly, Object os)
    {
        // The wait cursor is restored in finally, even if doExec throws.
        app.waitCursor(true);
        CommandResult r;
        try {
            r = doExec(inURL, readOnly, os);
        } finally {
            app.waitCursor(false);
        }
        return CommandResult.isDone(r);
    }
}
