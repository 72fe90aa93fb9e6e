/*
 * Tests URLUtil helpers: turning user text into a URL or file, taking base names and extensions
 * from URLs, and resolving and relativizing URLs.
 */
package com.obdelio.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class URLUtilTest {
    /**
     * JUnit fills tmp with a fresh folder for each test.
     */
    @TempDir
    Path tmp;

    @Test
    void urlOrFileAcceptsURLsAndFileNames() throws IOException {
        File dir = tmp.toFile();
        File file = new File(dir, "my doc.xml");
        Files.writeString(file.toPath(), "<a/>");

        // A plain file name becomes a file URL with its space percent-encoded, and converts back
        // to the absolute file.
        URL url = URLUtil.urlOrFile(file.getPath());
        assertEquals("file", url.getProtocol());
        assertTrue(url.toExternalForm().endsWith("/my%20doc.xml"));
        assertEquals(file.getAbsoluteFile(), URLUtil.urlToFile(url));

        assertEquals("http://h.com/a/b.xml",
                     URLUtil.urlOrFile("http://h.com/a/b.xml").toExternalForm());
        // A relative name is resolved against the base URL, when there is one.
        assertEquals("http://h.com/a/sub/c%20d.xml",
                     URLUtil.urlOrFile("sub/c d.xml", false, true,
                                       new URL("http://h.com/a/b.xml")).toExternalForm());
        // Without a base, a relative name is taken against the current folder.
        assertEquals(new File("rel.xml").getAbsoluteFile(),
                     URLUtil.urlToFile(URLUtil.urlOrFile("rel.xml")));

        // Blank text gives null; with true, true a missing file gives null but the folder is
        // accepted, while false, false rejects the folder.
        assertNull(URLUtil.urlOrFile("  "));
        assertNull(URLUtil.urlOrFile(new File(dir, "missing.xml").getPath(), true, true));
        assertNull(URLUtil.urlOrFile(dir.getPath(), false, false));
        assertNotNull(URLUtil.urlOrFile(dir.getPath(), true, true));
    }

    @Test
    void baseNamesAndExtensions() throws IOException {
        URL url = new URL("http://h.com/dir/My%20Config.xxe?x=1#frag");
        // getBaseName decodes the escapes and getRawBaseName keeps them; both leave out the query
        // and the fragment.
        assertEquals("My Config.xxe", URLUtil.getBaseName(url));
        assertEquals("My%20Config.xxe", URLUtil.getRawBaseName(url));
        assertEquals("xxe", URLUtil.getExtension(url));
        // setExtension changes only the extension, keeping the escapes, the query and the
        // fragment.
        assertEquals("http://h.com/dir/My%20Config.xml?x=1#frag",
                     URLUtil.setExtension(url, "xml").toExternalForm());
        // A URL ending with a slash has no base name.
        assertNull(URLUtil.getBaseName(new URL("http://h.com/dir/")));

        // Listing paths as ScanFiles reads them.
        assertEquals("a b_vdrive.jar", URIComponent.getBaseName("lib/a%20b_vdrive.jar"));
        assertNull(URIComponent.getBaseName("lib/"));
        // A name whose only dot is the leading one has no extension; setExtension with null
        // removes the extension and its dot.
        assertNull(URIComponent.getExtension(".hidden"));
        assertEquals("dir/name", FileUtil.setExtension("dir/name.tar", null));
    }

    @Test
    void resolvesAndRelativizesURLs() throws IOException {
        URL base = new URL("file:/home/u/docs/book.xml");

        // The relative path is resolved against the base's folder, and its space is
        // percent-encoded.
        assertEquals("file:/home/u/img/a%20b.png",
                     URLUtil.createURL(base, "../img/a b.png").toExternalForm());
        // A string with no scheme is not accepted as a URL.
        assertThrows(java.net.MalformedURLException.class,
                     () -> URLUtil.createURL("no scheme"));

        // The relative path climbs with .. when needed and keeps the fragment.
        assertEquals("../img/a.png#f",
            URLUtil.getRawRelativePath(new URL("file:/home/u/img/a.png#f"), base));
        assertEquals("ch/c1.xml",
            URLUtil.getRawRelativePath(new URL("file:/home/u/docs/ch/c1.xml"), base));
        // A URL with a different scheme is returned in full, since no relative path leads to it.
        assertEquals("http://h.com/x.xml",
            URLUtil.getRawRelativePath(new URL("http://h.com/x.xml"), base));

        // The parent keeps its trailing slash.
        assertEquals("file:/home/u/docs/", URLUtil.getParent(base).toExternalForm());
        assertTrue(URLUtil.isAncestorOf(new URL("file:/home/u/"), base));
        // A folder that only shares the start of a name, do against docs, is not an ancestor.
        assertFalse(URLUtil.isAncestorOf(new URL("file:/home/u/do/"), base));
    }
}
