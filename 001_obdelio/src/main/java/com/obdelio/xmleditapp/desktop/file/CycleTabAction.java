/*
 * Activates the opened document before or after the active one in the app's document order,
 * wrapping around at either end; the constructor flag chooses the direction.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.xmleditapp.desktop.AppAction;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

public abstract class CycleTabAction extends AppAction {
	// -----------------------------------------------------------------------
	// Fields
	// -----------------------------------------------------------------------

	private final boolean preceding;

	// -----------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------

	protected CycleTabAction(boolean preceding) {
		this.preceding = preceding;
	}

	// -----------------------------------------------------------------------
	// AppAction
	// -----------------------------------------------------------------------

	@Override
	public void doIt() {
		OpenedDocument active = this.app.getActiveOpenedDocument();
		OpenedDocument[] openedDocuments = this.app.getOpenedDocuments();
		int activeIndex = 0;

		while (activeIndex < openedDocuments.length
				&& active != openedDocuments[activeIndex]) {
			++activeIndex;
		}

		// Nothing happens when the active document is not in the list, for example when none is
		// active. Nothing happens either when fewer than two documents are open.
		if (activeIndex == openedDocuments.length) {
			return;
		}

		if (openedDocuments.length < 2) {
			return;
		}

		// With three documents, going back from index 0 lands on 2, and going forward from index 2
		// lands on 0.
		if (this.preceding) {
			--activeIndex;
			if (activeIndex < 0) {
				activeIndex = openedDocuments.length - 1;
			}
		} else {
			++activeIndex;
			if (activeIndex >= openedDocuments.length) {
				activeIndex = 0;
			}
		}

		this.app.setActiveOpenedDocument(openedDocuments[activeIndex]);
	}

	public void updateEnabled() {
		setEnabled(this.app.getOpenedDocumentCount() >= 2);
	}
}
