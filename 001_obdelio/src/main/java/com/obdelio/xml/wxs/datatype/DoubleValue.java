/*
 * Wraps one double for xs:double. Parsing checks the lexical form with a regex before converting,
 * and formatting and ordering treat INF, -INF and NaN specially. compare returns -2 for
 * incomparable values; FloatValue also uses parse, format and compare.
 */
package com.obdelio.xml.wxs.datatype;

import java.util.regex.Pattern;

/**
 * A value of xs:double.
 */
@SuppressWarnings("serial")
public class DoubleValue extends Value {
	/**
	 * Accepts forms such as "1.", ".5" and "2E-3"; infinity is written only as "INF" or "-INF",
	 * never "+INF".
	 */
	private static final Pattern LEXICAL = Pattern.compile(
		"[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?|-?INF|NaN");

	private final double value;

	public DoubleValue(double value) {
		this.value = value;
	}

	/**
	 * Parses a decimal number with an optional exponent, "INF", "-INF" or "NaN".
	 */
	public static DoubleValue parseDouble(String value) throws InvalidDataException {
		return new DoubleValue(parse(value, "double"));
	}

	static double parse(String value, String typeName) throws InvalidDataException {
		if (!LEXICAL.matcher(value).matches())
			throw DataType.syntaxError(value, typeName);
		// Handled here because Double.parseDouble does not read "INF".
		if (value.endsWith("INF"))
			return value.startsWith("-") ? Double.NEGATIVE_INFINITY
				: Double.POSITIVE_INFINITY;
		return Double.parseDouble(value);
	}

	static String format(double value) {
		if (Double.isNaN(value))
			return "NaN";
		if (Double.isInfinite(value))
			return (value < 0) ? "-INF" : "INF";
		return Double.toString(value);
	}

	/**
	 * Orders a and b, NaN being equal to itself only and 0 equal to -0.
	 */
	static int compare(double a, double b) {
		if (Double.isNaN(a) || Double.isNaN(b))
			return (Double.isNaN(a) && Double.isNaN(b)) ? 0 : -2;
		return (a < b) ? -1 : ((a > b) ? 1 : 0);
	}

	public double getDouble() {
		return value;
	}

	public String toString() {
		return format(value);
	}

	public int hashCode() {
		// -0 is mapped to 0, so that values equal under compare also share a hash.
		return Double.hashCode((value == 0) ? 0 : value);
	}

	public boolean equals(Object o) {
		return (o instanceof DoubleValue && compare(value, ((DoubleValue) o).value) == 0);
	}

	public int compareTo(Value other) {
		return (other instanceof DoubleValue) ? compare(value, ((DoubleValue) other).value)
			: -2;
	}
}
