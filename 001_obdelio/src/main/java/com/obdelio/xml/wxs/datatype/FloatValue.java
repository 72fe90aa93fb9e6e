package com.obdelio.xml.wxs.datatype;

/**
 * A value of xs:float.
 */
@SuppressWarnings("serial")
public class FloatValue extends Value {
	private final float value;

	public FloatValue(float value) {
		this.value = value;
	}

	/**
	 * Parses a decimal number with an optional exponent, "INF", "-INF" or "NaN".
	 */
	public static FloatValue parseFloat(String value) throws InvalidDataException {
		double d = DoubleValue.parse(value, "float");
		// Parsed again as a float, to round once only.
		return new FloatValue(Double.isNaN(d) || Double.isInfinite(d) ? (float) d
				: Float.parseFloat(value));
	}

	public float getFloat() {
		return value;
	}

	public String toString() {
		return (Float.isNaN(value) || Float.isInfinite(value)) ? DoubleValue.format(value)
			: Float.toString(value);
	}

	public int hashCode() {
		return Float.hashCode((value == 0) ? 0 : value);
	}

	public boolean equals(Object o) {
		return (o instanceof FloatValue
			&& DoubleValue.compare(value, ((FloatValue) o).value) == 0);
	}

	public int compareTo(Value other) {
		return (other instanceof FloatValue)
			? DoubleValue.compare(value, ((FloatValue) other).value) : -2;
	}
}
