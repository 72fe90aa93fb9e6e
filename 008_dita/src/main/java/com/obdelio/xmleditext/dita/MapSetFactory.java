package com.obdelio.xmleditext.dita;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.docset.DocumentSetFactory;

/**
 * Creates the {@link MapSet} of a DITA map, named by the DITA Map configuration.
 */
public final class MapSetFactory implements DocumentSetFactory
{
    public DocumentSet createDocumentSet(Document document, Console console)
    {
        MapSet set = new MapSet(document);
        // A failed update yields no document set.
        return set.update(console)? set : null;
    }
}
