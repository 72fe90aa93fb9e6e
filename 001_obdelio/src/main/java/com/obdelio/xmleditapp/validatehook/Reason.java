package com.obdelio.xmleditapp.validatehook;

/**
 * Why a document is being checked for validity.
 */
public enum Reason {
    /** The document has been created. */
    NEW,
    /** The document has been opened. */
    OPEN,
    /** The user asked for a check. */
    CHECK,
    /** The check is made although nothing changed. */
    FORCED,
    /** The document is about to be saved. */
    SAVE,
    /** The document is about to be saved under another name. */
    SAVE_AS,
    /** The clipboard has changed. */
    CLIPBOARD_CHANGED,
    /** The marks of the document have changed. */
    MARKS_CHANGED
}
