package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:token data type: white space is collapsed.
 */
@SuppressWarnings("serial")
public class TokenType extends NormalizedStringType {
	public static final TokenType BASE = new TokenType();

	protected TokenType() {
		whiteSpace = WhiteSpace.COLLAPSE;
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		return (baseType == null) ? BASE : this;
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "token";
	}
}
