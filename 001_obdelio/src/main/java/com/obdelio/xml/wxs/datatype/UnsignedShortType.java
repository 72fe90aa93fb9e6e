package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:unsignedShort data type.
 */
@SuppressWarnings("serial")
public class UnsignedShortType extends UnsignedIntType {
	public static final UnsignedShortType BASE = new UnsignedShortType();

	protected UnsignedShortType() {
		setRange("0", "65535");
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		return (baseType == null) ? BASE : this;
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "unsignedShort";
	}
}
