package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:positiveInteger data type.
 */
@SuppressWarnings("serial")
public class PositiveIntegerType extends NonNegativeIntegerType {
	public static final PositiveIntegerType BASE = new PositiveIntegerType();

	protected PositiveIntegerType() {
		setRange("1", null);
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		return (baseType == null) ? BASE : this;
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "positiveInteger";
	}
}
