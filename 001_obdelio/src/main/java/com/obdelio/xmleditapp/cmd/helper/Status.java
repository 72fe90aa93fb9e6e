/*
 * Shows its parameter as a status message in the document view; prepare refuses a view without a
 * document or a null parameter.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

public final class Status extends CommandBase
{
    public Status()
    {
        super(false, true);
    }

    @Override
    public boolean prepare(DocumentView view, String param,
        int x, int y)
    {
        if(view.getDocument() == null) {
            return false;
        }

        if(param == null) {
            return false;
        }

        return true;
    }

    @Override
    public CommandResult doExecute(DocumentView view, String param,
        int x, int y)
    {
        // The parameter text is shown unchanged, and the command then reports DONE.
        view.showStatus(param);
        return CommandResult.DONE;
    }
}
