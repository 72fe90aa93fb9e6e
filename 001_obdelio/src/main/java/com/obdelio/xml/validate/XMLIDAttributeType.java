/*
 * Provides the one attribute type used for xml:id. Its data type collapses white space, accepts
 * only an NCName and returns the collapsed text as the data. The attribute has neither a default
 * value nor a fixed value.
 */
package com.obdelio.xml.validate;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

/**
 * The type of the xml:id attribute: an NCName, white space collapsed.
 */
public final class XMLIDAttributeType implements AttributeType
{
    public static final XMLIDAttributeType INSTANCE = new XMLIDAttributeType();

    /**
     * Context free, with no enumeration, and labelled "ID" in messages.
     */
    private static final class XMLIDDataType implements IDDataType
    {
        public String normalizeWhiteSpace(String string)
        {
            return XMLText.collapseWhiteSpace(string);
        }

        public Data parseData(String string, PrefixToNamespace prefixToNamespace,
                              UnparsedEntities unparsedEntities)
            throws DataFormatException
        {
            // Collapses white space itself rather than relying on normalizeWhiteSpace being called
            // first, so "  a1 " yields "a1", while "" or "1a" fail the NCName test.
            String id = XMLText.collapseWhiteSpace(string);
            if (!XMLText.isNCName(id)) {
                throw new DataFormatException(Msg.msg("ADT.notAnID", id));
            }
            return new AnyData(id);
        }

        public boolean isContextDependentDataType()
        {
            return false;
        }

        public Data[] getEnumeratedValues()
        {
            // Null here means any NCName is allowed, not an empty set.
            return null;
        }

        public String getDataTypeLabel(NamespaceToPrefixes namespaceToPrefixes)
        {
            return "ID";
        }
    }

    private static final XMLIDDataType DATA_TYPE = new XMLIDDataType();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private XMLIDAttributeType() {}

    public DataType getAttributeDataType()
    {
        return DATA_TYPE;
    }

    public Data getAttributeDefaultValue()
    {
        return null;
    }

    public Data getAttributeFixedValue()
    {
        return null;
    }
}
