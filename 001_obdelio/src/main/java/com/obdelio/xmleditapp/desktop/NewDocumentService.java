/*
 * Service identified by PART_ID "newAction" that creates a document from a category and name, or
 * from a template URL, returning a URL.
 */
package com.obdelio.xmleditapp.desktop;

import java.net.URL;

public interface NewDocumentService
{
    public final static String PART_ID = "newAction";

    public URL newDocument(String category, String name,
        URL copyURL, boolean copyTemplate);

    public URL newDocument(URL templateURL, URL copyURL, boolean copyTemplate);
}
