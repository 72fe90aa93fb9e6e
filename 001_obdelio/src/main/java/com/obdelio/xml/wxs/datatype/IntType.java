package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:int data type.
 */
@SuppressWarnings("serial")
public class IntType extends LongType {
	public static final IntType BASE = new IntType();

	protected IntType() {
		setRange("-2147483648", "2147483647");
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		return (baseType == null) ? BASE : this;
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "int";
	}
}
