package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

import java.math.BigDecimal;

/**
 * The value of an XPath expression: a node-set, a boolean, a number or a string. The conversions
 * are those of the XPath 1.0 functions <code>string()</code>, <code>number()</code> and
 * <code>boolean()</code>.
 */
public abstract class Variant {
    public abstract String convertToString() throws EvalException;

    public abstract double convertToNumber() throws EvalException;

    public abstract boolean convertToBoolean() throws EvalException;

    /**
     * Returns the nodes of this node-set.
     *
     * @exception EvalException if this value is not a node-set
     */
    public NodeIterator convertToNodeSet() throws EvalException {
        throw new EvalException("'" + this + "' is not a node-set");
    }

    /**
     * Returns true if this value is a node-set.
     */
    public boolean isNodeSet() {
        return this instanceof NodeSetVariant;
    }

    @Override
    public String toString() {
        try {
            return convertToString();
        } catch (EvalException e) {
            return super.toString();
        }
    }

    // -----------------------------------------------------------------------

    /**
     * Returns the string-value of a node: the concatenated texts of an element or of a document,
     * the character data of the other nodes.
     */
    /*package*/ static String stringValue(XNode node) {
        switch (node.type()) {
        case DOCUMENT:
        case ELEMENT:
            {
                StringBuilder buffer = new StringBuilder();
                appendText(node, buffer);
                return buffer.toString();
            }
        default:
            {
                String data = node.data();
                return (data == null) ? "" : data;
            }
        }
    }

    private static void appendText(XNode tree, StringBuilder buffer) {
        for (XNode child = tree.firstChild(); child != null;
             child = child.following()) {
            switch (child.type()) {
            case TEXT:
                buffer.append(child.data());
                break;
            case ELEMENT:
                appendText(child, buffer);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Converts a string to a number: optional whitespace, an optional minus sign, digits with
     * an optional decimal point, optional whitespace. Anything else gives NaN.
     */
    /*package*/ static double toNumber(String s) {
        s = s.trim();
        int length = s.length();
        int digits = 0;
        boolean point = false;
        for (int i = (s.startsWith("-") ? 1 : 0); i < length; ++i) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                ++digits;
            } else if (c == '.' && !point) {
                point = true;
            } else {
                return Double.NaN;
            }
        }
        return (digits == 0) ? Double.NaN : Double.parseDouble(s);
    }

    /**
     * Converts a number to a string: no exponent, no fractional part for an integer, "NaN",
     * "Infinity" or "-Infinity" for the special values.
     */
    /*package*/ static String toString(double d) {
        if (Double.isNaN(d)) {
            return "NaN";
        }
        if (Double.isInfinite(d)) {
            return (d > 0) ? "Infinity" : "-Infinity";
        }
        if (d == 0) {
            return "0";
        }
        if (d == Math.rint(d) && Math.abs(d) < 1E15) {
            return Long.toString((long) d);
        }
        return new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
    }
}
