package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;

/**
 * Sent to a document's listeners before each auto-save attempt. The instance is reused, so
 * initialize() resets skipAutoSave.
 */
public final class AutoSavingEvent extends DocumentEvent {
	public Document document;

	// Set to true by a listener to skip auto-saving this document.
	public boolean skipAutoSave;

	public AutoSavingEvent() {
	}

	public AutoSavingEvent(AutoSavePart source, Document doc) {
		super();
		initialize(source, doc);
	}

	public void initialize(AutoSavePart source, Document doc) {
		super.initialize(source, Type.DOCUMENT_EVENT);
		this.document = doc;
		this.skipAutoSave = false;
	}
}
