/*
 * Holds a node's characters in an array sized to the text and routes every edit through
 * replaceText, insertText or deleteText. Each checks the range, builds a new array in change, then
 * notifies the owning document through fireTextChanged. setText and appendText are shortcuts for
 * replacing the whole text and inserting at the end. Edits that change nothing send no event:
 * inserting an empty string, deleting zero characters, or replacing with equal text.
 */
package com.obdelio.xml.doc;

import com.obdelio.util.XMLText;

/**
 * A node containing characters: a {@link Text}, a {@link Comment} or a
 * {@link ProcessingInstruction}. Changes made to an attached text node send a {@link TextEvent}.
 */
public abstract class TextNode extends Node implements TextAccess {
    private char[] chars;
    private int length;

    protected TextNode(String text) {
        if (text == null) {
            text = "";
        }
        chars = text.toCharArray();
        length = chars.length;
    }

    /**
     * A node without a parent has no document, so its edits fire nothing.
     */
    public Document getDocument() {
        return (parent == null) ? null : parent.getDocument();
    }

    /**
     * Returns the internal array itself; each edit replaces it, so an old reference keeps the old
     * characters.
     */
    public char[] getTextChars() {
        return chars;
    }

    public int getTextLength() {
        return length;
    }

    public String getText() {
        return new String(chars, 0, length);
    }

    public char getTextChar(int index) {
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }
        return chars[index];
    }

    /**
     * True if all the characters are XML white space (or there are none).
     */
    public boolean isXMLSpace() {
        for (int i = 0; i < length; ++i) {
            if (!XMLText.isXMLSpace(chars[i])) {
                return false;
            }
        }
        return true;
    }

    public String data() {
        return getText();
    }

    /**
     * Replaces all the characters. Sends TEXT_REPLACED (nothing when the text is unchanged).
     */
    public void setText(String text) {
        // Null counts as empty, so setText(null) clears the text.
        if (text == null) {
            text = "";
        }
        replaceText(0, length, text);
    }

    public void appendText(String text) {
        insertText(length, text);
    }

    /**
     * Sends TEXT_INSERTED.
     */
    public void insertText(int offset, String text) {
        // Offset may equal length, which appendText relies on; text must not be null, since its
        // length is read first.
        checkRange(offset, 0);
        if (text.length() == 0) {
            return;
        }
        change(offset, 0, text);
        fireTextChanged(DocumentEvent.Type.TEXT_INSERTED, offset, null, text);
    }

    /**
     * Sends TEXT_DELETED.
     */
    public void deleteText(int offset, int count) {
        checkRange(offset, count);
        if (count == 0) {
            return;
        }
        // Captured before change replaces the array, so the event can report what was removed.
        String oldString = new String(chars, offset, count);
        change(offset, count, "");
        fireTextChanged(DocumentEvent.Type.TEXT_DELETED, offset, oldString, null);
    }

    /**
     * Replaces <code>count</code> characters at <code>offset</code>. Sends TEXT_REPLACED.
     */
    public void replaceText(int offset, int count, String text) {
        checkRange(offset, count);
        String oldString = new String(chars, offset, count);
        if (oldString.equals(text)) {
            return;
        }
        change(offset, count, text);
        fireTextChanged(DocumentEvent.Type.TEXT_REPLACED, offset, oldString, text);
    }

    private void checkRange(int offset, int count) {
        // Example: length 4, offset 2, count 3 gives 5 > 4 and throws.
        if (offset < 0 || count < 0 || offset + count > length) {
            throw new IndexOutOfBoundsException("offset=" + offset + ", count=" + count +
                                                ", length=" + length);
        }
    }

    private void change(int offset, int count, String text) {
        int added = text.length();
        // Example: length 10, replacing 3 characters at offset 2 with 5 gives 12. Characters 0-1
        // are kept, the new ones fill 2-6, and the old characters 5-9 move to 7-11.
        int newLength = length - count + added;
        char[] newChars = new char[newLength];
        System.arraycopy(chars, 0, newChars, 0, offset);
        text.getChars(0, added, newChars, offset);
        System.arraycopy(chars, offset + count, newChars, offset + added,
                         length - offset - count);
        chars = newChars;
        length = newLength;
    }

    private void fireTextChanged(DocumentEvent.Type type, int offset,
                                 String oldString, String newString) {
        Document doc = getDocument();
        if (doc != null) {
            doc.fireTextChanged(this, type, offset, oldString, newString);
        }
    }
}
