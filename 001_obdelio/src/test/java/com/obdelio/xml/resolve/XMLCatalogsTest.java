/*
 * Sets up XMLCatalogs with a catalog file and checks that a DOCTYPE public identifier is mapped to
 * a local DTD, so the document gets its entity from there, and that resolveURI maps a URI entry to
 * a local file.
 */
package com.obdelio.xml.resolve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLCatalogsTest
{
    @TempDir
    File dir;

    /**
     * set is static, so the catalogs are cleared after each test to keep them from reaching other
     * tests.
     */
    @AfterEach
    void noCatalogs()
    {
        XMLCatalogs.set(null);
    }

    private File write(String name, String text)
        throws Exception
    {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    void catalogMapsPublicIdAndURIToLocalFiles()
        throws Exception
    {
        write("doc.dtd", "<!ENTITY hello \"Hello\">");
        File catalog = write("catalog.xml",
            "<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">\n" +
            "  <public publicId=\"-//TEST//DTD Doc//EN\" uri=\"doc.dtd\"/>\n" +
            "  <uri name=\"http://example.invalid/style.css\" uri=\"style.css\"/>\n" +
            "</catalog>");
        // The document's system identifier is not what gets loaded: the entity must come from the
        // catalog's doc.dtd, matched by public identifier.
        File doc = write("doc.xml",
            "<!DOCTYPE doc PUBLIC \"-//TEST//DTD Doc//EN\" \"http://example.invalid/doc.dtd\">" +
            "<doc>&hello;</doc>");

        XMLCatalogs.set(new URL[] {FileUtil.fileToURL(catalog)});

        Document loaded = new DocumentLoader().load(doc);
        assertEquals("Hello", loaded.getRootElement().getText());

        // The uri entry's relative target resolves against the catalog file's directory; style.css
        // does not need to exist for this.
        assertEquals(FileUtil.fileToURL(new File(dir, "style.css")).toExternalForm(),
            XMLCatalogs.resolveURI("http://example.invalid/style.css", null).toExternalForm());
    }
}
