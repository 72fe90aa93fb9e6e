/*
 * Tests parsing a URI list string: lines end with CRLF, and comment lines starting with # and
 * empty lines are skipped.
 */
package com.obdelio.guiutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;

import org.junit.jupiter.api.Test;

class URIListDataFlavorTest {
    @Test
    void parsesURIListSkippingComments() {
        URI[] uris = URIListDataFlavor.uriListFromString(
            "# dropped files\r\nfile:///tmp/a.xml\r\n\r\nhttp://example.com/b%20c.xml\r\n");
        assertArrayEquals(new URI[] { URI.create("file:///tmp/a.xml"),
                                      URI.create("http://example.com/b%20c.xml") },
                          uris);
    }

    @Test
    void rejectsRelativeOrMalformedURIs() {
        // A relative URI, a space in the host, or a list holding only comments each make the whole
        // result null rather than an empty array.
        assertNull(URIListDataFlavor.uriListFromString("a.xml\r\n"));
        assertNull(URIListDataFlavor.uriListFromString("http://x y/\r\n"));
        assertNull(URIListDataFlavor.uriListFromString("# nothing\r\n"));
    }
}
