/*
 * Tests Localizer: messages looked up for a class, arguments formatted into them, and the key
 * itself returned when no message exists.
 */
package com.obdelio.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class LocalizerTest {
    @Test
    void formatsMessagesAndFallsBackToTheKey() {
        Localizer localizer = new Localizer(LocalizerTest.class);

        assertEquals("Hello", localizer.msg("greeting"));
        // The arguments are inserted in order into the message text.
        assertEquals("Cannot open 'a.xml': not found.",
                     localizer.msg("cannotOpen", "a.xml", "not found"));
        assertEquals("noSuchKey", localizer.msg("noSuchKey"));
        // For a missing key, any arguments are ignored and the bare key is returned.
        assertEquals("noSuchKey", localizer.msg("noSuchKey", 1, 2));
    }

    @Test
    void userLanguageOverridesDefaultMessages() {
        // The default locale is global, so it is restored in finally for the tests that follow.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRENCH);
            // The localizer is built after the locale is set, so its messages come from the French
            // file.
            Localizer localizer = new Localizer(LocalizerTest.class);

            assertEquals("Bonjour", localizer.msg("greeting"));
            // Missing from Messages_fr.properties: taken from Messages.properties.
            assertEquals("Cannot open 'b': c.", localizer.msg("cannotOpen", "b", "c"));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
