package com.obdelio.xmleditapp.spellchecker;

/**
 * Checks the spelling of a text, word after word. Created by a {@link SpellCheckerFactory}.
 */
public interface SpellChecker {
    /**
     * Selects the language of the words checked. Returns false if it is not available.
     */
    boolean setSelectedLanguage(String code);

    /**
     * Sets the text to check; checking starts at its beginning.
     */
    void setInput(CharSequence text);

    /**
     * Moves to the next word needing attention. Returns 0 at the end of the input, 1 for a word
     * having an auto-replacement, 2 for a misspelled word and 3 for a word repeated twice.
     */
    int checkNext();

    /**
     * Returns the position of the current word in the input.
     */
    int getPosition();

    /**
     * Returns the current word.
     */
    String getWord();

    /**
     * Returns the auto-replacement learned for word, or null.
     */
    String getReplacement(String word);

    /**
     * Returns suggested replacements for the current word; may be empty.
     */
    String[] getSuggestions();

    /**
     * Learns word; it is saved in the personal dictionary if persist is true. Returns false if it
     * cannot be learned.
     */
    boolean learnWord(String word, boolean persist);

    boolean learnAutoReplacement(String original, String replacement);

    boolean learnSuggestion(String original, String suggestion);
}
