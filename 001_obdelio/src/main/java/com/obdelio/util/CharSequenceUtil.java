package com.obdelio.util;

/**
 * Searching in any CharSequence.
 */
public final class CharSequenceUtil
{
    private CharSequenceUtil() {}

    /**
     * Returns the index of the first occurrence of searched in chars at or after from, or -1.
     */
    public static int indexOf(CharSequence chars, String searched, int from,
                              boolean ignoreCase)
    {
        int last = chars.length() - searched.length();
        for (int i = Math.max(0, from); i <= last; ++i) {
            if (matchesAt(chars, i, searched, ignoreCase)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the last occurrence of searched in chars which starts at or before
     * from, or -1.
     */
    public static int lastIndexOf(CharSequence chars, String searched, int from,
                                  boolean ignoreCase)
    {
        int start = Math.min(from, chars.length() - searched.length());
        for (int i = start; i >= 0; --i) {
            if (matchesAt(chars, i, searched, ignoreCase)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean matchesAt(CharSequence chars, int offset, String searched,
                                     boolean ignoreCase)
    {
        for (int j = 0, n = searched.length(); j < n; ++j) {
            char c1 = chars.charAt(offset + j);
            char c2 = searched.charAt(j);
            if (c1 != c2 &&
                (!ignoreCase ||
                 (Character.toUpperCase(c1) != Character.toUpperCase(c2) &&
                  Character.toLowerCase(c1) != Character.toLowerCase(c2)))) {
                return false;
            }
        }
        return true;
    }
}
