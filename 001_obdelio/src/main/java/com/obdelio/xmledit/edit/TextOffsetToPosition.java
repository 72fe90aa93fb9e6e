package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;

/**
 * Traversal handler converting a TextOffset to an absolute position
 * (number of characters in the high 32 bits, number of hops in the low 32
 * bits), counting from the beginning or from the end of the document. This
 * is the inverse of {@link PositionToTextOffset}: an absolute position
 * survives edits which replace the text nodes of the document.
 */
public final class TextOffsetToPosition extends Traversal.HandlerBase
{
    private TextNode searchedText;
    private int searchedOffset;

    private int charCount;
    // Number of the text nodes already traversed whose end is at charCount.
    private int endingHere;
    private long position;

    public long getFromBegin(TextOffset textOffset)
    {
        return get(textOffset.text, textOffset.offset, false);
    }

    public long getFromEnd(TextOffset textOffset)
    {
        return get(textOffset.text, textOffset.offset, true);
    }

    /**
     * Returns the absolute position of offset in text, or -1 if text is
     * not found in the root element of its document.
     */
    public long get(TextNode text, int offset, boolean fromEnd)
    {
        Document doc = (text == null) ? null : text.getDocument();
        if (doc == null || doc.getRootElement() == null) {
            return -1L;
        }

        searchedText = text;
        searchedOffset = fromEnd ? text.getTextLength() - offset : offset;
        charCount = 0;
        endingHere = 0;
        position = -1L;

        if (fromEnd) {
            Traversal.traverseBackwards(doc.getRootElement(), this);
        } else {
            Traversal.traverse(doc.getRootElement(), this);
        }

        searchedText = null;
        return position;
    }

    public Object processText(Text text)
    {
        return processTextNode(text);
    }

    public Object processPI(ProcessingInstruction pi)
    {
        return processTextNode(pi);
    }

    public Object processComment(Comment comment)
    {
        return processTextNode(comment);
    }

    private Object processTextNode(TextNode textNode)
    {
        if (textNode == searchedText) {
            // Only the nodes ending exactly where the searched position is
            // also contain it; PositionToTextOffset counts them as hops.
            int hops = (searchedOffset == 0) ? endingHere : 0;
            position = (((long) (charCount + searchedOffset)) << 32) | hops;
            return this;
        }

        int length = textNode.getTextLength();
        if (length > 0) {
            charCount += length;
            endingHere = 1;
        } else {
            ++endingHere;
        }
        return null;
    }
}
