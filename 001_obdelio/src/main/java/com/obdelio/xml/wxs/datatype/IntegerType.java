package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;
import java.math.BigDecimal;

/**
 * W3C XML Schema xs:integer data type. The types derived from it set their range as
 * minInclusive and maxInclusive facets.
 */
@SuppressWarnings("serial")
public class IntegerType extends DecimalType {
	public static final IntegerType BASE = new IntegerType();

	protected IntegerType() {
		facets |= FRACTION_DIGITS;
		fractionDigits = 0;
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		return (baseType == null) ? BASE : this;
	}

	protected Value doParse(String value,
				PrefixToNamespace prefixToNamespace,
				UnparsedEntities unparsedEntities)
		throws InvalidDataException {
		return new DecimalValue(new BigDecimal(DecimalValue.parseInteger(value)));
	}

	/**
	 * Sets the range of a built-in type; a null bound leaves that side open.
	 */
	protected final void setRange(String min, String max) {
		if (min != null) {
			facets |= MIN_INCLUSIVE;
			minInclusive = new DecimalValue(new BigDecimal(min));
		}
		if (max != null) {
			facets |= MAX_INCLUSIVE;
			maxInclusive = new DecimalValue(new BigDecimal(max));
		}
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "integer";
	}
}
