/*
 * Service contract, registered under the "saveAction" part identifier, that saves an opened
 * document given a URL and reports the outcome as a boolean.
 */
package com.obdelio.xmleditapp.desktop;

import java.net.URL;

public interface SaveDocumentService {
    public static final String PART_ID = "saveAction";

    //--------------------------------------------------------------------------

    boolean saveDocument(OpenedDocument openedDoc, URL newURL);
}
