/*
 * Accepts a value only if XMLText.isNCName holds and keeps the text as a StringValue. IDType and
 * IDREFType extend this class and inherit the check.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:NCName data type.
 */
@SuppressWarnings("serial")
public class NCNameType extends NameType {
	public static final NCNameType BASE = new NCNameType();

	protected NCNameType() {
		// NOP
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		// A null baseType marks the built-in type. Restriction.derive sets baseType on derived
		// copies, so those come back from deserialization as themselves.
		return (baseType == null) ? BASE : this;
	}

	protected Value doParse(String value,
				PrefixToNamespace prefixToNamespace,
				UnparsedEntities unparsedEntities)
		throws InvalidDataException {
		if (!XMLText.isNCName(value))
			throw syntaxError(value, "NCName");
		return new StringValue(value);
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "NCName";
	}
}
