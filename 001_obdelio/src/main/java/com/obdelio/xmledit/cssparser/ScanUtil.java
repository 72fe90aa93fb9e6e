package com.obdelio.xmledit.cssparser;

/**
 * Utility methods to be used in order to convert lexemes (returned by a
 * {@link com.obdelio.xmledit.cssparser.CSSScanner CSSScanner}) to meaningful
 * Java values. Using the methods of this class is not mandatory but it
 * certainly makes your life easier.
 */
public class ScanUtil
{
    /**
     * All members are static. The constructor is protected, so the class is never instantiated
     * directly but may still be subclassed.
     */
    protected ScanUtil() {
    }

    /**
     * See lexemeToCaseSensitiveQName(String,String[]).
     *
     * @param lexeme a QName or nsprefix|* token.
     * @return result[0]=case-sensitive namespace prefix (which may be null),
     * result[1]=case-sensitive local name.
     */
    public static final String[] lexemeToCaseSensitiveQName(String lexeme)
    {
        String[] result = new String[2];
        lexemeToCaseSensitiveQName(lexeme, result);
        return result;
    }

    /**
     * Given a QName or nsprefix|* token, returns its case-sensitive local
     * name and the case-sensitive namespace prefix whose resolution yields
     * its namespace.
     *
     * @param lexeme a QName or nsprefix|* token.
     * @param result result[0]=case-sensitive namespace prefix (which may be
     * null), result[1]=case-sensitive local name.
     */
    public static final void lexemeToCaseSensitiveQName(String lexeme,
                                                        String[] result)
    {
        // result must have room for two elements. Both are always overwritten.
        int i = lexeme.indexOf('|');
        if (i < 0) {
            result[0] = null;
            result[1] = unescape(lexeme);
        } else {
            // A leading '|' gives an empty prefix rather than null. Callers can thus tell "|name"
            // (explicit empty prefix) from "name" (no prefix).
            if (i == 0) {
                result[0] = "";
            } else {
                result[0] = unescape(lexeme.substring(0, i));
            }

            // With "ns|", the local name is "" rather than null, so result[1] is never null.
            if (i + 1 == lexeme.length()) {
                result[1] = ""; // nsprefix has been specified but not the local name.
            } else {
                result[1] = unescape(lexeme.substring(i + 1));
            }
        }
    }

    /**
     * See lexemeToQName(String,String[]).
     *
     * @param lexeme a QName or nsprefix|* token.
     * @return result[0]="prefix of the namespace prefix, converted to
     * lowercase" (which may be null), result[1]="local part of the QName
     * or *, converted to lowercase".
     */
    public static final String[] lexemeToQName(String lexeme)
    {
        String[] result = new String[2];
        lexemeToQName(lexeme, result);
        return result;
    }

    /**
     * Given a QName or nsprefix|* token, ...
     * <ul>
     * <li>
     * if it has a local part:
     * <ul>
     * <li>
     * returns it in result[1] converted to lowercase;
     * </li>
     * <li>
     * and returns the prefix of its namespace prefix, converted to lowercase,
     * in result[0].
     * </li>
     * </ul>
     * </li>
     * <li>
     * if it is nsprefix|*:
     * <ul>
     * <li>
     * returns * in result[1];
     * </li>
     * <li>
     * and returns in result[0] the prefix of its namespace prefix, converted
     * to lowercase.
     * </li>
     * </ul>
     * </li>
     * </ul>
     *
     * @param lexeme a QName or nsprefix|* token.
     * @param result result[0]="prefix of the namespace prefix,
     * converted to lowercase" (which may be null), result[1]="local part of
     * the QName or *, converted to lowercase".
     */
    public static final void lexemeToQName(String lexeme, String[] result)
    {
        lexemeToCaseSensitiveQName(lexeme, result);
        // A null prefix means none was given, and it stays null.
        if (result[0] != null) {
            result[0] = result[0].toLowerCase();
        }
        result[1] = result[1].toLowerCase();
    }

    /**
     * Converts an IDENT lexeme to a case-sensitive ident.
     *
     * @param lexeme an IDENT token.
     * @return the case-sensitive ident.
     */
    public static final String lexemeToCaseSensitiveIdent(String lexeme)
    {
        return unescape(lexeme);
    }

    /**
     * Converts an IDENT lexeme to an ident.
     *
     * The returned ident is converted to lowercase as mandated by
     * <a href="http://www.w3.org/TR/CSS21/">CSS<sub>2.1</sub></a> (and by
     * <a href="http://www.w3.org/TR/css3-selectors/">CSS<sub>3</sub> Proposed
     * Recommandation</a>). CSS<sub>2.1</sub> says:
     * <blockquote>
     * In CSS 1 and 2, the case of CDATA is significant [...]
     * </blockquote>
     * while <a href="http://www.w3.org/TR/css3-selectors/">CSS<sub>3</sub>
     * Proposed Recommandation</a> says:
     * <blockquote>
     * As in CSS 2.1, all CSS syntax is case-insensitive within the ASCII range
     * [...]
     * </blockquote>
     * so in practice, it makes sense to convert all idents to lowercase in
     * order to carry out case-insensitive comparisons.<br/><br/>
     *
     * It should be noted that this method does <strong>not</strong> call
     * lexemeToCaseSensitiveIdent. For example, "&#92;41 os" is converted to
     * "Aos" by lexemeToCaseSensitiveIdent but to "aos" by this method.
     *
     * @param lexeme an IDENT token.
     * @return the ident.
     */
    public static final String lexemeToIdent(String lexeme)
    {
        return unescape(lexeme).toLowerCase();
    }

    /**
     * Converts a STRING lexeme to a Java String.
     * <ul>
     * <li>
     * Removes the enclosing quotes.
     * </li>
     * <li>
     * Removes escaped newlines.
     * </li>
     * </ul>
     *
     * @param lexeme a STRING token.
     * @return the converted lexeme.
     */
    public static final String lexemeToString(String lexeme)
    {
        // Unescaping runs before newline removal, and unescape leaves a backslash before a control
        // character in place, so a backslash followed by LF, CR or FF survives to the loop below.
        // The first and last characters are dropped as the quotes without checking them.
        String s = unescape(lexeme.substring(1, lexeme.length()-1));

        // Without a backslash there can be no escaped newline, so the second pass is skipped.
        if (s.indexOf('\\') < 0) {
            return s;
        }

        StringBuilder r = new StringBuilder();
        int i, n = s.length();

        for (i = 0; i < n; ++i) {
            char ch = s.charAt(i);
            boolean escape;

            // A backslash before LF, FF, CR or CRLF is dropped together with the line break. Any
            // other backslash is copied as is, including a final one with nothing after it.
            if ((ch == '\\') && (i+1 < n)) {
                escape = true;
                switch (s.charAt(i+1)) {
                case '\n':
                case '\f':
                    i += 1;
                    break;
                case '\r':
                    // CRLF counts as a single line break, so both characters are skipped along
                    // with the backslash.
                    if (i+2 < n && s.charAt(i+2) == '\n') {
                        i += 2;
                    } else {
                        i += 1;
                    }
                    break;
                default:
                    escape = false;
                    break;
                }
            } else {
                escape = false;
            }

            if (!escape) {
                r.append(ch);
            }
        }
        return r.toString();
    }

    /**
     * Converts a URI lexeme to a Java String.
     * <ul>
     * <li>
     * Strips the enclosing url( and ) and trims the contents.
     * </li>
     * <li>
     * If the result begins with a double-quote or a quote, this method
     * strips the enclosing quotes.
     * </li>
     * <li>
     * Calls unescape.
     * </li>
     * </ul>
     *
     * @param lexeme a URI token.
     * @return the converted lexeme.
     */
    public static final String lexemeToURI(String lexeme)
    {
        // Offset 4 skips "url(" and the last character removed is the ')'. The inner text is
        // trimmed before quotes are looked for.
        String s = trim(lexeme.substring(4, lexeme.length()-1));
        if (s.length() > 0) {
            switch (s.charAt(0)) {
            case '"':
            case '\'':
                // A leading quote causes the last character to be dropped as well, whatever it is.
                s = s.substring(1, s.length()-1);
                break;
            }
        }
        return unescape(s);
    }


    /**
     * Returns in lowercase a lexeme's unit.
     *
     * @param lexeme a NUM token.
     * @return null if the token has no unit.
     */
    public static final String lexemeToUnit(String lexeme)
    {
        int i, n = lexeme.length();

        loop:
        for (i = 0; i < n; ++i) {
            switch (lexeme.charAt(i)) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '.':
                break;
            default:
                break loop;
            }
        }

        if (i >= n) {
            return null;
        }
        return lexeme.substring(i).toLowerCase();
    }

    /**
     * Converts a lexeme to a number.
     *
     * @param lexeme a NUM, PERCENTAGE, DIMENSION token.
     */
    public static final double lexemeToNumber(String lexeme)
    {
        String unit = lexemeToUnit(lexeme);
        if (unit != null) {
            // Removes exactly the unit text found by lexemeToUnit, so "12.5px" parses as 12.5.
            lexeme = lexeme.substring(0, lexeme.length()-unit.length());
        }

        double value;
        try {
            value = Double.valueOf(lexeme);
        } catch (NumberFormatException e) {
            // Unparseable text gives NaN instead of throwing, so callers must test for NaN.
            value = Double.NaN;
        }

        return value;
    }

    /**
     * Converts a lexeme to a Unicode range.
     * <p>
     * Resulting value r is:
     * <ul>
     * <li>
     * r[0]: start of range (included in the range).
     * </li>
     * <li>
     * r[1]: end of range (included in the range).
     * </li>
     * </ul>
     * r is null when the lexeme represents an invalid range (according to the
     * specification).
     *
     * @param lexeme a UNICODE-RANGE token.
     * @return Unicode range.
     */
    public static final int[] lexemeToUnicodeRange(String lexeme)
    {
        String mf = lexeme.substring(2);  // minus U|u+
        String f0, f1;
        int i = mf.indexOf('-');

        // Without '-', each '?' is a wildcard: "U+4??" gives the range 0x400..0x4FF. With '-',
        // both bounds are taken literally, and a '?' in them makes parseInt fail, which returns
        // null.
        if (i < 0) { // single codepoint or codepoint range
            f0 = mf.replace('?', '0');
            f1 = mf.replace('?', 'F');
        } else { // range
            f0 = mf.substring(0, i);
            f1 = mf.substring(i+1);
        }

        final int r[] = new int[2];
        try {
            r[0] = Integer.parseInt(f0, 16);
            r[1] = Integer.parseInt(f1, 16);
        } catch (NumberFormatException e) {
            return null;
        }

        // A reversed range such as "U+7F-0" is rejected rather than swapped.
        if (r[0] > r[1]) {
            return null;
        }

        return r;
    }

    /**
     * Converts a lexeme to RGB components.
     *
     * @param lexeme a HASH token.
     * @return result[0]=red (0..255), result[1]=green (0..255), result[2]=blue
     * (0..255).
     */
    public static final int[] lexemeToHexColor(String lexeme)
    {
        // Unescaping happens before the length check, so escaped characters count as single
        // digits.
        String hex = unescape(lexeme.substring(1));
        final int[] color = new int[3];

        switch (hex.length()) {
        // Each digit is doubled: "#abc" becomes aa, bb, cc, which is 170, 187, 204. Any length
        // other than 3 or 6 gives null.
        case 3: {
            try {
                String mf = hex.substring(0,1);
                color[0] = Integer.parseInt(mf+mf, 16);

                mf = hex.substring(1,2);
                color[1] = Integer.parseInt(mf+mf, 16);

                mf = hex.substring(2,3);
                color[2] = Integer.parseInt(mf+mf, 16);
            } catch (NumberFormatException e) {
                return null;
            }
            break;
        }
        case 6: {
            try {
                color[0] = Integer.parseInt(hex.substring(0,2), 16);
                color[1] = Integer.parseInt(hex.substring(2,4), 16);
                color[2] = Integer.parseInt(hex.substring(4,6), 16);
            } catch (NumberFormatException e) {
                return null;
            }
            break;
        }
        default:
            return null;
        }

        return color;
    }

    /**
     * Given a lexeme representing a function's name, returns the function's
     * name.
     *
     * @param lexeme a FUNCTION token.
     * @return the function name, converted to lowercase.
     */
    public static final String lexemeToFunction(String lexeme)
    {
        // The last character, the opening parenthesis, is removed before unescaping.
        return unescape(lexeme.substring(0, lexeme.length()-1)).toLowerCase();
    }

    /**
     * Is equivalent to
     * {@link java.lang.String#trim java.lang.String.trim} but uses
     * {@link #isSpace isSpace} in order to figure out which chars are white
     * space chars.
     *
     * @param s  a string.
     * @return the string, with leading and trailing white space omitted.
     */
    public static final String trim(String s)
    {
        int start = 0;
        int end = s.length() - 1;

        // The condition start < end leaves the last character for the second loop to test. An
        // all-space string therefore ends with end < start and yields "". An empty string yields
        // "" straight away.
        while (start < end && isSpace(s.charAt(start))) {
            ++start;
        }

        while (end >= start && isSpace(s.charAt(end))) {
            --end;
        }

        return ((end >= start) ? s.substring(start, end + 1) : "");
    }

    /**
     * See
     * <a href="CSSScanner.html#backslash">lexical escape conventions</a>.
     * Don't expect miracles from this method.
     *
     * @param s  a Java String.
     * @return the String with all CSS character escapes removed.
     */
    public static final String unescape(String s)
    {
        StringBuilder result = new StringBuilder();
        int i, n = s.length();

        for (i = 0; i < n; ++i) {
            char ch = s.charAt(i);
            int code;

            if (ch == '\\' && i+1 < n) {
                ch = s.charAt(i+1);

                // A hex escape reads at most 6 digits, so parseInt cannot overflow an int. Values
                // above 0xFFFF do not fit in one char and become '?'.
                if (isHexDigit(ch)) {
                    // Hexadecimal escape.
                    i += 1;
                    int hstart = i;
                    while (i < n && isHexDigit(s.charAt(i))) {
                        i += 1;
                        if (i-hstart == 6) {
                            break;
                        }
                    }

                    try {
                        code = Integer.parseInt(s.substring(hstart, i), 16);
                        if (code > 0xffff) {
                            code = '?';
                        }
                    } catch (NumberFormatException e) {
                        code = '?';
                    }
                    ch = (char) code;

                    // One whitespace character after a hex escape ends the escape and is consumed.
                    // For example, "\41 os" becomes "Aos".
                    if (i < n) {
                        char c = s.charAt(i);
                        if (isSpace(c)) {
                            i += 1;
                        }
                    }
                    // The loop's ++i would otherwise skip the first character after the escape.
                    i -= 1; // compensate the next i += 1
                } else {
                    // An escaped printable or non-ASCII character is kept literally without its
                    // backslash. Before a control character, the backslash is kept and the control
                    // character is appended on the next iteration.
                    if ((ch >= 0x20 && ch <= 0x7e) || ch >= 0x80) {
                        // Escape the printable characters and nonASCII.
                        i += 1;
                    } else {
                        // Don't escape the nonprint character.
                        ch = '\\';
                    }
                }
            }

            result.append(ch);
        }

        return result.toString();
    }

    public static final boolean isHexDigit(char c)
    {
        switch (c) {
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
        case 'a':
        case 'b':
        case 'c':
        case 'd':
        case 'e':
        case 'f':
        case 'A':
        case 'B':
        case 'C':
        case 'D':
        case 'E':
        case 'F':
            return true;
        default :
            return false;
        }
    }

    public static final boolean isSpace(char c)
    {
        switch (c) {
        case ' ':
        case '\t':
        case '\r':
        case '\n':
        case '\f':
            return true;
        default :
            return false;
        }
    }
}
