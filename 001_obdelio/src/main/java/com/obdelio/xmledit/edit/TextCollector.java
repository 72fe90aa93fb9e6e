package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;

/**
 * Helper class for collecting text belonging to a range (delimited by
 * two text locations) inside an XML document into a TextRangeList.
 */
public final class TextCollector extends Traversal.HandlerBase
{
    /**
     * @see #collect
     */
    public static enum Status
    {
        /**
         * Status reported by {@link #collect collect} when neither end
         * of the range can be reached from the other one.
         */
        INVALID_RANGE,

        /**
         * Status reported by {@link #collect collect} when method
         * completes successfully.
         */
        COLLECTED,

        /**
         * Status reported by {@link #collect collect} when method
         * completes successfully but input range has been swapped.
         *
         * <p>Specifically this status is reported by {@link #collect
         * collect} when <code>collect</code> is asked to collect into
         * <code>rangeList</code>, text from node <code>A</code> at
         * offset <code>a</code> to node <code>B</code> at offset
         * <code>b</code> but <code>b</code> occurs in the document
         * before <code>a</code>.</p>
         */
        COLLECTED_AFTER_SWAP;
    }

    /**
     * The range being collected is held in fields, so an instance serves one collect call at a
     * time.
     */
    private TextNode beginText;
    private int      beginOffset;
    private TextNode endText;
    private int      endOffset;
    private TextRangeList rangeList;

    public TextCollector()
    {
    }

    /**
     * Collect text from <code>startText&#58;startOffset</code> to
     * <code>endText&#58;endOffset</code> into <code>rangeList</code>.
     *
     * @param startText a text node.
     * @param startOffset character offset in startText.
     * @param endText another text node.
     * @param endOffset character offset in endText.
     * @param rangeList the range into which to collect.
     * @return the status of the collect operation.
     */
    public Status collect(TextNode startText, int startOffset,
                          TextNode endText, int endOffset,
                          TextRangeList rangeList)
    {
        Status status = Status.COLLECTED;
        rangeList.removeAll();

        // With a single node, offsets are clamped to the text length and swapped if reversed.
        if (startText == endText) {
            int length = startText.getTextLength();
            startOffset = Math.max(0, Math.min(startOffset, length));
            endOffset = Math.max(0, Math.min(endOffset, length));
            if (startOffset > endOffset) {
                int swap = startOffset;
                startOffset = endOffset;
                endOffset = swap;
                status = Status.COLLECTED_AFTER_SWAP;
            }
            
            rangeList.append(startText, startOffset, endOffset-startOffset);
            return status;
        }

        this.beginText = startText;
        this.beginOffset = startOffset;
        this.endText = endText;
        this.endOffset = endOffset;
        this.rangeList = rangeList;

        Object last = Traversal.traverseFrom(startText, this);
        // A null result means the traversal ended without meeting endText, so the other direction
        // is tried next.
        if (last != null) {
            return status;
        }

        // Drops the ranges appended from startText onward during the failed pass.
        rangeList.removeAll();

        // "swap" both arguments.
        this.beginText = endText;
        this.beginOffset = endOffset;
        this.endText = startText;
        this.endOffset = startOffset;

        status = Status.COLLECTED_AFTER_SWAP;

        last = Traversal.traverseFrom(endText, this);
        if (last != null) {
            return status;
        }

        rangeList.removeAll();
        return Status.INVALID_RANGE;

    }
    
    public Object processText(Text text)
    {
        return processTextNode(text);
    }

    public Object processPI(ProcessingInstruction pi)
    {
        return processTextNode(pi);
    }

    public Object processComment(Comment c)
    {
        return processTextNode(c);
    }

    /**
     * Text, PIs and comments all count as text. The begin node adds text from beginOffset to its
     * end, nodes in between are added whole, and the end node adds text from 0 to endOffset.
     * Offsets are clamped to [0, length]. For example, beginOffset 2 in "hello" appends offset 2,
     * length 3.
     */
    private Object processTextNode(TextNode text)
    {
        int length = text.getTextLength();

        if (text == endText) {
            if (endOffset < 0) {
                endOffset = 0;
            } else if (endOffset > length) {
                endOffset = length;
            }

            if (text == beginText) {
                if (beginOffset < 0) {
                    beginOffset = 0;
                } else if (beginOffset > length) {
                    beginOffset = length;
                }

                // Offsets reversed within one node are swapped, so the appended length is never
                // negative.
                if (beginOffset > endOffset) {
                    int swap = beginOffset;
                    beginOffset = endOffset;
                    endOffset = swap;
                }

                rangeList.append(text, beginOffset, endOffset - beginOffset);
            } else {
                rangeList.append(text, 0, endOffset);
            }

            // A non-null result stops the traversal.
            return text;
        }

        if (text == beginText) {
            if (beginOffset < 0) {
                beginOffset = 0;
            } else if (beginOffset > length) {
                beginOffset = length;
            }

            rangeList.append(text, beginOffset, length - beginOffset);
        } else {
            rangeList.append(text, 0, length);
        }

        return null;
    }
}
