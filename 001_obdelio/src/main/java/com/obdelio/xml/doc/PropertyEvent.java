package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;

/**
 * Reports that a property of a node (the source) has been set, changed or removed. Reaches
 * listeners through {@link DocumentListener#eventHappened}.
 */
public final class PropertyEvent extends DocumentEvent {
    private Name name;
    private Object oldValue;
    private Object newValue;

    public PropertyEvent() {
    }

    public PropertyEvent(Node source, Name name, Object oldValue, Object newValue) {
        initialize(source, name, oldValue, newValue);
    }

    public void initialize(Node source, Name name, Object oldValue, Object newValue) {
        super.initialize(source, Type.PROPERTY_CHANGED);
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Node getNodeSource() {
        return (Node) source;
    }

    public Name getName() {
        return name;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
