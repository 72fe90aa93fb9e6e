package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Document;

import java.io.IOException;
import java.io.Writer;

/**
 * Saves documents which are not indented, with their serial numbers and revisions.
 *
 * @see DiffSupport#installCustomLoadSaveDocument
 */
public final class DocumentWriter extends DocumentWriterBase
{
    public DocumentWriter(Writer out)
    {
        super(out);
    }

    public void write(Document document)
        throws IOException
    {
        super.write(document);
        writeRevisions(document, out);
    }
}
