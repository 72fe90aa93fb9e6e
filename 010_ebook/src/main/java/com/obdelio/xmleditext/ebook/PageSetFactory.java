/*
 * Creates a PageSet for an ebook and loads its members at once, returning null when that first
 * update fails; errors appear on the console.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.docset.DocumentSetFactory;

public class PageSetFactory implements DocumentSetFactory {
    public DocumentSet createDocumentSet(Document ebook,
        Console console)
    {
        // Returns null when the ebook cannot be loaded.

        PageSet docset = new PageSet(ebook);
        if (!docset.update(console)) {
            docset = null;
        }

        return docset;
    }
}
