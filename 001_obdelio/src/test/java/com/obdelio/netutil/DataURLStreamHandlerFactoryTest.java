/*
 * Tests data URLs opened through the handler of DataURLStreamHandlerFactory: the content type they
 * report and the bytes they decode, for base64 and for percent-encoded data.
 */
package com.obdelio.netutil;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DataURLStreamHandlerFactoryTest {
    /**
     * The list gives null for http, since its only factory serves data URLs; the URL is built with
     * the data handler passed in directly.
     */
    private static URLConnection open(String spec) throws IOException {
        URLStreamHandlerFactoryList factories = new URLStreamHandlerFactoryList();
        factories.add(new DataURLStreamHandlerFactory());
        assertNull(factories.createURLStreamHandler("http"));
        return new URL(null, spec, factories.createURLStreamHandler("data")).openConnection();
    }

    private static String read(URLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void decodesBase64AndPercentEncodedData() throws IOException {
        URLConnection connection = open("data:text/xml;charset=UTF-8;base64,PGE+w6k8L2E+");
        assertEquals("text/xml;charset=UTF-8", connection.getContentType());
        assertEquals("<a>\u00e9</a>", read(connection));

        // With no media type, text/plain;charset=US-ASCII is reported; the percent escapes are
        // decoded and the fragment is dropped, while ? and / stay part of the data.
        connection = open("data:,a%20b?c/d%3F#frag");
        assertEquals("text/plain;charset=US-ASCII", connection.getContentType());
        assertEquals("a b?c/d?", read(connection));
    }

    @Test
    void rejectsMalformedData() {
        // A base64 URL with no comma, and base64 data with invalid characters, both fail when
        // read.
        assertThrows(IOException.class, () -> read(open("data:text/plain;base64")));
        assertThrows(IOException.class, () -> read(open("data:;base64,@@@")));
    }
}
