/*
 * Sends an HTTP POST of form fields, made of plain values and files, to a URL after substitution,
 * using PostRequest. The URL must parse and use a protocol starting with "http". Fields are added
 * in order: a FileField must resolve to an existing regular file and gets either its explicit
 * content type or one derived from its extension, while other fields send their substituted value.
 * After the response is checked, its text is returned only when readResponse is set.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.netutil.FileContentImpl;
import com.obdelio.netutil.PostRequest;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class PostItem extends ProcessCommandItem {
    /**
     * The field name may hold substitution patterns, and execute treats any field that is not a
     * FileField as a ValueField.
     */
    public static abstract class Field {
        public final String name;

        protected Field(String name) {
            this.name = name;
        }
    }

    public static final class ValueField extends Field {
        public final String value;
        
        public ValueField(String name, String value) {
            super(name);
            this.value = value;
        }
    }

    public static final class FileField extends Field {
        public final String file;
        public final String contentType;
        
        public FileField(String name, String file, String contentType) {
            super(name);
            this.file = file;
            this.contentType = contentType;
        }
    }

    /**
     * A null encoding defaults to UTF-8.
     */
    public PostItem(String url, Field[] fields, String charEncoding,
        boolean readResponse)
    {
        this.url = url;
        this.fields = fields;

        if (charEncoding == null) {
            charEncoding = DEFAULT_CHAR_ENCODING;
        }

        this.charEncoding = charEncoding;
        this.readResponse = readResponse;
    }

    public PostItem copy() {
        return new PostItem(url, fields, charEncoding, readResponse);
    }

    public String getURL() {
        return url;
    }

    public Field[] getFields() {
        return fields;
    }

    public String getCharacterEncoding() {
        return charEncoding;
    }

    public boolean isReadingResponse() {
        return readResponse;
    }

    public String execute(Document document, File workingDir,
        String[] args, String allArgs, String[] variables,
        Console console) throws IOException, ProcessCommandItemException
    {
        String aURL = url;
        aURL = substitute(aURL, args, allArgs, variables);

        console.showMessage(Msg.msg("postingMultiPartFormData", aURL),
            Console.MessageType.INFO);

        URL postURL;

        // Parsing and the protocol check share one try, so a malformed URL and a non-http protocol
        // both end up as ProcessCommandItemException. The "http" prefix test also accepts "https".
        try {
            postURL = URLUtil.createURL(aURL);

            String protocol = postURL.getProtocol();
            if (!protocol.startsWith("http")) {
                throw new RuntimeException(Msg.msg("notAnHTTPURL", postURL));
            }
        } catch (Exception e) {
            throw new ProcessCommandItemException(ThrowableUtil.reason(e));
        }

        PostRequest request = new PostRequest();

        request.setCharacterEncoding(charEncoding);

        for (int f = 0; f < fields.length; ++f) {
            Field field = fields[f];

            String name = field.name;
            name = substitute(name, args, allArgs, variables);

            if (field instanceof FileField) {
                FileField fileField = (FileField) field;

                String file = fileField.file;
                file = substitute(
                    file, args, allArgs, variables);

                File f2send = resolve(file, workingDir);

                console.showMessage(Msg.msg("postingFile", f2send, postURL),
                    Console.MessageType.INFO);

                if (!f2send.isFile()) {
                    throw new ProcessCommandItemException(
                        Msg.msg("notAFile", f2send));
                }

                // For an extension missing from MIME_TYPES, the derived content type is null.
                String contentType = (fileField.contentType != null) ?
                    fileField.contentType : contentType(f2send.getPath());

                request.addParameter(name, 
                    new FileContentImpl(f2send, contentType));
            } else {
                String value = ((ValueField) field).value;
                value = substitute(
                    value, args, allArgs, variables);

                request.addParameter(name, value);
            }
        }

        HttpURLConnection connection = null;
        try {
            connection = request.post(postURL);

            // Failures from posting, checking the response or reading it are wrapped in an
            // exception that names the URL. The response text is decoded as UTF-8 whatever
            // charEncoding is.
            PostRequest.checkResponse(connection);

            return readResponse ?
                PostRequest.loadTextResponse(connection, "UTF-8") : null;
        } catch (Exception e) {
            throw new ProcessCommandItemException(
                Msg.msg("cannotPostToHTTPServer", postURL,
                    ThrowableUtil.reason(e)));
        }
    }

    // ---------------------------------------------------------------------
    // Private
    // ---------------------------------------------------------------------

    private final String url;
    private final Field[] fields;

    private static final String DEFAULT_CHAR_ENCODING = "UTF-8";

    private final String charEncoding;

    private final boolean readResponse;

    /**
     * Flat pairs of lowercase extension and MIME type, scanned two entries at a time.
     */
    private static final String[] MIME_TYPES = {
        "zip", "application/zip",
        "jar", "application/x-java-archive",
        "xml", "application/xml"
    };

    /**
     * The extension is lowercased before matching, so "Build.JAR" gives "jar" and
     * "application/x-java-archive". A missing or unlisted extension gives null.
     */
    private static final String contentType(String path) {
        String ct = null;

        String ext = FileUtil.getExtension(path);
        if (ext != null) {
            ext = ext.toLowerCase();

            for (int i = 0; i < MIME_TYPES.length; i += 2) {
                if (MIME_TYPES[i].equals(ext)) {
                    ct = MIME_TYPES[i + 1];
                    break;
                }
            }
        }

        return ct;
    }
}
