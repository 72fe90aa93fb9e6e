package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:byte data type.
 */
@SuppressWarnings("serial")
public class ByteType extends ShortType {
	public static final ByteType BASE = new ByteType();

	protected ByteType() {
		setRange("-128", "127");
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		return (baseType == null) ? BASE : this;
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "byte";
	}
}
