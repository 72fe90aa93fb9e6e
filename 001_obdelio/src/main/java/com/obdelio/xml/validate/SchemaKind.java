package com.obdelio.xml.validate;

/**
 * The languages a schema may be written in.
 */
public enum SchemaKind
{
    NONE,
    DTD,
    WXS,
    RNG
}
