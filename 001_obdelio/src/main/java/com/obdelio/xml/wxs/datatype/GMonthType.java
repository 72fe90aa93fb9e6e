package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:gMonth data type.
 */
@SuppressWarnings("serial")
public class GMonthType extends NonStringType {
	public static final GMonthType BASE = new GMonthType();

	protected GMonthType() {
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
		return 1016;
	}

	protected Value doParse(String value,
				PrefixToNamespace prefixToNamespace,
				UnparsedEntities unparsedEntities)
		throws InvalidDataException {
		return GMonthValue.parseGMonth(value);
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "gMonth";
	}
}
