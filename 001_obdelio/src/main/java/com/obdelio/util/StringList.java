package com.obdelio.util;

/**
 * Helpers for string arrays.
 */
public final class StringList
{
    /**
     * An empty array.
     */
    public static final String[] EMPTY_LIST = new String[0];

    private StringList() {}

    /**
     * Returns the index of the first string of list equal to s, or -1.
     */
    public static int indexOf(String[] list, String s)
    {
        for (int i = 0; i < list.length; ++i) {
            if (ObjectUtil.equals(list[i], s)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true if list holds s.
     */
    public static boolean contains(String[] list, String s)
    {
        return indexOf(list, s) >= 0;
    }

    /**
     * Returns true if list holds s, ignoring case.
     */
    public static boolean containsIgnoreCase(String[] list, String s)
    {
        for (String item : list) {
            if (item == null? s == null : item.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a copy of list with s added at its end; a null list counts as empty.
     */
    public static String[] append(String[] list, String s)
    {
        return (list == null)? new String[] { s } : ArrayUtil.append(list, s);
    }

    /**
     * Returns a copy of list with s added at its start; a null list counts as empty.
     */
    public static String[] prepend(String[] list, String s)
    {
        return (list == null)? new String[] { s } : ArrayUtil.prepend(list, s);
    }

    /**
     * Returns a copy of list without its string at index.
     */
    public static String[] removeAt(String[] list, int index)
    {
        return ArrayUtil.removeAt(list, index);
    }
}
