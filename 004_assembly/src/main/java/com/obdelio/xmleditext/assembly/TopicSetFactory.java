/*
 * Creates a TopicSet for a document and runs its first update, returning null instead of a set
 * whose update failed.
 */
package com.obdelio.xmleditext.assembly;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.docset.DocumentSetFactory;

public class TopicSetFactory implements DocumentSetFactory
{
    public DocumentSet createDocumentSet(Document document, Console console)
    {
		TopicSet s = new TopicSet(document);
		if (!s.update(console)) // error ?
			s = null;

		return s;
    }
}
