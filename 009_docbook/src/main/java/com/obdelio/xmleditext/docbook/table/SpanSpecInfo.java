package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.doc.Element;

/**
 * Information about a SPANSPEC: its name, the COLSPECs of its first and last columns and its
 * attributes, stored as found (null when absent).
 */
final class SpanSpecInfo
{
    public Element element;
    public String name;
    public ColSpecInfo startColSpec;
    public ColSpecInfo endColSpec;
    public String align;
    public String rowSep;
    public String colSep;

    public void clear()
    {
        element = null;
        name = null;
        startColSpec = null;
        endColSpec = null;
        align = null;
        rowSep = null;
        colSep = null;
    }
}
