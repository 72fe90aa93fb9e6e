package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:IDREFS data type: a list of IDREF. The item type is set once the IDREF
 * type is built.
 */
@SuppressWarnings("serial")
public class IDREFSType extends ListType {
	public static final IDREFSType BASE = new IDREFSType();

	protected IDREFSType() {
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
		return "IDREFS";
	}
}
