/*
 * Holds an xs:long as a primitive long next to the BigDecimal given to DecimalValue, and getLong
 * and toString use the long.
 */
package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;

/**
 * A value of xs:long.
 */
@SuppressWarnings("serial")
public class LongValue extends DecimalValue {
	private final long value;

	public LongValue(long value) {
		super(BigDecimal.valueOf(value));
		this.value = value;
	}

	/**
	 * Parses "[+-]digits" in the range of xs:long.
	 */
	public static LongValue parseLong(String value) throws InvalidDataException {
		// Uses the full long range as bounds, so no narrowing cast is needed, unlike
		// IntValue.parseInt.
		return new LongValue(parseLong(value, Long.MIN_VALUE, Long.MAX_VALUE, "long"));
	}

	public long getLong() {
		return value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
