/*
 * Checked exception carrying the message of a failed comparison.
 */
package com.obdelio.xmleditapp.cmd.diff;

public final class DiffException extends Exception
{
    public DiffException(String msg)
    {
        super(msg);
    }
}
