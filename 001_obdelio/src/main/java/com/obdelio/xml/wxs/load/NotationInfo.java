/*
 * Holds an xs:notation's global name and turns it into a Notation carrying its public and system
 * attributes as written, either of which may be null.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.validate.Notation;

/**
 * An xs:notation.
 */
final class NotationInfo extends Info {
	public final Name name;

	public NotationInfo(Element element, SchemaInfo docInfo) {
		super(element, docInfo);
		name = globalName(element);
	}

	public Name getName() {
		return name;
	}

	public Notation toNotation(LoadState loadState) {
		return new Notation(name, peerElement.getAttribute(_PUBLIC),
							peerElement.getAttribute(_SYSTEM));
	}
}
