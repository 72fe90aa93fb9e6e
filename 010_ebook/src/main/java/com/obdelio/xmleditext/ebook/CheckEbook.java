/*
 * Specializes document checking for ebooks. The check state carries the command environment and
 * the profile read from the document. The dialog created here is a CheckEbookDialog, which reads
 * that state back to build its checking thread.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.validate.CheckDoc;
import com.obdelio.xmleditapp.cmd.validate.CheckDocDialog;

import java.awt.Component;

public final class CheckEbook extends CheckDoc
{
    public static final class State extends CheckDoc.State
    {
        public String[] profile;
        public CommandEnv commandEnv;
    }

    public CheckEbook()
    {
        super(true);
    }

    @Override
    protected CheckEbook.State createCheckDocState()
    {
        return new CheckEbook.State();
    }

    protected boolean initCheckDocState(DocumentView docView)
    {
        // The cast holds because createCheckDocState creates the state object.
        CheckEbook.State state = (CheckEbook.State) this.state;
        state.commandEnv = docView.getCommandEnv();
        state.profile = ProcessEbook.getProfile(docView.getDocument());
        // Always succeeds; the profile may be whatever getProfile returns for this document.
        return true;
    }

    protected CheckDocDialog createCheckDocDialog(Component parent)
    {
        return new CheckEbookDialog(parent);
    }
}
