/*
 * Provides a bare modal dialog that acts as a Console for a process thread. It is undecorated, 1x1
 * and placed at the origin, so showing it blocks the caller and user input with no visible
 * content. While it is shown, showProgress collects every message into a buffer and returns them
 * as newline-terminated lines. When setMessageLog has been called, messages also go to that named
 * Log.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.Console;
import com.obdelio.util.Log;
import com.obdelio.util.StoppableThread;

import java.awt.Component;
import java.awt.Dialog;

import javax.swing.JDialog;

public class ProcessCommandDialogBase extends JDialog 
	implements Console
{
	protected Component parentComponent;
	protected Component dialogAnchor;
	protected String messageLog = null;
	/**
	 * Non-null only while showProgress runs; a message arriving outside that span hits the null
	 * buffer and is dropped, log entry included, by the catch in showMessage.
	 */
	private StringBuilder feedbackMessages = null;

	public ProcessCommandDialogBase(Component parent)
	{
		// DEFAULT_MODALITY_TYPE makes setVisible(true) block the caller until the dialog is
		// hidden.
		super(DialogUtil.getDialogOwner(parent), Msg.msg("executingCommand"), 
			Dialog.DEFAULT_MODALITY_TYPE);

		parentComponent = parent;
		dialogAnchor = DialogUtil.getDialogAnchor(parent);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		setUndecorated(true);
		setSize(1, 1);
	}

	public void setMessageLog(String messageLog)
	{
		this.messageLog = messageLog;
	}

	public String getMessageLog()
	{
		return messageLog;
	}

	/* Shows this modal dialog until it is hidden and returns the messages
	   received in the meantime.
	*/
	public String showProgress(StoppableThread processThread)
	{
		feedbackMessages = new StringBuilder();

		setLocation(0, 0);
		setVisible(true);

		String lines = feedbackMessages.toString();
		feedbackMessages = null;
		return lines;
	}

	// Console
	// -----------------------------------------------------------------------

	public void showMessage(String message, MessageType messageType)
	{
		try {
			feedbackMessages.append(message);
			feedbackMessages.append('\n');

			if (messageLog != null){
				Log.getLog(messageLog).log(toLogLevel(messageType), message);
			}
		} catch (Exception e){
			// ignored
		}
	}

	/**
	 * Maps console message types to log levels, with ERROR also covering any unlisted type.
	 */
	protected static final Log.Level toLogLevel(MessageType messageType)
	{
		Log.Level level;

		switch (messageType) {
		case WARNING:
			level = Log.Level.WARNING;
			break;
		case INFO:
			level = Log.Level.INFO;
			break;
		case VERBOSE:
			level = Log.Level.VERBOSE;
			break;
		case DEBUG:
			level = Log.Level.DEBUG;
			break;
		case ERROR:
		default:
			level = Log.Level.ERROR;
			break;
		}

		return level;
	}
}
