package com.obdelio.xml.doc;

/**
 * A change notification sent to the {@link DocumentListener}s of a document. An event object may
 * be reused by calling <code>initialize</code> again, so listeners must not keep it.
 */
public class DocumentEvent implements Cloneable {
    /**
     * The kinds of event.
     */
    public enum Type {
        TEXT_INSERTED,
        TEXT_REPLACED,
        TEXT_DELETED,
        CHILD_ADDED,
        CHILD_REPLACED,
        CHILD_REMOVED,
        INCLUSION_UPDATED,
        ATTRIBUTE_ADDED,
        ATTRIBUTE_CHANGED,
        ATTRIBUTE_REMOVED,
        NAME_CHANGED,
        TARGET_CHANGED,
        TARGET_DETECTED,
        PROPERTY_CHANGED,
        EDIT_STARTED,
        EDIT_COMPLETED,
        DOCUMENT_EVENT
    }

    protected Object source;
    protected Type type;

    public DocumentEvent() {
    }

    public DocumentEvent(Object source, Type type) {
        initialize(source, type);
    }

    public void initialize(Object source, Type type) {
        this.source = source;
        this.type = type;
    }

    public Object getSource() {
        return source;
    }

    public Type getType() {
        return type;
    }

    /**
     * Returns a shallow copy of this event, which can be kept after notification.
     */
    public DocumentEvent copy() {
        try {
            return (DocumentEvent) clone();
        } catch (CloneNotSupportedException cannotHappen) {
            throw new RuntimeException(cannotHappen);
        }
    }

    public String toString() {
        return getClass().getName() + "[type=" + type + ",source=" + source + "]";
    }
}
