/*
 * Stand-in for the spell checker plug-in of the editor (not part of this build): its checkers
 * hand the work to Morfologik's speller and to the English spelling dictionaries of LanguageTool's
 * english-pos-dict. Its languages are those dictionaries. The words learned for good are kept, one
 * a line, in the personal dictionary of their language; auto-replacements last for the run.
 */
package com.obdelio.xmleditext.xsc_spellchecker;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.cmd.spell.SpellCheckEnv;
import com.obdelio.xmleditapp.spellchecker.LanguageInfo;
import com.obdelio.xmleditapp.spellchecker.SpellChecker;
import com.obdelio.xmleditapp.spellchecker.SpellCheckerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import morfologik.stemming.Dictionary;

public final class XSCFactory implements SpellCheckerFactory
{
    private static final String[] CODES = {
        "en-US", "en-GB", "en-CA", "en-AU", "en-NZ", "en-ZA"
    };

    private static final String DICTIONARY_DIR = "/org/languagetool/resource/en/hunspell/";

    /**
     * A dictionary with the words learned and the auto-replacements of its language, shared by
     * all the checkers.
     */
    static final class Language
    {
        final Dictionary dictionary;
        final File personalDictionary;
        final Set<String> learnedWords = ConcurrentHashMap.newKeySet();
        final Map<String, String> replacements = new ConcurrentHashMap<String, String>();

        Language(Dictionary dictionary, File personalDictionary)
        {
            this.dictionary = dictionary;
            this.personalDictionary = personalDictionary;
        }
    }

    private final HashMap<String, Language> languages = new HashMap<String, Language>();
    private String personalDictionaryPath;

    public String getName()
    {
        return "Morfologik";
    }

    public String getDescription()
    {
        return "Stand-in spell checker: English (" + String.join(", ", CODES) +
            "), by the Morfologik speller";
    }

    public void setPreferences(Preferences preferences)
    {
        // Text that no attribute gives a language is checked in the user's language, when it is
        // English, until the user selects another one.
        Locale locale = Locale.getDefault();
        if (SpellCheckEnv.getLastSelectedLanguage() == null &&
            "en".equals(locale.getLanguage())) {
            SpellCheckEnv.setLastSelectedLanguage(locale.toLanguageTag());
        }
    }

    public PreferencesSheet getPreferencesSheet()
    {
        return null;
    }

    public synchronized void setPersonalDictionaryPath(String path)
    {
        personalDictionaryPath = path;
        languages.clear();
    }

    public LanguageInfo[] listLanguages()
    {
        LanguageInfo[] list = new LanguageInfo[CODES.length];
        for (int i = 0; i < CODES.length; ++i) {
            Locale locale = Locale.forLanguageTag(CODES[i]);
            list[i] = new LanguageInfo(CODES[i], locale.getDisplayName(Locale.ENGLISH),
                                       locale.getDisplayName(locale));
        }
        return list;
    }

    public SpellChecker newSpellChecker()
    {
        return new XSCSpellChecker(this);
    }

    public void resetSpellChecker(SpellChecker spellChecker)
    {
        ((XSCSpellChecker) spellChecker).reset();
    }

    /**
     * Returns the language having this code, loading its dictionaries on first use, or null if
     * there is none.
     */
    synchronized Language getLanguage(String code)
        throws IOException
    {
        Language language = languages.get(code);
        if (language == null) {
            if (!Arrays.asList(CODES).contains(code)) {
                return null;
            }
            String name = code.replace('-', '_') + ".dict";
            URL url = XSCFactory.class.getResource(DICTIONARY_DIR + name);
            if (url == null) {
                throw new FileNotFoundException(DICTIONARY_DIR + name);
            }

            File personal = null;
            if (personalDictionaryPath != null) {
                personal = new File(personalDictionaryPath.replace("%L%", code));
            }
            language = new Language(Dictionary.read(url), personal);
            if (personal != null && personal.isFile()) {
                for (String word : Files.readAllLines(personal.toPath(),
                                                      StandardCharsets.UTF_8)) {
                    if (word.length() > 0) {
                        language.learnedWords.add(word);
                    }
                }
            }
            languages.put(code, language);
        }
        return language;
    }

    /**
     * Learns word for good: adds it to the personal dictionary of language. Returns false if
     * it cannot be written there.
     */
    synchronized boolean learnWord(Language language, String word)
    {
        if (language.learnedWords.add(word) && language.personalDictionary != null) {
            try {
                Files.writeString(language.personalDictionary.toPath(), word + "\n",
                                  StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                                  StandardOpenOption.APPEND);
            } catch (IOException e) {
                language.learnedWords.remove(word);
                return false;
            }
        }
        return true;
    }
}
