package com.obdelio.xmleditsrv.server;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.base.SavableDocument;
import com.obdelio.xmleditapp.base.SavedDocument;

import java.net.URL;

/**
 * A SavedDocument which is never actually saved.
 */
public final class MemorySavedDocument extends SavedDocument {
    public MemorySavedDocument(SavableDocument doc) {
        super(doc);
    }

    /**
     * Results go back through flags, which must hold at least two elements; both are always set.
     */
    protected void getDocFlags(URL url, boolean[] flags) {
        flags[0] = true;
        flags[1] = false;
    }

    protected boolean saveDocument(
        Document doc, URL refUrl, String contentType, boolean interactive)
    {
        // Nothing is written; always report success.
        return true;
    }
}
