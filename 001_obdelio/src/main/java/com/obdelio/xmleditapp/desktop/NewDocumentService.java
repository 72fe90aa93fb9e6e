package com.obdelio.xmleditapp.desktop;

import java.net.URL;

public interface NewDocumentService
{
    /**
     * Part identifier for this service.
     */
    public final static String PART_ID = "newAction";

    public URL newDocument(String configName, String docType,
        URL templateURL, boolean quiet);

    public URL newDocument(URL configURL, URL docType, boolean quiet);
}
