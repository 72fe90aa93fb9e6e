/*
 * Builds the ebook checking thread from the state filled in by CheckEbook, passing on the document
 * URL, profile and command environment.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.xmleditapp.cmd.validate.CheckDocDialog;
import com.obdelio.xmleditapp.cmd.validate.CheckDocThread;

import java.awt.Component;
import java.net.URL;

public final class CheckEbookDialog extends CheckDocDialog
{
    public CheckEbookDialog(Component parent)
    {
        super(parent);
    }

    protected CheckDocThread createCheckDocThread(URL docURL)
    {
        CheckEbook.State state = (CheckEbook.State) this.state;
        return new CheckEbookThread(docURL, state.profile,
                                    state.commandEnv, this);
    }
}
