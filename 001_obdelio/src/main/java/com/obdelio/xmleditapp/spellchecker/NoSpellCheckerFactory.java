package com.obdelio.xmleditapp.spellchecker;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;

/**
 * The factory in use when no spell checker plug-in is installed: it knows no language and
 * creates no spell checker.
 */
public final class NoSpellCheckerFactory implements SpellCheckerFactory {
    public static final NoSpellCheckerFactory INSTANCE = new NoSpellCheckerFactory();

    private static final LanguageInfo[] NO_LANGUAGES = new LanguageInfo[0];

    private NoSpellCheckerFactory() {}

    public String getName() {
        return "None";
    }

    public String getDescription() {
        return null;
    }

    public void setPreferences(Preferences preferences) {}

    public PreferencesSheet getPreferencesSheet() {
        return null;
    }

    public void setPersonalDictionaryPath(String path) {}

    public LanguageInfo[] listLanguages() {
        return NO_LANGUAGES;
    }

    public SpellChecker newSpellChecker() {
        return null;
    }

    public void resetSpellChecker(SpellChecker spellChecker) {}
}
