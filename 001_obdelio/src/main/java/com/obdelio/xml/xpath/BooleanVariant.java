/*
 * Holds an XPath boolean and converts it the XPath way: true gives "true" and 1, false gives
 * "false" and 0.
 */
package com.obdelio.xml.xpath;

/**
 * A boolean value.
 */
public final class BooleanVariant extends Variant {
    private final boolean value;

    public BooleanVariant(boolean value) {
        this.value = value;
    }

    public String convertToString() {
        return value ? "true" : "false";
    }

    public double convertToNumber() {
        return value ? 1 : 0;
    }

    public boolean convertToBoolean() {
        return value;
    }
}
