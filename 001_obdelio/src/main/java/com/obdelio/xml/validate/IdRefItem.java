/*
 * Holds an element with the IDs its IDREF and IDREFS attributes refer to, as filled by
 * DocumentType.collectIdRefs.
 */
package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;

/**
 * An element and the IDs its IDREF and IDREFS attributes refer to.
 */
public final class IdRefItem
{
    public final Element element;
    public String[] idRefs;

    public IdRefItem(Element element, String[] idRefs)
    {
        this.element = element;
        this.idRefs = idRefs;
    }

    public IdRefItem(Element element, String idRef)
    {
        this(element, new String[] { idRef });
    }

    /**
     * Copies into an array one slot longer and appends idRef; duplicates are kept.
     */
    public void addIdRef(String idRef)
    {
        String[] tmp = new String[idRefs.length + 1];
        System.arraycopy(idRefs, 0, tmp, 0, idRefs.length);
        tmp[idRefs.length] = idRef;
        idRefs = tmp;
    }
}
