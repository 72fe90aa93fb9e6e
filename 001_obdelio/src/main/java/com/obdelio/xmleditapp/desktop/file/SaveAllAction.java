/*
 * Saves every opened document that needs it. As an AppPart2 listener, it stays enabled only while
 * some document needs saving. doExec stops if savingAll(true) refuses, then calls saveAll, and
 * after a successful save may tell every part about the new save state.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.xmleditapp.desktop.AppPart;
import com.obdelio.xmleditapp.desktop.AppPart2;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

/**
 * The <code>saveAllAction</code>.
 */
public final class SaveAllAction extends AllDocumentsAction
    implements AppPart2 
{
    protected boolean init()
    {
        return true;
    }

    protected void exec()
    {
        doExec();
    }

    protected boolean doExec()
    {
        if(!savingAll(true)) {
            return false;
        }

        OpenedDocument activeOpenedDocument = app.getActiveOpenedDocument();
        // Captured before saveAll runs; the parts are notified only when the active document had
        // no pending changes before saving.
        boolean saveNeeded = activeOpenedDocument.isSaveNeeded();

        if(!saveAll()) {
            return false;
        }

        // Here only when successful.

        if(!saveNeeded) {
            // Notify all parts of the new save state.
            AppPart[] parts = app.getParts(); // All AppParts.
            for(AppPart part : parts) {
                part.saveStateChanged();
            }
        }

        return true;
    }

    // -- AppAction ---------------------------------------------------

    public void updateEnabled()
    {
        setEnabled(isSaveAllNeeded());
    }

    // -- AppPart -----------------------------------------------------

    public void saveStateChanged()
    {
        updateEnabled();
    }

    // -- AppPart2 ----------------------------------------------------

    public void saveStateChanged(OpenedDocument od)
    {
        // A save-state change in any document can alter whether a save-all is needed, so the
        // enabled state is recomputed.
        updateEnabled();
    }

    public void namespacePrefixesChanged(OpenedDocument od)
    {	
        // Nothing to do.
    }

    public void validityStateChanged(OpenedDocument od)
    {
        // Nothing to do.
    }

    public void undoStateChanged(OpenedDocument od)
    {
        // Nothing to do.
    }

    public void editingContextChanged(OpenedDocument od)
    {
        // Nothing to do.
    }
}
