/*
 * Holds an xs:int as a primitive int next to the BigDecimal given to DecimalValue, and toString
 * prints the int.
 */
package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;

/**
 * A value of xs:int.
 */
@SuppressWarnings("serial")
public class IntValue extends DecimalValue {
	private final int value;

	public IntValue(int value) {
		super(BigDecimal.valueOf(value));
		this.value = value;
	}

	/**
	 * Parses "[+-]digits" in the range of xs:int.
	 */
	public static IntValue parseInt(String value) throws InvalidDataException {
		// The int bounds are passed to parseLong, so the narrowing cast relies on it rejecting
		// anything outside them.
		return new IntValue((int) parseLong(value, Integer.MIN_VALUE, Integer.MAX_VALUE, "int"));
	}

	public int getInt() {
		return value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
