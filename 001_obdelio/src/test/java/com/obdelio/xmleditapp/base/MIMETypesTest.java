/*
 * Points the XML catalogs at the installation's catalog file and loads the MIME types list that
 * the catalog leads to. It then checks lookups by file name and by a MIME type that carries
 * parameters, the archive flag and icons.
 */
package com.obdelio.xmleditapp.base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.File;
import java.net.URL;

import org.junit.jupiter.api.Test;

class MIMETypesTest
{
    /**
     * The installation's catalog maps "xxe-config:" to the folder which holds the MIME types list.
     */
    @Test
    void listFoundThroughTheInstalledCatalogGivesTypesByExtension()
    {
        // XMLCatalogs is global state, so the list saved here is put back in the finally block
        // whatever the assertions do.
        URL[] saved = XMLCatalogs.get();
        // The relative path resolves against the working directory, so the test must run from the
        // project folder.
        XMLCatalogs.set(new URL[] {
            FileUtil.fileToURL(new File("src/addon/config/catalog.xml"))
        });
        try {
            MIMETypes types = MIMETypes.getMIMETypes(null);

            // The lookup takes a whole file name and matches the PNG extension whatever its case.
            assertEquals("image/png", types.getMIMETypeForExtension("logo.PNG"));
            // The parameter after the semicolon is ignored when the type is looked up.
            assertArrayEquals(new String[] {"jpg", "jpeg", "jpe"},
                              types.getExtensionsForMIMEType("image/jpeg; charset=x"));
            assertTrue(types.get(null, "book.epub").isZipArchive);
            // An XML type without an icon of its own gets xml.png.
            assertNotNull(types.getIcon("application/xhtml+xml", null));
        } finally {
            XMLCatalogs.set(saved);
        }
    }
}
