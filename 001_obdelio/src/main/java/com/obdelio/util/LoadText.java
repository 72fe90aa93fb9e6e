package com.obdelio.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads text whose encoding is found out by looking at its contents.
 * <p>The encoding is, in this order: the one specified by the caller, the
 * one given by a byte order mark, the one found by the first encoding
 * detector which finds one, else UTF-8 if the bytes are valid UTF-8,
 * else windows-1252.
 */
public final class LoadText {
    private LoadText() {}

    /**
     * Finds the encoding of text by looking at its first bytes.
     */
    public interface EncodingDetector {
        /**
         * Returns the encoding found in the <code>length</code> first
         * bytes of <code>bytes</code>; null if none.
         */
        String detectEncoding(byte[] bytes, int length);
    }

    private static final int DETECT_LENGTH = 4096;

    private static String head(byte[] bytes, int length) {
        return new String(bytes, 0, Math.min(length, DETECT_LENGTH),
                          StandardCharsets.ISO_8859_1);
    }

    private static final class RegexDetector implements EncodingDetector {
        private final Pattern pattern;
        private final String noMatchEncoding;
        private final Pattern noMatchPattern;

        RegexDetector(String regex, String noMatchRegex,
                      String noMatchEncoding) {
            pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            this.noMatchPattern = (noMatchRegex == null)? null :
                Pattern.compile(noMatchRegex);
            this.noMatchEncoding = noMatchEncoding;
        }

        public String detectEncoding(byte[] bytes, int length) {
            String head = head(bytes, length);
            Matcher matcher = pattern.matcher(head);
            if (matcher.find()) {
                return matcher.group(1);
            }
            if (noMatchPattern != null && noMatchPattern.matcher(head).find()) {
                return noMatchEncoding;
            }
            return null;
        }
    }

    /**
     * Finds the encoding specified in the XML declaration; UTF-8 for an
     * XML declaration having no encoding.
     */
    public static final EncodingDetector XML_ENCODING_DETECTOR =
        new RegexDetector("^\\s*<\\?xml\\s[^>]*encoding\\s*=\\s*[\"']([^\"']+)[\"']",
                          "^\\s*<\\?xml\\s", "UTF-8");

    /**
     * Finds the charset specified in an HTML <code>meta</code> element.
     */
    public static final EncodingDetector HTML_CHARSET_DETECTOR =
        new RegexDetector("<meta\\s[^>]*charset\\s*=\\s*[\"']?([A-Za-z0-9._:-]+)",
                          null, null);

    /**
     * Finds the charset specified by a CSS <code>@charset</code> rule.
     */
    public static final EncodingDetector CSS_CHARSET_DETECTOR =
        new RegexDetector("^@charset\\s+[\"']([^\"']+)[\"']\\s*;",
                          null, null);

    /**
     * Loads the text of a URL.
     *
     * @param noCache if true, caches are not used
     * @param timeout if non-negative, connect and read timeout in
     * milliseconds
     * @param encoding the encoding of the text; null means: find it out
     * @param usedEncoding if not null, receives at index 0 the encoding
     * which was used
     * @param detectors the encoding detectors tried in turn
     */
    public static String loadText(URL url, boolean noCache, int timeout,
                                  String encoding, String[] usedEncoding,
                                  EncodingDetector... detectors)
        throws IOException {
        URLConnection connection = URLUtil.openConnection(url, noCache, timeout);
        return loadText(connection.getInputStream(), encoding, usedEncoding,
                        detectors);
    }

    /**
     * Loads the text read from a stream, then closes it.
     *
     * @param encoding the encoding of the text; null means: find it out
     * @param usedEncoding if not null, receives at index 0 the encoding
     * which was used
     * @param detectors the encoding detectors tried in turn
     */
    public static String loadText(InputStream in, String encoding,
                                  String[] usedEncoding,
                                  EncodingDetector... detectors)
        throws IOException {
        byte[] bytes = FileUtil.loadBytes(in);

        int skip = 0;
        if (encoding == null) {
            if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF &&
                (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
                encoding = "UTF-8";
                skip = 3;
            } else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE &&
                       (bytes[1] & 0xFF) == 0xFF) {
                encoding = "UTF-16BE";
                skip = 2;
            } else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF &&
                       (bytes[1] & 0xFF) == 0xFE) {
                encoding = "UTF-16LE";
                skip = 2;
            }
        }
        if (encoding == null && detectors != null) {
            for (EncodingDetector detector : detectors) {
                encoding = detector.detectEncoding(bytes, bytes.length);
                if (encoding != null) {
                    try {
                        if (Charset.isSupported(encoding)) {
                            break;
                        }
                    } catch (IllegalCharsetNameException e) {
                    }
                    encoding = null;
                }
            }
        }
        if (encoding == null) {
            try {
                StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));
                encoding = "UTF-8";
            } catch (CharacterCodingException e) {
                encoding = "windows-1252";
            }
        }

        if (usedEncoding != null && usedEncoding.length > 0) {
            usedEncoding[0] = encoding;
        }
        return new String(bytes, skip, bytes.length - skip,
                          Charset.forName(encoding));
    }
}
