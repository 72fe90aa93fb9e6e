package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

/**
 * An xs:simpleType or xs:complexType; name is null for an anonymous one.
 */
abstract class TypeInfo extends Info {
	public Name name;
	/** When this type redefines another, the hidden name of the old type; else null. */
	public Name redefinedName;

	protected TypeInfo(Element element, SchemaInfo docInfo) {
		super(element, docInfo);
		name = (element.getAttribute(_NAME) == null) ? null : globalName(element);
	}

	public Name getName() {
		return name;
	}

	/**
	 * Resolves the base attribute of element: in a redefinition, the type's own name means the
	 * old type.
	 */
	protected Name baseName(Element element, LoadState loadState) {
		Name base = qName(element, _BASE, loadState.errors);
		if (base != null && base == name && redefinedName != null)
			base = redefinedName;
		return base;
	}
}
