/*
 * Template for inserting an element: the template element with a title, an optional parent XPath
 * that limits where it applies, a selectability flag and an optional prefix mapping. Its expanded
 * form is built once through the owning ElementTemplates and cached. Copies drop the properties
 * that record source location and declared prefixes.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.sxpath.XPath;

public final class ElementTemplate {
    /*package*/ String title;
    /*package*/ Element template;
    /*package*/ XPath parentXPath; // May be null.
    /*package*/ Selectable selectable;	
    /*package*/ Element expandedTemplate; // Lazily created.
    /*package*/ PrefixToNamespace prefixToNS; // May be null.

    /**
     * toString gives the lowercase word for each constant.
     */
    public static enum Selectable {
	FALSE, TRUE, OVERRIDE;

	@Override
	public String toString() {
	    switch (this) {
	    case FALSE: return "false";
	    case TRUE: return "true";
	    case OVERRIDE: return "override";
	    default: return "???";
	    }
	}
    };

    public ElementTemplate(String title, Element template, 
                           XPath parentXPath, Selectable selectable,
                           PrefixToNamespace prefixToNS) {
	this.title = title;
	this.template = template;
	this.parentXPath = parentXPath;
	this.selectable = selectable;
	this.prefixToNS = prefixToNS;

	expandedTemplate = null;
    }

    public String getTitle() {
	return title;
    }

    public Element getElement() {
	return template;
    }

    public Name getElementName() {
	return template.getName();
    }

    public Element copyElement() {
	Element element = (Element) template.copy();
        element.removeProperties(REMOVED_PROP_NAMES, true);
	return element;
    }

    /**
     * Expansion happens on the first call and is cached, under a lock on the given
     * ElementTemplates. Later calls return the cached element whichever ElementTemplates they
     * pass.
     */
    public Element getElement(ElementTemplates elementTemplates) {
	synchronized(elementTemplates) {
	    if (expandedTemplate == null) {
		expandedTemplate = elementTemplates.expandElement(template);
	    }

	    return expandedTemplate;
	}
    }

    /**
     * Same as copyElement() but copies the expanded form, which triggers expansion on the first
     * call.
     */
    public Element copyElement(ElementTemplates elementTemplates) {
	Element element = (Element) getElement(elementTemplates).copy();
	element.removeProperties(REMOVED_PROP_NAMES, true);
	return element;
    }

    public XPath getParentXPath() {
	return parentXPath;
    }

    public Selectable getSelectable() {
	return selectable;
    }

    public PrefixToNamespace getPrefixToNamespace() {
        return prefixToNS;
    }

    // ----------------------------------------------------------------------

    private static final Name REMOVED_PROP_NAMES[] = {
        com.obdelio.xml.doc.Constants.SOURCE_URL_PROPERTY,
        com.obdelio.xml.doc.Constants.DECLARED_PREFIXES_PROPERTY, 
        com.obdelio.xml.doc.Constants.LINE_COLUMN_PROPERTY
    };

    /**
     * Shared zero-length array for "no templates".
     */
    public static final ElementTemplate[] EMPTY_LIST = new ElementTemplate[0];
}
