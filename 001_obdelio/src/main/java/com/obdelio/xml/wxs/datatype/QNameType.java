package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:QName data type: its values are names whose prefix is resolved in the
 * context of the value.
 */
@SuppressWarnings("serial")
public class QNameType extends NonStringType {
	public static final QNameType BASE = new QNameType();

	protected QNameType() {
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
		Name name = Name.parse(value, false, prefixToNamespace);
		if (name == null) {
			throw new InvalidDataException("cvc-datatype-valid.1.2.1",
				Msg.msg("badQName", value));
		}
		return new QNameValue(name);
	}

	public boolean isContextDependentDataType() {
		return true;
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "QName";
	}
}
