package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.validate.IdentityConstraint;

/**
 * An xs:keyref; refer names the key or unique it refers to.
 */
final class KeyrefInfo extends IdentityConstraintInfo {
	public final Name refer;

	public KeyrefInfo(Element element, SchemaInfo docInfo) {
		super(element, docInfo);
		// A bad name is reported as a bad reference by the loader.
		refer = qName(element, _REFER, new SchemaErrors());
	}

	protected IdentityConstraint.Type getType() {
		return IdentityConstraint.Type.KEYREF;
	}

	protected Name getReferencedKey(LoadState loadState) {
		return refer;
	}
}
