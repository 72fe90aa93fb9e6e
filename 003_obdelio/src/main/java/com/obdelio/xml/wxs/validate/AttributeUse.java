/*
 * Records whether a named attribute is required. Uses order by name alone, so two uses with the
 * same name compare as equal whatever their required flag.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;

import java.io.Serializable;

public final class AttributeUse
implements Serializable, Comparable<AttributeUse>
{
    public final Name name;
    public final boolean isRequired;

    public AttributeUse(Name name, boolean isRequired) {
	this.name = name;
	this.isRequired = isRequired;
    }

    public int compareTo(AttributeUse att) {
	return name.compareTo(att.name);
    }
}
