/*
 * Reports an element rename with the name it had before; initialize always sets the type to
 * NAME_CHANGED, so one object can be reused for each rename.
 */
package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;

/**
 * Reports the renaming of an element (the source).
 */
public final class ElementNameEvent extends DocumentEvent {
    private Name oldName;

    public ElementNameEvent() {
    }

    public ElementNameEvent(Element source, Name oldName) {
        initialize(source, oldName);
    }

    public void initialize(Element source, Name oldName) {
        super.initialize(source, Type.NAME_CHANGED);
        this.oldName = oldName;
    }

    public Element getElementSource() {
        return (Element) source;
    }

    public Name getOldName() {
        return oldName;
    }
}
