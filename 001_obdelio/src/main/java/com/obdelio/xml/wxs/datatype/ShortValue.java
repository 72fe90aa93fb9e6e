/*
 * Holds an xs:short both as a primitive short and, through DecimalValue, as a BigDecimal, so
 * callers can use either form.
 */
package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;

/**
 * A value of xs:short.
 */
@SuppressWarnings("serial")
public class ShortValue extends DecimalValue {
	private final short value;

	public ShortValue(short value) {
		super(BigDecimal.valueOf(value));
		this.value = value;
	}

	/**
	 * Parses "[+-]digits" in the range of xs:short.
	 */
	public static ShortValue parseShort(String value) throws InvalidDataException {
		// parseLong is given the short bounds, so the narrowing cast relies on the range having
		// been checked there.
		return new ShortValue((short) parseLong(value, Short.MIN_VALUE, Short.MAX_VALUE, "short"));
	}

	public short getShort() {
		return value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
