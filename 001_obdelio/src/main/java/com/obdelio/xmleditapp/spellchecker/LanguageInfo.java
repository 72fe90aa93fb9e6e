package com.obdelio.xmleditapp.spellchecker;

/**
 * A language that a spell checker knows.
 */
public final class LanguageInfo {
    /**
     * The code of the language, for example "en-US".
     */
    public final String code;

    /**
     * Its name in English, for example "English (United States)"; may be null.
     */
    public final String name;

    /**
     * Its name in the language itself; may be null.
     */
    public final String localName;

    public LanguageInfo(String code, String name, String localName) {
        this.code = code;
        this.name = name;
        this.localName = localName;
    }

    @Override
    public String toString() {
        return code;
    }
}
