package com.obdelio.xmleditapp.desktop.gui;

import org.xml.sax.Attributes;

final class GUIItemSkip implements GUIItemLoad {
    private String skipped;
    private int nesting;

    public GUIItemSkip(String skipped) {
	this.skipped = skipped;
    }

    // ---

    public void startElement(String qname, Attributes atts, GUISpec spec) {
	// Counts nested elements of the skipped name only; the skipped element's own start must reach
	// this loader, or nesting never returns to zero.
	if (skipped.equals(qname))
	    ++nesting;
    }

    public void endElement(String qname, char[] cdata, int length, GUISpec spec)
    {
	if (skipped.equals(qname)) {
	    --nesting;
	    if (nesting == 0) {
		spec.popLoader();
	    }
	}
    }
}
