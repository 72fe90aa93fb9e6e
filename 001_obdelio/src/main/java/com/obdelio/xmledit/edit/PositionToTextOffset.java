package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;

/**
 * Traversal handler converting an absolute position (number of characters
 * in the high 32 bits, number of hops in the low 32 bits) to a TextOffset,
 * counting from the beginning or from the end of the document.
 */
public final class PositionToTextOffset extends Traversal.HandlerBase
{
    /**
     * Target decoded from the absolute position. Both parts must be non-negative.
     */
    private int searchedCharCount;

    private int searchedHopCount;

    private boolean fromEnd;

    /**
     * Characters and hops counted so far in the current traversal.
     */
    private int charCount;
    private int hopCount;

    /**
     * A reused scratch result. get returns a copy and resets it, so one instance serves one
     * traversal at a time.
     */
    private TextOffset textOffset = new TextOffset();

    public TextOffset getFromBegin(Document doc, long absolutePosition)
    {
        return get(doc, absolutePosition, false);
    }

    public TextOffset getFromEnd(Document doc, long absolutePosition)
    {
        return get(doc, absolutePosition, true);
    }

    public TextOffset get(Document doc, long absolutePosition, boolean fromEnd)
    {
        if(doc == null) {
            return null;
        }

        searchedCharCount = (int)(absolutePosition >>> 32);
        // The int cast keeps only the low 32 bits. A position with bit 63 or bit 31 set decodes to
        // a negative count and is rejected below.
        searchedHopCount  = (int)(absolutePosition & (long)0xFFFFFFFF);

        if(searchedCharCount < 0 || searchedHopCount < 0) {
            return null;
        }

        this.fromEnd = fromEnd;

        hopCount  = 0;
        charCount = 0;

        textOffset.text = null;
        textOffset.offset = -1;

        Element rootElement = doc.getRootElement();
        if(fromEnd) {
            Traversal.traverseBackwards(rootElement, this);
        } else {
            Traversal.traverse(rootElement, this);
        }

        TextOffset to = null;
        if(textOffset.text != null) {
            to = textOffset.copy();

            textOffset.text = null;
            textOffset.offset = -1;
        }

        return to;
    }

    /**
     * Compares two absolute positions; the number of characters is the most
     * significant, then comes the number of hops. Absolute_positions =
     * ((number_of_chars << 32) | number_of_hops).
     *
     * @return &lt;0 if absolutePosition0 &lt; absolutePosition1;
     * &gt;0 if absolutePosition0 &gt; absolutePosition1;
     *  0 if absolutePosition0 == absolutePosition1.
     */
    public static int compare(long absolutePosition0, long absolutePosition1)
    {
        int searchedCharCount0 = (int)(absolutePosition0 >>> 32);
        int searchedHopCount0  = (int)(absolutePosition0 & (long)0xFFFFFFFF);

        int searchedCharCount1 = (int)(absolutePosition1 >>> 32);
        int searchedHopCount1  = (int)(absolutePosition1 & (long)0xFFFFFFFF);

        int realDiff = searchedCharCount0 - searchedCharCount1;

        if(realDiff == 0) {
            realDiff = searchedHopCount0 - searchedHopCount1;
        }

        return realDiff;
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
        int textLength = textNode.getTextLength();

        // Both ends are inclusive: a position on a boundary matches the end of one node and the
        // start of the next. The hop count picks one of these matches, the first being hop 0.
        if(searchedCharCount >= charCount &&
           searchedCharCount <= charCount + textLength) {
            if(textOffset.text != null) {
                ++hopCount;
            }

            textOffset.text = textNode;
            // From the end, the offset is counted back from the end of the node. A length of 10
            // with 3 characters still to skip gives offset 7.
            textOffset.offset = (fromEnd ?
                textLength - (searchedCharCount - charCount) :
                searchedCharCount - charCount
            );

            if(searchedHopCount == hopCount) {
                return textOffset;
            }
        }

        // Once the count passes the position without reaching the requested hop, the traversal
        // stops. The last matching node is then kept as the result.
        charCount += textLength;

        // A non-null result stops the traversal.
        return (charCount > searchedCharCount ? this : null);
    }
}
