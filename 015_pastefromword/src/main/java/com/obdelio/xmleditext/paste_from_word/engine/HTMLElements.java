package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.StringList;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * Content categories of the XHTML elements produced by the engine.
 */
public final class HTMLElements
{
    private HTMLElements() {}

    /**
     * Phrasing elements: they are laid out within a line of text.
     */
    private static final String[] INLINE = {
        "a", "abbr", "acronym", "b", "bdi", "bdo", "big", "br", "cite", "code",
        "data", "del", "dfn", "em", "font", "i", "img", "ins", "kbd", "mark",
        "object", "q", "s", "samp", "small", "span", "strike", "strong", "sub",
        "sup", "time", "tt", "u", "var", "wbr"
    };

    /**
     * Elements whose content may mix blocks and inline content.
     */
    private static final String[] FLOW = {
        "article", "aside", "blockquote", "body", "dd", "div", "figcaption",
        "figure", "footer", "header", "li", "main", "nav", "section", "td", "th"
    };

    /**
     * Tells whether name is an XHTML inline (phrasing) element.
     */
    public static boolean isInline(Name name)
    {
        return name.namespace == Namespace.XHTML &&
            StringList.contains(INLINE, name.localPart);
    }

    /**
     * Tells whether name is an XHTML element whose content may mix blocks and inline content.
     */
    public static boolean isFlow(Name name)
    {
        return name.namespace == Namespace.XHTML &&
            StringList.contains(FLOW, name.localPart);
    }
}
