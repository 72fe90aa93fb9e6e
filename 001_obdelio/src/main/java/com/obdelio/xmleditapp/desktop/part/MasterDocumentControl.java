/*
 * Runs an editor command that reports, sets, unsets, refreshes or reloads the document set whose
 * master is a given document, chosen by an operation name. prepare validates the name and resolves
 * the application, the set stored as a property of the viewed document and the opened master
 * document into fields; doExecute, which must follow a successful prepare, uses and then clears
 * them. The work itself is delegated to MasterDocumentManager.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.OpenedDocument;
import com.obdelio.xmleditapp.desktop.SaveDocumentService;
import com.obdelio.xmleditapp.docset.Constants;
import com.obdelio.xmleditapp.docset.DocumentSet;

/**
 * Command which queries, sets, unsets, refreshes or resets the document set
 * of a master document.
 */
public final class MasterDocumentControl extends CommandBase {
    private enum Op {
        STATE, TOGGLE, SET, UNSET, REFRESH, RESET;

        /**
         * Maps a lower-case operation name to its constant; any other name yields null, which
         * makes prepare refuse the command.
         */
        public static Op fromString(String opName) {
            if ("state".equals(opName)) {
                return STATE;
            } else if ("toggle".equals(opName)) {
                return TOGGLE;
            } else if ("set".equals(opName)) {
                return SET;
            } else if ("unset".equals(opName)) {
                return UNSET;
            } else if ("refresh".equals(opName)) {
                return REFRESH;
            } else if ("reset".equals(opName)) {
                return RESET;
            } else {
                return null;
            }
        }
    }

    /**
     * Operation chosen by prepare; TOGGLE is rewritten there to SET or UNSET, so doExecute never
     * sees it.
     */
    private Op op;

    /**
     * These three fields carry what prepare resolved over to doExecute; both methods null them
     * when done or on failure, so no document stays referenced between runs.
     */
    private App app;
    private DocumentSet docSet;
    private OpenedDocument masterDoc;

    /**
     * The sole constructor.
     */
    public MasterDocumentControl() {
        super(false, true);
    }

    @Override
    public boolean prepare(DocumentView view, String opName, int x, int y) {
        app = null;
        docSet = null;
        masterDoc = null;

        if (opName == null || (op = Op.fromString(opName)) == null)
            return false;

        Document doc = view.getDocument();
        if (doc == null)
            return false;

        app = App.getApp(view);
        if (app == null)
            return false;

        docSet = (DocumentSet) doc.getProperty(Constants.DOCUMENT_SET_PROPERTY);
        // STATE only needs to know whether a set exists, so the master document is looked up only
        // for the other operations, by the set's specification URL.
        if (docSet != null) {
            if (op != Op.STATE) {
                masterDoc = app.getOpenedDocument(docSet.getSpecificationURL());
            }
        }

        if (op == Op.TOGGLE) {
            // Example: from a document in a set mastered by another document, toggling is refused,
            // while the master itself or a document without a set can toggle.
            if (docSet != null && !docSet.getSpecificationURL().equals(doc.getSourceURL())) {
                // Can toggle only over own document set.
                app = null;
                docSet = null;
                masterDoc = null;

                return false;
            }

            op = (docSet == null) ? Op.SET : Op.UNSET;
        }

        boolean ok = false;
        switch (op) {
        case STATE:
            ok = true;
            break;

        case SET:
            if (docSet != null) {
                ok = false;
            } else {
                // The viewed document becomes the master, so it must be open and have a document
                // set factory.
                masterDoc = app.getOpenedDocument(doc.getSourceURL());
                ok = (masterDoc != null &&
                      MasterDocumentManager.getDocumentSetFactory(masterDoc) != null);
            }
            break;

        case UNSET:
        case REFRESH:
        case RESET:
            // UNSET, REFRESH and RESET need the set's master document to be currently opened.
            ok = (masterDoc != null);
            break;
        }

        if (!ok) {
            app = null;
            docSet = null;
            masterDoc = null;
        }
        return ok;
    }

    @Override
    public CommandResult doExecute(DocumentView view, String opName, int x, int y) {
        // docSet and masterDoc have been already extracted.
        switch (op) {
        case SET:
        case REFRESH:
        case RESET:
            // Operations that rebuild the set need a saved master; if the user cancels or saving
            // fails, the command falls back to STATE and merely reports the current state.
            if (!ensureIsSaved(app, masterDoc))
                op = Op.STATE;
            break;
        }

        CommandResult result = CommandResult.DONE;
        boolean updatePrefs = false;
        switch (op) {
        case STATE:
            result = CommandResult.done(docSet == null ? "off" : "on");
            break;

        case SET:
            if (MasterDocumentManager.addDocumentSet(app, masterDoc) == null)
                result = CommandResult.FAILED;
            updatePrefs = true;
            break;

        case UNSET:
            MasterDocumentManager.removeDocumentSet(app, docSet, masterDoc);
            updatePrefs = true;
            break;

        case REFRESH:
            MasterDocumentManager.updateDocumentSet(app, docSet, masterDoc);
            break;

        case RESET:
            MasterDocumentManager.reloadDocumentSet(app, docSet, masterDoc);
            break;

        default:
            result = CommandResult.FAILED;
            break;
        }

        if (updatePrefs) {
            // The property is read again because adding or removing the set may have changed it on
            // the master document.
            docSet = (DocumentSet) masterDoc.getDocument().getProperty(Constants.DOCUMENT_SET_PROPERTY);
            MasterDocumentManager.updatePreferences(app, masterDoc, docSet);
        }

        app = null;
        docSet = null;
        masterDoc = null;

        return result;
    }

    /**
     * True when nothing needs saving, or the user confirmed and the save succeeded. A document
     * needing Save As gets only an explanatory alert and false; no save is attempted here.
     */
    private static boolean ensureIsSaved(App app, OpenedDocument doc) {
        if (doc.isSaveAsNeeded()) {
            Alert.showInfo(app.getFrameHost(), Msg.msg("MDC.whySaveDoc") + "\n\n" +
                           Msg.msg("MDC.saveAsDocFirst", doc.getLabel()));
            return false;
        }

        if (doc.isSaveNeeded()) {
            if (!Alert.confirm(app.getFrameHost(), Msg.msg("MDC.whySaveDoc") + "\n\n" +
                               Msg.msg("MDC.confirmSaveDoc", doc.getLabel()))) {
                return false;
            }

            SaveDocumentService ss = app.getSaveDocumentService();
            if (ss == null) {
                app.reportError("MasterDocumentControl: cannot save '" +
                                doc.getLabel() + "': no SaveDocumentService.");
                return false;
            }

            if (!ss.saveDocument(doc, null))
                return false;
        }

        return true;
    }
}
