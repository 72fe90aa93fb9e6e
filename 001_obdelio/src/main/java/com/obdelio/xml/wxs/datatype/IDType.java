package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.IDDataType;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:ID data type.
 */
@SuppressWarnings("serial")
public class IDType extends NCNameType implements IDDataType {
	public static final IDType BASE = new IDType();

	protected IDType() {
		// NOP
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		return (baseType == null) ? BASE : this;
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "ID";
	}
}
