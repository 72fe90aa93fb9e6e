package com.obdelio.guiutil;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The <tt>text/uri-list</tt> data flavor (RFC 2483): a list of URIs, one a
 * line, lines starting with '#' being comments. The transfer data is a
 * String.
 */
public final class URIListDataFlavor extends DataFlavor {
    public static final URIListDataFlavor INSTANCE = new URIListDataFlavor();

    private URIListDataFlavor() {
        super("text/uri-list;class=java.lang.String", "URI list");
    }

    /**
     * Parses a <tt>text/uri-list</tt>. Returns <code>null</code> if the
     * list contains no URI or contains a string which is not an absolute
     * URI.
     */
    public static URI[] uriListFromString(String uriList) {
        ArrayList<URI> uris = new ArrayList<URI>();

        for (String line : uriList.split("[\r\n]+")) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }

            URI uri;
            try {
                uri = new URI(line);
            } catch (Exception e) {
                return null;
            }
            if (!uri.isAbsolute()) {
                return null;
            }
            uris.add(uri);
        }

        if (uris.isEmpty()) {
            return null;
        }
        return uris.toArray(new URI[uris.size()]);
    }

    /**
     * Converts a list of files to a list of absolute <tt>file:</tt> URIs.
     */
    public static URI[] uriListFromFileList(List<File> fileList) {
        URI[] uris = new URI[fileList.size()];
        for (int i = 0; i < uris.length; ++i) {
            uris[i] = fileList.get(i).getAbsoluteFile().toURI();
        }
        return uris;
    }

    /**
     * Formats a list of URIs as a <tt>text/uri-list</tt>: CR+LF separated
     * lines.
     */
    public static String uriListToString(URI[] uris) {
        StringBuilder buf = new StringBuilder();
        for (URI uri : uris) {
            buf.append(uri.toASCIIString());
            buf.append("\r\n");
        }
        return buf.toString();
    }
}
