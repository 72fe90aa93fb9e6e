package com.obdelio.xml.wxs.datatype;

/**
 * A value of xs:string, of a type derived from it, or of xs:anyURI.
 */
@SuppressWarnings("serial")
public class StringValue extends Value {
	private final String string;

	public StringValue(String string) {
		this.string = string;
	}

	public String toString() {
		return string;
	}

	public int hashCode() {
		return string.hashCode();
	}

	public boolean equals(Object o) {
		return (o instanceof StringValue && string.equals(((StringValue) o).string));
	}

	/**
	 * The number of characters (code points).
	 */
	public int length() {
		return string.codePointCount(0, string.length());
	}
}
