/*
 * Loads the XHTML template and a copy of it with the catalog of src/dist as the only XML catalog
 * and a DTD accelerator installed, checking that each load reports no error and yields an html
 * root. The copy, in a temporary directory, is loaded first, then the template itself, so the
 * second load comes after the DTD has been read once. The catalogs and accelerator are global
 * settings, so the previous catalogs are saved and both settings are put back in a finally block.
 */
package com.obdelio.xmleditext.xhtml;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DTDAcceleratorImpl;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XHTML pages load offline, their DTD found through the add-on's catalog, whether it was read
 * before or not.
 */
class XHTMLLoadTest {
    /**
     * JUnit gives each test run a fresh temporary directory and deletes it afterwards.
     */
    @TempDir
    File dir;

    private static Document load(File file) throws Exception {
        ArrayList<LoadError> errors = new ArrayList<LoadError>();
        Document doc = LoadDocument.load(FileUtil.fileToURL(file), 0, null, errors,
                                         new ArrayList<LoadError>());
        // Only the first error list is checked; its contents become the failure message.
        assertTrue(errors.isEmpty(), errors.toString());
        return doc;
    }

    @Test
    void aPageThenTheTemplateLoadOneAfterTheOther() throws Exception {
        // Saved so that other tests see the catalogs they had before.
        URL[] saved = XMLCatalogs.get();
        XMLCatalogs.set(new URL[] {FileUtil.fileToURL(new File("src/dist/catalog.xml"))});
        LoadDocument.setDTDAccelerator(new DTDAcceleratorImpl(10));
        try {
            File template = new File("src/dist/template/page.xml");
            File page = new File(dir, "page.html");
            Files.copy(template.toPath(), page.toPath());

            assertEquals("html", load(page).getRootElement().getLocalName());
            assertEquals("html", load(template).getRootElement().getLocalName());
        } finally {
            // Runs even when an assertion fails, so no later test inherits this accelerator or
            // catalog.
            LoadDocument.setDTDAccelerator(null);
            XMLCatalogs.set(saved);
        }
    }
}
