package com.obdelio.xmledit.cmd.validate;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.validate.DiagnosticUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

/**
   Command <b>checkValidity</b>.

   <p>Check the validity of the current document.
   @see com.obdelio.xml.validate.DiagnosticUtil
   </p>

   <p>Parameter: a String containing zero or more of the following keywords:
   <ul>
   <li>commitChanges: commit the changes made into the document so far
   before checking it.</li>

   <li>filterDuplicateIDs: filter out the diagnostics concerning duplicate ID
   values.</li>
   </ul>
   </p>
*/
public final class CheckValidity extends CommandBase
{
    /**
     * Created on first use and reused by every dialog this command opens, so diagnostics state
     * must be cleared when a dialog closes.
     */
    private DiagnosticsPane diagnosticsPane;

    /** Default constructor required for commands. */
    public CheckValidity()
    {
	super(false, true);
    }

    //--------------------------------------------------------------------

    public boolean prepare(DocumentView view, 
			   String param, int x, int y)
    {
	Document document = view.getDocument();

	if (document == null)
	{
	    return false;
	}

	return DiagnosticUtil.canCheckDocument(document);
    }

    //--------------------------------------------------------------------

    public CommandResult doExecute(DocumentView view, 
				   String param, int x, int y)
    {
	boolean commitChanges = false;
	boolean filterDuplicateIDs = false;

	if (param != null)
	{
	    // These are plain substring tests: keywords may appear in any order with any separators,
	    // and also match inside longer words.
	    commitChanges = param.indexOf("commitChanges") >= 0;
	    filterDuplicateIDs = param.indexOf("filterDuplicateIDs") >= 0;
	}

	Document document = view.getDocument();

	// If committing fails, validation is not attempted.
	if (commitChanges && ! SendDocumentEvent.commitChanges(document))
	{
	    return CommandResult.FAILED;
	}

	Diagnostic[] diagnostics =
	    DiagnosticUtil.checkDocument(document, filterDuplicateIDs);

	// Null means the check itself failed, while an empty array means the document is valid.
	if (diagnostics == null)
	{
	    return CommandResult.FAILED;
	}

	CommandResult result = CommandResult.DONE;

	if (diagnostics.length == 0)
	{
	    view.showStatus(Msg.msg("CV.validDocument"));
	}
	else
	{
	    Component parent = view.getDialogParent();

	    // Without a dialog parent, the formatted diagnostics are returned as the command result.
	    if (parent == null)
	    {
		// View does not support dialogs.
		result = CommandResult.done(DiagnosticImpl.format(diagnostics));
	    }
	    else
	    {
		if (diagnosticsPane == null)
		{
		    diagnosticsPane = new DiagnosticsPane();
		}

		CheckValidityDialog dialog =
		    new CheckValidityDialog(parent,
					    Msg.msg("CV.title"),
					    60/*columns*/,
					    15/*rows*/,
					    false/*resizable?*/,
					    diagnosticsPane);

		dialog.showDiagnostics(diagnostics, view, 9);
	    }
	}

	return result;
    }
}
