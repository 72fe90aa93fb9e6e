package com.obdelio.util;

import java.util.ArrayList;

/**
 * Helpers for strings: splitting, joining, command-line arguments, variables and escapes.
 */
public final class StringUtil
{
    private StringUtil() {}

    /**
     * An empty array.
     */
    public static final String[] EMPTY_LIST = StringList.EMPTY_LIST;

    // Split and join -----------------------------------------------------

    /**
     * Splits s at whitespace; the parts are never empty.
     */
    public static String[] split(String s)
    {
        ArrayList<String> list = new ArrayList<String>();
        int n = s.length();
        int i = 0;
        while (i < n) {
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                ++i;
            }
            int start = i;
            while (i < n && !Character.isWhitespace(s.charAt(i))) {
                ++i;
            }
            if (i > start) {
                list.add(s.substring(start, i));
            }
        }
        return list.toArray(EMPTY_LIST);
    }

    /**
     * Splits s at each separator; parts may be empty. An empty s gives an empty array.
     */
    public static String[] split(String s, char separator)
    {
        if (s.length() == 0) {
            return EMPTY_LIST;
        }
        ArrayList<String> list = new ArrayList<String>();
        int start = 0;
        int end;
        while ((end = s.indexOf(separator, start)) >= 0) {
            list.add(s.substring(start, end));
            start = end + 1;
        }
        list.add(s.substring(start));
        return list.toArray(EMPTY_LIST);
    }

    /**
     * Joins the strings, with separator between them.
     */
    public static String join(char separator, String[] strings)
    {
        return join(String.valueOf(separator), strings);
    }

    /**
     * Joins the strings, with separator between them.
     */
    public static String join(String separator, String[] strings)
    {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < strings.length; ++i) {
            if (i > 0) {
                buffer.append(separator);
            }
            buffer.append(strings[i]);
        }
        return buffer.toString();
    }

    /**
     * Returns s where each occurrence of oldText is replaced by newText.
     */
    public static String replaceAll(String s, String oldText, String newText)
    {
        int index = s.indexOf(oldText);
        if (index < 0 || oldText.length() == 0) {
            return s;
        }
        StringBuilder buffer = new StringBuilder();
        int start = 0;
        do {
            buffer.append(s, start, index);
            buffer.append(newText);
            start = index + oldText.length();
        } while ((index = s.indexOf(oldText, start)) >= 0);
        buffer.append(s, start, s.length());
        return buffer.toString();
    }

    // Command-line arguments ---------------------------------------------

    /**
     * Splits s into arguments separated by whitespace, as a command line. An argument may be
     * quoted with '"' or '\''. Inside '"', <code>\"</code> stands for '"' and
     * <code>\\</code> for '\'; any other backslash is kept. This is the reverse of
     * {@link #joinArguments}.
     */
    public static String[] splitArguments(String s)
    {
        ArrayList<String> list = new ArrayList<String>();
        StringBuilder arg = new StringBuilder();
        int n = s.length();
        int i = 0;

        for (;;) {
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                ++i;
            }
            if (i >= n) {
                break;
            }

            arg.setLength(0);
            while (i < n && !Character.isWhitespace(s.charAt(i))) {
                char c = s.charAt(i++);
                if (c == '"') {
                    while (i < n && (c = s.charAt(i++)) != '"') {
                        if (c == '\\' && i < n &&
                            (s.charAt(i) == '"' || s.charAt(i) == '\\')) {
                            c = s.charAt(i++);
                        }
                        arg.append(c);
                    }
                } else if (c == '\'') {
                    while (i < n && (c = s.charAt(i++)) != '\'') {
                        arg.append(c);
                    }
                } else {
                    arg.append(c);
                }
            }
            list.add(arg.toString());
        }

        return list.toArray(EMPTY_LIST);
    }

    /**
     * Returns arg quoted so that {@link #splitArguments} reads it back as one argument: as is
     * when it is not empty and holds no whitespace or quote, else between '"'.
     */
    public static String quoteArgument(String arg)
    {
        boolean quote = (arg.length() == 0);
        for (int i = 0, n = arg.length(); i < n && !quote; ++i) {
            char c = arg.charAt(i);
            quote = (Character.isWhitespace(c) || c == '"' || c == '\'');
        }
        if (!quote) {
            return arg;
        }

        StringBuilder buffer = new StringBuilder(arg.length() + 2);
        buffer.append('"');
        for (int i = 0, n = arg.length(); i < n; ++i) {
            char c = arg.charAt(i);
            if (c == '"' ||
                (c == '\\' && (i + 1 == n || arg.charAt(i + 1) == '"' ||
                                arg.charAt(i + 1) == '\\'))) {
                buffer.append('\\');
            }
            buffer.append(c);
        }
        buffer.append('"');
        return buffer.toString();
    }

    /**
     * Joins the arguments, each quoted by {@link #quoteArgument}, with a space between them.
     */
    public static String joinArguments(String... args)
    {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < args.length; ++i) {
            if (i > 0) {
                buffer.append(' ');
            }
            buffer.append(quoteArgument(args[i]));
        }
        return buffer.toString();
    }

    // Variables ----------------------------------------------------------

    /**
     * Replaces in text each <code>%</code><i>c</i>, where <i>c</i> is varNames[i], by
     * varValues[i]. <code>%%</code> gives '%'. Other references are kept.
     */
    public static String substituteVars(String text, char[] varNames, Object[] varValues)
    {
        return substituteVars(text, varNames, varValues, null, null, false);
    }

    /**
     * Same as the 6-argument form, with references to missing values kept.
     */
    public static String substituteVars(String text, char[] varNames, Object[] varValues,
                                         String[] args, String allArgs)
    {
        return substituteVars(text, varNames, varValues, args, allArgs, false);
    }

    /**
     * Replaces in text:
     * <ul>
     * <li><code>%</code><i>c</i>, where <i>c</i> is varNames[i], by varValues[i];
     * <li><code>%0</code> to <code>%9</code> by args[0] to args[9];
     * <li><code>%*</code> by allArgs;
     * <li><code>%%</code> by '%'.
     * </ul>
     * varNames and varValues, args and allArgs may be null, and then these references are
     * kept. A reference to a null value or to an argument past the end of args is replaced
     * by the empty string if emptyIfMissing is true, and kept otherwise.
     */
    public static String substituteVars(String text, char[] varNames, Object[] varValues,
                                        String[] args, String allArgs,
                                        boolean emptyIfMissing)
    {
        if (text == null || text.indexOf('%') < 0) {
            return text;
        }

        StringBuilder buffer = new StringBuilder(text.length());
        int n = text.length();
        for (int i = 0; i < n; ++i) {
            char c = text.charAt(i);
            if (c != '%' || i + 1 == n) {
                buffer.append(c);
                continue;
            }

            char name = text.charAt(i + 1);
            boolean known = false;
            Object value = null;

            if (name == '%') {
                known = true;
                value = "%";
            } else if (name >= '0' && name <= '9' && args != null) {
                known = true;
                int index = name - '0';
                value = (index < args.length)? args[index] : null;
            } else if (name == '*' && allArgs != null) {
                known = true;
                value = allArgs;
            } else if (varNames != null) {
                for (int j = 0; j < varNames.length; ++j) {
                    if (varNames[j] == name) {
                        known = true;
                        value = (varValues != null && j < varValues.length)?
                            varValues[j] : null;
                        break;
                    }
                }
            }

            if (known && (value != null || emptyIfMissing)) {
                if (value != null) {
                    buffer.append(value.toString());
                }
                ++i;
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    // Text ---------------------------------------------------------------

    /**
     * Returns text unchanged if it has at most maxLength characters, else its start and end
     * joined by "...", maxLength characters in all.
     */
    public static String shortenText(String text, int maxLength)
    {
        int length = text.length();
        if (length <= maxLength) {
            return text;
        }
        int kept = Math.max(0, maxLength - 3);
        int head = (kept + 1) / 2;
        return text.substring(0, head) + "..." + text.substring(length - (kept - head));
    }

    /**
     * Returns s with its first character in upper case.
     */
    public static String capitalize(String s)
    {
        if (s.length() == 0 || Character.isUpperCase(s.charAt(0))) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Returns s with its first character in lower case.
     */
    public static String uncapitalize(String s)
    {
        if (s.length() == 0 || Character.isLowerCase(s.charAt(0))) {
            return s;
        }
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Splits text into lines of at most width characters, breaking at spaces. A word longer
     * than width makes a line of its own.
     */
    public static String[] wordWrap(String text, int width)
    {
        ArrayList<String> lines = new ArrayList<String>();
        StringBuilder line = new StringBuilder();
        for (String word : split(text)) {
            if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 0 || lines.isEmpty()) {
            lines.add(line.toString());
        }
        return lines.toArray(EMPTY_LIST);
    }

    // Escapes ------------------------------------------------------------

    /**
     * Appends to buffer the escaped form of c: <code>\n</code>, <code>\t</code>,
     * <code>\r</code>, <code>\b</code>, <code>\f</code>, <code>\\</code>, <code>\"</code>,
     * <code>\'</code>, or else <code>\</code><code>u</code> followed by 4 hexadecimal digits.
     * {@link #unescape} reads it back.
     */
    public static void escape(char c, StringBuilder buffer)
    {
        switch (c) {
        case '\n': buffer.append("\\n"); break;
        case '\t': buffer.append("\\t"); break;
        case '\r': buffer.append("\\r"); break;
        case '\b': buffer.append("\\b"); break;
        case '\f': buffer.append("\\f"); break;
        case '\\': buffer.append("\\\\"); break;
        case '"':  buffer.append("\\\""); break;
        case '\'': buffer.append("\\'"); break;
        default:
            buffer.append("\\u");
            String hex = Integer.toHexString(c);
            for (int i = hex.length(); i < 4; ++i) {
                buffer.append('0');
            }
            buffer.append(hex);
        }
    }

    /**
     * Appends s to buffer, escaping as {@link #escape(char, StringBuilder)} does the
     * backslashes, quotes and control characters, so that it can be put between quotes as a
     * Java or JavaScript string literal.
     */
    public static void escape(String s, StringBuilder buffer)
    {
        for (int i = 0, n = s.length(); i < n; ++i) {
            char c = s.charAt(i);
            if (c < ' ' || c == '\\' || c == '"' || c == '\'' || c == 0x7F ||
                c == '\u2028' || c == '\u2029') {
                escape(c, buffer);
            } else {
                buffer.append(c);
            }
        }
    }

    /**
     * Replaces the escapes written by {@link #escape(char, StringBuilder)} by the characters
     * they stand for. A backslash before any other character is dropped.
     */
    public static String unescape(String s)
    {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder buffer = new StringBuilder(s.length());
        int n = s.length();
        for (int i = 0; i < n; ++i) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == n) {
                buffer.append(c);
                continue;
            }
            c = s.charAt(++i);
            switch (c) {
            case 'n': buffer.append('\n'); break;
            case 't': buffer.append('\t'); break;
            case 'r': buffer.append('\r'); break;
            case 'b': buffer.append('\b'); break;
            case 'f': buffer.append('\f'); break;
            case 'u':
                if (i + 4 < n) {
                    try {
                        buffer.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                        break;
                    } catch (NumberFormatException ignored) {}
                }
                buffer.append(c);
                break;
            default:
                buffer.append(c);
            }
        }
        return buffer.toString();
    }
}
