/*
 * Shows a modal progress window with a wait icon, a scrolling message area and a Cancel button,
 * and serves as the console of a running process thread. showProgress records the thread, shows
 * the dialog, blocks until something hides it, then returns the text gathered in the message area.
 * Cancel, Escape and the window close box all go through cancel(). cancel() requests a stop, then
 * every 10 seconds asks the user whether to kill the thread, until the user agrees. Worker
 * messages are appended on the Swing event thread and mirrored to the named log when one is set.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.Log;
import com.obdelio.util.StoppableThread;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ProcessCommandDialog extends ProcessCommandDialogBase
	implements ActionListener
{
	private JTextArea messages;
	private JButton cancelButton;

	private StoppableThread processThread = null;
	private Timer killTimer = null;

	public ProcessCommandDialog(Component parent)
	{
		super(parent);
		// Undoes the base class's undecorated 1x1 setup; pack() then sizes the window to its
		// content.
		setUndecorated(false);
		// The close box does not hide the window; the listener below turns it into a cancel
		// request, and the dialog disappears only when ProcessCommand's timer sees the thread has
		// ended.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				cancel();
			}
		});

		JPanel pane = (JPanel) getContentPane();
		pane.setLayout(new GridBagLayout());

		// ESCAPE key 
		pane.registerKeyboardAction(this, "cancel", 
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		// Row 0 holds icon and label, row 1 the message area spanning both columns and taking all
		// extra space, row 2 the centered Cancel button.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets.top = 5;
		gbc.insets.left = 5;
		gbc.anchor = GridBagConstraints.WEST;

		JLabel icon = new JLabel(new IconResource(ProcessCommandDialog.class, 
			"wait.png"));
		gbc.gridx = 0; gbc.gridy = 0;
		pane.add(icon, DialogUtil.px(gbc));

		JLabel label = new JLabel(Msg.msg("executingCommand2"));
		gbc.gridx++;
		gbc.insets.right = 5;
		pane.add(label, DialogUtil.px(gbc));

		// Read-only, word-wrapped area whose whole text is returned by showProgress as the run's
		// feedback.
		messages = new JTextArea(20, 70);
		messages.setFont(
			AWTUtil.pxDeriveFont(messages.getFont(), Font.PLAIN, -1));
		messages.setEditable(false);
		messages.setLineWrap(true);
		messages.setWrapStyleWord(true);
		messages.setBackground(Color.white);
		messages.setForeground(Color.black);

		JScrollPane sp = DialogUtil.createScrollPane(messages);
		gbc.gridx = 0; gbc.gridy++;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		pane.add(sp, DialogUtil.px(gbc));

		cancelButton = new JButton();
		DialogUtil.setCancelText(cancelButton);
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);

		gbc.gridy++;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.insets.top = 20;
		gbc.insets.bottom = 5;
		gbc.anchor = GridBagConstraints.CENTER;
		pane.add(cancelButton, DialogUtil.px(gbc));

		pack();

		setResizable(true);
	}

	/**
	 * Resets the kill timer, text and Cancel button so the dialog can be reused; setVisible(true)
	 * blocks because the dialog is modal, and afterwards any pending kill timer is stopped so it
	 * cannot prompt after the run.
	 */
	public String showProgress(StoppableThread processThread)
	{
		this.processThread = processThread;
		killTimer = null;

		messages.setText(""); // clear old messages, _if any_
		cancelButton.setEnabled(true);

		pack();
		setLocationRelativeTo(dialogAnchor);
		setVisible(true);

		if (killTimer != null){
			killTimer.stop();
			killTimer = null;
		}
		this.processThread = null;

		return this.messages.getText();
	}

	public void actionPerformed(ActionEvent evt)
	{ cancel(); }

	/**
	 * Repeated calls request a stop again, but the cancel message and the kill timer are created
	 * only once per showProgress.
	 */
	private void cancel()
	{
		processThread.requestStop();
		if (cancelButton.isEnabled()){
			cancelButton.setEnabled(false);

			String msg = Msg.msg("tryingToCancel");
			messages.append(msg + "\n");
			if (messageLog != null){
				Log.getLog(messageLog).log(Log.Level.INFO, msg);
			}
		}

		// Start the kill timer, unless already started
		if (killTimer == null){
			// Fires every 10 s; each time the user declines, the question returns 10 s later, and
			// on approval the thread is killed and the timer discarded.
			killTimer = new Timer(10000, new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					if (Alert.approve(ProcessCommandDialog.this, 
						    Msg.msg("killProcessThread"))){
						processThread.kill();
						killTimer.stop();
						killTimer = null;
					}
				}
			});
			killTimer.setRepeats(true);
			killTimer.setCoalesce(true);
			killTimer.start();
		}
	}

	/**
	 * Called from the worker; invokeAndWait holds the worker until the text area is updated on the
	 * event thread, keeping messages in order, and any exception is ignored.
	 */
	public void showMessage(final String message, final MessageType messageType)
	{
		try {
			SwingUtilities.invokeAndWait(new Runnable(){
				public void run(){
					messages.append(message + "\n");
					if (messageLog != null){
						Log.getLog(messageLog).log(
							toLogLevel(messageType), message);
					}
				}
			});
		} catch (Exception e){
			// ignored
		}
	}
}
