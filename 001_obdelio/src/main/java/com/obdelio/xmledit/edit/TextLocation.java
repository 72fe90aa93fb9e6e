package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;

/**
 * A mark positioned between two characters of a text node (text, comment
 * or processing instruction). Each move is reported to the MarkManager.
 */
public final class TextLocation extends Mark
{
    /**
     * The current text node and offset. In this class they change only through doMoveTo, which
     * informs the manager; MarkManager also updates them when the document changes.
     */
    TextNode text;
    int offset;

    TextLocation(Object id, TextNode text, int offset)
    {
        super(id);
        this.text = text;
        this.offset = offset;
    }

    /**
     * Returns Mark.Type.TEXT_LOCATION.
     */
    public Type getType()
    {
        return Mark.Type.TEXT_LOCATION;
    }

    /**
     * Returns the text node of this location.
     */
    public Node getNode()
    {
        return text;
    }

    public TextNode getTextNode()
    {
        return text;
    }

    public int getOffset()
    {
        return offset;
    }

    /**
     * Moves this location to offset in textNode.
     *
     * @return false if offset is not in textNode or if this location is
     * already there.
     */
    public boolean moveTo(TextNode textNode, int offset)
    {
        if (textNode == null || offset < 0 || offset > textNode.getTextLength()
            || (textNode == text && offset == this.offset)) {
            return false;
        }

        TextNode oldText = text;
        int oldOffset = this.offset;
        text = textNode;
        this.offset = offset;

        if (manager != null) {
            manager.textLocationMoved(this, oldText, oldOffset);
        }
        return true;
    }

    /**
     * Exchanges the positions of this location and of other.
     */
    public void swapWith(TextLocation other)
    {
        TextNode otherText = other.text;
        int otherOffset = other.offset;

        if (manager != null) {
            manager.beginMark();
        }
        other.moveTo(text, offset);
        moveTo(otherText, otherOffset);
        if (manager != null) {
            manager.endMark();
        }
    }

    /**
     * Returns true if this location comes after the other one in document order.
     */
    public boolean isAfter(TextLocation other)
    {
        return isAfter(other.text, other.offset);
    }

    public boolean isAfter(TextOffset other)
    {
        return isAfter(other.text, other.offset);
    }

    private boolean isAfter(TextNode otherText, int otherOffset)
    {
        if (otherText == text) {
            return offset > otherOffset;
        }
        return Node.compare(text, otherText) > 0;
    }

    // Characters -------------------------------------------------------

    /**
     * Moves to the previous character, or to the end of the previous text node.
     * @return false at the beginning of the document.
     */
    public boolean moveToPreviousChar()
    {
        if (offset > 0) {
            return moveTo(text, offset - 1);
        }
        TextNode previous = previousTextNode(text);
        return previous != null && moveTo(previous, previous.getTextLength());
    }

    /**
     * Moves to the next character, or to the beginning of the next text node.
     * @return false at the end of the document.
     */
    public boolean moveToNextChar()
    {
        if (offset < text.getTextLength()) {
            return moveTo(text, offset + 1);
        }
        TextNode next = nextTextNode(text);
        return next != null && moveTo(next, 0);
    }

    // Words ------------------------------------------------------------

    /**
     * Moves to the beginning of the word containing or ending at this location.
     * @return false if not moved.
     */
    public boolean moveToWordBegin()
    {
        int i = offset;
        while (i > 0 && isWordChar(text.getTextChar(i - 1))) {
            --i;
        }
        return moveTo(text, i);
    }

    /**
     * Moves to the end of the word containing or starting at this location.
     * @return false if not moved.
     */
    public boolean moveToWordEnd()
    {
        int i = offset;
        int length = text.getTextLength();
        while (i < length && isWordChar(text.getTextChar(i))) {
            ++i;
        }
        return moveTo(text, i);
    }

    /**
     * Moves to the beginning of the next word, possibly in a following text node.
     * @return false if there is no next word.
     */
    public boolean moveToNextWord()
    {
        TextNode t = text;
        int i = offset;
        while (i < t.getTextLength() && isWordChar(t.getTextChar(i))) {
            ++i;
        }
        for (;;) {
            int length = t.getTextLength();
            while (i < length && !isWordChar(t.getTextChar(i))) {
                ++i;
            }
            if (i < length) {
                return moveTo(t, i);
            }
            t = nextTextNode(t);
            if (t == null) {
                return false;
            }
            i = 0;
        }
    }

    /**
     * Moves to the beginning of the previous word, possibly in a preceding text node.
     * @return false if there is no previous word.
     */
    public boolean moveToPreviousWord()
    {
        TextNode t = text;
        int i = offset;
        for (;;) {
            while (i > 0 && !isWordChar(t.getTextChar(i - 1))) {
                --i;
            }
            if (i > 0) {
                while (i > 0 && isWordChar(t.getTextChar(i - 1))) {
                    --i;
                }
                return moveTo(t, i);
            }
            t = previousTextNode(t);
            if (t == null) {
                return false;
            }
            i = t.getTextLength();
        }
    }

    private static boolean isWordChar(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    // Text nodes -------------------------------------------------------

    public boolean moveToTextNodeBegin()
    {
        return moveTo(text, 0);
    }

    public boolean moveToTextNodeEnd()
    {
        return moveTo(text, text.getTextLength());
    }

    public boolean moveToNextTextNode()
    {
        TextNode next = nextTextNode(text);
        return next != null && moveTo(next, 0);
    }

    public boolean moveToPreviousTextNode()
    {
        TextNode previous = previousTextNode(text);
        return previous != null && moveTo(previous, 0);
    }

    private static TextNode nextTextNode(TextNode t)
    {
        return (TextNode) Traversal.traverseAfter(t, Traversal.textNodeFinder);
    }

    private static TextNode previousTextNode(TextNode t)
    {
        return (TextNode) Traversal.traverseBefore(t, Traversal.textNodeFinder);
    }

    // Elements ---------------------------------------------------------

    /**
     * Moves to the first text node of the element containing this location.
     */
    public boolean moveToElementBegin()
    {
        Element parent = text.getParentElement();
        TextNode first = (parent == null) ? null :
            (TextNode) Traversal.traverse(parent, Traversal.textNodeFinder);
        return first != null && moveTo(first, 0);
    }

    /**
     * Moves to the end of the last text node of the element containing this location.
     */
    public boolean moveToElementEnd()
    {
        Element parent = text.getParentElement();
        TextNode last = (parent == null) ? null :
            (TextNode) Traversal.traverseBackwards(parent, Traversal.textNodeFinder);
        return last != null && moveTo(last, last.getTextLength());
    }

    /**
     * Moves to the first following text node contained in another element.
     */
    public boolean moveToNextElement()
    {
        Element parent = text.getParentElement();
        for (TextNode t = nextTextNode(text); t != null; t = nextTextNode(t)) {
            if (t.getParentElement() != parent) {
                return moveTo(t, 0);
            }
        }
        return false;
    }

    /**
     * Moves to the beginning of the element containing the first preceding text node
     * contained in another element.
     */
    public boolean moveToPreviousElement()
    {
        Element parent = text.getParentElement();
        for (TextNode t = previousTextNode(text); t != null; t = previousTextNode(t)) {
            if (t.getParentElement() != parent) {
                TextNode first = (TextNode)
                    Traversal.traverse(t.getParentElement(), Traversal.textNodeFinder);
                return moveTo(first, 0);
            }
        }
        return false;
    }

    // Document ---------------------------------------------------------

    public boolean moveToDocumentBegin()
    {
        Element root = (text.getDocument() == null) ? null : text.getDocument().getRootElement();
        TextNode first = (root == null) ? null :
            (TextNode) Traversal.traverse(root, Traversal.textNodeFinder);
        return first != null && moveTo(first, 0);
    }

    public boolean moveToDocumentEnd()
    {
        Element root = (text.getDocument() == null) ? null : text.getDocument().getRootElement();
        TextNode last = (root == null) ? null :
            (TextNode) Traversal.traverseBackwards(root, Traversal.textNodeFinder);
        return last != null && moveTo(last, last.getTextLength());
    }

    /**
     * Moves to an absolute position computed by {@link TextOffsetToPosition#get}.
     */
    public boolean setPositionFromBegin(long absolutePosition)
    {
        TextOffset to = new PositionToTextOffset().getFromBegin(text.getDocument(),
                                                                absolutePosition);
        return to != null && moveTo(to.text, to.offset);
    }

    public boolean setPositionFromEnd(long absolutePosition)
    {
        TextOffset to = new PositionToTextOffset().getFromEnd(text.getDocument(),
                                                              absolutePosition);
        return to != null && moveTo(to.text, to.offset);
    }
}
