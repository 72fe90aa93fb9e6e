package com.obdelio.xmleditapp.cmd.validate;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.Point;
import java.net.URL;

/**
 * Base class for commands that check a document for errors.
 */
public abstract class CheckDoc extends CommandBase
{
    public abstract static class State
    {
	/**
	 * 0: no check dialog is displayed,
	 * 1: the check dialog is displayed and no check is in progress,
	 * 2: a check is in progress.
	 */
	public byte running;
	public Point dialogLocation;
    }

    protected final boolean checkSaved;

    protected State state;

    /**
     * @param checkSaved if true, the user is asked to save the document
     * (when it needs to be saved) before {@link #doExecute doExecute}
     * does anything, and the check is performed only if saving the
     * document has succeeded or if saving the document is unnecessary.
     */
    protected CheckDoc(boolean checkSaved)
    {
        super(false, true);

	this.checkSaved = checkSaved;
	// Runs during construction, so a subclass's createCheckDocState sees its own fields not yet
	// initialized.
	this.state = createCheckDocState();
    }

    protected abstract State createCheckDocState();

    public boolean prepare(DocumentView docView, 
	String args, int x, int y)
    {
	// Enabled only while no check dialog is displayed for this state, and only when a document is
	// open.
	return state.running == 0 && 
                docView.getDocument() != null;
    }

    public CommandResult doExecute(DocumentView docView, 
	String args, int x, int y)
    {
	Component dialogParent = docView.getDialogParent();
	// No dialog parent stops the command rather than failing it.
	if (dialogParent == null) {
	    return CommandResult.STOPPED;
	}

	URL docURL = docView.getDocument().getSourceURL();
	if (docURL == null) {
	    return CommandResult.FAILED;
	}
	// A declined confirmation, a refused save or a failed save stops the check.
	if (checkSaved && !checkIsSaved(docURL, docView, dialogParent)) {
	    return CommandResult.FAILED;
	}

	if (!initCheckDocState(docView)) {
	    return CommandResult.FAILED;
	}

	createCheckDocDialog(dialogParent).check(docURL, state, docView);
	return CommandResult.DONE;
    }

    protected abstract boolean initCheckDocState(DocumentView docView);

    protected abstract CheckDocDialog createCheckDocDialog(
	Component dialogParent);

    // Private ------------------------------------------------------------

    private static boolean checkIsSaved(URL docURL,
	DocumentView docView, Component dialogParent)
    {
	final Command saveCommand =
	    docView.getCommandRegistry().getCommand("XXE.save");
	// Without a usable save command, the document is treated as already saved.
	if (saveCommand == null || !(saveCommand instanceof CommandBase)) {
	    return true;
	}

	final CommandBase cmd = (CommandBase) saveCommand;

	if (cmd.prepare(docView, "[checkIsSaved]", -1, -1)) {
	    // Document does not have to be saved.
	    return true;
	}
	if (!Alert.confirm(dialogParent,
		Msg.msg("CD.confirmSave", URLUtil.toLabel(docURL)))) {
	    return false;
	}

	if (!cmd.prepare(docView, null, -1, -1)) {
	    return false;
	}
	// Only a done result from the save command's doExecute counts as a successful save.
	return CommandResult.isDone(cmd.doExecute(docView, null, -1, -1));
    }
}
