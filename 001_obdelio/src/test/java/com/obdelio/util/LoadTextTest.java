/*
 * Tests LoadText on a stylesheet whose @charset rule names an encoding that is not a valid charset
 * name.
 */
package com.obdelio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class LoadTextTest
{
    @Test
    void declaredEncodingThatIsNoCharsetNameFallsBackToUTF8()
        throws IOException
    {
        String css = "@charset \"utf 8\";\np:before { content: \"\u00e9\" }\n";
        // used receives, in its first slot, the encoding loadText applied; here UTF-8, so the é is
        // read back intact.
        String[] used = new String[1];
        assertEquals(css, LoadText.loadText(
            new ByteArrayInputStream(css.getBytes(StandardCharsets.UTF_8)), null, used,
            LoadText.CSS_CHARSET_DETECTOR));
        assertEquals("UTF-8", used[0]);
    }
}
