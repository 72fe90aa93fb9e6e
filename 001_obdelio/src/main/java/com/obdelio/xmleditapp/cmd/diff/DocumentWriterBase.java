package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.save.DocumentWriter;

import java.io.Writer;

/**
 * Writes a document as is, without an XML declaration: the serialization
 * that revision deltas are computed on.
 */
/*package*/ final class DocumentWriterBase extends DocumentWriter
{
    public DocumentWriterBase(Writer out)
    {
        super(out);
    }
}
