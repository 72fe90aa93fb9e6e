package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

/**
 * Gives the value of an attribute that an element does not specify.
 */
public interface AttributeDefaultValue
{
    /**
     * Returns null when there is no default value.
     */
    String getAttributeDefaultValue(Element element, Name name);
}
