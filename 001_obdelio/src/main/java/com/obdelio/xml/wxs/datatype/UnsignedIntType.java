package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:unsignedInt data type.
 */
@SuppressWarnings("serial")
public class UnsignedIntType extends UnsignedLongType {
	public static final UnsignedIntType BASE = new UnsignedIntType();

	protected UnsignedIntType() {
		setRange("0", "4294967295");
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		return (baseType == null) ? BASE : this;
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "unsignedInt";
	}
}
