package com.obdelio.xml.validate;

import com.obdelio.xml.name.Name;

/**
 * A set of names.
 */
public interface NameClass
{
    boolean containsName(Name name);

    /**
     * True if this set contains every name.
     */
    boolean containsAnyName();
}
