package com.obdelio.xml.validate;

/**
 * An item of the content of an element, as matched by an ElementType: a Field for a child
 * element, or one of the constants below.
 */
public interface Item
{
    /** A text node. */
    Item TEXT = new Item() {
        public String toString() { return "#text"; }
    };

    /** A comment. */
    Item COMMENT = new Item() {
        public String toString() { return "#comment"; }
    };

    /** A processing instruction. */
    Item PROCESSING_INSTRUCTION = new Item() {
        public String toString() { return "#processing-instruction"; }
    };
}
