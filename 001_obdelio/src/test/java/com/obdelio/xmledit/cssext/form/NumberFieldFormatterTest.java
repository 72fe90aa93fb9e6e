/*
 * Tests that a byte NumberFieldFormatter accepts 127, the largest signed byte, and gives null for
 * 300 and -129, which lie outside -128 to 127, instead of a wrapped value.
 */
package com.obdelio.xmledit.cssext.form;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NumberFieldFormatterTest {
    @Test
    void numbersOutsideTheIntegerTypeAreRejected() {
        NumberFieldFormatter formatter =
            new NumberFieldFormatter(null, Locale.US, "byte", -1);

        assertEquals("127", formatter.unformatValue("127"));
        assertNull(formatter.unformatValue("300"), "300 does not wrap to 44");
        assertNull(formatter.unformatValue("-129"));
    }
}
