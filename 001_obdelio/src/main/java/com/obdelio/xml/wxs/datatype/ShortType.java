package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:short data type.
 */
@SuppressWarnings("serial")
public class ShortType extends IntType {
	public static final ShortType BASE = new ShortType();

	protected ShortType() {
		setRange("-32768", "32767");
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		return (baseType == null) ? BASE : this;
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "short";
	}
}
