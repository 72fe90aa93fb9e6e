/*
 * Runs an ordered list of process items against a document on a background StoppableThread, inside
 * a fresh temporary working directory. doExecute commits pending edits and creates the directory.
 * With no dialog parent (batch mode) it joins the thread directly. Otherwise it shows a modal
 * progress dialog, which also acts as the items' console, while a 250 ms Swing timer closes the
 * dialog once the thread has died. The caller and the thread share the fields dialog,
 * processThread and processThreadError, plus a one-slot result array; processThreadError is preset
 * to an interruption message and cleared only when every item completes.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.Console;
import com.obdelio.util.ConsoleCapture;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Log;
import com.obdelio.util.StoppableThread;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.macro.MacroCommandUtil;
import com.obdelio.xmleditapp.vdrive.Drives;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.Timer;

public final class ProcessCommand extends CommandBase implements ActionListener
{
	/**
	 * Executed in array order; the constructor binds each item back to this command so items can
	 * read the configuration URL and debug flag.
	 */
	private ProcessCommandItem[] items;
	private boolean showProgress;
	private URL configURL;
	private boolean debug;
	private Info info;

	public static class Info
	{
		public String usage; // or null
	}

	public ProcessCommand(ProcessCommandItem[] items, boolean showProgress, 
		URL configURL, boolean debug, Info info)
	{
		super(false, true);

		this.items = items;
		this.showProgress = showProgress;
		this.configURL = configURL;
		this.debug = debug;
		this.info = info;

		// An item object placed in two commands points to whichever command was constructed last.
		for (ProcessCommandItem item : items) {
			item.setProcessCommand(this);
		}
	}

	/**
	 * Copies the array element by element through each item's own copy(); if any item returns null
	 * the whole copy returns null, while the other settings, info included, are passed as the same
	 * references.
	 */
	public ProcessCommand copy()
	{
		ProcessCommandItem[] copiedItems = items.clone();
		for (int i = 0, n = copiedItems.length; i < n; ++i){
			copiedItems[i] = copiedItems[i].copy();
			if (copiedItems[i] == null){
				return null;
			}
		}
		return new ProcessCommand(
			copiedItems, showProgress, configURL, debug, info);
	}

	public ProcessCommandItem[] getItems()
	{ return items; }

	public boolean isShowingProgress()
	{ return showProgress; }

	public URL getConfigurationURL()
	{ return configURL; }

	public void setDebug(boolean debug)
	{ this.debug = debug; }

	public boolean getDebug() 
	{ return debug; }

	public Info getInfo()
	{ return info; }

	// -----------------------------------------------------------------------

	public boolean prepare(DocumentView view,
		String arguments, int x, int y)
	{
		// Only the presence of a document is checked; arguments and coordinates are ignored here.
		Document doc = view.getDocument();
		if (doc == null){
			return false;
		}
		return true;
	}

	public CommandResult doExecute(DocumentView view, 
		String arguments, int x, int y)
	{
		String[] args;
		String allArgs;
		// A null argument string yields an empty word list and an empty whole string; otherwise
		// the words feed positional substitution and the whole string feeds all-arguments
		// substitution.
		if (arguments == null){
			args = StringUtil.EMPTY_LIST;
			allArgs = "";
		} else {
			args = StringUtil.splitArguments(arguments);
			allArgs = arguments;
		}

		// The view's console is used only when the dialog parent is null; otherwise the progress
		// dialog becomes the items' console.
		CommandResult res = doExecute(view.getDocument(), args,
			allArgs, view.getDialogParent(),
			view.getCommandEnv().getConsole());
		// Only success is reported in the status bar; failures are reported by the overload below.
		if (CommandResult.isDone(res)){
			view.showStatus(Msg.msg("commandExecutionSuccessful"));
		}
		return res;
	}

	/**
	 * Returns FAILED, a failed result carrying a message in batch mode, or done with the last
	 * non-null value any item returned.
	 */
	public CommandResult doExecute(Document doc, 
		String[] args, String allArgs, Component dialogParent, Console console)
	{
		// Pending edits are committed before any item reads the document, and before the working
		// directory is made, so that a failed commit leaves none behind.
		if (!SendDocumentEvent.commitChanges(doc)){
			return CommandResult.FAILED;
		}

		File workingDir;
		try {
			workingDir = createWorkDir();
		} catch (IOException e){
			String msg = Msg.msg("commandExecutionFailed", 
				ThrowableUtil.reason(e));
			if (dialogParent == null){
				// batch
				return CommandResult.failed(msg);
			}
			Alert.showError(dialogParent, msg);
			return CommandResult.FAILED;
		}

		String logName = Msg.msg("commandExecution");
	
		// Cleared so the named log holds only this run's messages; the dialogs mirror console
		// messages into it.
		Log log = Log.getLog(logName);
		log.clear();

		// One-slot holder written by the worker; each item returning non-null overwrites it, so
		// the last such value wins.
		Object[] result = new Object[1];
		String feedback = null;

		if (dialogParent == null){
			// batch
			dialog = null;

			startProcessThread(doc, args, allArgs, workingDir, console, result);

			try {
				// If the wait is interrupted, execution goes on and the preset interruption
				// message is reported unless the worker has already cleared or replaced it.
				processThread.join();
			} catch (InterruptedException e){
				/*ignored*/
			}
		} else {
			// With showProgress a visible dialog lists messages and offers cancel; otherwise a 1x1
			// undecorated modal dialog only blocks input while collecting messages.
			if (showProgress){
				dialog = new ProcessCommandDialog(dialogParent);
			} else {
				dialog = new ProcessCommandDialogBase(dialogParent);
			}
			dialog.setMessageLog(logName);

			// begin and end bracket the run, with end in finally so it happens even if starting
			// the thread or showing the dialog throws.
			ConsoleCapture cc = new ConsoleCapture(dialog);
			cc.begin();
			Timer timer;
			try {
				// The thread is started before the timer so that actionPerformed finds
				// processThread and dialog already set.
				startProcessThread(doc, args, allArgs, workingDir, dialog, result);

				/* Timer used to check if processing is complete.
				*/
				timer = new Timer(250, this);
				timer.setRepeats(true);
				timer.setCoalesce(true);
				timer.start();

				// Blocks until actionPerformed hides the modal dialog, then returns the messages
				// collected during the run.
				feedback = dialog.showProgress(processThread);
			} finally {
				cc.end();
			}

			// Stopped before dialog and processThread are cleared, as actionPerformed dereferences
			// both.
			timer.stop();

			dialog = null;
		}
		processThread = null;

		// In debug mode the working directory is kept on disk; deletion errors are ignored.
		if (!debug){
			try {
				FileUtil.deleteDir(workingDir);
			} catch (IOException e){
				// ignored
			}
		}

		// Non-null when an item failed or the thread stopped early; it is reset so the next run
		// starts clean, and interactive mode shows the collected messages with it as plain text.
		if (processThreadError != null){
			String msg = processThreadError;
			processThreadError = null;

			if (dialogParent == null){
				// batch
				return CommandResult.failed(msg);
			}

			Alert.showError(dialogParent, msg, feedback,
				/*plainText*/ true, 20, 60);
			return CommandResult.FAILED;
		}

		return CommandResult.done(result[0]);
	}

	/**
	 * Any failure, checked or not, is wrapped in an IOException with a localized message; the new
	 * temporary directory is returned in canonical form.
	 */
	private static final File createWorkDir()
		throws IOException
	{
		File dir;
		try {
			dir = FileUtil.createTempDirectory("xxe", null);
			return dir.getCanonicalFile();
		} catch (Exception e){
			throw new IOException(Msg.msg("cannotCreateWorkDir", 
				ThrowableUtil.reason(e)));
		}
	}

	/**
	 * State shared by doExecute, the worker thread and the timer callback; dialog and
	 * processThread are cleared after each run.
	 */
	private ProcessCommandDialogBase dialog;
	private StoppableThread processThread;
	private String processThreadError;

	private void startProcessThread(
		final Document doc, final String[] args, final String allArgs, 
		final File workingDir, final Console console, final Object[] result)
	{
		Drives.clearCaches();

		// Variable values are computed once per run from the document, working directory and
		// configuration URL, and passed to every item.
		final String[] variables = new String[MacroCommandUtil.VAR_NAMES.length];
		MacroCommandUtil.setVariables(doc, workingDir, configURL, variables);

		// Preset so that any exit other than completing every item, such as a stop request,
		// reports interruption; run() clears it only at the end.
		processThreadError = Msg.msg("commandExecutionInterrupted");
		processThread = new StoppableThread("ProcessThread")
		{
			@Override
			public void run()
			{
				for (ProcessCommandItem item : items){
					// Stop requests are checked between items, so cancellation takes effect at
					// item boundaries and does not interrupt an item in progress from here.
					Thread.yield();
					if (StoppableThread.stopIsRequested()){
						return; // and leave processThreadError
					}

					Object res = null;
					try {
						res = item.execute(
							doc, workingDir, args, allArgs, variables, console);
					} catch (ProcessCommandItemException e){
						processThreadError = Msg.msg("commandExecutionFailed", 
							ThrowableUtil.reason(e));
						return;
					} catch (Throwable t){
						processThreadError = Msg.msg("commandExecutionFailed", 
							ThrowableUtil.detailedReason(t));
						return;
					}
					if (res != null){
						result[0] = res;
					}
				}

				// Success
				processThreadError = null;
			}
		};
		// Items and the libraries they call that look classes up through the context class loader
		// see this class's loader.
		processThread.setContextClassLoader(getClass().getClassLoader());
		processThread.start();
	}

	/**
	 * Timer callback: once the worker is no longer alive it hides and disposes the modal dialog,
	 * which makes showProgress return in doExecute; isShowing keeps it from acting before the
	 * dialog appears.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		if (!processThread.isAlive() && dialog.isShowing()){
			dialog.setVisible(false);
			dialog.dispose();
		}
	}
}
