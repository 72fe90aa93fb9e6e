package com.obdelio.xmleditapp.docformat;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;
import com.obdelio.xml.doc.Document;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A non-XML format (JSON, for instance) loaded into and saved from an XML document. A plug-in
 * names its implementation in
 * <code>META-INF/services/com.obdelio.xmleditapp.docformat.DocumentFormat</code>; it is
 * registered in {@link DocumentFormats}.
 */
public interface DocumentFormat {
    String getName();

    String getDescription();

    /**
     * Returns true for a text format, which may be loaded as plain text when it fails to load.
     */
    boolean isTextFormat();

    /**
     * Returns true if a file named inputName is in this format.
     */
    boolean supportsFormat(String inputName);

    Document loadDocument(InputStream in, URL inputURL) throws Exception;

    void saveDocument(Document doc, OutputStream out) throws Exception;

    void setPreferences(Preferences preferences);

    Preferences getPreferences();

    /**
     * Returns the sheet editing the preferences of this format, or null.
     */
    PreferencesSheet getPreferencesSheet();

    /**
     * Returns inputURL, or, when it is null, the URL of a file named "untitled" in the current
     * folder, so that a document read from a stream has a location.
     */
    static URL inputURLDefaulted(InputStream in, URL inputURL) {
        if (inputURL == null) {
            try {
                inputURL = new File("untitled").getAbsoluteFile().toURI().toURL();
            } catch (MalformedURLException cannotHappen) {}
        }
        return inputURL;
    }
}
