/*
 * Holds a list of XPath patterns wrapped in an ElementMatcher. load parses the space-separated
 * elements attribute into XPaths and replaces the matcher only when every pattern parses and there
 * is at least one. save joins the patterns back with single spaces into one attribute of a
 * preserveSpace element.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.sxpath.XPath;

import java.util.List;

public final class PreserveSpaceInfo extends Info {
    private ElementMatcher matcher;

    public PreserveSpaceInfo() {
	this(new XPath[0]);
    }

    public PreserveSpaceInfo(XPath[] xpaths) {
	this.matcher = new ElementMatcher(xpaths);
    }

    public PreserveSpaceInfo copy() {
	return(new PreserveSpaceInfo(getXPaths()));
    }

    public XPath[] getXPaths() {
	// Returns the matcher's own array, so copy gives the new object that same array.
	return(matcher.xpaths);
    }

    public ElementMatcher getElementMatcher() {
	return(matcher);
    }

    public boolean load(Element element, LoadContext context,
			List<LoadError> errors) {
	XPath[] xpaths = null;

	String[] elementsAttribute = 
	    element.getListAttribute(ELEMENTS_ATTRIBUTE, null);

	if (elementsAttribute != null) {
	    xpaths = new XPath[elementsAttribute.length];

	    // One bad pattern fails the whole load, and the previous matcher stays in place.
	    for (int i = 0; i < elementsAttribute.length; ++i) {
		xpaths[i] = XPath.fromString(elementsAttribute[i], element);

		if (xpaths[i] == null) {
		    LoadError.add(errors, element, 
				  "invalidAttribute", "elements");
		    return(false);
		}
	    }
	}

	// A missing attribute and one with no items are both reported as missing or invalid.
	if (xpaths == null || xpaths.length == 0) {
	    LoadError.add(errors, element, 
			  "missingOrInvalidAttribute", "elements");
	    return(false);
	}

	matcher = new ElementMatcher(xpaths);
	return(true);
    }

    public boolean save(NamespaceToPrefixes prefixes, Element element) {
	XPath[] xpaths = matcher.xpaths;

	// With no patterns, nothing is appended and false is returned.
	if (xpaths.length == 0) {
	    return(false);
	}

	Element child = 
	    new Element(Name.get(Namespace.CONFIGURATION, "preserveSpace"));
	element.appendChild(child);

	StringBuilder buf = new StringBuilder();

	for (int i = 0; i < xpaths.length; ++i) {
	    if (i > 0) {
		buf.append(' ');
	    }

	    buf.append(xpaths[i].toString(prefixes));
	}

	child.putAttribute(ELEMENTS_ATTRIBUTE, buf.toString());
	return(true);
    }

    public static final Name ELEMENTS_ATTRIBUTE =
	Name.get(Namespace.NONE, "elements");
}
