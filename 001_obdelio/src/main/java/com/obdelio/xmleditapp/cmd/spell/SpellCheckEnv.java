/*
 * Holds process-wide spell-checking state in static fields: the installed SpellCheckerFactory, a
 * cache of the languages it offers, the language last chosen by the user and the start-from-caret
 * flag. Each one-element array serves as the lock for its own value. The language cache shares the
 * factory array's lock, so installing a factory and clearing the cache happen together.
 * selectLanguage maps a requested language tag onto one of the cached codes. It tries an exact
 * match, then language plus region, then the bare language, and then a code that starts with the
 * language and a hyphen.
 */
package com.obdelio.xmleditapp.cmd.spell;

import com.obdelio.util.StringUtil;
import com.obdelio.xmleditapp.spellchecker.LanguageInfo;
import com.obdelio.xmleditapp.spellchecker.NoSpellCheckerFactory;
import com.obdelio.xmleditapp.spellchecker.SpellChecker;
import com.obdelio.xmleditapp.spellchecker.SpellCheckerFactory;

/**
 * Environment for our SpellChecker.
 *
 * <p>
 * Manages our current SpellCheckerFactory.
 */
public final class SpellCheckEnv
{
    /**
     * One-slot array so the final reference can be a monitor while its content changes; it starts
     * as NoSpellCheckerFactory.INSTANCE and the setter replaces null with that instance.
     */
    private static final SpellCheckerFactory[] spellCheckerFactory;

    /**
     * Lazily built parallel arrays of language codes and display names; null means not yet built.
     * Both are guarded by the spellCheckerFactory lock.
     */
    private static String[] availableLanguageCodes;
    private static String[] availableLanguageLocalNames;

    private static final String[] lastSelectedLanguage;

    private static final boolean[] startFromCaret;

    static {
        spellCheckerFactory = new SpellCheckerFactory[1];
        spellCheckerFactory[0] = NoSpellCheckerFactory.INSTANCE;

        lastSelectedLanguage = new String[1];

        startFromCaret = new boolean[1];
        startFromCaret[0] = true;
    }

   /**
    * Installs a new SpellCheckerFactory which supersedes the current one.
    *
    * @param factory the new SpellCheckerFactory, or null to use
    * {@link com.obdelio.xmleditapp.spellchecker.NoSpellCheckerFactory}
    */
    static public void setSpellCheckerFactory(SpellCheckerFactory factory)
    {
        if (factory == null) {
            factory = NoSpellCheckerFactory.INSTANCE;
        }

        synchronized (spellCheckerFactory) {
            spellCheckerFactory[0] = factory;

            // Clearing the cache under the same lock makes the next getAvailableLanguages call
            // list the new factory's languages.
            availableLanguageCodes = null;
            availableLanguageLocalNames = null;
        }
    }

   /**
    * Returns the current SpellCheckerFactory.
    *
    * <p>
    * Never null.
    */
    static public SpellCheckerFactory getSpellCheckerFactory()
    {
        synchronized (spellCheckerFactory) {
            return spellCheckerFactory[0];
        }
    }

   /**
    * Returns a new SpellChecker created by the current
    * SpellCheckerFactory.
    */
    static public SpellChecker newSpellChecker()
    {
        synchronized (spellCheckerFactory) {
            return spellCheckerFactory[0].newSpellChecker();
        }
    }

   /**
    * Resets a SpellChecker obtain by calling newSpellChecker.
    *
    * @param spellChecker a SpellChecker which must have been created
    * using newSpellChecker
    *
    * @see SpellCheckerFactory#resetSpellChecker
    */
    static public void resetSpellChecker(SpellChecker spellChecker)
    {
        synchronized (spellCheckerFactory) {
            spellCheckerFactory[0].resetSpellChecker(spellChecker);
        }
    }

   /**
    * Saves the last language explicitly selected by the user.
    *
    * @param lang the last language explicitly selected by the user,
    * or null if none
    */
    static public void setLastSelectedLanguage(String lang)
    {
        synchronized (lastSelectedLanguage) {
            lastSelectedLanguage[0] = lang;
        }
    }

   /**
    * Retrieves the last language explicitly selected by the user.
    *
    * @return the last language explicitly selected by the user,
    * or null if none
    */
    static public String getLastSelectedLanguage()
    {
        synchronized (lastSelectedLanguage) {
            return lastSelectedLanguage[0];
        }
    }

   /**
    * Saves whether the spell-checker has to start from caret.
    *
    * @param startFromCaret true to start the spell-check from caret,
    * false otherwise
    */
    static public void setStartFromCaret(boolean startFromCaret)
    {
        // The parameter shadows the field, so the array is reached through the class name.
        synchronized (SpellCheckEnv.startFromCaret) {
            SpellCheckEnv.startFromCaret[0] = startFromCaret;
        }
    }

   /**
    * Retrieves whether the spell-checker has to start from caret.
    *
    * @return true to start the spell-check from caret, false otherwise
    */
    static public boolean getStartFromCaret()
    {
        synchronized (startFromCaret) {
            return startFromCaret[0];
        }
    }

    /**
     * Builds the language cache on first use; returns true when the current factory lists at least
     * one language.
     */
    static public boolean hasAvailableLanguages()
    {
        return getAvailableLanguages(false).length > 0;
    }

    static public String[] getAvailableLanguages(boolean localNames)
    {
        synchronized (spellCheckerFactory) {
            if (availableLanguageCodes == null) {
                // Empty arrays are set before the factory is queried, so if listLanguages throws,
                // an empty cache stays in place instead of null.
                availableLanguageCodes = StringUtil.EMPTY_LIST;
                availableLanguageLocalNames = StringUtil.EMPTY_LIST;

                LanguageInfo[] info = spellCheckerFactory[0].listLanguages();
                int size = info.length;

                availableLanguageCodes = new String[size];
                availableLanguageLocalNames = new String[size];

                for (int i = 0; i < size; ++i) {
                    LanguageInfo li = info[i];
                    availableLanguageCodes[i] = li.code;
                    // The display name falls back from localName to name to code, so an entry with
                    // only the code fr is shown as fr.
                    availableLanguageLocalNames[i] =
                        li.localName != null
                        ? li.localName
                        : (li.name != null ? li.name : li.code);
                }
            }

            // Returns the cached array itself, which is shared with every later caller until a new
            // factory is installed.
            return localNames ? availableLanguageLocalNames :
                   availableLanguageCodes;
        }
    }

    /**
     * Returns false for a null checker or tag, a blank tag, no available languages or no match;
     * otherwise it returns what setSelectedLanguage reports for the chosen code.
     */
    static public boolean selectLanguage(SpellChecker spellChecker,
          String lang)
    {
        if (spellChecker == null || lang == null) {
            return false;
        }

        lang = lang.trim();
        if (lang.length() == 0) {
            trace("Cannot select undetermined language (lang='')");
            return false;
        }

        String[] available = getAvailableLanguages(false);
        int size = available.length;
        if (size == 0) {
            trace("No languages available.");
            return false;
        }

        // Underscores become hyphens, so en_GB is compared as en-GB.
        if (lang.indexOf('_') >= 0) {
            lang = lang.replace('_', '-');
        }

        // The exact match ignores case, so EN-us selects an available en-US.
        for (int i = 0; i < size; ++i) {
            if (lang.equalsIgnoreCase(available[i])) {
                trace("As is: " + lang + " --> " + available[i]);
                return spellChecker.setSelectedLanguage(available[i]);
            }
        }

        String language = null;
        String country = null;

        // With a second hyphen after a non-empty middle part, as in de-CH-1996, the part before
        // the second hyphen (de-CH) is tried first.
        int minus_idx = lang.indexOf('-');
        if (minus_idx > 0) {
            int minus_idx2 = lang.indexOf('-', minus_idx + 1);
            if (minus_idx2 > minus_idx + 1) {
                country = lang.substring(0, minus_idx2);
                for (int i = 0; i < size; ++i) {
                    if (country.equalsIgnoreCase(available[i])) {
                        trace("Language+country: " + lang + " --> " +
                              available[i]);
                        return spellChecker.setSelectedLanguage(available[i]);
                    }
                }
            }

            // Next the primary subtag alone is tried, for example de for de-CH-1996 or for de-CH.
            language = lang.substring(0, minus_idx);
            for (int i = 0; i < size; ++i) {
                if (language.equalsIgnoreCase(available[i])) {
                    trace("Language alone: " + lang + " --> " + available[i]);
                    return spellChecker.setSelectedLanguage(available[i]);
                }
            }
        } else {
            // A tag with no hyphen, or one that starts with a hyphen, has already failed the exact
            // match and goes straight to the prefix search.
            language = lang;
        }

        String potentialSelection = null;

        // matchOriginal is the language plus a hyphen, and matchUpper is the preferred regional
        // code: for de these are de- and de-DE, while en prefers en-US.
        StringBuilder buffer = new StringBuilder(language);
        buffer.append('-');
        String matchOriginal = buffer.toString();
        int length = matchOriginal.length();

        String matchUpper;
        if ("en".equals(language)) {
            matchUpper = "en-US";
        } else {
            buffer.append(language.toUpperCase());
            matchUpper = buffer.toString();
        }

        // The prefix test ignores case, but the preferred code must match exactly. Otherwise the
        // first code with the prefix wins: with de-AT and de-DE available, de picks de-DE; with
        // only de-AT and de-CH, it picks de-AT.
        for (int i = 0; i < size; ++i) {
            String l = available[i];
            if (l.regionMatches(true, 0, matchOriginal, 0, length)) {
                if (l.equals(matchUpper)) {
                    potentialSelection = l;
                    break;
                } else if (potentialSelection == null) {
                    potentialSelection = l;
                }
            }
        }

        if (potentialSelection != null) {
            trace("Language alone/specialized dict.: " + lang + " --> " +
                  potentialSelection);
            return spellChecker.setSelectedLanguage(potentialSelection);
        } else {
            trace("Cannot select " + lang);
            return false;
        }
    }

    /**
     * Trace output is printed to standard output only when this constant is true.
     */
    static private final boolean trace = false;
    static private final void trace(String s)
    {
        if (trace) {
            System.out.println("SpellCheckEnv: " + s);
        }
    }

    /**
     * Not instantiable; only static members are used.
     */
    private SpellCheckEnv()
    {
    }
}
