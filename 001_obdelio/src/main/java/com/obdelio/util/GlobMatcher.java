package com.obdelio.util;

import java.util.regex.Pattern;

/**
 * Matches strings against a glob pattern: '*' stands for any sequence of characters, '?'
 * for one character, and <code>[...]</code> for one of the characters listed (ranges such
 * as <code>a-z</code> allowed, '!' or '^' first to negate).
 */
public final class GlobMatcher
{
    public final String glob;
    private final Pattern pattern;

    /**
     * @param glob the glob pattern
     * @param ignoreCase whether letter case is ignored
     */
    public GlobMatcher(String glob, boolean ignoreCase)
    {
        this.glob = glob;
        pattern = Pattern.compile(toRegex(glob),
                                  ignoreCase? Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE : 0);
    }

    /**
     * Returns true if s matches the whole glob pattern.
     */
    public boolean matches(String s)
    {
        return pattern.matcher(s).matches();
    }

    /**
     * Returns true if s contains '*', '?' or '['. If escapable is true, a character preceded
     * by a backslash does not count.
     */
    public static boolean containsGlobChar(String s, boolean escapable)
    {
        for (int i = 0, n = s.length(); i < n; ++i) {
            char c = s.charAt(i);
            if (escapable && c == '\\') {
                ++i;
            } else if (c == '*' || c == '?' || c == '[') {
                return true;
            }
        }
        return false;
    }

    private static String toRegex(String glob)
    {
        StringBuilder regex = new StringBuilder();
        int n = glob.length();
        for (int i = 0; i < n; ++i) {
            char c = glob.charAt(i);
            switch (c) {
            case '*':
                regex.append(".*");
                break;
            case '?':
                regex.append('.');
                break;
            case '[':
                int end = glob.indexOf(']', i + 2);
                if (end < 0) {
                    regex.append("\\[");
                } else {
                    regex.append('[');
                    int j = i + 1;
                    if (glob.charAt(j) == '!' || glob.charAt(j) == '^') {
                        regex.append('^');
                        ++j;
                    }
                    for (; j < end; ++j) {
                        char d = glob.charAt(j);
                        if (d == '-' && j > i + 1 && j + 1 < end) {
                            regex.append('-');
                        } else {
                            appendChar(d, regex);
                        }
                    }
                    regex.append(']');
                    i = end;
                }
                break;
            default:
                appendChar(c, regex);
            }
        }
        return regex.toString();
    }

    private static void appendChar(char c, StringBuilder regex)
    {
        // A backslash before a character which is not a letter or digit makes it literal.
        if (!Character.isLetterOrDigit(c)) {
            regex.append('\\');
        }
        regex.append(c);
    }
}
