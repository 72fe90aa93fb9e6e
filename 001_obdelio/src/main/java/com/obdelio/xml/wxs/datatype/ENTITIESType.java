package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:ENTITIES data type: a list of ENTITY. The item type is set once the ENTITY
 * type is built.
 */
@SuppressWarnings("serial")
public class ENTITIESType extends ListType {
	public static final ENTITIESType BASE = new ENTITIESType();

	protected ENTITIESType() {
		facets |= MIN_LENGTH;
		minLength = 1;
	}

	/**
	 * Keeps BASE a single shared instance after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		return (baseType == null) ? BASE : this;
	}

	public String getDataTypeLabel(NamespaceToPrefixes ns) {
		return "ENTITIES";
	}
}
