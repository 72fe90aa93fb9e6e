package com.obdelio.xml.validate;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

/**
Singleton DataType.
*/
public final class AnyDataType implements DataType
{
	public static final AnyDataType INSTANCE = new AnyDataType();

	/**
	Returns string.
	*/
	public String normalizeWhiteSpace(String string) {
		// Whitespace is neither collapsed nor replaced, so the value keeps its exact spacing.
		return string;
	}

	/**
	Returns an AnyData with the argument as data string.
	*/
	public Data parseData(String string, PrefixToNamespace prefixToNamespace,
		UnparsedEntities unparsedEntities) throws DataFormatException
	{
		// Never throws: every string is valid data, and both extra arguments are ignored.
		return new AnyData(string);
	}

	/**
	Returns false.
	*/
	public boolean isContextDependentDataType() {
		return false;
	}

	/**
	Returns null.
	*/
	public Data[] getEnumeratedValues() {
		return null;
	}

	/**
	Returns null.
	*/
	public String getDataTypeLabel(NamespaceToPrefixes
		namespaceToPrefixes)
	{
		return null;
	}
}
