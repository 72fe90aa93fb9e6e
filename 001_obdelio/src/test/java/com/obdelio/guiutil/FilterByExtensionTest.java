/*
 * Tests FilterByExtension: which files it accepts, how it is derived from the name of a file or
 * URL, and how ChooseFileOptions adds and activates filters.
 */
package com.obdelio.guiutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilterByExtensionTest {
    @Test
    void acceptsDirectoriesAndListedExtensionsIgnoringCase(@TempDir Path dir)
        throws Exception {
        // Extensions are given without a dot and in any case; the suffixes come back lowercased
        // with a leading dot.
        FilterByExtension filter = new FilterByExtension("XML", "xsl");

        // A folder is accepted whatever its name.
        assertTrue(filter.accept(dir.toFile()));
        assertTrue(filter.accept(Files.createFile(dir.resolve("a.Xml")).toFile()));
        assertTrue(filter.accept(Files.createFile(dir.resolve("b.xsl")).toFile()));
        assertFalse(filter.accept(Files.createFile(dir.resolve("c.xsd")).toFile()));
        // A file named just xml has no extension, so it is rejected.
        assertFalse(filter.accept(Files.createFile(dir.resolve("xml")).toFile()));
        assertTrue(filter.acceptsExtension("Xsl"));
        assertArrayEquals(new String[] { ".xml", ".xsl" },
                          filter.getFileNameSuffixes());
    }

    @Test
    void createsFilterFromExtensionOfFileOrURL() throws Exception {
        // Only the last dot of the last path segment counts, so the dot in the folder x.y is
        // ignored; the extension is lowercased.
        assertEquals(new FilterByExtension("dita"),
                     FilterByExtension.create(new File("/tmp/x.y/topic.DITA")));
        // The query of the URL is not part of the extension, and the dotted folder a.b is ignored.
        assertEquals(new FilterByExtension("xml"),
                     FilterByExtension.create(new URL("http://h/a.b/doc.xml?q=1")));
        assertNull(FilterByExtension.create(new URL("http://h/a.b/README")));
        // A name whose only dot is the leading one has no extension, which gives null.
        assertNull(FilterByExtension.create(new File(".profile")));
    }

    @Test
    void optionsAddEachFilterOnceAndActivateIt() {
        ChooseFileOptions options = new ChooseFileOptions();
        options.addFilter("png");
        // A filter for jpg and jpeg is added and made active; setting png then reuses the filter
        // added first, so the list holds two.
        options.setActiveFilter("jpg", "jpeg");
        options.setActiveFilter("png");

        assertEquals(2, options.filterList.size());
        assertSame(options.filterList.get(0), options.activeFilter);
    }
}
