package com.obdelio.util;

/**
 * A key and its value.
 */
public class KeyValuePair<K,V>
{
    public K key;
    public V value;

    public KeyValuePair(K key, V value)
    {
        this.key = key;
        this.value = value;
    }
}
