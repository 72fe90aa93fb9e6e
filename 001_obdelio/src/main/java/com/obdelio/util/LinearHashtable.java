package com.obdelio.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Small map searched linearly, which keeps its entries in the order they were first put (the
 * order in which an element's attributes were read, for example). Keys and values are stored
 * side by side in {@link #table}: the key at an even index, its value just after it. A null key
 * marks an empty slot, so null keys are not allowed; null values are.
 */
public class LinearHashtable<K,V>
    implements Cloneable, Serializable
{
    /**
     * Keys at even indexes, their values at the following odd indexes.
     */
    protected Object[] table;
    protected int count;

    public LinearHashtable()
    {
        this(4);
    }

    /**
     * Creates a table able to hold capacity entries before growing.
     */
    public LinearHashtable(int capacity)
    {
        table = new Object[2 * Math.max(1, capacity)];
    }

    /**
     * Key equality used by this table.
     */
    protected boolean keysEqual(Object key1, Object key2)
    {
        return key1.equals(key2);
    }

    /**
     * Returns the number of entries.
     */
    public int size()
    {
        return count;
    }

    /**
     * Returns the index in table of key, or -1.
     */
    private int indexOf(Object key)
    {
        for (int i = 0; i < 2 * count; i += 2) {
            if (keysEqual(table[i], key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the value of key, or null.
     */
    @SuppressWarnings("unchecked")
    public V get(Object key)
    {
        int i = indexOf(key);
        return (i < 0) ? null : (V) table[i + 1];
    }

    /**
     * Returns true if key is in this table.
     */
    public boolean containsKey(Object key)
    {
        return indexOf(key) >= 0;
    }

    /**
     * Maps key to value and returns the previous value of key, or null. A new key goes last.
     */
    @SuppressWarnings("unchecked")
    public V put(K key, V value)
    {
        if (key == null) {
            throw new NullPointerException("null key");
        }
        int i = indexOf(key);
        if (i >= 0) {
            V old = (V) table[i + 1];
            table[i + 1] = value;
            return old;
        }

        if (2 * count == table.length) {
            table = Arrays.copyOf(table, 2 * table.length);
        }
        table[2 * count] = key;
        table[2 * count + 1] = value;
        ++count;
        return null;
    }

    /**
     * Removes key and returns its value, or null if it was not in this table.
     */
    @SuppressWarnings("unchecked")
    public V remove(Object key)
    {
        int i = indexOf(key);
        if (i < 0) {
            return null;
        }
        V old = (V) table[i + 1];
        System.arraycopy(table, i + 2, table, i, 2 * count - i - 2);
        --count;
        table[2 * count] = table[2 * count + 1] = null;
        return old;
    }

    /**
     * Copies the keys into array, which must be at least {@link #size} long.
     */
    public void copyKeysInto(Object[] array)
    {
        copyInto(array, 0);
    }

    /**
     * Copies the values into array, which must be at least {@link #size} long, in the order
     * of {@link #copyKeysInto}.
     */
    public void copyElementsInto(Object[] array)
    {
        copyInto(array, 1);
    }

    private void copyInto(Object[] array, int offset)
    {
        int j = 0;
        for (int i = 0; i < table.length; i += 2) {
            if (table[i] != null) {
                array[j++] = table[i + offset];
            }
        }
    }

    /**
     * Returns the values.
     */
    public Iterator<V> elements()
    {
        return new TableIterator<V>() {
            @SuppressWarnings("unchecked")
            protected V item(int i)
            {
                return (V) table[i + 1];
            }
        };
    }

    /**
     * Returns the entries as key/value pairs.
     */
    public Iterator<KeyValuePair<K,V>> entries()
    {
        return new TableIterator<KeyValuePair<K,V>>() {
            @SuppressWarnings("unchecked")
            protected KeyValuePair<K,V> item(int i)
            {
                return new KeyValuePair<K,V>((K) table[i], (V) table[i + 1]);
            }
        };
    }

    private abstract class TableIterator<T> implements Iterator<T>
    {
        private final Object[] t = table;
        private int next = advance(0);

        private int advance(int i)
        {
            while (i < t.length && t[i] == null) {
                i += 2;
            }
            return i;
        }

        public boolean hasNext()
        {
            return next < t.length;
        }

        public T next()
        {
            if (next >= t.length) {
                throw new NoSuchElementException();
            }
            T item = item(next);
            next = advance(next + 2);
            return item;
        }

        protected abstract T item(int i);
    }

    /**
     * Returns a copy of this table; keys and values are not copied.
     */
    @Override
    @SuppressWarnings("unchecked")
    public LinearHashtable<K,V> clone()
    {
        try {
            LinearHashtable<K,V> copy = (LinearHashtable<K,V>) super.clone();
            copy.table = table.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    private static final long serialVersionUID = 1L;
}
