package com.obdelio.xml.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;

/**
 * An attribute or child element slot of an ElementType, given by a name or by a name class.
 */
public interface Field extends Item
{
    /**
     * The name of the field; null when the field stands for several names.
     */
    Name getFieldName();

    /**
     * The names the field stands for; null when it has a single name.
     */
    NameClass getFieldNameClass();

    /**
     * A label for the field, as shown to the user.
     */
    String getFieldLabel(boolean qualified, NamespaceToPrefixes namespaceToPrefixes);
}
