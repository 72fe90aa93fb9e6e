/*
 * Moves backward or forward in the navigation history of the view's command environment and
 * restores the selection from a stored mark. Any parameter other than "forward", null included,
 * means back.
 */
package com.obdelio.xmleditsrv.cmd;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.view.DocumentView;

public final class Go extends CommandBase {
	public Go() {
		super(false, true);
	}

	@Override
	public boolean prepare(
		DocumentView view, String param, int x, int y)
	{
		if (view.getMarkManager() == null) {
			return false;
		}

		NavigationHistory navHistory =
			view.getCommandEnv().getNavigationHistory();
		if (navHistory == null) {
			return false;
		}

		if ("forward".equals(param)) {
			return navHistory.canGoForward();
		} else {
			// "back" | default
			return navHistory.canGoBack();
		}
	}

	@Override
	public CommandResult doExecute(
		DocumentView view, String param, int x, int y)
	{
		MarkManager markManager = view.getMarkManager();
		if (markManager == null) {
			return CommandResult.FAILED;
		}

		// The current location, read from the marks, is handed to the history along with the move.
		NavigationHistory.Location effective =
			NavigationHistory.locationFromMarks(markManager);

		NavigationHistory navHistory =
			view.getCommandEnv().getNavigationHistory();
		NavigationHistory.Entry entry;

		if ("forward".equals(param)) {
			entry = navHistory.goForward(effective);
		} else {
			entry = navHistory.goBack(effective);
		}

		// Succeeds only if the entry names a mark in this same document, compared by source URL,
		// and that mark can be selected; entries for other documents fail.
		if (entry != null &&
		    entry.markId != null && entry.documentURL != null &&
		    entry.documentURL.equals(view.getDocument().getSourceURL()) &&
		    NavigationHistory.selectMark(markManager, entry.markId) != null) {
			return CommandResult.DONE;
		} else {
			return CommandResult.FAILED;
		}
	}
}
