package com.obdelio.xml.validate;

/**
 * A data type whose values are white space separated lists.
 */
public interface ListDataType extends DataType
{
    DataType getItemDataType();
}
