/*
 * Carries one attribute change of an element: the attribute's name and its value before and after.
 * The no-argument constructor and initialize let one object be filled again for each change, while
 * the other constructor fills it in one step.
 */
package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;

/**
 * Reports an attribute added to, changed in or removed from an element (the source).
 */
public final class AttributeEvent extends DocumentEvent {
    private Name name;
    private String oldValue;
    private String newValue;

    public AttributeEvent() {
    }

    public AttributeEvent(Object source, Type type,
                          Name name, String oldValue, String newValue) {
        initialize(source, type, name, oldValue, newValue);
    }

    /**
     * @param oldValue null for ATTRIBUTE_ADDED
     * @param newValue null for ATTRIBUTE_REMOVED
     */
    public void initialize(Object source, Type type,
                           Name name, String oldValue, String newValue) {
        // Sets source and type first, so getSource and getType match the new name and values.
        super.initialize(source, type);
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /**
     * Casts the source, so a source that is not an Element throws ClassCastException here.
     */
    public Element getElementSource() {
        return (Element) source;
    }

    public Name getName() {
        return name;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public String toString() {
        return getClass().getName() + "[type=" + type + ",source=" + source +
            ",name=" + name + ",oldValue=" + oldValue +
            ",newValue=" + newValue + "]";
    }
}
