package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:gDay data type.
 */
@SuppressWarnings("serial")
public class GDayType extends NonStringType {
	public static final GDayType BASE = new GDayType();

	protected GDayType() {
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
		return GDayValue.parseGDay(value);
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "gDay";
	}
}
