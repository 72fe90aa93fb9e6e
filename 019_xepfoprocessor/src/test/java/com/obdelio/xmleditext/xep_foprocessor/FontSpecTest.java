/*
 * Checks that FontSpec.fromPreferences, given a quoted font path, a family, two style words and
 * one extra word, yields one spec holding one font info whose family is Arial.
 */
package com.obdelio.xmleditext.xep_foprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obdelio.util.Preferences;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FontSpecTest {
    @Test
    void strayWordAfterTheLastTripleIsSkipped(@TempDir Path dir) throws Exception {
        Path font = Files.createFile(dir.resolve("arial.ttf"));
        Preferences prefs = new Preferences();
        // The extra word "stray" follows the family and its two style words.
        prefs.putString("fonts", "\"" + font + "\" Arial BOLD ITALIC stray");

        FontSpec[] specs = FontSpec.fromPreferences(prefs, "fonts");

        assertEquals(1, specs.length);
        assertEquals(1, specs[0].infos.length);
        assertEquals("Arial", specs[0].infos[0].family);
    }
}
