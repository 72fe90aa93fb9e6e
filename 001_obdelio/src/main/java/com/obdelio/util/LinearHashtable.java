package com.obdelio.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Compact hash table using open addressing with linear probing. Keys and values are stored
 * side by side in {@link #table}: the key at an even index, its value just after it. A null
 * key marks an empty slot, so null keys are not allowed; null values are.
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
        this(8);
    }

    /**
     * Creates a table able to hold capacity entries before growing.
     */
    public LinearHashtable(int capacity)
    {
        int slots = 4;
        while (slots < 2 * capacity) {
            slots *= 2;
        }
        table = new Object[2 * slots];
    }

    /**
     * Hash code of key used by this table.
     */
    protected int keyHashCode(Object key)
    {
        return key.hashCode();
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
     * Returns the index in table of key, or of the empty slot where it would go.
     */
    private int indexOf(Object[] t, Object key)
    {
        int mask = (t.length / 2) - 1;
        int h = keyHashCode(key);
        h ^= (h >>> 16);
        int slot = h & mask;
        for (;;) {
            Object k = t[2 * slot];
            if (k == null || keysEqual(k, key)) {
                return 2 * slot;
            }
            slot = (slot + 1) & mask;
        }
    }

    /**
     * Returns the value of key, or null.
     */
    @SuppressWarnings("unchecked")
    public V get(Object key)
    {
        return (V) table[indexOf(table, key) + 1];
    }

    /**
     * Returns true if key is in this table.
     */
    public boolean containsKey(Object key)
    {
        return table[indexOf(table, key)] != null;
    }

    /**
     * Maps key to value and returns the previous value of key, or null.
     */
    @SuppressWarnings("unchecked")
    public V put(K key, V value)
    {
        if (key == null) {
            throw new NullPointerException("null key");
        }
        int i = indexOf(table, key);
        if (table[i] != null) {
            V old = (V) table[i + 1];
            table[i + 1] = value;
            return old;
        }

        table[i] = key;
        table[i + 1] = value;
        ++count;
        // Kept at most half full.
        if (4 * count > table.length) {
            rehash(2 * table.length);
        }
        return null;
    }

    private void rehash(int length)
    {
        Object[] old = table;
        table = new Object[length];
        for (int i = 0; i < old.length; i += 2) {
            if (old[i] != null) {
                int j = indexOf(table, old[i]);
                table[j] = old[i];
                table[j + 1] = old[i + 1];
            }
        }
    }

    /**
     * Removes key and returns its value, or null if it was not in this table.
     */
    @SuppressWarnings("unchecked")
    public V remove(Object key)
    {
        int i = indexOf(table, key);
        if (table[i] == null) {
            return null;
        }
        V old = (V) table[i + 1];
        table[i] = table[i + 1] = null;
        --count;

        // Entries after the freed slot, up to the next empty one, are put again so that
        // lookups do not stop at the hole.
        int length = table.length;
        for (int j = (i + 2) % length; table[j] != null; j = (j + 2) % length) {
            Object k = table[j];
            Object v = table[j + 1];
            table[j] = table[j + 1] = null;
            int n = indexOf(table, k);
            table[n] = k;
            table[n + 1] = v;
        }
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
