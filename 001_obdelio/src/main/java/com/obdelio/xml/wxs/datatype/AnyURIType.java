package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * W3C XML Schema xs:anyURI data type.
 */
@SuppressWarnings("serial")
public class AnyURIType extends NonStringType {
	public static final AnyURIType BASE = new AnyURIType();

	protected AnyURIType() {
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
		// Characters that a URI reference must escape are escaped before the check.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); ++i) {
			char c = value.charAt(i);
			if (c <= ' ' || c >= 0x7F || "<>\"{}|\\^`".indexOf(c) >= 0)
				sb.append('x');
			else if (c == '%' && !(i + 2 < value.length()
					&& Character.digit(value.charAt(i + 1), 16) >= 0
					&& Character.digit(value.charAt(i + 2), 16) >= 0))
				sb.append('x');
			else
				sb.append(c);
		}
		try {
			new URI(sb.toString());
		} catch (URISyntaxException e) {
			throw syntaxError(value, "anyURI");
		}
		return new StringValue(value);
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "anyURI";
	}
}
