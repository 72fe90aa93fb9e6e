/*
 * Wraps a double as an XPath number, turned into text by Variant.toString and counted as false
 * only when it is zero or NaN.
 */
package com.obdelio.xml.xpath;

/**
 * A number value.
 */
public final class NumberVariant extends Variant {
    private final double value;

    public NumberVariant(double value) {
        this.value = value;
    }

    public String convertToString() {
        return toString(value);
    }

    public double convertToNumber() {
        return value;
    }

    public boolean convertToBoolean() {
        return value != 0 && !Double.isNaN(value);
    }
}
