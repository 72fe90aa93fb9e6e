package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

/**
 * A named model group (xs:group) or attribute group (xs:attributeGroup). Its content is read
 * where it is referenced.
 */
final class GroupInfo extends Info {
	public Name name;
	/** When this group redefines another, the hidden name of the old group; else null. */
	public Name redefinedName;

	public GroupInfo(Element element, SchemaInfo docInfo) {
		super(element, docInfo);
		name = globalName(element);
	}

	public Name getName() {
		return name;
	}

	/**
	 * Resolves a reference found in this group: a reference to itself in a redefinition means
	 * the old group.
	 */
	public Name resolveRef(Name ref) {
		return (ref == name && redefinedName != null) ? redefinedName : ref;
	}
}
