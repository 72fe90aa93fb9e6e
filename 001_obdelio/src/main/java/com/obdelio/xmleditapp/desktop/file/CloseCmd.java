/*
 * A command that closes the document named by its parameter, or the active document when the
 * parameter is empty. prepare resolves the app, its CloseAction and the target document, and
 * stores the target in the action's openedDoc field. doExecute needs a successful prepare first;
 * it closes the target without forcing and then clears the shared state.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;

import java.net.URL;

/**
 * Closes an opened document.
 */
public final class CloseCmd extends CommandBase {
	private App app;
	private CloseAction action;

	public CloseCmd() {
		super(false, true);
	}

	@Override
	public boolean prepare(DocumentView view, String prop, int x,
			int y) {
		action = null;

		app = App.getApp(view);
		if (app == null) {
			return false;
		}

		AppAction appAction = app.getAction("closeAction");
		if (appAction == null || !(appAction instanceof CloseAction)) {
			app = null;
			return false;
		}
		action = (CloseAction) appAction;
		action.openedDoc = null;

		// If URLUtil.urlOrFile returns null for the parameter, or the URL matches no opened
		// document, the target stays null and the command is not executable.
		if (prop != null && prop.length() > 0) {
			URL url = URLUtil.urlOrFile(prop);
			if (url != null) {
				action.openedDoc = app.getOpenedDocument(url);
			}
		} else {
			action.openedDoc = app.getActiveOpenedDocument();
		}
		boolean executibale = (action.openedDoc != null);

		if (!executibale) {
			action = null;
			app = null;
		}

		return executibale;
	}

	@Override
	public CommandResult doExecute(DocumentView view, String prop, int x,
			int y) {
		CommandResult result;

		app.waitCursor(true);
		try {
			result = action.doExec(action.openedDoc, false);
		} finally {
			app.waitCursor(false);
		}

		action.openedDoc = null;
		action = null;
		app = null;

		return result;
	}
}
