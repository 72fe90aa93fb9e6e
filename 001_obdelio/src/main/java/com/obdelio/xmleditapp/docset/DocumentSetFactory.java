package com.obdelio.xmleditapp.docset;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;

/**
 * Creates the {@link DocumentSet} specified by a document. Named by the configuration of this
 * document.
 */
public interface DocumentSetFactory {
    /**
     * Returns the set specified by document, or null if none can be created; the errors are
     * reported to console.
     */
    DocumentSet createDocumentSet(Document document, Console console);
}
