/*
 * Parses xs:hexBinary by rejecting any value of odd length or with a character outside 0-9, A-F
 * and a-f, then decoding the digits with Base16 into a BinaryValue.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.util.Base16;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:hexBinary data type.
 */
@SuppressWarnings("serial")
public class HexBinaryType extends NonStringType {
	public static final HexBinaryType BASE = new HexBinaryType();

	protected HexBinaryType() {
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
		// Two digits make one byte, so "ABC" fails here, while the empty string passes both
		// checks.
		if (value.length() % 2 != 0)
			throw syntaxError(value, "hexBinary");
		for (int i = 0; i < value.length(); ++i) {
			// Character.digit also maps non-ASCII digits and fullwidth letters to hex values, and
			// comparing with 'f' rejects those.
			if (Character.digit(value.charAt(i), 16) < 0 || value.charAt(i) > 'f')
				throw syntaxError(value, "hexBinary");
		}
		return new BinaryValue(Base16.decode(value), false);
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "hexBinary";
	}
}
