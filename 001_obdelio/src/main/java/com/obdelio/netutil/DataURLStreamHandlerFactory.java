/*
 * Resolves data: URLs into in-memory content. The factory returns a Handler only for the "data"
 * protocol and null otherwise, so other protocols fall through to other handlers. The Handler
 * keeps everything after the scheme as the URL path and opens a Connection. On connect, the
 * Connection parses that path once into a media type and a byte array. getInputStream,
 * getContentType and getContentLengthLong each call connect first, so whichever runs first
 * triggers the parse and later calls reuse the cached fields.
 */
package com.obdelio.netutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Supports <code>data:</code> URLs (RFC 2397):
 * <code>data:[mediatype][;base64],data</code>.
 */
public final class DataURLStreamHandlerFactory implements URLStreamHandlerFactory {
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return "data".equals(protocol) ? new Handler() : null;
    }

    private static final class Handler extends URLStreamHandler {
        /**
         * Everything after "data:" is the path: '?' and '/' have no special meaning here.
         */
        @Override
        protected void parseURL(URL url, String spec, int start, int limit) {
            // The whole remainder becomes the path, so '/' and '?' are never split off as
            // authority or query; the fragment is already outside limit and is kept through
            // url.getRef().
            setURL(url, "data", null, -1, null, null, spec.substring(start, limit), null,
                   url.getRef());
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return new Connection(url);
        }
    }

    private static final class Connection extends URLConnection {
        private byte[] data;
        private String contentType;

        public Connection(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            if (connected) {
                return;
            }

            String path = url.getPath();
            // Only the first comma ends the header; later commas belong to the data, e.g.
            // ";base64,SGk=" gives comma 7.
            int comma = path.indexOf(',');
            if (comma < 0) {
                throw new IOException(Msg.msg("invalidDataURL", url));
            }

            String type = path.substring(0, comma);
            boolean base64 = false;
            // The match ignores case and 7 is the length of ";base64", so "text/plain;BASE64"
            // becomes "text/plain".
            if (type.toLowerCase().endsWith(";base64")) {
                base64 = true;
                type = type.substring(0, type.length() - 7);
            }
            // An empty header gets the full default, while a header of only parameters is
            // prefixed, e.g. ";charset=UTF-8" becomes "text/plain;charset=UTF-8".
            if (type.length() == 0) {
                type = "text/plain;charset=US-ASCII";
            } else if (type.startsWith(";")) {
                type = "text/plain" + type;
            }

            // Percent escapes are undone before Base64 decoding. ISO-8859-1 then maps each byte to
            // one char, and whitespace is removed because the basic decoder rejects it.
            byte[] bytes = percentDecode(path.substring(comma + 1));
            if (base64) {
                try {
                    bytes = Base64.getDecoder().decode(
                        new String(bytes, StandardCharsets.ISO_8859_1).replaceAll("\\s+", ""));
                } catch (IllegalArgumentException e) {
                    // Bad Base64 surfaces as the same IOException as a missing comma.
                    throw new IOException(Msg.msg("invalidDataURL", url), e);
                }
            }

            data = bytes;
            contentType = type;
            // Set only after a successful parse, so a failed connect leaves connected false and
            // each later call parses and fails again.
            connected = true;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return new ByteArrayInputStream(data);
        }

        @Override
        public String getContentType() {
            // These getters cannot throw checked exceptions, so a parse failure yields null here
            // and -1, meaning unknown length, below.
            try {
                connect();
            } catch (IOException ignored) {
                return null;
            }
            return contentType;
        }

        @Override
        public long getContentLengthLong() {
            try {
                connect();
            } catch (IOException ignored) {
                return -1;
            }
            return data.length;
        }
    }

    /**
     * Decodes the %XX escapes; other characters are taken in UTF-8.
     */
    private static byte[] percentDecode(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(text.length());
        int length = text.length();
        int i = 0;
        while (i < length) {
            int high, low;
            // A '%' needs two hex digits after it to count as an escape; "%G1" or a trailing "%4"
            // fall to the else branch and keep the '%' literally.
            if (text.charAt(i) == '%' && i + 2 < length &&
                (high = Character.digit(text.charAt(i + 1), 16)) >= 0 &&
                (low = Character.digit(text.charAt(i + 2), 16)) >= 0) {
                bytes.write((high << 4) | low);
                i += 3;
            } else {
                // codePointAt and charCount let a surrogate pair be encoded as one 4-byte UTF-8
                // character, e.g. "a%20é" gives bytes 61 20 C3 A9.
                int c = text.codePointAt(i);
                byte[] utf8 = new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8);
                bytes.write(utf8, 0, utf8.length);
                i += Character.charCount(c);
            }
        }
        return bytes.toByteArray();
    }
}
