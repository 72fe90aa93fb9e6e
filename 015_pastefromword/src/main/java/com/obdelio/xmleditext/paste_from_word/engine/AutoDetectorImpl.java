/*
 * Chooses the character encoding of a byte stream given to the TagSoup parser and wraps the stream
 * in a Reader that uses it. The charset parameter of the Content-Type passed to the constructor is
 * used first, provided the JVM supports it. Otherwise the first bytes are peeked through a
 * PushbackInputStream and checked for a byte order mark, then for a charset in a meta tag, using
 * findCharset and parseCharset. A sniffed name passes through knownCharset, which maps Mac
 * aliases, and when nothing usable is found the fallback charset is used. The alias table is built
 * once in a static initializer and only read afterwards.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.SystemUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ccil.cowan.tagsoup.AutoDetector;

public final class AutoDetectorImpl implements AutoDetector
{
    /**
     * Pairs of alias then target name; the static block lower-cases both, so "Macintosh" maps to
     * "macroman".
     */
    private static final String CHARSET_ALIAS_LIST[] = {
        "macintosh"    , "MacRoman",
        "mac"          , "MacRoman",
        "csmacintosh"  , "MacRoman",
    };

    private static final HashMap<String, String> CHARSET_ALIASES =
        new HashMap<String, String>();

    static {
        for (int i = 0; i < CHARSET_ALIAS_LIST.length; i += 2) {
            CHARSET_ALIASES.put(
                CHARSET_ALIAS_LIST[i].toLowerCase(),
                CHARSET_ALIAS_LIST[i + 1].toLowerCase());
        }
    }

    // This method is thread-safe.
    private static String knownCharset(String charset)
    {
        synchronized (CHARSET_ALIASES) {
            // Lookup is case-insensitive because both the keys and the argument are lower-cased. A
            // name with no alias comes back lower-cased, e.g. "UTF-8" becomes "utf-8".
            charset = charset.toLowerCase();

            String code = CHARSET_ALIASES.get(charset);
            if (code == null) {
                code = charset;
            }
            return code;
        }
    }

    /**
     * The charset parameter of the constructor's Content-Type. It is null when no Content-Type was
     * given or it has no non-blank charset parameter.
     */
    public final String charsetFromContentType;
    /**
     * Never null: a null argument is replaced by SystemUtil.defaultEncoding().
     */
    public final String fallbackCharset;

    public AutoDetectorImpl()
    {
        this((String) null, (String) null);
    }

    public AutoDetectorImpl(String contentType, String fallbackCs)
    {
        charsetFromContentType = parseCharset(contentType);

        if (fallbackCs == null) {
            fallbackCs = SystemUtil.defaultEncoding();
        }
        fallbackCharset = fallbackCs;
    }

    @Override
    public Reader autoDetectingReader(InputStream in)
    {
        String charset = charsetFromContentType;

        // The Content-Type charset is used as given, without the alias mapping and without looking
        // at any bytes. An unsupported name is dropped and sniffing takes over.
        if (charset != null) {
            try {
                return new InputStreamReader(in, charset);
            } catch (UnsupportedEncodingException ex) {
                charset = null;
            }
        }

        // Read, at most, the first 16 kB of stream.
        final byte buffer[] = new byte[16384];

        // .............................................................
        // Read some bytes from input.
        // .............................................................

        int n = -1;
        // The pushback buffer is as large as the read buffer, so every byte read can be unread and
        // the Reader starts at the first byte of the stream, BOM included. Only one read call is
        // made, so fewer than 16384 bytes may be examined even when more follow.
        PushbackInputStream pin = new PushbackInputStream(in, buffer.length);
        try {
            n = pin.read(buffer, 0, buffer.length);
            if (n > 0) {
                pin.unread(buffer, 0, n);
            }
        } catch (IOException ex) {
            // A read failure leaves n at -1, which skips all sniffing and leads to the fallback
            // charset.
            ex = null; // Intentional.
        }

        if (n <= 0) {
            ; // NOP.

        } else {
            // .........................................................
            // Check for a byte order mark.
            // .........................................................

            if (n >= 2) {
                // The first two bytes form a big-endian 16-bit value. Masking with 0xFF stops sign
                // extension of negative bytes, so the bytes EF BB give 0xEFBB rather than a
                // negative int.
                switch (((((int) buffer[0]) & 0xFF) << 8) |
                        (((int) buffer[1]) & 0xFF)) {

                    case 0xFEFF: // BOM
                        charset = "UTF-16BE";
                        break;

                    case 0xFFFE:
                        charset = "UTF-16LE";
                        break;

                    // UTF-8 also needs the third BOM byte BF; EF BB followed by anything else sets
                    // no charset.
                    case 0xEFBB: // BOM
                        if (n >= 3) {
                            if ((((int) buffer[2]) & 0xFF) == 0xBF) {
                                charset = "UTF-8";
                            }
                        }
                        break;
                }
            }

            // .........................................................
            // Look for <meta http-equiv="Content-Type" content="...">.
            //
            // Skip comments and other tags.
            // .........................................................

            if (charset == null) {
                String text = null;
                try {
                    // Decoding as US-ASCII yields one char per byte, so indices into text are byte
                    // offsets and the ASCII markup stays readable whatever the real encoding is.
                    text = new String(buffer, 0, n, "US-ASCII");
                } catch (UnsupportedEncodingException ex) {
                    // Must not happen.
                    ex.printStackTrace();
                    // Every JVM must support US-ASCII, so this return of null cannot normally be
                    // reached.
                    return null;
                }

                final int len = text.length();

                // Scans tag by tag. Comments are skipped whole, and a tag starting with "<meta" in
                // any case and followed by whitespace or '/' is searched for a charset. Any other
                // '<' skips to the next '>'. An unclosed comment or tag ends the scan.
                search: for (int ptr = 0; ptr < len; ) {
                    if ((ptr + 3) < len &&
                        text.regionMatches(ptr, "<!--", 0, 4)) {

                        // Searching from ptr + 2 lets "<!-->" count as a complete comment.
                        int end = text.indexOf("-->", ptr + 2);
                        if (end < 0) {
                            break search;
                        } else {
                            ptr = end + 3;
                        }

                    } else if ((ptr + 5) < len &&
                               text.regionMatches(
                               true, ptr, "<meta", 0, 5) &&
                               (text.charAt(ptr + 5) == '/' ||
                                Character.isWhitespace(
                                    text.charAt(ptr + 5)))) {

                        // Skips "<meta" and its separator character; findCharset gets the
                        // attribute text up to, but not including, the '>'.
                        ptr += 6;

                        int end = text.indexOf('>', ptr);
                        if (end < 0) {
                            break search;

                        } else {
                            // Scanning stops at the first meta tag that gives a charset; a meta
                            // tag without one is passed over.
                            charset = findCharset(text, ptr, end);
                            if (charset != null) {
                                break search;
                            } else {
                                ptr = end + 1;
                            }
                        }

                    } else {
                        final char c = text.charAt(ptr);

                        if (c == '<') {
                            int end = text.indexOf('>', ptr + 1);
                            if (end < 0) {
                                break search;
                            } else {
                                ptr = end + 1;
                            }
                        } else {
                            ++ptr;
                        }
                    }
                }
            }
        }

        if (charset != null) {
            charset = knownCharset(charset);

            try {
                return new InputStreamReader(pin, charset);
            } catch (UnsupportedEncodingException ex) {
                ex = null; // Intentional.
            }
        }

        // Used when nothing was detected or the detected name is unsupported. Null is returned
        // only when the fallback is unsupported as well.
        try {
            return new InputStreamReader(pin, fallbackCharset);
        } catch (UnsupportedEncodingException ex) {
            System.err.println(
                "'" + fallbackCharset + "', unsupported fallback charset");
        }

        return null;
    }

    /**
     * Tries a double-quoted content value, then a single-quoted one, and otherwise searches the
     * whole tag text, which covers the form charset="utf-8" and yields "utf-8". For
     * content="text/html; charset=windows-1252" the result is "windows-1252".
     */
    private static String findCharset(String text, int start, int end)
    {
        String charset = null;

        text = text.substring(start, end).replace('\n', ' ');
        Matcher matcher;

        matcher = Pattern.compile(
                  "content\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).
                  matcher(text);

        if (matcher.find()) {
            charset = parseCharset(matcher.group(1));

        } else {
            matcher = Pattern.compile(
                      "content\\s*=\\s*'([^']*)'", Pattern.CASE_INSENSITIVE).
                      matcher(text);

            if (matcher.find()) {
                charset = parseCharset(matcher.group(1));

            } else {
                charset = parseCharset(text);
            }
        }

        if (charset != null && charset.equalsIgnoreCase("UTF-16")) {
            // The bytes were read as ASCII, so a declared UTF-16 cannot be
            // right; use UTF-8 instead.
            charset = "UTF-8";
        }

        return charset;
    }

    // Extracts and returns the value for the "charset" parameter of a
    // Content-Type header value.
    private static String parseCharset(String contentType)
    {
        // The match ignores case and the captured value stops at the first quote, so
        // charset="ISO-8859-1" gives ISO-8859-1. A null or blank input, a missing parameter or an
        // empty value gives null.
        String charset = null;

        if (contentType != null) {
            contentType = contentType.trim();

            if (contentType.length() > 0) {
                Matcher matcher =
                   Pattern.compile(
                   "charset\\s*=\\s*['\"]?([^'\"]*)['\"]?",
                   Pattern.CASE_INSENSITIVE).
                   matcher(contentType);

                if (matcher.find()) {
                    charset = matcher.group(1).trim();
                    if (charset.length() == 0) {
                        charset = null;
                    }
                }
            }
        }

        return charset;
    }
}
