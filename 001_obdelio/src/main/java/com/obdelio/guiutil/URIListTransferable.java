/*
 * Wraps a fixed array of URIs for clipboard or drag-and-drop transfer. The text/uri-list and
 * plain-string flavors both return the same CR+LF text. The file-list flavor is offered and
 * returned only when toFiles can turn every URI into a File.
 */
package com.obdelio.guiutil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Transfers a list of URIs as a <tt>text/uri-list</tt>, as plain text and,
 * when all of them are <tt>file:</tt> URIs, as a list of files.
 */
public final class URIListTransferable implements Transferable {
    private final URI[] uris;

    public URIListTransferable(URI[] uris) {
        this.uris = uris;
    }

    public URIListTransferable(URL url) {
        // URL.toURI fails on strings that are not valid URIs, such as ones holding spaces. The
        // fallback encodes only spaces as %20, and URI.create throws IllegalArgumentException if
        // the result is still invalid.
        URI uri;
        try {
            uri = url.toURI();
        } catch (Exception e) {
            uri = URI.create(url.toExternalForm().replace(" ", "%20"));
        }
        uris = new URI[] { uri };
    }

    public DataFlavor[] getTransferDataFlavors() {
        // toFiles is rerun on each call, so the flavor list is derived from the URIs each time
        // rather than stored.
        if (toFiles() != null) {
            return new DataFlavor[] { URIListDataFlavor.INSTANCE,
                                      DataFlavor.javaFileListFlavor,
                                      DataFlavor.stringFlavor };
        }
        return new DataFlavor[] { URIListDataFlavor.INSTANCE,
                                  DataFlavor.stringFlavor };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor f : getTransferDataFlavors()) {
            if (f.equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException {
        if (URIListDataFlavor.INSTANCE.equals(flavor) ||
            DataFlavor.stringFlavor.equals(flavor)) {
            return URIListDataFlavor.uriListToString(uris);
        }
        if (DataFlavor.javaFileListFlavor.equals(flavor)) {
            List<File> files = toFiles();
            if (files != null) {
                return files;
            }
        }
        throw new UnsupportedFlavorException(flavor);
    }

    private List<File> toFiles() {
        // Returns null at the first URI whose scheme is not file or that new File rejects with
        // IllegalArgumentException. An empty URI array gives an empty list, so the file-list
        // flavor is then offered too.
        ArrayList<File> files = new ArrayList<File>();
        for (URI uri : uris) {
            if (!"file".equals(uri.getScheme())) {
                return null;
            }
            try {
                files.add(new File(uri));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return files;
    }
}
