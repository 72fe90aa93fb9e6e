package com.obdelio.xml.sxpath;

import com.obdelio.xml.doc.Element;

import java.io.Serializable;

/**
Tells whether an element is matched by one of a list of XPaths.
*/
public final class ElementMatcher implements Serializable
{
	public final XPath[] xpaths;

	public ElementMatcher(XPath[] xpaths) {
		this.xpaths = xpaths;
	}

	public boolean match(Element element)
	{
		for (XPath xpath : xpaths) {
			if (xpath != null && xpath.match(element)) {
				return true;
			}
		}
		return false;
	}
}
