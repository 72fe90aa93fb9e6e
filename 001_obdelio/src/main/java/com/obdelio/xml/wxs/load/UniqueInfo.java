/*
 * Marks an identity constraint as UNIQUE through getType; the rest of its loading is inherited
 * from IdentityConstraintInfo.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.wxs.validate.IdentityConstraint;

/**
 * An xs:unique.
 */
final class UniqueInfo extends IdentityConstraintInfo {
	public UniqueInfo(Element element, SchemaInfo docInfo) {
		super(element, docInfo);
	}

	protected IdentityConstraint.Type getType() {
		return IdentityConstraint.Type.UNIQUE;
	}
}
