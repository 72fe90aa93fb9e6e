/*
 * Wraps an xs:byte value. The BigDecimal passed to DecimalValue is used by the decimal behaviour
 * it inherits, while the primitive byte serves getByte and toString.
 */
package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;

/**
 * A value of xs:byte.
 */
@SuppressWarnings("serial")
public class ByteValue extends DecimalValue {
	private final byte value;

	public ByteValue(byte value) {
		super(BigDecimal.valueOf(value));
		this.value = value;
	}

	/**
	 * Parses "[+-]digits" in the range of xs:byte.
	 */
	public static ByteValue parseByte(String value) throws InvalidDataException {
		// The bounds passed to parseLong are the byte range, -128 to 127.
		return new ByteValue((byte) parseLong(value, Byte.MIN_VALUE, Byte.MAX_VALUE, "byte"));
	}

	public byte getByte() {
		return value;
	}

	/**
	 * Prints the byte in plain decimal, e.g. -5 prints as "-5".
	 */
	public String toString() {
		return String.valueOf(value);
	}
}
