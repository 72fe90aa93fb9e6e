package com.obdelio.xml.validate;

/**
 * A data type whose values identify elements (like an ID attribute).
 */
public interface IDDataType extends DataType
{
}
