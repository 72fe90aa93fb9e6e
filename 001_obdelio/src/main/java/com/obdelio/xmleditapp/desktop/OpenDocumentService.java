/*
 * Service identified by "openAction" that opens a document URL, optionally read-only, with
 * settings.
 */
package com.obdelio.xmleditapp.desktop;

import java.net.URL;

public interface OpenDocumentService
{
    public final static String PART_ID = "openAction";

    public boolean openDocument(URL docURL, boolean readOnly,
        Object settings);
}
