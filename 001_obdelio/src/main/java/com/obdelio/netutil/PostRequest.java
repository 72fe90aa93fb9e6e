/*
 * Builds a multipart/form-data body from parameters kept in insertion order and streams it to an
 * HTTP connection. post writes one part per parameter, copying file contents straight from disk,
 * then the closing boundary. It returns the connection so the caller can pass it to checkResponse
 * and loadTextResponse. characterEncoding applies to part headers and text values, but not to file
 * bytes.
 */
package com.obdelio.netutil;

import com.obdelio.util.FileUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTTP POST request sending parameters, some of which may be files, as
 * <code>multipart/form-data</code>.
 */
public final class PostRequest {
    /**
     * Each entry holds the name at 0 and a String or FileContentImpl at 1; duplicate names are
     * allowed and each becomes its own part.
     */
    private final ArrayList<Object[]> parameters = new ArrayList<Object[]>();
    private String characterEncoding = "UTF-8";

    /**
     * Sets the encoding of the parameter names and text values; UTF-8 by default.
     */
    public void setCharacterEncoding(String encoding) {
        characterEncoding = (encoding == null) ? "UTF-8" : encoding;
    }

    public void addParameter(String name, String value) {
        parameters.add(new Object[] { name, value });
    }

    public void addParameter(String name, FileContentImpl file) {
        parameters.add(new Object[] { name, file });
    }

    /**
     * Sends this request to url and returns the connection, from which the response may be read.
     */
    public HttpURLConnection post(URL url) throws IOException {
        // The boundary mixes the current nanoTime and random bits in hex so that content is
        // unlikely to contain it; the content is not searched for it.
        String boundary = "----------" + Long.toHexString(System.nanoTime()) +
            Long.toHexString(Double.doubleToLongBits(Math.random()));

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type",
                                      "multipart/form-data; boundary=" + boundary);

        // Closing this stream ends the request body. The parameters stay, so post can be called
        // again.
        try (OutputStream out = connection.getOutputStream()) {
            for (Object[] parameter : parameters) {
                String name = (String) parameter[0];
                StringBuilder head = new StringBuilder();
                head.append("--").append(boundary).append("\r\n");
                head.append("Content-Disposition: form-data; name=\"")
                    .append(quote(name)).append('"');

                if (parameter[1] instanceof FileContentImpl) {
                    FileContentImpl file = (FileContentImpl) parameter[1];
                    head.append("; filename=\"").append(quote(file.file.getName()))
                        .append("\"\r\n");
                    // The blank line after Content-Type ends the part headers; the file bytes
                    // follow directly.
                    head.append("Content-Type: ").append(file.contentType).append("\r\n\r\n");
                    out.write(head.toString().getBytes(characterEncoding));
                    // Streams the file without loading it into memory.
                    Files.copy(file.file.toPath(), out);
                } else {
                    head.append("\r\n");
                    head.append("Content-Type: text/plain; charset=")
                        .append(characterEncoding).append("\r\n\r\n");
                    head.append((String) parameter[1]);
                    out.write(head.toString().getBytes(characterEncoding));
                }
                // Each part ends with CRLF before the next boundary line.
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            // The trailing "--" marks the final boundary.
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        }

        return connection;
    }

    private static String quote(String text) {
        // Escapes quotes and line breaks so a name cannot end the quoted value or the header line,
        // e.g. a"b becomes a%22b.
        return text.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
    }

    /**
     * Throws an IOException unless the server returned a 2xx status code.
     */
    public static void checkResponse(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // For example, 200 and 204 pass, while 304 and 404 throw.
        if (code < 200 || code >= 300) {
            throw new IOException(Msg.msg("httpError", code,
                                          connection.getResponseMessage()));
        }
    }

    /**
     * Returns the body of the response, decoded using the charset specified by its content type,
     * or else using defaultEncoding.
     */
    public static String loadTextResponse(HttpURLConnection connection,
                                          String defaultEncoding) throws IOException {
        String encoding = defaultEncoding;
        String contentType = connection.getContentType();
        if (contentType != null) {
            // The match ignores case and drops optional quotes, e.g. "text/html;
            // Charset=\"ISO-8859-1\"" gives ISO-8859-1. Without a match, defaultEncoding is used.
            Matcher matcher = Pattern.compile("(?i);\\s*charset=\"?([^\";\\s]+)")
                .matcher(contentType);
            if (matcher.find()) {
                encoding = matcher.group(1);
            }
        }

        // The whole body is read into memory before decoding. An unknown charset name fails here
        // as an UnsupportedEncodingException.
        return new String(FileUtil.loadBytes(connection.getInputStream()), encoding);
    }
}
