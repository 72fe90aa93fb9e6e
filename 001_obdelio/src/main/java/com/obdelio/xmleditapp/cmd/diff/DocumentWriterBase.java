package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.SerialNumber;
import com.obdelio.xml.save.DocumentWriter;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes a document as is, without an XML declaration: the serialization
 * that revision deltas are computed on. The serial number of an element is
 * written in a "xxe-sn" processing instruction just before the element.
 */
/*package*/ class DocumentWriterBase extends DocumentWriter
{
    public static final String SERIAL_NUMBER_TARGET = "xxe-sn";
    public static final String REVISIONS_TARGET = "xxe-revisions";

    public DocumentWriterBase(Writer out)
    {
        super(out);
    }

    protected void writeElement(Element element)
        throws IOException
    {
        ProcessingInstruction pi = serialNumberPI(element);
        if (pi != null) {
            writeProcessingInstruction(pi);
        }
        super.writeElement(element);
    }

    /**
     * The "xxe-sn" processing instruction of element; null if it has no serial number. When
     * element is the root of a document having serial numbers, the elements added since they
     * were turned on get theirs first.
     */
    static ProcessingInstruction serialNumberPI(Element element)
    {
        Document document = element.getDocument();
        if (document != null && element == document.getRootElement() &&
            DiffSupport.hasSerialNumbers(document)) {
            DiffSupport.doAddSerialNumbers(document);
        }
        SerialNumber sn = DiffSupport.getSerialNumber(element);
        return (sn == null) ? null :
            new ProcessingInstruction(SERIAL_NUMBER_TARGET, sn.toString(' '));
    }

    /**
     * Writes the "xxe-revisions" processing instruction of document, if it has revisions, after
     * its content.
     */
    static void writeRevisions(Document document, Writer out)
        throws IOException
    {
        Revisions revisions = DiffSupport.getRevisions(document);
        if (revisions != null) {
            revisions.save(document, out);
            out.write('\n');
        }
    }
}
