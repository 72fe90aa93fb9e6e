/*
 * Helpers for actions that work on every opened document. isSaveAllNeeded reports whether any
 * document has unsaved changes. savingAll is a preparatory pass: it refuses when a document needs
 * Save As, can validate each modified document, and lets each document veto through saving().
 * saveAll then writes the modified documents and reports progress in the status bar. Callers run
 * savingAll before saveAll, as the close-all action does.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.guiutil.Alert;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmleditapp.desktop.LengthyAction;
import com.obdelio.xmleditapp.desktop.OpenedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;

public abstract class AllDocumentsAction extends LengthyAction {
	protected AllDocumentsAction() {
	}

	// --------------------------------------------------------------------------
	// Other utilities
	// --------------------------------------------------------------------------

	protected boolean isSaveAllNeeded() {
		boolean result = false;

		OpenedDocument[] openedDocuments = app.getOpenedDocuments();
		// Stops at the first modified document; with no opened documents the result stays false.
		for (OpenedDocument doc : openedDocuments) {
			if (doc.isSaveNeeded()) {
				result = true;
				break;
			}
		}
		return result;
	}

	protected boolean savingAll(boolean checkValidity) {
		OpenedDocument[] openedDocuments = app.getOpenedDocuments();

		// Make sure we are not going to be bitten by openedDoc.isSaveAsNeeded()
		// while saving.

		for (OpenedDocument doc : openedDocuments) {
			// Every document is checked here before any document is validated or has saving()
			// called, so a single document that needs Save As stops the whole pass.
			if (doc.isSaveNeeded()) {
				if (doc.isSaveAsNeeded()) {
					String label = doc.getLabel();
					Alert.showInfo(this.app.getFrameHost(),
							Msg.msg("someDocumentsNeedSaveAs", label));
					return false;
				}
			}
		}

		boolean result = true;

		OpenedDocument active = this.app.getActiveOpenedDocument();

		for (OpenedDocument doc : openedDocuments) {
			if (doc.isSaveNeeded()) {
				if (checkValidity && doc.canCheckValidity()) {
					if (!doc.checkingValidity(Reason.SAVE, null)) {
						result = false;
						break;
					}

					// Validation runs again once checkingValidity agrees, but its diagnostics
					// never block the save. The validity pane is shown only for the active
					// document.
					Diagnostic[] diagnostics = doc.checkValidity(Reason.SAVE, null);
					if (diagnostics != null) {
						if (doc == active) {
							OpenAction.autoShowValidityPane(this.app, diagnostics);
						}
					}
				}

				if (!doc.saving()) {
					result = false;
					break;
				}
			}
		}

		return result;
	}

	protected boolean saveAll() {
		OpenedDocument[] openedDocuments = this.app.getOpenedDocuments();
		for (OpenedDocument doc : openedDocuments) {
			if (doc.isSaveNeeded()) {
				String label = doc.getLabel();
				this.app.showStatus(Msg.msg("savingDocument", label), false);

				// The first failed save clears the status and stops the loop, so later documents
				// stay unsaved.
				if (!doc.save()) {
					this.app.showStatus("", true);
					return false;
				}

				this.app.showStatus(Msg.msg("documentSaved", label), true);
			}
		}

		return true;
	}
}
