package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

/**
 * Reads attributes without a document type: the specified value, else the one given by an
 * AttributeDefaultValue.
 */
public final class AttributeUtil
{
    private AttributeUtil() {}

    /**
     * Returns the attribute of element, else its default value; null if none.
     */
    public static String getAttribute(Element element, Name name,
                                      AttributeDefaultValue defaults)
    {
        String value = element.getAttribute(name);
        if (value == null && defaults != null) {
            value = defaults.getAttributeDefaultValue(element, name);
        }
        return value;
    }

    /**
     * Returns the attribute (or its default value) of element or of its nearest ancestor having
     * it; null if none.
     */
    public static String lookupAttribute(Element element, Name name,
                                         AttributeDefaultValue defaults)
    {
        for (Element e = element; e != null; e = e.getParentElement()) {
            String value = getAttribute(e, name, defaults);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Like lookupAttribute, for the first of names that an element has, tried in order on each
     * element from element up.
     */
    public static String lookupAttribute(Element element, Name[] names,
                                         AttributeDefaultValue defaults)
    {
        for (Element e = element; e != null; e = e.getParentElement()) {
            for (Name name : names) {
                String value = getAttribute(e, name, defaults);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Returns the xml:space in effect for element, counting the elements that the document
     * declares space-preserving; null if none.
     */
    public static String getSpaceAttribute(Element element)
    {
        return lookupAttribute(element, Name.XML_SPACE, PreserveSpaceDefaultValue.INSTANCE);
    }

    /**
     * True if white space is preserved in element.
     */
    public static boolean hasPreserveSpace(Element element)
    {
        String value = getSpaceAttribute(element);
        return value != null && value.trim().equals("preserve");
    }
}
