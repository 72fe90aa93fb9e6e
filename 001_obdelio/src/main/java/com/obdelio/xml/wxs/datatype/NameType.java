/*
 * Accepts a value only if XMLText.isName holds and returns it as a StringValue. NCNameType
 * replaces doParse entirely with its own test, so this test runs only for Name and types
 * restricted from it.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:Name data type.
 */
@SuppressWarnings("serial")
public class NameType extends TokenType {
	public static final NameType BASE = new NameType();

	protected NameType() {
		// NOP
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		// Copies made by Restriction.derive carry a baseType and so are returned as deserialized.
		return (baseType == null) ? BASE : this;
	}

	protected Value doParse(String value,
				PrefixToNamespace prefixToNamespace,
				UnparsedEntities unparsedEntities)
		throws InvalidDataException {
		if (!XMLText.isName(value))
			throw syntaxError(value, "Name");
		return new StringValue(value);
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "Name";
	}
}
