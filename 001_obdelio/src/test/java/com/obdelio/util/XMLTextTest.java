package com.obdelio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class XMLTextTest
{
    @Test
    void escapesAndUnescapes()
    {
        String text = "a<b & \"c\" > d";
        assertEquals("a&lt;b &amp; &quot;c&quot; &gt; d", XMLText.escapeXML(text));
        assertEquals("\"x &amp; y\"", XMLText.quoteXML("x & y"));
        assertEquals(text, XMLText.unescapeXML(XMLText.escapeXML(text)));
        assertEquals("\u00e9A &unknown;", XMLText.unescapeXML("&#xE9;&#65; &unknown;"));
    }

    @Test
    void checksNames()
    {
        assertTrue(XMLText.isName("xs:element"));
        assertFalse(XMLText.isNCName("xs:element"));
        assertFalse(XMLText.isName("1abc"));
        assertTrue(XMLText.isNmtoken("1abc"));
        assertEquals("_1a_b", XMLText.checkId("1a b", true, '_'));
    }

    @Test
    void handlesWhiteSpace()
    {
        assertEquals("a b c", XMLText.collapseWhiteSpace("\n a \t b\r\nc  "));
        assertEquals(" a b ", XMLText.compressWhiteSpace("\n a \t b\n"));
        assertEquals("a\nb\tc", XMLText.filterText("a\r\nb\tc\u0001"));
        // A lone surrogate is dropped, a pair is kept.
        assertEquals("a\uD83D\uDE00b", XMLText.filterText("a\uD800\uD83D\uDE00b\uDC00"));
    }
}
