package com.obdelio.xml.wxs.datatype;

import com.obdelio.util.Base64;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:base64Binary data type.
 */
@SuppressWarnings("serial")
public class Base64BinaryType extends NonStringType {
	public static final Base64BinaryType BASE = new Base64BinaryType();

	protected Base64BinaryType() {
		// NOP
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		return (baseType == null) ? BASE : this;
	}

	public int getSupportedFacets() {
		// Bit mask of supported facets.
		return 63;
	}

	protected Value doParse(String value,
				PrefixToNamespace prefixToNamespace,
				UnparsedEntities unparsedEntities)
		throws InvalidDataException {
		// Whole groups of four characters, padded with "=", are required.
		if (value.replace(" ", "").length() % 4 != 0)
			throw syntaxError(value, "base64Binary");
		try {
			return new BinaryValue(Base64.decode(value), true);
		} catch (IllegalArgumentException e) {
			throw syntaxError(value, "base64Binary");
		}
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "base64Binary";
	}
}
