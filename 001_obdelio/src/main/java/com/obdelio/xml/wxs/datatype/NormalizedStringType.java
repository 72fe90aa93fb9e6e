package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:normalizedString data type: white space is replaced by spaces.
 */
@SuppressWarnings("serial")
public class NormalizedStringType extends StringType {
	public static final NormalizedStringType BASE = new NormalizedStringType();

	protected NormalizedStringType() {
		whiteSpace = WhiteSpace.REPLACE;
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		return (baseType == null) ? BASE : this;
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "normalizedString";
	}
}
