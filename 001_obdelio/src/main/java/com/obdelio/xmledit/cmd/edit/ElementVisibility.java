/*
 * Decides whether a named item may be offered at a given element by walking from that element up
 * through its ancestors and checking their names against the item's list of enclosing element
 * names. One such policy is kept per document as a document property, so any element of the
 * document leads to it.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

/**
 * Element visibility.
 */
public final class ElementVisibility extends NamedItemVisibility {
    public ElementVisibility(NamedItemVisibility.Category[] categories) {
        super(categories);
    }

    /**
     * Visible when the context element or any ancestor has a name listed in visibleInside; a null
     * context yields false.
     */
    protected boolean testIsVisible(NamedItem item, Element context) {
        Name[] names = item.visibleInside;
        assert names != null;

        Element el = context;

        while (el != null) {
            if (ArrayUtil.find(names, el.getName()) >= 0) {
                return true;
            }
            el = el.getParentElement();
        }

        return false;
    }

//////////

    public static final Name ELEMENT_VISIBILITY_PROPERTY = Name.get(
        Constants.PROPERTY_NAMESPACE,
        "elementVisibility");

    public static void setElementVisibility(
        Document doc, ElementVisibility visibility
    ) {
        // An empty policy is removed rather than stored, so lookups then return null.
        if (visibility == null || visibility.categories.length == 0) {
            doc.removeProperty(ELEMENT_VISIBILITY_PROPERTY);
        } else {
            doc.putProperty(ELEMENT_VISIBILITY_PROPERTY, visibility);
        }
    }

    public static ElementVisibility getElementVisibility(Element el) {
        if (el == null) {
            return null;
        }

        Document doc = el.getDocument();
        if (doc == null) {
            return null;
        }

        return (ElementVisibility) doc.getProperty(ELEMENT_VISIBILITY_PROPERTY);
    }
}
