package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:unsignedLong data type.
 */
@SuppressWarnings("serial")
public class UnsignedLongType extends NonNegativeIntegerType {
	public static final UnsignedLongType BASE = new UnsignedLongType();

	protected UnsignedLongType() {
		setRange("0", "18446744073709551615");
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		return (baseType == null) ? BASE : this;
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "unsignedLong";
	}
}
