package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:unsignedByte data type.
 */
@SuppressWarnings("serial")
public class UnsignedByteType extends UnsignedShortType {
	public static final UnsignedByteType BASE = new UnsignedByteType();

	protected UnsignedByteType() {
		setRange("0", "255");
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		return (baseType == null) ? BASE : this;
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "unsignedByte";
	}
}
