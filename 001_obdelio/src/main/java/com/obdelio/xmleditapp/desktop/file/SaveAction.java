/*
 * Saves the active opened document, either in place or to a URL picked in a file chooser. It
 * serves both as a lengthy action and as the application's SaveDocumentService. init decides the
 * target and stores it in outURL, and exec passes that target to doExec and then clears it. doExec
 * runs the validity hook, writes the document, reports progress in the status bar and adds new
 * locations to the recent list. Throughout, a null outURL means save to the document's current
 * location.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmleditapp.desktop.AppFileChooser;
import com.obdelio.xmleditapp.desktop.LengthyAction;
import com.obdelio.xmleditapp.desktop.OpenedDocument;
import com.obdelio.xmleditapp.desktop.SaveDocumentService;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.net.URL;

/**
 * The <code>saveAction</code>.
 */
public class SaveAction extends LengthyAction
    implements SaveDocumentService
{
    /**
     * Target chosen by init for the next exec; null means save in place.
     */
    protected URL outURL;

    /**
     * Returns false, so nothing runs, when there is no active document, it has no unsaved changes,
     * or the file chooser is cancelled.
     */
    protected boolean init()
    {
        OpenedDocument openedDocument = app.getActiveOpenedDocument();
        if(openedDocument != null && openedDocument.isSaveNeeded()) {
            if(openedDocument.isSaveAsNeeded()) {
                URL inURL = openedDocument.getLocation();
                outURL = app.getFileChooser().selectSaveURL(
                    app, inURL, AppFileChooser.extensionOrXML(inURL));
                return (outURL != null);
            } else {
                // Clears any target left from an earlier call so that exec saves in place.
                outURL = null;
                return true;
            }
        }

        return false;
    }

    protected void exec()
    {
        doExec(app.getActiveOpenedDocument(), outURL);
        // Cleared so that a later save does not reuse this target.
        outURL = null;
    }

    // ------------------------------------------------------------------

    protected CommandResult doExec(OpenedDocument openedDocument, URL outURL)
    {
        if(openedDocument == null) {
            return CommandResult.FAILED;
        }
        
        app.getPreferences();

        if(openedDocument.canCheckValidity()) {
            // The reason tells the validity hook whether the document keeps its location or moves.
            Reason reason = (outURL == null) ? Reason.SAVE : Reason.SAVE_AS;
            // A false answer from the hook vetoes the save before anything is written.
            if(!openedDocument.checkingValidity(reason, outURL)) {
                return CommandResult.FAILED;
            }

            Diagnostic[] diagnostics = openedDocument.checkValidity(reason,
                outURL);
            if(diagnostics != null) {
                OpenAction.autoShowValidityPane(app, diagnostics);
            }
        }

        String label = (outURL == null) ? 
            openedDocument.getLabel() : URLUtil.toLabel(outURL);

        app.showStatus(Msg.msg("savingDocument", label), false);

        if(outURL == null) {
            if(openedDocument.saving() && openedDocument.save()) {
                // Ok.
            } else {
                // Replaces the saving message so it does not stay shown after a failure.
                app.showStatus("", true);
                return CommandResult.FAILED;
            }
        } else {
            if(openedDocument.savingAs(outURL) && 
               openedDocument.saveAs(outURL)) {
                // Ok.
            } else {
                app.showStatus("", true);
                return CommandResult.FAILED;
            } 
        }

        app.showStatus(Msg.msg("documentSaved", label), true);
        
        // Only a new location goes into the recent list; an in-place save leaves it as it is.
        if(outURL != null) {
            AppFileChooser.addLastOpenedURL(app, outURL);
        }

        return CommandResult.DONE;
    }

    // -- AppAction ---------------------------------------------------

    public void updateEnabled()
    {
        OpenedDocument openedDocument = app.getActiveOpenedDocument();
        setEnabled(openedDocument != null && openedDocument.isSaveNeeded());
    }

    // -- AppPart -----------------------------------------------------

    public void saveStateChanged()
    {
        updateEnabled();
    }

    // -- SaveDocumentService -----------------------------------------

    public boolean saveDocument(OpenedDocument d, URL u)
    {
        CommandResult result;

        // The finally block restores the cursor even if saving throws; the result is true only for
        // DONE.
        app.waitCursor(true);
        try {
            result = doExec(d, u);
        } finally {
            app.waitCursor(false);
        }

        return CommandResult.isDone(result);
    }
}
