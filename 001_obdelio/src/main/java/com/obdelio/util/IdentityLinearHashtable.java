package com.obdelio.util;

/**
 * LinearHashtable which compares its keys with == and hashes them by identity, for interned
 * keys such as names.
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
    protected int keyHashCode(Object key)
    {
        return System.identityHashCode(key);
    }

    @Override
    protected boolean keysEqual(Object key1, Object key2)
    {
        return key1 == key2;
    }

    private static final long serialVersionUID = 1L;
}
