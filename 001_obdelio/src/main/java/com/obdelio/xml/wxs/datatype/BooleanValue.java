/*
 * Holds one xs:boolean value; it equals only another BooleanValue with the same flag, and hashes
 * to 1 or 0 to match.
 */
package com.obdelio.xml.wxs.datatype;

/**
 * A value of xs:boolean.
 */
@SuppressWarnings("serial")
public class BooleanValue extends Value {
	private final boolean value;

	public BooleanValue(boolean value) {
		this.value = value;
	}

	public String toString() {
		return value ? "true" : "false";
	}

	public int hashCode() {
		return value ? 1 : 0;
	}

	public boolean equals(Object o) {
		return (o instanceof BooleanValue && value == ((BooleanValue) o).value);
	}
}
