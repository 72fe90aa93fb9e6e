/*
 * Static helpers that turn numbers, identifiers, strings and RGB triples into CSS text, such as
 * the identifiers and quoted values AttributeSelector writes.
 */
package com.obdelio.xmledit.cssparser;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class FormatUtil {
    private FormatUtil() {}

    // ---

    private static final DecimalFormat NUMBER_FORMAT =
        new DecimalFormat("#.######", new DecimalFormatSymbols(Locale.US));

    /**
     * The pattern and US symbols give at most six decimals with a dot separator in any locale: 1.5
     * gives "1.5", 2.0 gives "2" and 0.1234567 gives "0.123457".
     */
    public static String toString(double value) {
        return NUMBER_FORMAT.format(value);
    }

    public static String escapeIdentOrStar(String string) {
        // An empty string, or one that starts with *, is returned unchanged, so the wildcard
        // namespace * is not escaped.
        if (string.length() == 0 || string.charAt(0) == '*') {
            return string;
        } else {
            return escapeIdent(string);
        }
    }

    public static String escapeIdent(String string) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0, len = string.length(); i < len; ++i) {
            char chr = string.charAt(i);

            // Every ASCII character except a letter, digit or hyphen gets a backslash in front,
            // while characters from 128 up pass unchanged, so "a.b" becomes "a\.b".
            if ((chr != '-') &&
                ((chr < '0') || (chr > '9')) && 
                ((chr < 'A') || (chr > 'Z')) && 
                ((chr < 'a') || (chr > 'z')) &&
                (chr < 128)) {
                sb.append('\\');
            }
            
            sb.append(chr);
        }

        return sb.toString();
    }

    public static String quote(String string) {
        StringBuilder sb = new StringBuilder();

        sb.append('"');

        for (int i = 0, len = string.length(); i < len; ++i) {
            char chr = string.charAt(i);
            
            // Double quotes and backslashes get a backslash; line breaks become hex escapes.
            if (chr == '"') {
                sb.append("\\\"");
            } else if (chr == '\\') {
                sb.append("\\\\");
            } else if (chr == '\n') {
                // The trailing space ends the hex escape, so a hex digit that follows is not read
                // as part of it.
                sb.append("\\A ");
            } else if (chr == '\r') {
                sb.append("\\D ");
            } else if (chr == '\f') {
                sb.append("\\C ");
            } else {
                sb.append(chr);
            }
        }

        sb.append('"');

        return sb.toString();
    }

    /**
     * Reads the first three ints, each expected in 0 to 255, and pads each to two hex digits:
     * {255, 165, 0} gives "#FFA500".
     */
    public static String toHexColor(int[] rgb) {
        StringBuilder sb = new StringBuilder();

        sb.append('#');
        sb.append(toHexString(rgb[0], 2));
        sb.append(toHexString(rgb[1], 2));
        sb.append(toHexString(rgb[2], 2));

        return sb.toString();
    }

    public static String toHexString(int value, int width) {
        String result = Integer.toHexString(value).toUpperCase();

        // The loop body runs at most once. When the hex text is shorter than width, it prepends
        // width minus length zeros and then breaks, so 10 with width 2 gives "0A"; text already at
        // width or longer is returned as is.
        for (int i = result.length(); i < width; ++i) {
            StringBuilder sb = new StringBuilder();

            for (int j = i; j < width; ++j) {
                sb.append('0');
            }

            sb.append(result);

            result = sb.toString();
            break;
        }

        return result;
    }
}
