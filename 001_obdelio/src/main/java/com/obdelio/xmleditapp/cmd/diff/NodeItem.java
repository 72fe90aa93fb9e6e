package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.SerialNumber;
import com.obdelio.xml.doc.Text;

/**
 * An item of the content of an element, as compared by Diff: a run of
 * characters of a Text, an element (identified by its serial number), a
 * comment or processing instruction, or all the nodes of an inclusion.
 */
/*package*/ final class NodeItem
{
    /** Non-null for a run of characters. */
    public final Text text;
    public final int offset;
    public final int length;

    /** Non-null for an element, comment or processing instruction. */
    public final Node node;
    /** The serial number of an element; null for other nodes. */
    public final SerialNumber serialNumber;

    /** Non-null for the nodes of an inclusion. */
    public final Inclusion inclusion;
    public final Node firstIncluded;
    public final Node lastIncluded;

    private NodeItem(Text text, int offset, int length, 
                     Node node, SerialNumber serialNumber, 
                     Inclusion inclusion, Node firstIncluded, Node lastIncluded)
    {
        this.text = text;
        this.offset = offset;
        this.length = length;
        this.node = node;
        this.serialNumber = serialNumber;
        this.inclusion = inclusion;
        this.firstIncluded = firstIncluded;
        this.lastIncluded = lastIncluded;
    }

    public NodeItem(Text text, int offset, int length)
    {
        this(text, offset, length, null, null, null, null, null);
    }

    public NodeItem(Node node, SerialNumber serialNumber)
    {
        this(null, -1, -1, node, serialNumber, null, null, null);
    }

    public NodeItem(Inclusion inclusion, Node firstIncluded, Node lastIncluded)
    {
        this(null, -1, -1, null, null, inclusion, firstIncluded, lastIncluded);
    }

    /**
     * Runs of characters are equal if they contain the same characters,
     * elements if they have the same serial number, comments and processing
     * instructions if they have the same content and inclusions if they are
     * made by the same directive.
     */
    public boolean equals(Object other)
    {
        if (!(other instanceof NodeItem)) {
            return false;
        }
        NodeItem o = (NodeItem) other;

        if (text != null) {
            return (o.text != null && length == o.length &&
                    text.getText().regionMatches(offset, o.text.getText(), 
                                                 o.offset, length));
        } else if (node != null) {
            if (o.node == null || node.getType() != o.node.getType()) {
                return false;
            }
            switch (node.getType()) {
            case ELEMENT:
                return serialNumber != null && 
                    serialNumber.equals(o.serialNumber);
            case COMMENT:
                return ((Comment) node).getText().equals(
                    ((Comment) o.node).getText());
            case PROCESSING_INSTRUCTION:
                {
                    ProcessingInstruction pi = (ProcessingInstruction) node;
                    ProcessingInstruction pi2 = (ProcessingInstruction) o.node;
                    return pi.getTarget().equals(pi2.getTarget()) &&
                        pi.getText().equals(pi2.getText());
                }
            default:
                return false;
            }
        } else {
            return (o.inclusion != null &&
                    inclusion.getClass() == o.inclusion.getClass() &&
                    String.valueOf(inclusion).equals(String.valueOf(o.inclusion)));
        }
    }

    public int hashCode()
    {
        if (text != null) {
            return text.getText().substring(offset, offset + length).hashCode();
        } else if (node != null) {
            return (serialNumber != null) ? serialNumber.hashCode() : 
                node.getType().hashCode();
        } else {
            return String.valueOf(inclusion).hashCode();
        }
    }
}
