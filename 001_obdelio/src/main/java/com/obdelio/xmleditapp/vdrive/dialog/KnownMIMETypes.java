package com.obdelio.xmleditapp.vdrive.dialog;

/**
 * The MIME types known to the application, with their file extensions.
 */
public interface KnownMIMETypes {
    /**
     * Returns the MIME type of the files having this extension (or file name), or null.
     */
    String getMIMETypeForExtension(String extension);

    /**
     * Returns the extensions of the files having this MIME type, or null.
     */
    String[] getExtensionsForMIMEType(String mimeType);
}
