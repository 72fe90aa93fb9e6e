/*
 * Reads a <translation> element into a URL held in location and, once the element ends, adds
 * itself to guiSpec.translationList if that URL could be obtained.
 */
package com.obdelio.xmleditapp.desktop.gui;

import java.io.PrintWriter;
import java.net.URL;

import org.xml.sax.Attributes;

// "<translation>".
// Has a location attribute and no child.
//
final class TranslationSpec extends GUIItemSpec
{
    // ~ non-null.
    public URL location;

    public TranslationSpec()
    {
    }

    // Handler.
    //-----------------------------------------------------------------------

    public void startElement(String localName, Attributes attlist,
                             GUISpec guiSpec)
    {
        if ("translation".equals(localName)) {
            if (this.systemId == null) {
                // Must be done before startElement is propagated to child.
                recordLocation(guiSpec);

                // getURL gets the locator URL of the document being parsed and null as the
                // default; a missing or unusable value leaves location null, which is reported
                // here and later keeps this spec out of the list.
                this.location = getURL(attlist, "location",
                                       guiSpec.getLocatorURL(), null);
                if (this.location == null)
                    missingOrInvalidAttribute("location", guiSpec);
            } else
                unknownChildElement(localName, guiSpec);
        } else
            unknownChildElement(localName, guiSpec);
    }

    public void endElement(String localName, char[] ch, int length,
                           GUISpec guiSpec)
    {
        guiSpec.popLoader();

        if (this.location != null)
            guiSpec.translationList.add(this);
    }

    // list (declared by GUIItem).
    //-----------------------------------------------------------------------

    public void list(PrintWriter out)
    {
        out.print("translation location=");
        out.println(this.location);
    }
}
