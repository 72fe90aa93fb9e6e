/*
 * Service contract with a part id constant, a check of whether files under a base URL can be
 * browsed, and the browse call, which returns a boolean.
 */
package com.obdelio.xmleditapp.desktop;

import java.net.URL;

/**
 * Facility for browsing files.
 */
public interface BrowseFilesService
{
    String PART_ID = "browseFilesAction";

    boolean canBrowseFiles(URL baseURL);
    boolean browseFiles(URL baseURL);
}
