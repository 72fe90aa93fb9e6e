package com.obdelio.xmledit.stylesheet;

import com.obdelio.xmledit.cssparser.ShorthandHandler;
import com.obdelio.xmledit.cssparser.ValueComponent;

/**
 * The shorthand handler of a {@link StyleParser}: an invalid shorthand
 * value is reported as a warning of the parser and then dropped.
 */
final class ShorthandHandlerEx extends ShorthandHandler
{
    private final StyleParser styleParser;

    public ShorthandHandlerEx(StyleParser styleParser)
    {
        super(styleParser);
        this.styleParser = styleParser;
    }

    @Override
    protected boolean invalidValue(String name, ValueComponent[] value)
    {
        styleParser.warning(Msg.msg("unsupportedPropertyValue", name));
        return true;
    }
}
