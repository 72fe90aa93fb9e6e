/*
 * Drives the shared NewAction from a text argument list: prepare parses the arguments into the
 * action's request fields, and doExecute prompts for whatever is still missing before calling
 * doExec. doExecute relies on the app and action that a successful prepare stored. Both methods
 * clear the action's fields when they finish, so the next request starts clean.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public final class NewCmd extends CommandBase {
    private App app;
    private NewAction action;
    private String showCategory;

    public NewCmd() {
	super(false, true);
    }

    /**
     * Accepted forms are no command, "category name", then a copy target ("-" asks with a save
     * chooser), then "[createOnly]". Each case falls through to the shorter ones, so four tokens
     * fill every field. A "-" as category or name defers to the chooser, preselecting tokens[0]
     * unless it is "-"; otherwise the template must be found or prepare fails. One token or more
     * than four fail.
     */
    public boolean prepare(DocumentView view, String command, 
					int x, int y) {
	showCategory = null;
	action = null;
	app = App.getApp(view);
	if (app == null) {
	    return false;
	}

	AppAction appAction = app.getAction("newAction");
	if (appAction != null && 
		(appAction instanceof NewAction)) {
	    action = (NewAction)appAction;
	} else {
	    app = null;
	    return false;
	}

	// The action instance is shared, so the previous request is cleared before parsing.
	resetAction(action);

	if (view.getDocument() == null) {
	    action = null;
	    app = null;
	    return false;
	}

	if (command == null) {
	    return true;
	}

	String[] tokens = StringUtil.splitArguments(command);

	boolean ok = true;

	switch (tokens.length) {
	case 0:
	    break;
	case 4:
	    if ("[createOnly]".equals(tokens[3])) {
		action.createOnly = true;
	    } else {
		ok = false;
		break;
	    }
	    // SPECIAL FALL THROUGH
	case 3:
	    if ("-".equals(tokens[2])) {
		action.selectCopyURL = true;
	    } else {
		// The fragment is dropped; the string is tried as a URL first and, if that fails, as a
		// file path.
		String st = URIComponent.setFragment(tokens[2], null);
		try {
		    action.copyURL = URLUtil.createURL(st);
		} catch (MalformedURLException ignored) {
		}
		if (action.copyURL == null) {
		    action.copyURL = FileUtil.fileToURL(new File(st));
		}
	    }
	    // SPECIAL FALL THROUGH
	case 2:
	    if ("-".equals(tokens[0]) || "-".equals(tokens[1])) {
		showCategory = "-".equals(tokens[0]) ? null : tokens[0];
	    } else {
		action.inURL = action.findTemplate(tokens[0],
			tokens[1], null, false);
		ok = action.inURL != null;
	    }
	    break;
	default:
	    ok = false;
	    break;
	}

	if (!ok) {
	    resetAction(action);
	    action = null;
	    app = null;
	    showCategory = null;
	}

	return ok;
    }

    private void resetAction(NewAction action) {
	action.inURL = null;
	action.copyURL = null;
	action.selectCopyURL = false;
	action.createOnly = false;
    }

    public CommandResult doExecute(DocumentView view, String command, 
					int x, int y) {
	// Asks for the template only when prepare found none, and for a copy target only when "-" was
	// given; a copy URL from the arguments is otherwise kept.
	if (action.inURL == null || action.selectCopyURL) {
	    URL[] urls = action.promptUser(action.inURL,
			showCategory, action.selectCopyURL);
	    if (urls == null) {
		resetAction(action);
		action = null;
		app = null;
		showCategory = null;
		return CommandResult.CANCELED;
	    } else {
		action.inURL = urls[0];
		if (action.selectCopyURL) {
		    action.copyURL = urls[1];
		}
	    }
	}

	app.waitCursor(true);

	CommandResult result;
	
	try {
	    result = action.doExec(action.inURL, action.copyURL, 
					    true, action.createOnly);
	} finally {
	    app.waitCursor(false);
	}

	resetAction(action);
	action = null;
	app = null;
	showCategory = null;

	return result;
    }
}
