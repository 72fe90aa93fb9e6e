/*
 * Saves the active document under a new URL, either chosen by the user or set in outURL by a
 * caller. init suggests a target from a per-directory preference that remembers where documents
 * from each directory were last saved, shows the file chooser, and updates that preference. doExec
 * first closes any other opened document at the target, then runs the validity hook, writes the
 * document and adds the target to the recent list. Unsaved changes in a document being closed this
 * way are discarded only after the user confirms.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.Preferences;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmleditapp.desktop.AppFileChooser;
import com.obdelio.xmleditapp.desktop.LengthyAction;
import com.obdelio.xmleditapp.desktop.OpenedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The <code>saveAsAction</code>.<p>
 */
public class SaveAsAction extends LengthyAction
{
    /**
     * Target for doExec, set either by init or directly by a caller before doExec runs.
     */
    protected URL outURL;

    public SaveAsAction()
    {}

    protected boolean init()
    {
        OpenedDocument openedDocument = app.getActiveOpenedDocument();
        if(openedDocument == null) {
            return false;
        }

        URL inURL = openedDocument.getLocation();
        URL targetURL = null;

        Preferences preferences = app.getPreferences();
        URL lastURL = null;

        // Example: if A/doc.xml was last saved into B, the "lastSaveURLForDir" entry for A is B,
        // so the chooser opens on B/doc.xml. With no entry, or when the combined URL is malformed,
        // the current location is offered instead.
        URL parent = URLUtil.getParent(inURL);
        if(parent != null) {
            URL sameDir = preferences.getURLEntry("lastSaveURLForDir", 
                parent, null);

            if(sameDir != null) {
                String baseName = URLUtil.getRawBaseName(inURL);
                if(baseName != null) {
                    try {
                        targetURL = URLUtil.createURL(sameDir, baseName);
                    } catch(MalformedURLException ex) {
                    }
                }
            }
        }

        if(targetURL == null) {
            targetURL = inURL;
        }

        outURL = app.getFileChooser().selectSaveURL(
            app, targetURL, AppFileChooser.extensionOrXML(targetURL));

        boolean ok;
        if(outURL != null) {
            if(parent != null) {
                URL newParent = URLUtil.getParent(outURL);
                // Choosing a file in the same directory stores null as that directory's entry
                // instead of the directory itself.
                if(newParent != null && newParent.equals(parent)) {
                    newParent = null;
                }
                preferences.putURLEntry("lastSaveURLForDir", 
                    parent, newParent, 10);
            }

            ok = true;
        } else {
            ok = false;
        }

        return ok;
    }

    protected void exec()
    {
        doExec();
    }

    protected CommandResult doExec()
    {
        // Runs before validation and saving so that a document already open at the target is
        // closed first; a refusal aborts with FAILED.
        if(!checkOpenedDocument(outURL)) {
            return CommandResult.FAILED;
        }
        
        OpenedDocument openedDocument = app.getActiveOpenedDocument();
        Preferences preferences = app.getPreferences();

        if(openedDocument.canCheckValidity()) {
            if(!openedDocument.checkingValidity(Reason.SAVE_AS, outURL)) {
                return CommandResult.FAILED;
            }

            Diagnostic[] diagnostics = openedDocument.checkValidity(
                Reason.SAVE_AS, outURL);
            if(diagnostics != null) {
                // Will create and show the validity pane when
                // appropriate.
                OpenAction.autoShowValidityPane(app, diagnostics);
            }
        }

        String label = URLUtil.toLabel(outURL);
        app.showStatus(Msg.msg("savingDocument", label), false);

        if(openedDocument.savingAs(outURL) && 
           openedDocument.saveAs(outURL)) {
            // Ok.
        } else {
            app.showStatus("", true);
            return CommandResult.FAILED;
        }
 
        app.showStatus(Msg.msg("documentSaved", label), true);
        
        AppFileChooser.addLastOpenedURL(app, outURL);
        
        return CommandResult.DONE;
    }

    protected boolean checkOpenedDocument(URL url)
    {
        OpenedDocument current = app.getActiveOpenedDocument();
        if(current == null) {
            return false;
        }

        boolean ok = true;

        // Saving to the document's own location needs no check.
        if(!url.equals(current.getLocation())) {
            OpenedDocument existing = app.getOpenedDocument(url);
            if(existing != null) {
                // A document with unsaved changes at the target is closed only after the user
                // confirms; its closing() call can still veto the close.
                if(existing.isSaveNeeded() && 
                   !canDiscardOpenedDocument(url, current.getLabel())) {
                    return false;
                }

                if(!existing.closing()) {
                    return false;
                }

                existing.close();
            }
        }

        return ok;
    }

    protected boolean canDiscardOpenedDocument(URL url, String label)
    {
        // The message shows the label of the target URL together with the active document's label.
        return Alert.confirm(app.getFrameHost(), 
            Msg.msg("saveAsOpenedDocument", 
                URLUtil.toLabel(url), label));
    }

    // -- AppAction ---------------------------------------------------

    public void updateEnabled()
    {
        setEnabled(app.getActiveOpenedDocument() != null);
    }
}
