package com.obdelio.xmledit.stylesheet;

import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xmledit.cssparser.HandlerBase;
import com.obdelio.xmledit.cssparser.Parser;
import com.obdelio.xmledit.cssparser.ParserEx;
import com.obdelio.xmledit.cssparser.ValueComponent;

import java.net.URL;

/**
 * Parses the text of a property value, e.g. <code>"1em solid red"</code>,
 * into a StyleValue. Not reentrant.
 */
public final class StyleValueParser extends HandlerBase
{
    private final Parser parser;
    private PrefixToNamespace prefixToNS;
    private StyleValue value;
    private boolean failed;

    public StyleValueParser()
    {
        parser = new ParserEx();
        parser.setHandler(this);
    }

    /**
     * Parses text. Relative URLs are resolved against baseURL (may be
     * null) and namespace prefixes using prefixToNS (may be null).
     *
     * @return the value (a LIST if text has several components), or null
     * if text cannot be parsed
     */
    public StyleValue parse(String text, URL baseURL, PrefixToNamespace prefixToNS)
    {
        this.prefixToNS = prefixToNS;
        value = null;
        failed = false;

        parser.parse("x { v: " + text + "; }", baseURL, null);

        StyleValue result = failed ? null : value;
        if (result != null) {
            result.resolveURL(baseURL);
        }

        this.prefixToNS = null;
        value = null;
        return result;
    }

    @Override
    public void property(String name, ValueComponent[] components, boolean important)
    {
        if (value != null) {
            // Text contains ';' followed by another declaration.
            failed = true;
        } else {
            value = StyleValue.fromValueComponents(components, prefixToNS, null);
            failed |= (value == null);
        }
    }

    @Override
    public void error(URL url, int line, int column, String message)
    {
        failed = true;
    }
}
