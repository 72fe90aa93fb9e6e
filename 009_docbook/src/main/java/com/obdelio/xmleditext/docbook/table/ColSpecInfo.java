package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.doc.Element;

/**
 * Information about a COLSPEC of a TGROUP, an ENTRYTBL or a row group. Attribute values are
 * stored as found; null when absent.
 */
final class ColSpecInfo
{
    public Element element;

    /**
     * 0-based column number.
     */
    public int number;

    public String name;
    public String align;
    public String width;
    public String rowSep;
    public String colSep;

    public void clear()
    {
        element = null;
        number = 0;
        name = null;
        align = null;
        width = null;
        rowSep = null;
        colSep = null;
    }
}
