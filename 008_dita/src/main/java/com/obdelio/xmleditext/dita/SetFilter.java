/*
 * Lets the user pick a ditaval filter and target media for the current document and stores the
 * choice in user preferences, keyed by the document's source URL. prepare enables the command only
 * for documents that have a source URL, and doExecute relies on that. doExecute reads any saved
 * filter, shows SetFilterDialog to edit it and saves the answer. When the document is the
 * specification of its document set, the master document is also reset.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.Preferences;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.docset.DocumentSet;

import java.awt.Component;
import java.net.URL;

/**
  A command which lets the user associate a ditaval file to the current
  document, and select the appropriate target media.
*/
public final class SetFilter extends CommandBase
{
	public SetFilter()
	{
		super(false, true);
	}


	// CommandBase

	public boolean prepare(DocumentView docView, String command,
		int x, int y)
	{
		Document document = docView.getDocument();
		// Preferences are looked up by source URL, so a document without one has nothing to key
		// the filter on.
		return document != null && document.getSourceURL() != null;
	}

	public CommandResult doExecute(DocumentView docView, String command,
		int x, int y)
	{
		Component dialogParent = docView.getDialogParent();
		// With no dialog parent the command ends as STOPPED, which is kept apart from CANCELED,
		// the result when the user dismisses the dialog.
		if (dialogParent == null)
			return CommandResult.STOPPED;

		Document document = docView.getDocument();
		URL docURL = document.getSourceURL();

		CommandEnv env = docView.getCommandEnv();
		Preferences userPreferences = env.getUserPreferences();

		FilterInfo oldInfo = null;
		// Null when nothing was saved for this URL; oldInfo then stays null and the dialog opens
		// on "no filter" with screen media.
		URL profilingURL = FilterInfo.getProfilingURL(userPreferences, docURL);

		if (profilingURL != null)
			oldInfo = FilterInfo.fromDitavalURL(profilingURL);

		SetFilterDialog dialog = new SetFilterDialog(dialogParent);
		FilterInfo newInfo = dialog.getInfo(oldInfo, docURL);
		if (newInfo == null)
			return CommandResult.CANCELED;

		// The "no filter" choice has a null ditavalURL and is saved as null; otherwise the info is
		// encoded as a URL by toDitavalURL.
		FilterInfo.saveProfilingURL(userPreferences, docURL,
			newInfo.ditavalURL == null ? null : newInfo.toDitavalURL());

		DocumentSet dset = (DocumentSet) document.getProperty(
			com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY);
		if (dset != null && dset.getSpecificationURL().equals(docURL))
		{
			// The filter of the document set specification changed:
			// reset the master document.
			doExecuteByName(docView, "XXE.masterDocumentControl",
				"reset", x, y);
		}

		return CommandResult.DONE;
	}
}
