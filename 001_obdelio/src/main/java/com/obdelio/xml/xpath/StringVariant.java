/*
 * Wraps a string as an XPath string value, which converts to a number through Variant.toNumber and
 * is true only when non-empty.
 */
package com.obdelio.xml.xpath;

/**
 * A string value.
 */
public final class StringVariant extends Variant {
    private final String value;

    public StringVariant(String value) {
        this.value = value;
    }

    public String convertToString() {
        return value;
    }

    public double convertToNumber() {
        return toNumber(value);
    }

    public boolean convertToBoolean() {
        return value.length() > 0;
    }
}
