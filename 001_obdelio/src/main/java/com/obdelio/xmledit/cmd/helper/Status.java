/*
 * Command that puts its text argument in the view's status display. prepare accepts it only when
 * the view has a document and the text is not null, and both int arguments are ignored.
 */
package com.obdelio.xmledit.cmd.helper;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

public final class Status extends CommandBase {
    public Status() {
        super(false, true);
    }

    public boolean prepare(DocumentView dv, String text,
                           int unused1, int unused2) {
	Document document = dv.getDocument();

	return (document != null && text != null);
    }

    public CommandResult doExecute(DocumentView dv, String text,
                                   int unused1, int unused2) {
        dv.showStatus(text);
        return CommandResult.DONE;
    }
}
