/*
 * Closes one opened document while guarding unsaved changes. The menu action closes the active
 * document, the close-document service closes a given one, and CloseCmd reuses the same doExec
 * through the shared openedDoc field. doExec asks the user about unsaved changes unless forced,
 * then lets the document veto through closing(), and only after that calls close(). The result is
 * DONE when the document was closed and FAILED otherwise.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.guiutil.Alert;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.CloseDocumentService;
import com.obdelio.xmleditapp.desktop.LengthyAction;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

public class CloseAction extends LengthyAction implements CloseDocumentService {
	// -----------------------------------------------------------------------
	// Fields
	// -----------------------------------------------------------------------

	protected OpenedDocument openedDoc;

	// -----------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------

	public CloseAction() {
	}

	// --------------------------------------------------------------------
	// LengthyAction
	// --------------------------------------------------------------------

	protected boolean init() {
		// init records the target for exec and returns false when no document is active. exec
		// clears the field afterwards so no stale reference remains.
		this.openedDoc = this.app.getActiveOpenedDocument();
		return this.openedDoc != null;
	}

	protected void exec() {
		doExec(this.openedDoc, false);
		this.openedDoc = null;
	}

	// --------------------------------------------------------------------
	// CloseAction
	// --------------------------------------------------------------------

	// Shared with CloseCmd.

	protected CommandResult doExec(OpenedDocument openedDoc, boolean force) {
		if (openedDoc == null) {
			return CommandResult.FAILED;
		}

		boolean close = true;

		// Prevent the possible loss of unsaved changes.

		if (openedDoc.isSaveNeeded()) {
			// force skips only the unsaved-changes prompt; closing() can still refuse.
			if (force) {
				// Do nothing.
			} else {
				if (!canDiscardChanges(openedDoc)) {
					close = false;
				}
			}
		}

		if (close) {
			if (!openedDoc.closing()) {
				close = false;
			}
		}

		if (close) {
			openedDoc.close();
			return CommandResult.DONE;
		}

		return CommandResult.FAILED;
	}

	// --------------------------------------------------------------------
	// Action
	// --------------------------------------------------------------------

	public void updateEnabled() {
		OpenedDocument active = this.app.getActiveOpenedDocument();
		setEnabled(active != null);
	}

	// -----------------------------------------------------------------------
	// Other utilities
	// -----------------------------------------------------------------------

	private static final boolean canDiscardChanges(OpenedDocument openedDoc) {
		App app = openedDoc.getApp();
		String label = openedDoc.getLabel();

		// Answer 0 saves and then falls through to 1, which allows the close without saving; any
		// other answer cancels the close.
		switch (Alert.confirm(app.getFrameHost(), Msg.msg("saveChanges", label),
				1)) {
		case 0:
			// A document that needs Save As cannot be saved from this prompt, so the close is
			// refused after an info message.
			if (openedDoc.isSaveAsNeeded()) {
				Alert.showInfo(app.getFrameHost(),
						Msg.msg("documentNeedsSaveAs", label));
				return false;
			}

			app.showStatus(Msg.msg("savingDocument", label), false);

			// saving() runs first and can veto. A vetoed or failed save clears the status and
			// refuses the close.
			if (openedDoc.saving() && openedDoc.save()) {
				app.showStatus(Msg.msg("documentSaved", label), true);
			} else {
				app.showStatus("", true);
				return false;
			}
			// Pass through
		case 1:
			// Fine.
			break;
		default:
			return false;
		}

		return true;
	}

	// -----------------------------------------------------------------------
	// CloseDocumentService
	// -----------------------------------------------------------------------

	public boolean closeDocument(OpenedDocument doc, boolean force) {
		CommandResult result;

		this.app.waitCursor(true);
		try {
			result = doExec(doc, force);
		} finally {
			this.app.waitCursor(false);
		}

		return CommandResult.isDone(result);
	}
}
