package com.obdelio.xml.wxs.datatype;

import com.obdelio.util.Base16;
import com.obdelio.util.Base64;

import java.util.Arrays;

/**
 * A value of xs:hexBinary or of xs:base64Binary.
 */
@SuppressWarnings("serial")
public class BinaryValue extends Value {
	private final byte[] bytes;
	private final boolean base64;

	/**
	 * @param base64 true for an xs:base64Binary value, false for an xs:hexBinary one
	 */
	public BinaryValue(byte[] bytes, boolean base64) {
		this.bytes = bytes;
		this.base64 = base64;
	}

	public String toString() {
		return base64 ? Base64.encode(bytes, 0) : Base16.encode(bytes);
	}

	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	public boolean equals(Object o) {
		if (!(o instanceof BinaryValue))
			return false;
		BinaryValue other = (BinaryValue) o;
		return (base64 == other.base64 && Arrays.equals(bytes, other.bytes));
	}

	/**
	 * The number of octets.
	 */
	public int length() {
		return bytes.length;
	}
}
