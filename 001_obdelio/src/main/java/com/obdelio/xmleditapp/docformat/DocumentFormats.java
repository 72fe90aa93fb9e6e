package com.obdelio.xmleditapp.docformat;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The registry of {@link DocumentFormat}s. A document loaded by {@link #loadDocument} remembers
 * its format, so that {@link #saveDocument} saves it in the same format.
 */
public final class DocumentFormats {
    /**
     * Document property holding the information about the format of the document: a map with
     * keys "documentFormat" (the DocumentFormat) and "contentType" (its MIME type, or null).
     */
    public static final Name DOCUMENT_FORMAT_INFO_PROPERTY =
        Name.get(com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "documentFormatInfo");

    private static final ArrayList<DocumentFormat> formats = new ArrayList<DocumentFormat>();

    private DocumentFormats() {}

    /**
     * Registers format, replacing the format having the same name, if any.
     */
    public static synchronized void register(DocumentFormat format) {
        DocumentFormat old = get(format.getName());
        if (old != null) {
            formats.remove(old);
        }
        formats.add(format);
    }

    /**
     * Returns the format having this name, or null.
     */
    public static synchronized DocumentFormat get(String name) {
        for (DocumentFormat format : formats) {
            if (format.getName().equals(name)) {
                return format;
            }
        }
        return null;
    }

    public static synchronized DocumentFormat[] getAll() {
        return formats.toArray(new DocumentFormat[formats.size()]);
    }

    /**
     * Returns the first registered format supporting a file named inputName, or null.
     */
    public static synchronized DocumentFormat getBySuffix(String inputName) {
        for (DocumentFormat format : formats) {
            if (format.supportsFormat(inputName)) {
                return format;
            }
        }
        return null;
    }

    /**
     * Same as {@link #getBySuffix(String)} for the last part of the path of url.
     */
    public static DocumentFormat getBySuffix(URL url) {
        String path = url.getPath();
        return getBySuffix(path.substring(path.lastIndexOf('/') + 1));
    }

    /**
     * Loads a document in format and records this format in it.
     */
    public static Document loadDocument(InputStream in, URL inputURL, DocumentFormat format)
        throws Exception {
        Document doc = format.loadDocument(in, inputURL);
        if (doc != null) {
            HashMap<String, Object> info = new HashMap<String, Object>();
            info.put("documentFormat", format);
            if (inputURL != null) {
                info.put("contentType",
                         URLConnection.guessContentTypeFromName(inputURL.getPath()));
            }
            doc.putProperty(DOCUMENT_FORMAT_INFO_PROPERTY, info);
        }
        return doc;
    }

    /**
     * Returns the named information about the format of doc ("documentFormat" or
     * "contentType"), or null when doc was not loaded by {@link #loadDocument}.
     */
    public static Object getDocumentFormatInfo(Document doc, String key) {
        Object info = doc.getProperty(DOCUMENT_FORMAT_INFO_PROPERTY);
        return (info instanceof HashMap) ? ((HashMap<?, ?>) info).get(key) : null;
    }

    /**
     * Saves doc in the format it was loaded from. Returns false, without writing anything, when
     * doc has no such format.
     */
    public static boolean saveDocument(Document doc, OutputStream out) throws Exception {
        DocumentFormat format = (DocumentFormat) getDocumentFormatInfo(doc, "documentFormat");
        if (format == null) {
            return false;
        }
        format.saveDocument(doc, out);
        return true;
    }
}
