/*
 * Closes every opened document once the user has dealt with unsaved changes and no document
 * objects. canCloseAll checks two things in order: first a save-all prompt when anything is
 * modified, then closing() on each document. exec closes the current document list only after both
 * checks pass.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.guiutil.Alert;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

public class CloseAllAction extends AllDocumentsAction {
	// -----------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------

	public CloseAllAction() {
	}

	// --------------------------------------------------------------------
	// LengthyAction
	// --------------------------------------------------------------------

	protected boolean init() {
		return true;
	}

	protected void exec() {
		if (canCloseAll()) {
			OpenedDocument[] openedDoclist = this.app.getOpenedDocuments();
			for (OpenedDocument openedDoc : openedDoclist) {
				openedDoc.close();
			}
		}
	}

	protected boolean canCloseAll() {
		// Prevent the possible loss of unsaved changes.

		if (isSaveAllNeeded()) {
			if (!canDiscardAllChanges()) {
				return false;
			}
		}

		if (!closingAll()) {
			return false;
		}

		return true;
	}

	protected boolean canDiscardAllChanges() {
		switch (Alert.confirm(this.app.getFrameHost(), Msg.msg("saveAllChanges"),
				1)) {
		// Answer 0 runs the save-all preparation without validity checks, saves, and falls
		// through; 1 allows closing without saving; any other answer cancels.
		case 0:
			if (savingAll(false) && saveAll()) {
				// Fine.
			} else {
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

	protected boolean closingAll() {
		boolean result = true;

		OpenedDocument[] openedDocuments = this.app.getOpenedDocuments();
		for (OpenedDocument doc : openedDocuments) {
			// The first document whose closing() refuses stops the loop, so later documents are
			// not asked.
			if (!doc.closing()) {
				result = false;
				break;
			}
		}
		return result;
	}

	// --------------------------------------------------------------------
	// Action
	// --------------------------------------------------------------------

	public void updateEnabled() {
		setEnabled(this.app.getOpenedDocumentCount() > 0);
	}
}
