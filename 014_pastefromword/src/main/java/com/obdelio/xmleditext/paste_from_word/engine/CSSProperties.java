package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.StringList;
import com.obdelio.xml.name.Name;

/**
 * What CSS 2.1 says about the properties stored as attributes in the style namespace: whether
 * they are inherited and to which XHTML elements they apply. Properties CSS does not define (e.g.
 * mso-*) are not inherited and are kept everywhere.
 */
final class CSSProperties
{
    private CSSProperties() {}

    private static final String[] INHERITED = {
        "border-collapse", "border-spacing", "caption-side", "color", "cursor",
        "direction", "empty-cells", "font", "font-family", "font-size",
        "font-style", "font-variant", "font-weight", "letter-spacing",
        "line-height", "list-style", "list-style-image", "list-style-position",
        "list-style-type", "orphans", "quotes", "text-align", "text-indent",
        "text-transform", "visibility", "white-space", "widows", "word-spacing"
    };

    /** Table rows, row groups, columns and column groups. */
    private static final String[] TABLE_PARTS = {
        "tr", "thead", "tbody", "tfoot", "col", "colgroup"
    };

    private static final String[] CELLS = { "td", "th" };

    /** Inline elements which are replaced by their content (they have a width). */
    private static final String[] REPLACED = { "img", "object" };

    public static boolean isInherited(Name property)
    {
        return StringList.contains(INHERITED, property.localPart);
    }

    /**
     * Tells whether property (in the style namespace) applies to XHTML element elementName.
     */
    public static boolean appliesTo(Name property, Name elementName)
    {
        String p = property.localPart;
        String e = elementName.localPart;
        boolean inline = HTMLElements.isInline(elementName);

        if (p.equals("text-align") || p.equals("text-indent")) {
            // Block containers.
            return !inline;
        } else if (p.equals("vertical-align")) {
            return inline || StringList.contains(CELLS, e);
        } else if (p.equals("width")) {
            return (!inline || StringList.contains(REPLACED, e)) &&
                !e.equals("tr") && !e.equals("thead") && !e.equals("tbody") &&
                !e.equals("tfoot");
        } else if (p.equals("height")) {
            return (!inline || StringList.contains(REPLACED, e)) &&
                !e.equals("col") && !e.equals("colgroup");
        } else if (p.startsWith("margin")) {
            return !StringList.contains(TABLE_PARTS, e) &&
                !StringList.contains(CELLS, e);
        } else if (p.startsWith("padding")) {
            return !StringList.contains(TABLE_PARTS, e);
        } else if (p.equals("border-collapse") || p.equals("border-spacing") ||
                   p.equals("table-layout")) {
            return e.equals("table");
        } else if (p.equals("caption-side")) {
            return e.equals("caption");
        } else if (p.equals("empty-cells")) {
            return StringList.contains(CELLS, e);
        } else {
            return true;
        }
    }
}
