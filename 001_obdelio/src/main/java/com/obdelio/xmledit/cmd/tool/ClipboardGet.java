/*
 * Command that returns the text currently held in the view's XML clipboard as its result. prepare
 * reads and stores the content and fails when the clipboard is empty; doExecute hands over that
 * content and clears it.
 */
package com.obdelio.xmledit.cmd.tool;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

public final class ClipboardGet extends CommandBase
{
    public ClipboardGet()
    {
        super(false, false);
    }

    @Override
    public boolean prepare(DocumentView docView, String param, int xhint, int yhint)
    {
        clipboardContent = docView.getXMLClipboard().get();
        return clipboardContent != null;
    }

    @Override
    public CommandResult doExecute(DocumentView docView, String param, int xhint, int yhint)
    {
        String content = clipboardContent;
        // Cleared so that a later run must go through prepare again to read the clipboard afresh.
        clipboardContent = null;

        return CommandResult.done(content);
    }

    private String clipboardContent;
}
