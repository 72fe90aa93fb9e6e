package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.Data;

import java.io.Serializable;

/**
 * Abstract wrapper for a value in a data space.
 */
@SuppressWarnings("serial")
abstract public class Value implements Data, Serializable {
	public Value() {
		// NOP
	}

	public abstract String toString();

	public String toString(NamespaceToPrefixes namespaceToPrefixes) {
		return toString();
	}

	public abstract int hashCode();

	public abstract boolean equals(Object o);

	/**
	 * Default impl that uses equals(). Returns -1 (less than), 0 (equal),
	 * 1 (greater than) or -2 (incomparable).
	 */
	public int compareTo(Value other) {
		// Without an ordering only equality is known, so any unequal pair is incomparable (-2).
		return (equals(other) ? 0 : -2);
	}

	public final boolean isLT(Value other) {
		// A result of -2 makes isLT and isGT false, so unless compareTo is overridden, isLE and
		// isGE hold only for equal values.
		return compareTo(other) == -1;
	}

	public final boolean isLE(Value other) {
		int r = compareTo(other);
		return (r == -1 || r == 0);
	}

	public final boolean isGT(Value other) {
		return compareTo(other) == 1;
	}

	public final boolean isGE(Value other) {
		int r = compareTo(other);
		return (r == 1 || r == 0);
	}

	//

	/**
	 * The length of this value, a number of characters, octets or
	 * list items; or -1 if this restriction does not apply.
	 */
	public int length() {
		return -1;
	}

	/**
	 * the number of decimal digits, defined as XSD's totalDigits or
	 * -1 when this restriction does not apply (eg. it is not a
	 * numeric).
	 */
	public int totalDigits() {
		return -1;
	}

	/**
	 * the number of fraction digits, defined as XSD's fractionDigits
	 * or -1 when this restriction does not apply (eg. it is not a fraction).
	 */
	public int fractionDigits() {
		return -1;
	}

	/**
	 * Delegates to toString(context), which by default ignores the prefixes.
	 */
	public String formatData(NamespaceToPrefixes context) {
		return toString(context);
	}
}
