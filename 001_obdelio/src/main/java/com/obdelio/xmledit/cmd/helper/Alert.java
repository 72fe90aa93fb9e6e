/*
 * Command that shows its text argument in an information dialog owned by the view's dialog parent.
 * prepare accepts it only when the view has a document and the text is not null, and both int
 * arguments are ignored.
 */
package com.obdelio.xmledit.cmd.helper;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

public final class Alert extends CommandBase {
    public Alert() {
        super(false, true);
    }

    public boolean prepare(DocumentView dv, String text,
                           int unused1, int unused2) {
	Document document = dv.getDocument();

	return (document != null && text != null);
    }

    public CommandResult doExecute(DocumentView dv, String text,
                                   int unused1, int unused2) {
        Component parent = dv.getDialogParent();

        // With no dialog parent the command stops without showing anything.
        if (parent == null)
            return CommandResult.STOPPED;

        com.obdelio.guiutil.Alert.showInfo(parent, text);
        return CommandResult.DONE;
    }
}
