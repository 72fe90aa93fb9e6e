package com.obdelio.xml.validate;

/**
 * The kinds of element content, from the most constrained to the least.
 */
public enum ContentType
{
    /** No content at all. */
    EMPTY,
    /** Content which cannot be classified as one of the other kinds. */
    OTHER,
    /** Text only, parsed by the element's data type. */
    DATA,
    /** Text freely mixed with child elements. */
    MIXED1,
    /** Child elements only; white space between them is not significant. */
    ELEMENT_ONLY,
    /** Any content: text, any attribute and any child element. */
    MIXED2
}
