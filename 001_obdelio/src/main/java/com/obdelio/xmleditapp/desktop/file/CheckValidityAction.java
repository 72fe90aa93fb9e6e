/*
 * Validates the active document when the user asks, and validates a given document for other code
 * through the service method. Both paths use doExec. It checks only when the document supports
 * checking and checkingValidity agrees, and it brings the validity pane forward when diagnostics
 * come back.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmleditapp.desktop.LengthyAction;
import com.obdelio.xmleditapp.desktop.OpenedDocument;
import com.obdelio.xmleditapp.desktop.ValidateDocumentService;
import com.obdelio.xmleditapp.validatehook.Reason;

public final class CheckValidityAction extends LengthyAction
		implements ValidateDocumentService {
	public CheckValidityAction() {
	}

	protected boolean init() {
		return true;
	}

	protected void exec() {
		OpenedDocument active = this.app.getActiveOpenedDocument();
		doExec(active);
	}

	/**
	 * Returns null when the document is null, cannot be checked, or checkingValidity declines; in
	 * those cases the pane is not shown.
	 */
	protected Diagnostic[] doExec(OpenedDocument active) {
		Diagnostic[] diagnostics = null;
		if (active != null && active.canCheckValidity()
				&& active.checkingValidity(Reason.CHECK, null)) {
			diagnostics = active.checkValidity(Reason.CHECK, null);

			if (diagnostics != null) {
				this.app.ensurePartIsVisible("checkValidityPane");
			}
		}
		return diagnostics;
	}

	public void updateEnabled() {
		OpenedDocument active = this.app.getActiveOpenedDocument();
		setEnabled(active != null && active.canCheckValidity());
	}

	// --------------------------------------------------------------------------
	// ValidateDocumentService
	// --------------------------------------------------------------------------

	public Diagnostic[] validateDocument(OpenedDocument doc) {
		Diagnostic[] diagnostics = null;
		this.app.waitCursor(true);
		// The finally block restores the cursor even if validation throws.
		try {
			// Check the given OpenedDocument.

			diagnostics = doExec(doc);
		} finally {
			this.app.waitCursor(false);
		}
		return diagnostics;
	}
}
