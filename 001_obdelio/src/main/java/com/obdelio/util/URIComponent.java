package com.obdelio.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Helpers working on the components of a URI given as strings: quoting,
 * unquoting, base name, extension, parent path and fragment.
 * <p>A "raw" component is kept quoted (%XX escapes); other getters return
 * it decoded.
 */
public final class URIComponent {
    private URIComponent() {}

    // Characters allowed as is in a path (besides letters and digits).
    private static final String PATH_CHARS = "-._~!$&'()*+,;=:@/";
    private static final String FRAGMENT_CHARS = PATH_CHARS + "?";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Decodes the %XX escapes of a URI component as UTF-8.
     */
    public static String decode(String s) {
        return decode(s, "UTF-8");
    }

    /**
     * Decodes the %XX escapes of a URI component using the given charset.
     * A malformed escape is kept as is.
     */
    public static String decode(String s, String charset) {
        if (s == null || s.indexOf('%') < 0) {
            return s;
        }
        Charset cs = (charset == null)? StandardCharsets.UTF_8 :
            Charset.forName(charset);
        StringBuilder buffer = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int length = s.length();
        int i = 0;
        while (i < length) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < length &&
                Character.digit(s.charAt(i+1), 16) >= 0 &&
                Character.digit(s.charAt(i+2), 16) >= 0) {
                bytes.reset();
                while (i + 2 < length && s.charAt(i) == '%' &&
                       Character.digit(s.charAt(i+1), 16) >= 0 &&
                       Character.digit(s.charAt(i+2), 16) >= 0) {
                    bytes.write((Character.digit(s.charAt(i+1), 16) << 4) |
                                Character.digit(s.charAt(i+2), 16));
                    i += 3;
                }
                buffer.append(new String(bytes.toByteArray(), cs));
            } else {
                buffer.append(c);
                ++i;
            }
        }
        return buffer.toString();
    }

    /**
     * Quotes all the characters of a string which are not unreserved
     * (letters, digits, {@code -._~}) using UTF-8.
     */
    public static String encode(String s) {
        return encode(s, "UTF-8");
    }

    /**
     * Quotes all the characters of a string which are not unreserved
     * (letters, digits, {@code -._~}) using the given charset.
     */
    public static String encode(String s, String charset) {
        return quote(s, "-._~", charset);
    }

    /**
     * Quotes the characters which may not appear in a path. Slashes are
     * kept. Already quoted characters (%XX) are not quoted again.
     */
    public static String quotePath(String path) {
        return quote(path, PATH_CHARS, null);
    }

    /**
     * Like {@link #quotePath} but also quotes a colon found before the
     * first slash, so that the result cannot be taken for a URI
     * having a scheme.
     */
    public static String quoteFullPath(String path) {
        String quoted = quotePath(path);
        if (quoted == null) {
            return null;
        }
        int slash = quoted.indexOf('/');
        int colon = quoted.indexOf(':');
        if (colon >= 0 && (slash < 0 || colon < slash)) {
            String head = (slash < 0)? quoted : quoted.substring(0, slash);
            String tail = (slash < 0)? "" : quoted.substring(slash);
            quoted = head.replace(":", "%3A") + tail;
        }
        return quoted;
    }

    /**
     * Quotes the characters which may not appear in a fragment.
     */
    public static String quoteFragment(String fragment) {
        return quote(fragment, FRAGMENT_CHARS, null);
    }

    private static String quote(String s, String allowed, String charset) {
        if (s == null) {
            return null;
        }
        boolean keepEscapes = (charset == null);
        Charset cs = (charset == null)? StandardCharsets.UTF_8 :
            Charset.forName(charset);
        StringBuilder buffer = new StringBuilder();
        int length = s.length();
        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                (c >= '0' && c <= '9') || allowed.indexOf(c) >= 0) {
                buffer.append(c);
            } else if (c == '%' && keepEscapes && i + 2 < length &&
                       Character.digit(s.charAt(i+1), 16) >= 0 &&
                       Character.digit(s.charAt(i+2), 16) >= 0) {
                buffer.append(c);
            } else {
                int end = i + 1;
                if (Character.isHighSurrogate(c) && end < length) {
                    ++end;
                }
                byte[] bytes = s.substring(i, end).getBytes(cs);
                for (byte b : bytes) {
                    buffer.append('%');
                    buffer.append(HEX[(b >> 4) & 0xF]);
                    buffer.append(HEX[b & 0xF]);
                }
                i = end - 1;
            }
        }
        return buffer.toString();
    }

    /**
     * Joins already quoted components into a URI string. Null
     * components (and a negative port) are left out.
     */
    public static String joinQuotedComponents(String scheme, String user,
                                              String password, String host,
                                              int port, String path,
                                              String query, String fragment) {
        StringBuilder buffer = new StringBuilder();
        if (scheme != null) {
            buffer.append(scheme).append(':');
        }
        if (host != null) {
            buffer.append("//");
            if (user != null) {
                buffer.append(user);
                if (password != null) {
                    buffer.append(':').append(password);
                }
                buffer.append('@');
            }
            buffer.append(host);
            if (port >= 0) {
                buffer.append(':').append(port);
            }
        }
        if (path != null) {
            if (host != null && path.length() > 0 && !path.startsWith("/")) {
                buffer.append('/');
            }
            buffer.append(path);
        }
        if (query != null) {
            buffer.append('?').append(query);
        }
        if (fragment != null) {
            buffer.append('#').append(fragment);
        }
        return buffer.toString();
    }

    // -----------------------------------------------------------------------
    // Path components
    // -----------------------------------------------------------------------

    private static String stripQueryAndFragment(String path) {
        int pos = path.indexOf('#');
        if (pos >= 0) {
            path = path.substring(0, pos);
        }
        pos = path.indexOf('?');
        if (pos >= 0) {
            path = path.substring(0, pos);
        }
        return path;
    }

    /**
     * Returns the quoted last segment of a path; null if the path is
     * empty or ends with a slash.
     */
    public static String getRawBaseName(String path) {
        if (path == null) {
            return null;
        }
        path = stripQueryAndFragment(path);
        String baseName = path.substring(path.lastIndexOf('/') + 1);
        return (baseName.length() == 0)? null : baseName;
    }

    /**
     * Returns the decoded last segment of a path; null if there is none.
     */
    public static String getBaseName(String path) {
        return decode(getRawBaseName(path));
    }

    /**
     * Returns the quoted extension (without the dot) of the last
     * segment of a path; null if it has none.
     */
    public static String getRawExtension(String path) {
        String baseName = getRawBaseName(path);
        if (baseName == null) {
            return null;
        }
        int dot = baseName.lastIndexOf('.');
        if (dot <= 0 || dot == baseName.length() - 1) {
            return null;
        }
        return baseName.substring(dot + 1);
    }

    /**
     * Returns the decoded extension of the last segment of a path; null
     * if it has none.
     */
    public static String getExtension(String path) {
        return decode(getRawExtension(path));
    }

    /**
     * Replaces the extension of the last segment of a path with the
     * given quoted extension; a null or empty extension removes it.
     * Any query and fragment are kept.
     */
    public static String setRawExtension(String path, String extension) {
        if (path == null) {
            return null;
        }
        int end = path.length();
        int pos = path.indexOf('?');
        if (pos >= 0) {
            end = pos;
        }
        pos = path.indexOf('#');
        if (pos >= 0 && pos < end) {
            end = pos;
        }
        String head = path.substring(0, end);
        String tail = path.substring(end);
        int slash = head.lastIndexOf('/');
        int dot = head.lastIndexOf('.');
        if (dot > slash + 1) {
            head = head.substring(0, dot);
        }
        if (extension != null && extension.length() > 0) {
            head = head + "." + extension;
        }
        return head + tail;
    }

    /**
     * Same as {@link #setRawExtension} with an unquoted extension.
     */
    public static String setExtension(String path, String extension) {
        return setRawExtension(path, quotePath(extension));
    }

    /**
     * Returns the quoted parent path (ending with a slash) of a path;
     * null if the path has no slash.
     */
    public static String getRawParentPath(String path) {
        return getRawParentPath(path, true);
    }

    /**
     * Returns the quoted parent path of a path, with or without its
     * trailing slash; null if the path has no slash.
     */
    public static String getRawParentPath(String path, boolean trailingSlash) {
        if (path == null) {
            return null;
        }
        path = stripQueryAndFragment(path);
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            return null;
        }
        if (trailingSlash || slash == 0) {
            return path.substring(0, slash + 1);
        }
        return path.substring(0, slash);
    }

    // -----------------------------------------------------------------------
    // Fragment
    // -----------------------------------------------------------------------

    /**
     * Returns the decoded fragment of a URI; null if it has none.
     */
    public static String getFragment(String uri) {
        if (uri == null) {
            return null;
        }
        int pos = uri.indexOf('#');
        return (pos < 0)? null : decode(uri.substring(pos + 1));
    }

    /**
     * Replaces the fragment of a URI with the given quoted fragment; null
     * removes it.
     */
    public static String setRawFragment(String uri, String fragment) {
        if (uri == null) {
            return null;
        }
        int pos = uri.indexOf('#');
        if (pos >= 0) {
            uri = uri.substring(0, pos);
        }
        return (fragment == null)? uri : uri + "#" + fragment;
    }

    /**
     * Replaces the fragment of a URI with the given unquoted fragment;
     * null removes it.
     */
    public static String setFragment(String uri, String fragment) {
        return setRawFragment(uri, quoteFragment(fragment));
    }
}
