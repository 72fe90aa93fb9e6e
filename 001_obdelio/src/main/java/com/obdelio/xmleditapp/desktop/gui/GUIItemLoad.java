/*
 * Receives element start and end events routed through the spec's loader stack.
 */
package com.obdelio.xmleditapp.desktop.gui;

import org.xml.sax.Attributes;

interface GUIItemLoad {
    public void startElement(String localName, Attributes atts, GUISpec spec);

    public void endElement(String localName, char[] cdata, int length, GUISpec spec);
}
