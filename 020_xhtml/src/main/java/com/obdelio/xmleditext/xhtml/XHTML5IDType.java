/*
 * ID datatype that accepts any non-empty value free of whitespace characters and keeps it
 * unchanged as a string value. BASE is the shared instance, and readResolve maps a deserialized
 * instance with no base type back to it.
 */
package com.obdelio.xmleditext.xhtml;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.IDDataType;
import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.StringValue;
import com.obdelio.xml.wxs.datatype.TokenType;
import com.obdelio.xml.wxs.datatype.Value;

import java.io.ObjectStreamException;

/**
 * @hidden
 */
public final class XHTML5IDType extends TokenType
    implements IDDataType
{
    public final static XHTML5IDType BASE = new XHTML5IDType();

    protected XHTML5IDType()
    {
    }

    private Object readResolve()
        throws ObjectStreamException
    {
        // Keeps BASE unique after deserialization when the object is not a derived type; derived
        // instances stay as read.
        return (baseType == null) ?
            BASE :
            this;
    }

    protected Value doParse(
        String lexicalValue, PrefixToNamespace prefixToNamespace,
        UnparsedEntities unparsedEntities)
            throws InvalidDataException
    {
        int len = lexicalValue.length();

        if (len == 0) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1",
                                           Msg.msg("emptyId"));
        }

        boolean animatedShorthand = false;

        // The scan stops at the first space, tab, line feed, carriage return or form feed. The
        // inner break leaves the switch and the break below leaves the loop, while other
        // characters continue past both. For example, "a b" sets the flag at index 1 and is
        // rejected with badId.
        for (int i = 0; i < len; ++i) {
            switch (lexicalValue.charAt(i)) {
            case ' ':
            case '\t':
            case '\n':
            case '\r':
            case '\f':
                animatedShorthand = true;
                break;
            default:
                continue;
            }

            break;
        }

        if (animatedShorthand) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1",
                                           Msg.msg("badId", lexicalValue));
        }

        return new StringValue(lexicalValue);
    }

    public String getDataTypeLabel(NamespaceToPrefixes nsToPrefixes)
    {
        // The label is the same fixed string whatever namespace prefixes are passed in.
        return "id";
    }
}
