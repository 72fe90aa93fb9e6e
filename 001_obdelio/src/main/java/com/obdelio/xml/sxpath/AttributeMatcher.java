package com.obdelio.xml.sxpath;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

import java.io.Serializable;

/**
Tells whether an attribute is matched by one of a list of XPaths
(e.g. '@alt', 'img/@title', '//@*').
*/
public final class AttributeMatcher implements Serializable
{
	public final XPath[] xpaths;

	public AttributeMatcher(XPath[] xpaths) {
		this.xpaths = xpaths;
	}

	/**
	Tests attribute name of element.
	*/
	public boolean match(Element element, Name name)
	{
		Attribute attribute = new Attribute(element, name,
											element.getAttribute(name));
		for (XPath xpath : xpaths) {
			if (xpath != null && xpath.match(attribute)) {
				return true;
			}
		}
		return false;
	}
}
