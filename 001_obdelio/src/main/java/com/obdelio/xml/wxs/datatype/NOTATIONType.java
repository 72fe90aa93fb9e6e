package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:NOTATION data type. A type derived from it needs an enumeration facet.
 */
@SuppressWarnings("serial")
public class NOTATIONType extends QNameType {
	public static final NOTATIONType BASE = new NOTATIONType();

	protected NOTATIONType() {
		// NOP
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		return (baseType == null) ? BASE : this;
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "NOTATION";
	}
}
