/*
 * Checks that DataURLUtil takes a data URL's MIME type only up to the first comma, so later
 * semicolons count as data, and returns the given default extension for a type it has no extension
 * for.
 */
package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.netutil.DataURLStreamHandlerFactory;

import java.net.URL;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DataURLUtilTest {
    @Test
    void theTypeEndsAtTheCommaAndAnUnknownTypeGetsTheDefaultExtension() throws Exception {
        assertEquals("image/png", DataURLUtil.getMIMEType("data:image/png,a;b"));

        URL url = new URL(null, "data:application/x-unknown;base64,AAAA",
                          new DataURLStreamHandlerFactory().createURLStreamHandler("data"));
        assertEquals("dat", DataURLUtil.getExtension(url, "dat"));
    }
}
