/*
 * Spreads an element's inline CSS style attribute over separate attributes. process removes the
 * attribute, wraps its value as the body of a dummy rule so the CSS parser accepts it, and parses
 * it; the parser then calls property for each declaration and error for each problem. Properties
 * are offered to ShorthandHandler first; others with NCName names become attributes in the style
 * namespace, and the rest are reported as warnings. The console and element fields are set by
 * process for the callbacks to use.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.Console;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cssparser.HandlerBase;
import com.obdelio.xmledit.cssparser.Parser;
import com.obdelio.xmledit.cssparser.ShorthandHandler;
import com.obdelio.xmledit.cssparser.ValueComponent;

import java.net.URL;

final class InlineStyles
    extends HandlerBase
{
    public InlineStyles()
    {
        parser = new Parser();
        parser.setHandler(this);

        shorthand = new ShorthandHandler(this);
    }

    public void process(Element element, Console console)
    {
        // An element without a style attribute returns before any field is set.
        styleValue = element.removeAttribute(STYLE_ATTR);
        
        if (styleValue == null) {
            return;
        }

        this.console = console;
        this.element = element;

        StringBuilder buffer = new StringBuilder();
        buffer.append("x { ");
        buffer.append(styleValue);
        buffer.append("; }");

        parser.parse(buffer.toString(), element.getBaseURL(), null);

        this.styleValue = null;
    }
    
    /**
     * 4 is the length of the "x { " prefix, so column 10 in the wrapped rule is reported as column
     * 6.
     */
    @Override
    public void error(URL baseURL, int lineNumber, int columnNumber, String msg)
    {
        // Make the column relative to the attribute value, without the 
        // leading "x { ".
        columnNumber = columnNumber - 4;
        
        console.showMessage(
            Msg.msg("cssParseErrorIn", columnNumber, styleValue.trim(), msg), 
            Console.MessageType.DEBUG);
    }
    
    @Override
    public void property(String name, ValueComponent[] value, boolean important) 
    {
        // Properties the shorthand handler does not take are stored directly; a name that is not
        // an NCName cannot be an attribute name and is only reported.
        if (!shorthand.property(name, value, important)) {
            if (XMLText.isNCName(name)) {
                Name attrName = Name.get(Constants.STYLE_NAMESPACE, name);
                String attrValue = ValueComponent.toString(value);
                
                element.putAttribute(attrName, attrValue);
            } else {
                String valueAsString = ValueComponent.toString(value);
                
                console.showMessage(
                    Msg.msg("ignoringStyleProp", name, valueAsString), 
                    Console.MessageType.WARNING);                
            }
        }
    }

    private static final Name STYLE_ATTR = Name.get("style");

    private Parser parser;
    private ShorthandHandler shorthand;
    
    // styleValue is != null while processing.
    private Console console;
    private String styleValue;
    private Element element;
}
