/*
 * Defines the xs:time data type as one shared instance, BASE. Parsing passes the lexical string
 * straight to TimeValue.parseTime, and the label is the fixed word time. The namespace map and the
 * unparsed entities passed to doParse are ignored, because a time value never depends on context.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:time data type.
 */
@SuppressWarnings("serial")
public class TimeType extends NonStringType {
	public static final TimeType BASE = new TimeType();

	protected TimeType() {
		// NOP
	}

	/**
	 * Deserializing BASE would otherwise create a second copy; returning the shared BASE keeps a
	 * single instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		if (baseType == null) // true when BASE is deserialized
			return BASE;
		else
			return this;
	}

	/////////////////////////////////////////////////////////////////////////
	// Facets
	/////////////////////////////////////////////////////////////////////////

	public int getSupportedFacets() {
		// Bit mask of supported facets.
		return 1016;
	}

	/////////////////////////////////////////////////////////////////////////
	// Parsing
	/////////////////////////////////////////////////////////////////////////

	protected Value doParse(String value,
				PrefixToNamespace prefixToNamespace,
				UnparsedEntities unparsedEntities)
		throws InvalidDataException {

		return TimeValue.parseTime(value);
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "time";
	}
}
