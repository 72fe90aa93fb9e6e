/*
 * Tests the registry of FO processors: registering processors, looking them up by name, and the
 * system property that lists the processor names.
 */
package com.obdelio.foprocessor;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.util.Console;

import java.io.File;
import java.net.URL;

import org.junit.jupiter.api.Test;

class FOProcessorsTest {
    /**
     * Builds a processor that only reports the given name, which is all that lookups by name need.
     */
    private static FOProcessor processor(final String name) {
        return new FOProcessorBase() {
            public String getName() { return name; }
            public String getDescription() { return null; }
            public void processFO(URL fo, File out, String[] params, Console console) {}
        };
    }

    @Test
    void findsProcessorsByNameAndAdvertisesThem() {
        FOProcessor xep = processor("XEP");
        // Two processors share one name: the lookup returns the one registered last, and the name
        // is counted once.
        FOProcessors.register(processor("XEP"));
        FOProcessors.register(xep);
        assertSame(xep, FOProcessors.get("XEP"));
        assertNull(FOProcessors.get("nosuch"));
        assertEquals(1, FOProcessors.getAllNames().length);

        // With false the property lists the registered name before one more name; with true only
        // that other name remains.
        FOProcessors.setSystemProperties(false);
        assertEquals("XEP FOP", System.getProperty("XSL_FO_PROCESSORS"));
        FOProcessors.setSystemProperties(true);
        assertEquals("FOP", System.getProperty("XSL_FO_PROCESSORS"));
    }
}
