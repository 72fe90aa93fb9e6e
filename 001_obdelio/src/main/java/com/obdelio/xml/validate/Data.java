package com.obdelio.xml.validate;

import com.obdelio.xml.name.NamespaceToPrefixes;

/**
 * A value parsed by a DataType.
 */
public interface Data
{
    /**
     * Returns the value as a string, using namespaceToPrefixes for the qualified names it holds.
     */
    String formatData(NamespaceToPrefixes namespaceToPrefixes);
}
