package com.obdelio.xml.validate;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

/**
 * The type of an attribute value or of a data content.
 */
public interface DataType
{
    /**
     * Returns string with its white space processed as this data type asks.
     */
    String normalizeWhiteSpace(String string);

    /**
     * Parses string; prefixToNamespace resolves the prefixes of qualified names and
     * unparsedEntities tells which names are unparsed entities.
     */
    Data parseData(String string, PrefixToNamespace prefixToNamespace,
                   UnparsedEntities unparsedEntities) throws DataFormatException;

    /**
     * True if the value depends on where it is used (e.g. it holds qualified names).
     */
    boolean isContextDependentDataType();

    /**
     * The values this type is limited to; null if not an enumeration.
     */
    Data[] getEnumeratedValues();

    /**
     * A label for the type, as shown to the user; may be null.
     */
    String getDataTypeLabel(NamespaceToPrefixes namespaceToPrefixes);
}
