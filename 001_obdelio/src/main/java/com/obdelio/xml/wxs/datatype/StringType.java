package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:string data type.
 */
@SuppressWarnings("serial")
public class StringType extends DataType {
	public static final StringType BASE = new StringType();

	protected StringType() {
		facets = WHITE_SPACE;
		whiteSpace = WhiteSpace.PRESERVE;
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
		return new StringValue(value);
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "string";
	}
}
