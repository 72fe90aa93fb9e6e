package com.obdelio.xml.validate;

/**
 * The type of an attribute: its data type and its default or fixed value.
 */
public interface AttributeType
{
    DataType getAttributeDataType();

    /**
     * May be null.
     */
    Data getAttributeDefaultValue();

    /**
     * May be null.
     */
    Data getAttributeFixedValue();
}
