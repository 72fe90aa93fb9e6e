/*
 * Reads an identity constraint element into its name, selector and field XPath strings, then
 * compiles them into an IdentityConstraint. Subclasses supply the constraint kind and, for keyref,
 * the referenced key name.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.wxs.validate.IdentityConstraint;

import java.util.ArrayList;

/**
 * An xs:unique, xs:key or xs:keyref: its selector and fields, as XPath strings.
 */
abstract class IdentityConstraintInfo extends Info {
	public final Name name;
	public final String selector;
	public final String[] fields;

	protected IdentityConstraintInfo(Element element, SchemaInfo docInfo) {
		super(element, docInfo);
		name = globalName(element);

		Element selectorElement = firstChild(element, XSD_SELECTOR);
		// Null when there is no selector child or it has no xpath attribute; toIdentityConstraint
		// reports that as a bad XPath.
		selector = (selectorElement == null) ? null : selectorElement.getAttribute(_XPATH);

		ArrayList<String> list = new ArrayList<String>();
		// Fields keep document order; a field without xpath leaves a null entry.
		for (Element child : children(element))
			if (child.getName() == XSD_FIELD)
				list.add(child.getAttribute(_XPATH));
		fields = list.toArray(new String[list.size()]);
	}

	public Name getName() {
		return name;
	}

	protected abstract IdentityConstraint.Type getType();

	protected Name getReferencedKey(LoadState loadState) {
		return null;
	}

	/**
	 * Registers this constraint by name and parses its XPaths. Returns null if they are invalid
	 * (reported).
	 */
	public IdentityConstraint toIdentityConstraint(LoadState loadState) {
		// Registering comes first, so a name clash is reported before any XPath is parsed;
		// registering the same element again is accepted.
		if (!loadState.registerIdentityConstraint(this))
			return null;

		XPath selectorPath = (selector == null) ? null : XPath.fromString(selector, peerElement);
		if (selectorPath == null) {
			loadState.errors.append(this, "c-selector-xpath", "badXPath", selector);
			return null;
		}

		XPath[] fieldPaths = new XPath[fields.length];
		// Stops at the first field that is missing or fails to parse.
		for (int i = 0; i < fields.length; ++i) {
			fieldPaths[i] = (fields[i] == null) ? null : XPath.fromString(fields[i], peerElement);
			if (fieldPaths[i] == null) {
				loadState.errors.append(this, "c-fields-xpaths", "badXPath", fields[i]);
				return null;
			}
		}

		return new IdentityConstraint(getType(), name, selectorPath, fieldPaths,
									  getReferencedKey(loadState));
	}
}
