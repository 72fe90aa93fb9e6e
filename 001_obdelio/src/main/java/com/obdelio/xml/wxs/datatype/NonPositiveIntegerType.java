package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:nonPositiveInteger data type.
 */
@SuppressWarnings("serial")
public class NonPositiveIntegerType extends IntegerType {
	public static final NonPositiveIntegerType BASE = new NonPositiveIntegerType();

	protected NonPositiveIntegerType() {
		setRange(null, "0");
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		return (baseType == null) ? BASE : this;
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "nonPositiveInteger";
	}
}
