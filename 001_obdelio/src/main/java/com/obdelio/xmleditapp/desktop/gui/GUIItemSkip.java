/*
 * Swallows an element and all its content by counting nested elements of the same name, and pops
 * itself when the outermost one ends.
 */
package com.obdelio.xmleditapp.desktop.gui;

import org.xml.sax.Attributes;

final class GUIItemSkip implements GUIItemLoad {
    private String skipped;
    private int nesting;

    public GUIItemSkip(String skipped) {
	this.skipped = skipped;
    }

    // ---

    public void startElement(String localName, Attributes atts, GUISpec spec) {
	// This loader must see the outer start tag, or nesting never drops back to zero.
	if (skipped.equals(localName))
	    ++nesting;
    }

    public void endElement(String localName, char[] cdata, int length, GUISpec spec)
    {
	if (skipped.equals(localName)) {
	    --nesting;
	    if (nesting == 0) {
		spec.popLoader();
	    }
	}
    }
}
