package com.obdelio.xmleditapp.cmd.spell;

import com.obdelio.xml.doc.DocumentEvent;

/**
 * Event reporting that a word has been learned.
 */
public final class WordLearnedEvent extends DocumentEvent
{
   /**
    * The learnt word.
    *
    * @see com.obdelio.xmleditapp.spellchecker.SpellChecker#learnWord
    */
    public final String word;

   /**
    * The language to which the learnt word applies.
    */
    public final String wordLang;

   /**
    * Whether to persist the learnt word.
    */
    public final boolean persist;

    /**
     * Carries the word, its language and whether it persists, sent as a plain DOCUMENT_EVENT.
     */
    public WordLearnedEvent(Object source, String word, String wordLang,
          boolean persist)
    {
        super(source, Type.DOCUMENT_EVENT);
        this.word = word;
        this.wordLang = wordLang;
        this.persist = persist;
    }

    public String toString()
    {
        StringBuilder buffer = new StringBuilder("WordLearnedEvent[word='");
        // A null word or wordLang appends as "null".
        buffer.append(word);

        buffer.append("', wordLang='");
        buffer.append(wordLang);

        buffer.append("', persist=");
        buffer.append(persist ? "true" : "false");

        buffer.append(']');

        return buffer.toString();
    }
}
