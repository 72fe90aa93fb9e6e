package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;

/**
 * An ID and the elements which have it (more than one when it is multiply defined).
 */
public final class IdEntry
{
    public final String id;
    public Element[] elements;

    public IdEntry(String id, Element element)
    {
        this.id = id;
        this.elements = new Element[] { element };
    }

    public void addElement(Element element)
    {
        Element[] tmp = new Element[elements.length + 1];
        System.arraycopy(elements, 0, tmp, 0, elements.length);
        tmp[elements.length] = element;
        elements = tmp;
    }
}
