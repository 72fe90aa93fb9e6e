package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:ENTITY data type: the name of an unparsed entity.
 */
@SuppressWarnings("serial")
public class ENTITYType extends NCNameType {
	public static final ENTITYType BASE = new ENTITYType();

	protected ENTITYType() {
		// NOP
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
		Value v = super.doParse(value, prefixToNamespace, unparsedEntities);
		if (!unparsedEntities.isUnparsedEntity(value)) {
			throw new InvalidDataException("cvc-datatype-valid.1.2.1",
				Msg.msg("notUnparsedEntity", value));
		}
		return v;
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "ENTITY";
	}
}
