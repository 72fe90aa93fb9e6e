package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A value of xs:decimal or of a type derived from it. Values of all these types compare by
 * number, whatever their class.
 */
@SuppressWarnings("serial")
public class DecimalValue extends Value {
	private final BigDecimal decimal;

	public DecimalValue(BigDecimal decimal) {
		this.decimal = decimal.stripTrailingZeros();
	}

	/**
	 * Parses "[+-]digits[.digits]"; at least one digit is required.
	 */
	public static DecimalValue parseDecimal(String value)
		throws InvalidDataException {
		int n = value.length();
		int i = (n > 0 && (value.charAt(0) == '+' || value.charAt(0) == '-')) ? 1 : 0;
		int digits = 0;
		boolean dot = false;
		for (; i < n; ++i) {
			char c = value.charAt(i);
			if (c >= '0' && c <= '9')
				++digits;
			else if (c == '.' && !dot)
				dot = true;
			else
				throw DataType.syntaxError(value, "decimal");
		}
		if (digits == 0)
			throw DataType.syntaxError(value, "decimal");
		return new DecimalValue(new BigDecimal(value.startsWith("+") ? value.substring(1)
						: value));
	}

	/**
	 * Parses "[+-]digits".
	 */
	public static BigInteger parseInteger(String value)
		throws InvalidDataException {
		int n = value.length();
		int i = (n > 0 && (value.charAt(0) == '+' || value.charAt(0) == '-')) ? 1 : 0;
		if (i == n)
			throw DataType.syntaxError(value, "integer");
		for (; i < n; ++i) {
			char c = value.charAt(i);
			if (c < '0' || c > '9')
				throw DataType.syntaxError(value, "integer");
		}
		return new BigInteger(value.startsWith("+") ? value.substring(1) : value);
	}

	/**
	 * Parses an integer that must lie in [min, max].
	 */
	static long parseLong(String value, long min, long max, String typeName)
		throws InvalidDataException {
		BigInteger i = parseInteger(value);
		if (i.bitLength() > 63 || i.longValue() < min || i.longValue() > max) {
			throw new InvalidDataException("cvc-datatype-valid.1.2.1",
				Msg.msg("outOfRange", value, typeName));
		}
		return i.longValue();
	}

	public String toString() {
		return decimal.toPlainString();
	}

	public int hashCode() {
		return decimal.hashCode();
	}

	public boolean equals(Object o) {
		return (o instanceof DecimalValue
			&& decimal.compareTo(((DecimalValue) o).decimal) == 0);
	}

	public int compareTo(Value value) {
		if (value instanceof DecimalValue)
			return Integer.signum(decimal.compareTo(((DecimalValue) value).decimal));
		return -2;
	}

	/**
	 * The number of significant digits, e.g. 3 for 100 and 1 for 0.05.
	 */
	public int totalDigits() {
		return (decimal.scale() < 0) ? decimal.precision() - decimal.scale()
			: Math.max(decimal.precision(), 1);
	}

	public int fractionDigits() {
		return Math.max(decimal.scale(), 0);
	}
}
