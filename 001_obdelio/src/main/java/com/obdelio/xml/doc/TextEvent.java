package com.obdelio.xml.doc;

/**
 * Reports characters inserted into, deleted from or replaced in a text node (the source): a text,
 * a comment or a processing instruction.
 */
public final class TextEvent extends DocumentEvent {
    private int offset;
    private String oldString;
    private String newString;

    public TextEvent() {
    }

    public TextEvent(Object source, Type type,
                     int offset, String oldString, String newString) {
        initialize(source, type, offset, oldString, newString);
    }

    /**
     * @param oldString the removed characters; null for TEXT_INSERTED
     * @param newString the added characters; null for TEXT_DELETED
     */
    public void initialize(Object source, Type type,
                           int offset, String oldString, String newString) {
        super.initialize(source, type);
        this.offset = offset;
        this.oldString = oldString;
        this.newString = newString;
    }

    public TextNode getTextSource() {
        return (TextNode) source;
    }

    public int getOffset() {
        return offset;
    }

    public String getOldString() {
        return oldString;
    }

    public String getNewString() {
        return newString;
    }

    public String toString() {
        return getClass().getName() + "[type=" + type + ",source=" + source +
            ",offset=" + offset + ",oldString=" + oldString +
            ",newString=" + newString + "]";
    }
}
