package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.SerialNumber;
import com.obdelio.xml.doc.Tree;

import java.util.function.Consumer;

/**
 * Run by {@link com.obdelio.xml.load.LoadDocument} at the end of a load: reads back what
 * {@link DocumentWriter} and {@link DocumentIndenter} wrote. Each "xxe-sn" processing
 * instruction becomes the serial number of the element which follows it, and the "xxe-revisions"
 * processing instruction of the document becomes its {@link Revisions}. Both are removed.
 *
 * @see DiffSupport#installCustomLoadSaveDocument
 */
public final class LoadDocumentStep implements Consumer<Document>
{
    public void accept(Document document)
    {
        readSerialNumbers(document);

        for (Node node = document.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (isPI(node, DocumentWriterBase.REVISIONS_TARGET)) {
                document.removeChild(node);
                // Revisions are built on serial numbers: without them, they are dropped.
                Revisions revisions = !DiffSupport.hasSerialNumbers(document) ? null :
                    Revisions.load(((ProcessingInstruction) node).getText(), document);
                if (revisions != null) {
                    document.putProperty(DiffSupport.REVISIONS_PROPERTY, revisions);
                }
                break;
            }
        }
    }

    private static void readSerialNumbers(Tree tree)
    {
        for (Node node = tree.getFirstChild(); node != null;) {
            Node next = node.getNextSibling();
            if (next != null && next.getType() == Node.Type.ELEMENT &&
                isPI(node, DocumentWriterBase.SERIAL_NUMBER_TARGET)) {
                SerialNumber sn = parse(((ProcessingInstruction) node).getText());
                if (sn != null) {
                    next.putProperty(DiffSupport.SERIAL_NUMBER_PROPERTY, sn);
                    tree.removeChild(node);
                }
            } else if (node.getType() == Node.Type.ELEMENT) {
                readSerialNumbers((Element) node);
            }
            node = next;
        }
    }

    private static boolean isPI(Node node, String target)
    {
        return node.getType() == Node.Type.PROCESSING_INSTRUCTION &&
            target.equals(((ProcessingInstruction) node).getTarget());
    }

    /**
     * Parses the three hexadecimal parts written by SerialNumber.toString(' '); null if text is
     * not such a serial number.
     */
    private static SerialNumber parse(String text)
    {
        String[] parts = text.trim().split(" +");
        if (parts.length != 3) {
            return null;
        }
        try {
            return new SerialNumber(Long.parseUnsignedLong(parts[0], 16),
                                    Long.parseUnsignedLong(parts[1], 16),
                                    Long.parseUnsignedLong(parts[2], 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
