package com.obdelio.util;

/**
 * LinearHashtable which compares its keys with ==, for interned keys such as names.
 */
public class IdentityLinearHashtable<K,V> extends LinearHashtable<K,V>
{
    public IdentityLinearHashtable()
    {
        super();
    }

    public IdentityLinearHashtable(int capacity)
    {
        super(capacity);
    }

    @Override
    protected boolean keysEqual(Object key1, Object key2)
    {
        return key1 == key2;
    }

    private static final long serialVersionUID = 1L;
}
