package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * W3C XML Schema xs:NMTOKENS data type: a list of NMTOKEN. The item type is set once the
 * NMTOKEN type is built.
 */
@SuppressWarnings("serial")
public class NMTOKENSType extends ListType {
	public static final NMTOKENSType BASE = new NMTOKENSType();

	protected NMTOKENSType() {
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
		return "NMTOKENS";
	}
}
