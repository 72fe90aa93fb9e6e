/*
 * Fills the general options sheet from preferences that hold a locale this runtime lacks.
 * Validation still passes and stores "-" in place of that locale. getPane builds the pane before
 * fillPane fills it.
 */
package com.obdelio.xmleditapp.desktop.part;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.util.Preferences;

import org.junit.jupiter.api.Test;

class GeneralOptionsTest {
    @Test
    void storedLocaleMissingFromThisRuntimeFallsBackToTheDefault() {
        GeneralOptions sheet = new GeneralOptions();
        sheet.getPane();

        Preferences prefs = new Preferences();
        prefs.putString("locale", "zz_ZZ_none");
        sheet.fillPane(prefs);

        assertTrue(sheet.validatePane(prefs));
        assertEquals("-", prefs.getString("locale", null));
    }
}
