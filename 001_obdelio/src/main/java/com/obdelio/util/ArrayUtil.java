package com.obdelio.util;

import java.lang.reflect.Array;

/**
 * Helpers for object arrays. Methods that change an array return a new array of the same
 * component type and leave their argument unchanged, except {@link #reverse}.
 */
public final class ArrayUtil
{
    private ArrayUtil() {}

    /**
     * Returns the index of the first element of array equal to item (null compares with null),
     * or -1.
     */
    public static <T> int find(T[] array, Object item)
    {
        for (int i = 0; i < array.length; ++i) {
            if (ObjectUtil.equals(array[i], item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same as {@link #find}.
     */
    public static <T> int indexOf(T[] array, Object item)
    {
        return find(array, item);
    }

    /**
     * Returns a copy of array with item added at its end.
     */
    public static <T> T[] append(T[] array, T item)
    {
        return insert(array, array.length, item);
    }

    /**
     * Returns a copy of array with item added at its start.
     */
    public static <T> T[] prepend(T[] array, T item)
    {
        return insert(array, 0, item);
    }

    /**
     * Returns a copy of array with item inserted at index.
     */
    public static <T> T[] insert(T[] array, int index, T item)
    {
        T[] result = newArray(array, array.length + 1);
        System.arraycopy(array, 0, result, 0, index);
        result[index] = item;
        System.arraycopy(array, index, result, index + 1, array.length - index);
        return result;
    }

    /**
     * Returns a copy of array with all the items inserted at index.
     */
    public static <T> T[] insert(T[] array, int index, T[] items)
    {
        T[] result = newArray(array, array.length + items.length);
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(items, 0, result, index, items.length);
        System.arraycopy(array, index, result, index + items.length,
                         array.length - index);
        return result;
    }

    /**
     * Returns a copy of array without the element at index.
     */
    public static <T> T[] removeAt(T[] array, int index)
    {
        return removeAt(array, index, 1);
    }

    /**
     * Returns a copy of array without the count elements starting at index.
     */
    public static <T> T[] removeAt(T[] array, int index, int count)
    {
        T[] result = newArray(array, array.length - count);
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + count, result, index,
                         array.length - index - count);
        return result;
    }

    /**
     * Returns a copy of array without the first element equal to item, or array itself when
     * there is no such element.
     */
    public static <T> T[] remove(T[] array, Object item)
    {
        int index = find(array, item);
        return (index < 0)? array : removeAt(array, index);
    }

    /**
     * Returns array itself when it already has size elements, else a copy holding its first
     * size elements.
     */
    public static <T> T[] trimToSize(T[] array, int size)
    {
        if (array.length == size) {
            return array;
        }
        T[] result = newArray(array, size);
        System.arraycopy(array, 0, result, 0, Math.min(size, array.length));
        return result;
    }

    /**
     * Returns the elements of array from start to its end.
     */
    public static <T> T[] subArray(T[] array, int start)
    {
        return subArray(array, start, array.length);
    }

    /**
     * Returns the elements of array from start (inclusive) to end (exclusive).
     */
    public static <T> T[] subArray(T[] array, int start, int end)
    {
        T[] result = newArray(array, end - start);
        System.arraycopy(array, start, result, 0, end - start);
        return result;
    }

    /**
     * Reverses the order of the elements of array in place.
     */
    public static <T> void reverse(T[] array)
    {
        for (int i = 0, j = array.length - 1; i < j; ++i, --j) {
            T tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T[] newArray(T[] array, int length)
    {
        return (T[]) Array.newInstance(array.getClass().getComponentType(), length);
    }
}
