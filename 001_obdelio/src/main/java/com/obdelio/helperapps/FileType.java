/*
 * Holds a validated, normalized description of a file type and converts it to and from a one-line
 * string form. The constructor turns empty lists into null, rejects a type with no criterion at
 * all, lower-cases and checks MIME types and extensions, and checks the shape of magic strings and
 * XML name patterns. toString writes five ';'-separated fields whose items are escaped by
 * escapeField. fromString splits that text, unescapes the items and passes them through the same
 * constructor, so a parsed type obeys the same rules as a constructed one.
 */
package com.obdelio.helperapps;

import com.obdelio.util.Base16;

import java.util.ArrayList;

/**
 * Describes a type of file: its MIME types, its file name extensions, the
 * magic strings its content starts with and, for XML files, the names of its
 * root element. Any of these lists may be <code>null</code>, but not all of
 * them.
 */
public final class FileType {
    /**
     * Null when not given or when blank; never an all-whitespace string.
     */
    public final String description;
    /** Lower-case MIME types, possibly ending with "*" (e.g. "image/*"). */
    public final String[] mimeTypes;
    /** Lower-case extensions, without a leading dot. */
    public final String[] extensions;
    /**
     * Each entry is a non-empty byte array, checked by the constructor.
     */
    public final byte[][] magicStrings;
    /** Pairs {namespace URI or "" or "*", local name or "*"}. */
    public final String[][] xmlNamePatterns;

    /**
     * A null argument becomes a null list; with both null, the other constructor throws because
     * the type would be empty.
     */
    public FileType(String mimeType, String extension)
        throws IllegalArgumentException {
        this(null,
             (mimeType == null)? null : new String[] { mimeType },
             (extension == null)? null : new String[] { extension },
             null, null);
    }

    public FileType(String description, String[] mimeTypes,
                    String[] extensions, byte[][] magicStrings,
                    String[][] xmlNamePatterns)
        throws IllegalArgumentException {
        // emptyToNull clones the array, so the in-place normalization below does not change the
        // caller's MIME types or extensions; magicStrings and xmlNamePatterns are stored as
        // passed.
        mimeTypes = emptyToNull(mimeTypes);
        extensions = emptyToNull(extensions);
        if (magicStrings != null && magicStrings.length == 0) {
            magicStrings = null;
        }
        if (xmlNamePatterns != null && xmlNamePatterns.length == 0) {
            xmlNamePatterns = null;
        }

        // This check runs after empty arrays have become null, so a type given only zero-length
        // arrays is rejected too.
        if (mimeTypes == null && extensions == null && magicStrings == null &&
            xmlNamePatterns == null) {
            throw new IllegalArgumentException("empty file type");
        }

        if (mimeTypes != null) {
            for (int i = 0; i < mimeTypes.length; ++i) {
                String mt = mimeTypes[i].trim().toLowerCase();
                // A slash is required after at least one character: "image/png" passes, while
                // "png" (index -1) and "/png" (index 0) are rejected.
                if (mt.indexOf('/') <= 0) {
                    throw new IllegalArgumentException("'" + mt +
                                                       "', invalid MIME type");
                }
                mimeTypes[i] = mt;
            }
        }

        if (extensions != null) {
            for (int i = 0; i < extensions.length; ++i) {
                String ext = extensions[i].trim().toLowerCase();
                // Only one leading dot is stripped: " .PNG " becomes "png", while "." becomes
                // empty and is rejected.
                if (ext.startsWith(".")) {
                    ext = ext.substring(1);
                }
                if (ext.length() == 0) {
                    throw new IllegalArgumentException("empty extension");
                }
                extensions[i] = ext;
            }
        }

        if (magicStrings != null) {
            for (byte[] ms : magicStrings) {
                if (ms == null || ms.length == 0) {
                    throw new IllegalArgumentException("empty magic string");
                }
            }
        }

        if (xmlNamePatterns != null) {
            for (String[] pattern : xmlNamePatterns) {
                // Each pattern must be exactly {namespace, local name}, both non-null, with a
                // non-empty local name; an empty namespace is allowed.
                if (pattern == null || pattern.length != 2 ||
                    pattern[0] == null || pattern[1] == null ||
                    pattern[1].length() == 0) {
                    throw new IllegalArgumentException("invalid XML name pattern");
                }
            }
        }

        if (description != null && description.trim().length() == 0) {
            description = null;
        }

        this.description = description;
        this.mimeTypes = mimeTypes;
        this.extensions = extensions;
        this.magicStrings = magicStrings;
        this.xmlNamePatterns = xmlNamePatterns;
    }

    private static String[] emptyToNull(String[] list) {
        return (list == null || list.length == 0)? null : list.clone();
    }

    // -----------------------------------------------------------------------
    // String form: 5 fields separated by ';' (description, MIME types,
    // extensions, magic strings in Base16, XML name patterns "{uri}name"),
    // the items of a field separated by ','. Each item is escaped by
    // escapeField.
    // -----------------------------------------------------------------------

    public String toString() {
        StringBuilder buf = new StringBuilder();
        toString(buf);
        return buf.toString();
    }

    /**
     * Appends all five fields even when they are absent, so a type with only MIME type "image/png"
     * and extension "png" writes ";image/png;png;;".
     */
    public void toString(StringBuilder buf) {
        if (description != null) {
            buf.append(escapeField(description));
        }
        buf.append(';');
        appendList(mimeTypes, buf);
        buf.append(';');
        appendList(extensions, buf);
        buf.append(';');
        if (magicStrings != null) {
            for (int i = 0; i < magicStrings.length; ++i) {
                if (i > 0) {
                    buf.append(',');
                }
                buf.append(Base16.encode(magicStrings[i]));
            }
        }
        buf.append(';');
        if (xmlNamePatterns != null) {
            for (int i = 0; i < xmlNamePatterns.length; ++i) {
                if (i > 0) {
                    buf.append(',');
                }
                // The namespace and local name are escaped together, so a ':' inside a namespace
                // URI is written as "%3a".
                buf.append(escapeField("{" + xmlNamePatterns[i][0] + "}" +
                                       xmlNamePatterns[i][1]));
            }
        }
    }

    private static void appendList(String[] list, StringBuilder buf) {
        if (list != null) {
            for (int i = 0; i < list.length; ++i) {
                if (i > 0) {
                    buf.append(',');
                }
                buf.append(escapeField(list[i]));
            }
        }
    }

    /**
     * Parses the string form returned by {@link #toString()}. Returns
     * <code>null</code> if the string is invalid.
     */
    public static FileType fromString(String s) {
        // The -1 limit keeps trailing empty fields, so ";image/png;png;;" yields five fields
        // instead of three.
        String[] fields = s.split(";", -1);
        if (fields.length != 5) {
            return null;
        }

        try {
            String description = (fields[0].length() == 0)? null :
                unescapeField(fields[0]);

            String[] mimeTypes = parseList(fields[1]);
            String[] extensions = parseList(fields[2]);

            byte[][] magicStrings = null;
            String[] list = parseList(fields[3]);
            if (list != null) {
                magicStrings = new byte[list.length][];
                for (int i = 0; i < list.length; ++i) {
                    // A null result from Base16.decode makes the whole string invalid.
                    magicStrings[i] = Base16.decode(list[i]);
                    if (magicStrings[i] == null) {
                        return null;
                    }
                }
            }

            String[][] xmlNamePatterns = null;
            list = parseList(fields[4]);
            if (list != null) {
                xmlNamePatterns = new String[list.length][];
                for (int i = 0; i < list.length; ++i) {
                    String item = list[i];
                    int end = item.lastIndexOf('}');
                    if (!item.startsWith("{") || end < 0) {
                        return null;
                    }
                    xmlNamePatterns[i] = new String[] {
                        item.substring(1, end), item.substring(end + 1) };
                }
            }

            // Running the constructor revalidates the parsed lists. Its IllegalArgumentException,
            // like one from unescapeField, turns into a null result.
            return new FileType(description, mimeTypes, extensions,
                                magicStrings, xmlNamePatterns);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String[] parseList(String field) {
        if (field.length() == 0) {
            return null;
        }
        // Splitting before unescaping is sound because escaped items never contain ','. The -1
        // limit keeps empty items, so "png," gives an empty extension, which the constructor
        // rejects.
        String[] items = field.split(",", -1);
        for (int i = 0; i < items.length; ++i) {
            items[i] = unescapeField(items[i]);
        }
        return items;
    }

    /**
     * Escapes the characters used as separators (':', ';', ',') as well as
     * '%' and line breaks, as "%XX" (XX being the hexadecimal code of the
     * character).
     */
    public static String escapeField(String s) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0, n = s.length(); i < n; ++i) {
            char c = s.charAt(i);
            switch (c) {
            // All six characters are below 0x80, so two hex digits always suffice.
            // Character.forDigit writes lower case: ';' becomes "%3b" and '%' becomes "%25".
            case '%': case ':': case ';': case ',': case '\n': case '\r':
                buf.append('%');
                buf.append(Character.forDigit((c >> 4) & 0xF, 16));
                buf.append(Character.forDigit(c & 0xF, 16));
                break;
            default:
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Reverses {@link #escapeField}.
     *
     * @exception IllegalArgumentException if a "%XX" escape is invalid
     */
    public static String unescapeField(String s)
        throws IllegalArgumentException {
        if (s.indexOf('%') < 0) {
            return s;
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0, n = s.length(); i < n; ++i) {
            char c = s.charAt(i);
            if (c == '%') {
                // Both digits must exist: for "%3a" (n 3, i 0), i + 2 is 2, inside the string,
                // while a trailing "%3" throws. Character.digit accepts either case, so "%3A"
                // decodes too.
                int hi = (i + 2 < n)? Character.digit(s.charAt(i + 1), 16) : -1;
                int lo = (i + 2 < n)? Character.digit(s.charAt(i + 2), 16) : -1;
                if (hi < 0 || lo < 0) {
                    throw new IllegalArgumentException("'" + s +
                                                       "', invalid escape");
                }
                buf.append((char) ((hi << 4) | lo));
                // Together with the loop's increment, this skips the two digits just read.
                i += 2;
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }
}
