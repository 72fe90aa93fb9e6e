package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:negativeInteger data type.
 */
@SuppressWarnings("serial")
public class NegativeIntegerType extends NonPositiveIntegerType {
	public static final NegativeIntegerType BASE = new NegativeIntegerType();

	protected NegativeIntegerType() {
		setRange(null, "-1");
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		return (baseType == null) ? BASE : this;
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "negativeInteger";
	}
}
