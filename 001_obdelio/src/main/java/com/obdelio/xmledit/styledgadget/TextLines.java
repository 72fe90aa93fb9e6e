package com.obdelio.xmledit.styledgadget;

/**
 * An interface to be implemented by gadgets whose content is a
 * multiline text.
 */
public interface TextLines {
    /**
     * Gets base line of first line of text.
     *
     * @return base line of first line of text
     */
    int getFirstBaseLine();

    /**
     * Gets base line of last line of text.
     *
     * @return base line of last line of text
     */
    int getLastBaseLine();
}
