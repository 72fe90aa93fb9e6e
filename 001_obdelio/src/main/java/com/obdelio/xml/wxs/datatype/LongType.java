package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:long data type.
 */
@SuppressWarnings("serial")
public class LongType extends IntegerType {
	public static final LongType BASE = new LongType();

	protected LongType() {
		setRange("-9223372036854775808", "9223372036854775807");
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		return (baseType == null) ? BASE : this;
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "long";
	}
}
