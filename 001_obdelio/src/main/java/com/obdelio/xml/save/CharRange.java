package com.obdelio.xml.save;

import com.obdelio.xml.load.CharEntities;

import java.util.ArrayList;

/**
 * A range of characters, first and last included.
 */
public final class CharRange
{
    public final char first;
    public final char last;

    public CharRange(char first, char last)
    {
        this.first = first;
        this.last = last;
    }

    public boolean contains(char c)
    {
        return c >= first && c <= last;
    }

    public static boolean contains(CharRange[] ranges, char c)
    {
        if (ranges != null) {
            for (CharRange range : ranges) {
                if (range.contains(c)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Parses a white space separated list of characters or "first:last" ranges. A character is an
     * entity name ("reg"), a decimal ("174"), hexadecimal ("0xAE") or octal ("0256") number.
     * Returns null if the list cannot be parsed; an empty list gives an empty array.
     */
    public static CharRange[] parseRanges(String spec)
    {
        ArrayList<CharRange> list = new ArrayList<CharRange>();

        for (String token : spec.trim().split("\\s+")) {
            if (token.length() == 0) {
                continue;
            }

            int colon = token.indexOf(':');
            int first, last;
            if (colon < 0) {
                first = last = parseChar(token);
            } else {
                first = parseChar(token.substring(0, colon));
                last = parseChar(token.substring(colon + 1));
            }

            if (first < 0 || last < 0 || last < first) {
                return null;
            }
            list.add(new CharRange((char) first, (char) last));
        }

        return list.toArray(new CharRange[list.size()]);
    }

    private static int parseChar(String s)
    {
        int code;
        try {
            if (s.startsWith("0x") || s.startsWith("0X")) {
                code = Integer.parseInt(s.substring(2), 16);
            } else if (s.length() > 1 && s.charAt(0) == '0') {
                code = Integer.parseInt(s.substring(1), 8);
            } else if (Character.isDigit(s.charAt(0))) {
                code = Integer.parseInt(s);
            } else {
                code = CharEntities.getHTMLInstance().getChar(s);
            }
        } catch (RuntimeException e) {
            return -1;
        }

        return (code >= 0 && code <= 0xFFFF) ? code : -1;
    }
}
