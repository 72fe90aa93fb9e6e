package com.obdelio.util;

import java.util.ArrayList;

/**
 * XML text helpers: escaping, whitespace and the lexical rules of names (XML 1.0 fifth
 * edition, Namespaces in XML 1.0).
 */
public final class XMLText
{
    private XMLText() {}

    // Escaping -----------------------------------------------------------

    /**
     * Returns text where '&amp;', '&lt;', '&gt;' and '"' are replaced by entity references.
     */
    public static String escapeXML(String text)
    {
        StringBuilder buffer = new StringBuilder(text.length() + 16);
        escapeXML(text, buffer);
        return buffer.toString();
    }

    /**
     * Appends text to buffer, escaped as by {@link #escapeXML(String)}.
     */
    public static void escapeXML(String text, StringBuilder buffer)
    {
        for (int i = 0, n = text.length(); i < n; ++i) {
            appendEscaped(text.charAt(i), buffer);
        }
    }

    /**
     * Appends the length characters of chars starting at offset to buffer, escaped as by
     * {@link #escapeXML(String)}.
     */
    public static void escapeXML(char[] chars, int offset, int length, StringBuilder buffer)
    {
        for (int i = offset, end = offset + length; i < end; ++i) {
            appendEscaped(chars[i], buffer);
        }
    }

    private static void appendEscaped(char c, StringBuilder buffer)
    {
        switch (c) {
        case '&': buffer.append("&amp;"); break;
        case '<': buffer.append("&lt;"); break;
        case '>': buffer.append("&gt;"); break;
        case '"': buffer.append("&quot;"); break;
        default: buffer.append(c);
        }
    }

    /**
     * Returns text escaped as by {@link #escapeXML(String)} and between '"', ready to be an
     * attribute value.
     */
    public static String quoteXML(String text)
    {
        StringBuilder buffer = new StringBuilder(text.length() + 16);
        quoteXML(text, buffer);
        return buffer.toString();
    }

    /**
     * Appends text to buffer as {@link #quoteXML(String)} returns it.
     */
    public static void quoteXML(String text, StringBuilder buffer)
    {
        buffer.append('"');
        escapeXML(text, buffer);
        buffer.append('"');
    }

    /**
     * Replaces the references to the predefined entities and the character references of text
     * by the characters they stand for. Other references are kept.
     */
    public static String unescapeXML(String text)
    {
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder buffer = new StringBuilder(text.length());
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            int semicolon;
            if (c != '&' || (semicolon = text.indexOf(';', i)) < 0) {
                buffer.append(c);
                ++i;
                continue;
            }

            String ref = text.substring(i + 1, semicolon);
            String replacement = null;
            if (ref.equals("lt")) {
                replacement = "<";
            } else if (ref.equals("gt")) {
                replacement = ">";
            } else if (ref.equals("amp")) {
                replacement = "&";
            } else if (ref.equals("quot")) {
                replacement = "\"";
            } else if (ref.equals("apos")) {
                replacement = "'";
            } else if (ref.startsWith("#")) {
                try {
                    int code = (ref.startsWith("#x") || ref.startsWith("#X"))?
                        Integer.parseInt(ref.substring(2), 16) :
                        Integer.parseInt(ref.substring(1));
                    replacement = new String(Character.toChars(code));
                } catch (IllegalArgumentException ignored) {}
            }

            if (replacement == null) {
                buffer.append(c);
                ++i;
            } else {
                buffer.append(replacement);
                i = semicolon + 1;
            }
        }
        return buffer.toString();
    }

    /**
     * Returns text without the characters not allowed in XML documents, other control
     * characters included; tabs and line breaks are kept, "\r\n" and '\r' becoming '\n'.
     */
    public static String filterText(String text)
    {
        StringBuilder buffer = new StringBuilder(text.length());
        int n = text.length();
        for (int i = 0; i < n; ++i) {
            char c = text.charAt(i);
            if (c == '\r') {
                buffer.append('\n');
                if (i + 1 < n && text.charAt(i + 1) == '\n') {
                    ++i;
                }
            } else if (c == '\n' || c == '\t' ||
                       (isXMLChar(c) && !Character.isISOControl(c) &&
                        !Character.isSurrogate(c))) {
                buffer.append(c);
            } else if (Character.isHighSurrogate(c) && i + 1 < n &&
                       Character.isLowSurrogate(text.charAt(i + 1))) {
                buffer.append(c);
                buffer.append(text.charAt(++i));
            }
        }
        return buffer.toString();
    }

    // Whitespace ---------------------------------------------------------

    /**
     * Returns true if c is XML whitespace: space, tab, '\n' or '\r'.
     */
    public static boolean isXMLSpace(int c)
    {
        return (c == ' ' || c == '\n' || c == '\t' || c == '\r');
    }

    /**
     * Returns true if all the characters of text (none included) are XML whitespace.
     */
    public static boolean isXMLSpace(CharSequence text)
    {
        for (int i = 0, n = text.length(); i < n; ++i) {
            if (!isXMLSpace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns text with its leading and trailing XML whitespace removed and each other run
     * of XML whitespace replaced by a single space.
     */
    public static String collapseWhiteSpace(String text)
    {
        return compressWhiteSpace(text).trim();
    }

    /**
     * Returns text with each run of XML whitespace replaced by a single space. Unlike
     * {@link #collapseWhiteSpace}, the ends are not trimmed.
     */
    public static String compressWhiteSpace(String text)
    {
        StringBuilder buffer = new StringBuilder(text.length());
        boolean inSpace = false;
        for (int i = 0, n = text.length(); i < n; ++i) {
            char c = text.charAt(i);
            if (isXMLSpace(c)) {
                if (!inSpace) {
                    buffer.append(' ');
                    inSpace = true;
                }
            } else {
                buffer.append(c);
                inSpace = false;
            }
        }
        return buffer.toString();
    }

    /**
     * Splits text at XML whitespace, as an attribute of a list type is read.
     */
    public static String[] splitList(String text)
    {
        ArrayList<String> list = new ArrayList<String>();
        int n = text.length();
        int i = 0;
        while (i < n) {
            while (i < n && isXMLSpace(text.charAt(i))) {
                ++i;
            }
            int start = i;
            while (i < n && !isXMLSpace(text.charAt(i))) {
                ++i;
            }
            if (i > start) {
                list.add(text.substring(start, i));
            }
        }
        return list.toArray(StringList.EMPTY_LIST);
    }

    // Characters and names -----------------------------------------------

    /**
     * Returns true if c may appear in an XML 1.0 document (surrogates count as allowed, as
     * they make up the characters above U+FFFF).
     */
    public static boolean isXMLChar(int c)
    {
        return (c >= 0x20 && c <= 0xFFFD) || c == 0x9 || c == 0xA || c == 0xD ||
            (c >= 0x10000 && c <= 0x10FFFF);
    }

    /**
     * Returns true if c may start an XML name.
     */
    public static boolean isNameStartChar(int c)
    {
        return c == ':' || isNCNameStartChar(c);
    }

    /**
     * Returns true if c may appear in an XML name.
     */
    public static boolean isNameChar(int c)
    {
        return c == ':' || isNCNameStartChar(c) || isNCNameOtherChar(c);
    }

    /**
     * Returns true if c may start a name without colon.
     */
    public static boolean isNCNameStartChar(int c)
    {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' ||
            (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) ||
            (c >= 0xF8 && c <= 0x2FF) || (c >= 0x370 && c <= 0x37D) ||
            (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D) ||
            (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) ||
            (c >= 0x3001 && c <= 0xD7FF) || (c >= 0xF900 && c <= 0xFDCF) ||
            (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
    }

    /**
     * Returns true if c may appear in a name without colon, though not at its start.
     */
    public static boolean isNCNameOtherChar(int c)
    {
        return (c >= '0' && c <= '9') || c == '-' || c == '.' || c == 0xB7 ||
            (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
    }

    /**
     * Returns true if s is an XML name.
     */
    public static boolean isName(String s)
    {
        return isName(s, true);
    }

    /**
     * Returns true if s is a name without colon.
     */
    public static boolean isNCName(String s)
    {
        return isName(s, false);
    }

    private static boolean isName(String s, boolean colon)
    {
        int n = s.length();
        if (n == 0) {
            return false;
        }
        for (int i = 0; i < n; ) {
            int c = s.codePointAt(i);
            boolean ok;
            if (c == ':') {
                ok = colon;
            } else {
                ok = isNCNameStartChar(c) || (i > 0 && isNCNameOtherChar(c));
            }
            if (!ok) {
                return false;
            }
            i += Character.charCount(c);
        }
        return true;
    }

    /**
     * Returns true if s is an XML name token: one or more name characters.
     */
    public static boolean isNmtoken(String s)
    {
        int n = s.length();
        if (n == 0) {
            return false;
        }
        for (int i = 0; i < n; ) {
            int c = s.codePointAt(i);
            if (!isNameChar(c)) {
                return false;
            }
            i += Character.charCount(c);
        }
        return true;
    }

    /**
     * Returns true if s may be the target of a processing instruction: a name other than
     * "xml" in any case.
     */
    public static boolean isPITarget(String s)
    {
        return isName(s) && !s.equalsIgnoreCase("xml");
    }

    /**
     * Same as <code>checkId(id, true, '_')</code>.
     */
    public static String checkId(String id)
    {
        return checkId(id, true, '_');
    }

    /**
     * Returns id made into a valid ID: a name without colon when ncName is true, else a
     * name. Each character not allowed is replaced by replacement, and replacement is
     * prepended when the first character may only appear inside a name. An empty id gives
     * replacement alone.
     */
    public static String checkId(String id, boolean ncName, char replacement)
    {
        if (ncName? isNCName(id) : isName(id)) {
            return id;
        }

        StringBuilder buffer = new StringBuilder(id.length() + 1);
        for (int i = 0, n = id.length(); i < n; ) {
            int c = id.codePointAt(i);
            boolean allowed = (c == ':')? !ncName :
                (isNCNameStartChar(c) || isNCNameOtherChar(c));
            if (buffer.length() == 0 && allowed && isNCNameOtherChar(c)) {
                buffer.append(replacement);
            }
            if (allowed) {
                buffer.appendCodePoint(c);
            } else {
                buffer.append(replacement);
            }
            i += Character.charCount(c);
        }
        if (buffer.length() == 0) {
            buffer.append(replacement);
        }
        return buffer.toString();
    }
}
