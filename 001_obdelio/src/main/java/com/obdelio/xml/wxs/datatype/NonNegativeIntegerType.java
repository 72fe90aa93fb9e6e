package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:nonNegativeInteger data type.
 */
@SuppressWarnings("serial")
public class NonNegativeIntegerType extends IntegerType {
	public static final NonNegativeIntegerType BASE = new NonNegativeIntegerType();

	protected NonNegativeIntegerType() {
		setRange("0", null);
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		return (baseType == null) ? BASE : this;
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "nonNegativeInteger";
	}
}
