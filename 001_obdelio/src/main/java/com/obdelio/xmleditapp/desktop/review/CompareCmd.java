/*
 * Opens a compare of two already opened documents from a command. prepare finds the app and its
 * "compareAction", parses the arguments into two URLs and stores them in fields, then returns
 * whether the comparison can run. doExecute depends on those fields from a successful prepare. It
 * looks the documents up again, passes them to CompareAction.compareRevisions and clears every
 * field. A failing prepare clears the fields as well.
 */
package com.obdelio.xmleditapp.desktop.review;

import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

import java.net.URL;

public final class CompareCmd extends CommandBase
{
	public CompareCmd()
	{
		super(false, true);
	}

	@Override
	public boolean prepare(DocumentView context, String arguments, 
		int x, int y)
	{
		forceVerticalSplit = false;
		revisedURL = null;
		originalURL = null;
		action = null;
	
		app = App.getApp(context);
		if (app == null) {
			return false;
		}

		// This local shadows the field, which is why the field is written as this.action.
		AppAction action = app.getAction("compareAction");
		if (action == null || !(action instanceof CompareAction)) {
			app = null;
			return false;
		} else {
			this.action = (CompareAction)action;
		}

		Document document = context.getDocument();
		if (document == null) {
			this.action = null;
			app = null;
			return false;
		}

		URL docURL = document.getSourceURL();

		if (arguments == null) {
			this.action = null;
			app = null;
			return false;
		}

		// An optional leading "[verticalSplit]" token is removed first. For example,
		// "[verticalSplit] old.xml" gives forceVerticalSplit true and one argument: the original
		// resolves "old.xml" against the current document's URL, and the revised is the current
		// document.
		String[] v = StringUtil.splitArguments(arguments);

		if (v.length > 0 && "[verticalSplit]".equals(v[0])) {
			forceVerticalSplit = true;
			v = StringList.removeAt(v, 0);
		}

		switch (v.length) {
		case 1:
			originalURL = URLUtil.urlOrFile(v[0], false, false, docURL);
			revisedURL = docURL;
			break;
		case 2:
			originalURL = URLUtil.urlOrFile(v[0], false, false, docURL);
			revisedURL = URLUtil.urlOrFile(v[1], false, false, docURL);
			break;
		// Zero or more than two arguments leave both URLs null, so prepare returns false.
		default:
			break;
		}

		OpenedDocument originalDoc = null;
		if (originalURL != null) {
			originalDoc = app.getOpenedDocument(originalURL);
		}

		OpenedDocument revisedDoc = null;
		if (revisedURL != null) {
			revisedDoc = app.getOpenedDocument(revisedURL);
		}

		// Both URLs must belong to documents already opened in the app; nothing is opened here.
		boolean b = originalDoc != null && revisedDoc != null &&
			this.action.canCompareRevisions(originalDoc, revisedDoc);

		if (!b) {
			this.action = null;
			app = null;
			forceVerticalSplit = false;
			revisedURL = null;
			originalURL = null;
		}

		return b;
	}

	@Override
	public CommandResult doExecute(DocumentView context, String arguments, 
		int x, int y)
	{
		boolean done = false;

		// The documents are looked up again, and the command fails if either is no longer opened.
		OpenedDocument originalDoc = app.getOpenedDocument(originalURL);
		OpenedDocument revisedDoc = app.getOpenedDocument(revisedURL);

		if (originalDoc != null && revisedDoc != null) {
			done = action.compareRevisions(originalDoc, revisedDoc, 
							forceVerticalSplit);
		}

		action = null;
		app = null;
		forceVerticalSplit = false;
		revisedURL = null;
		originalURL = null;

		return done ? CommandResult.DONE : CommandResult.FAILED;
	}

	private App app;
	private CompareAction action;
	private boolean forceVerticalSplit;
	private URL revisedURL;
	private URL originalURL;
}
