package com.obdelio.xmledit.cmd.edit;

/**
   Inserts text in overwrite mode.
*/
public final class OverwriteString extends InsertString
{
    public OverwriteString()
    {
        // This is the mode type nested in InsertString, not the OverwriteMode command.
        super(InsertString.OverwriteMode.TRUE);
    }
}
