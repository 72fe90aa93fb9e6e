/*
 * Enumerates three answers: no, yes, and yes including text.
 */
package com.obdelio.xmledit.edit;

public enum Allow
{
    NO,
    YES,
    YES_INCLUDING_TEXT;
}
