package com.obdelio.xmleditapp.desktop;

import com.obdelio.xml.doc.DocumentEvent;

/**
 * @see OpenedDocumentHook
 */
public interface OpenedDocumentHook2 extends OpenedDocumentHook {
    /**
     * Called for events posted to the document.
     */
    void documentEvent(OpenedDocument openedDoc, DocumentEvent event);
}
