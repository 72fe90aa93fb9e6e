package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.ElementMatcher;

/**
 * AttributeDefaultValue returning "preserve" if an element should be
 * considered as a space-preserving element, <code>null</code> otherwise.
 *
 * Whether an element should be considered as a space-preserving element
 * or as a regular element is based on the value of the
 * Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY (document)
 * property.
 */
public final class PreserveSpaceDefaultValue implements AttributeDefaultValue
{
    /**
     * The class has no state, so this single instance is shared.
     */
    public static final PreserveSpaceDefaultValue INSTANCE =
	new PreserveSpaceDefaultValue();

    public String getAttributeDefaultValue(Element element, Name attName) {
	Document document = element.getDocument();
	if (document == null) {
	    return null;
	}

	// The document property, when set, is an ElementMatcher. A detached element or an unset
	// property yields null, meaning no default value.
	ElementMatcher matcher = (ElementMatcher)
	    document.getProperty(Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY);
	if (matcher == null) {
	    return null;
	}

	return (matcher.match(element) ? "preserve" : null);
    }
}
