package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:boolean data type: "true", "false", "1" or "0".
 */
@SuppressWarnings("serial")
public class BooleanType extends NonStringType {
	public static final BooleanType BASE = new BooleanType();

	protected BooleanType() {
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
		return 40;
	}

	protected Value doParse(String value,
				PrefixToNamespace prefixToNamespace,
				UnparsedEntities unparsedEntities)
		throws InvalidDataException {
		if (value.equals("true") || value.equals("1"))
			return new BooleanValue(true);
		if (value.equals("false") || value.equals("0"))
			return new BooleanValue(false);
		throw syntaxError(value, "boolean");
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "boolean";
	}
}
