/*
 * Stand-in for the spell checker of the editor's spell checker plug-in (see XSCFactory): the
 * input is split into words by the JDK's word BreakIterator, and each word is looked up and
 * given suggestions by Morfologik's Speller in the dictionary of the selected language.
 */
package com.obdelio.xmleditext.xsc_spellchecker;

import com.obdelio.xmleditapp.spellchecker.SpellChecker;

import java.io.IOException;
import java.text.BreakIterator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;

import morfologik.speller.Speller;

final class XSCSpellChecker implements SpellChecker
{
    private final XSCFactory factory;
    private XSCFactory.Language language;
    private Speller speller;
    /** Words ignored until the end of the check. */
    private final HashSet<String> ignoredWords = new HashSet<String>();

    private final BreakIterator words = BreakIterator.getWordInstance(Locale.ENGLISH);
    private String text = "";
    private int position;
    private String word;

    XSCSpellChecker(XSCFactory factory)
    {
        this.factory = factory;
        setInput("");
    }

    public boolean setSelectedLanguage(String code)
    {
        XSCFactory.Language selected;
        try {
            selected = factory.getLanguage(code);
        } catch (IOException e) {
            selected = null;
        }
        if (selected == null) {
            return false;
        }
        if (selected != language) {
            language = selected;
            speller = new Speller(language.dictionary);
        }
        return true;
    }

    public void setInput(CharSequence input)
    {
        // Copied: the callers reuse the sequence and its characters.
        text = input.toString();
        words.setText(text);
        position = 0;
        word = null;
    }

    public int checkNext()
    {
        if (language != null) {
            int start = words.current();
            for (int end = words.next(); end != BreakIterator.DONE;
                 start = end, end = words.next()) {
                String candidate = text.substring(start, end);
                if (!candidate.codePoints().anyMatch(Character::isLetter)) {
                    continue;
                }

                position = start;
                word = candidate;
                if (language.replacements.containsKey(candidate)) {
                    return 1;
                }
                if (!ignoredWords.contains(candidate) &&
                    !language.learnedWords.contains(candidate) &&
                    speller.isMisspelled(lookupForm(candidate))) {
                    return 2;
                }
            }
        }

        word = null;
        return 0;
    }

    /** The dictionaries write the apostrophe as U+0027. */
    private static String lookupForm(String word)
    {
        return word.replace('\u2019', '\'');
    }

    public int getPosition()
    {
        return position;
    }

    public String getWord()
    {
        return word;
    }

    public String getReplacement(String word)
    {
        return (language == null) ? null : language.replacements.get(word);
    }

    public String[] getSuggestions()
    {
        if (word == null) {
            return new String[0];
        }

        // A capitalized word gets capitalized suggestions.
        boolean capitalized = Character.isUpperCase(word.charAt(0));
        LinkedHashSet<String> suggestions = new LinkedHashSet<String>();
        for (String suggestion : speller.findReplacements(lookupForm(word))) {
            if (capitalized) {
                suggestion = Character.toUpperCase(suggestion.charAt(0)) +
                    suggestion.substring(1);
            }
            suggestions.add(suggestion);
        }
        return suggestions.toArray(new String[suggestions.size()]);
    }

    public boolean learnWord(String word, boolean persist)
    {
        if (language == null) {
            return false;
        }
        if (!persist) {
            ignoredWords.add(word);
            return true;
        }
        return factory.learnWord(language, word);
    }

    public boolean learnAutoReplacement(String original, String replacement)
    {
        if (language == null) {
            return false;
        }
        language.replacements.put(original, replacement);
        return true;
    }

    /** Suggestions are not learned. */
    public boolean learnSuggestion(String original, String suggestion)
    {
        return false;
    }

    /** Ends the check: the words ignored are checked again. */
    void reset()
    {
        ignoredWords.clear();
        setInput("");
    }
}
