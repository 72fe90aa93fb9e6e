package com.obdelio.xmleditapp.spellchecker;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;

/**
 * Creates {@link SpellChecker}s. A plug-in names its implementation in
 * <code>META-INF/services/com.obdelio.xmleditapp.spellchecker.SpellCheckerFactory</code>.
 */
public interface SpellCheckerFactory {
    String getName();

    String getDescription();

    void setPreferences(Preferences preferences);

    /**
     * Returns the sheet editing the preferences of this factory, or null.
     */
    PreferencesSheet getPreferencesSheet();

    /**
     * Sets where the words learned are saved. "%L%" in path stands for the language code.
     */
    void setPersonalDictionaryPath(String path);

    LanguageInfo[] listLanguages();

    /**
     * Returns a new spell checker, or null when none can be created.
     */
    SpellChecker newSpellChecker();

    /**
     * Makes spellChecker, created by this factory, ready for a new check.
     */
    void resetSpellChecker(SpellChecker spellChecker);
}
