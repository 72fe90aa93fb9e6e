package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;

import java.io.IOException;
import java.io.Writer;

/**
 * Saves indented documents, with their serial numbers and revisions.
 *
 * @see DiffSupport#installCustomLoadSaveDocument
 */
public final class DocumentIndenter extends com.obdelio.xml.save.DocumentIndenter
{
    public DocumentIndenter(Writer out)
    {
        super(out);
    }

    public void write(Document document)
        throws IOException
    {
        super.write(document);
        DocumentWriterBase.writeRevisions(document, out);
    }

    protected void writeElement(Element element)
        throws IOException
    {
        ProcessingInstruction pi = DocumentWriterBase.serialNumberPI(element);
        // The PI takes no room on the line, so that no line break goes in mixed content where a
        // plain save puts none.
        if (pi != null) {
            writeUncounted("<?" + pi.getTarget() + " " + pi.getText() + "?>");
        }
        super.writeElement(element);
    }
}
