/*
 * Checks that a NumberFormatter for byte returns in-range text unchanged and null for 300 and
 * -129, which lie outside -128 to 127.
 */
package com.obdelio.xmleditsrv.webview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class NumberFormatterTest {
    @Test
    void numbersOutsideTheIntegerTypeAreRejected() {
        NumberFormatter formatter = new NumberFormatter("byte");

        assertEquals("127", formatter.unformatValue("127"));
        assertNull(formatter.unformatValue("300"), "300 does not wrap to 44");
        assertNull(formatter.unformatValue("-129"));
    }
}
