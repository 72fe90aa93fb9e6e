/*
 * Makes the string insertion follow the view's current overwrite mode.
 */
package com.obdelio.xmledit.cmd.edit;

public final class InsertOrOverwriteString
    extends InsertString
{
    public InsertOrOverwriteString()
    {
        super(OverwriteMode.AUTO);
    }
}
