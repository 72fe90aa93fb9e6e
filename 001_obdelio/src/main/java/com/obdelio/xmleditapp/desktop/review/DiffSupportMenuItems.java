/*
 * Adds three mutually exclusive menu choices for the active document's diff support: off, serial
 * numbers on, and revisions. actionPerformed applies the chosen mode to the document.
 * activeEditorChanged syncs the choices to the active document's state and enables them only when
 * its root element is editable. All three items share one action command and report to this
 * listener.
 */
package com.obdelio.xmleditapp.desktop.review;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.diff.DiffSupport;
import com.obdelio.xmleditapp.desktop.AppMenuItems;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

public final class DiffSupportMenuItems extends AppMenuItems
	implements ActionListener
{
	@Override
	public void initMenu(JMenu menu, CommandEnv env)
	{
		super.initMenu(menu, env);
		String label;

		label = Msg.msg("diffSupport.off");
		offToggle = new JRadioButtonMenuItem(DialogUtil.buttonLabel(label));
		DialogUtil.setMnemonic(offToggle, label);
		offToggle.addActionListener(this);
		offToggle.setActionCommand("toggleDiffSupport");
		menu.add(offToggle);
		
		label = Msg.msg("diffSupport.on");
		onToggle = new JRadioButtonMenuItem(DialogUtil.buttonLabel(label));
		DialogUtil.setMnemonic(onToggle, label);
		onToggle.addActionListener(this);
		onToggle.setActionCommand("toggleDiffSupport");
		menu.add(onToggle);

		label = Msg.msg("diffSupport.revisions");
		revisionsToggle = new JRadioButtonMenuItem(DialogUtil.buttonLabel(label));
		DialogUtil.setMnemonic(revisionsToggle, label);
		revisionsToggle.addActionListener(this);
		revisionsToggle.setActionCommand("toggleDiffSupport");
		menu.add(revisionsToggle);

		toggles = new ButtonGroup();
		toggles.add(offToggle);
		toggles.add(onToggle);
		toggles.add(revisionsToggle);

		// Off is the initial choice until activeEditorChanged reads a document's actual state.
		offToggle.setSelected(true);
	}

	/**
	 * Runs after Swing has updated the group, so the item now selected is the one the user chose.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Document document = null;

		DocumentView docView = app.getActiveXMLDocumentView();
		if (docView != null) {
			document = docView.getDocument();
		}

		if (document == null) {
			return;
		}

		if ("toggleDiffSupport".equals(e.getActionCommand())) {
			if (offToggle.isSelected()) {
				DiffSupport.removeSerialNumbers(document);
			} else if (onToggle.isSelected()) {
				// Turning numbering on first removes any revisions, so switching from revisions to
				// on leaves only serial numbers.
				DiffSupport.removeRevisions(document);
				DiffSupport.addSerialNumbers(document);
			} else if (revisionsToggle.isSelected()) {
				DiffSupport.addRevisions(document);
			}
		}
	}

	/**
	 * Calling setSelected does not fire an ActionEvent, so syncing the choices here never calls
	 * actionPerformed. Revisions take priority over serial numbers when a document has both.
	 */
	public void activeEditorChanged()
	{
		Document document = null;

		DocumentView docView = app.getActiveXMLDocumentView();
		if (docView != null) {
			document = docView.getDocument();
		}

		boolean b;

		// With no XML document active, all three items are disabled and Off is shown.
		if (document == null) {
			b = false;

			offToggle.setSelected(true);
			onToggle.setSelected(false);
			revisionsToggle.setSelected(false);
		} else {
			b = document.getRootElement().isEditable();

			if (DiffSupport.hasRevisions(document)) {
				revisionsToggle.setSelected(true);
			} else if (DiffSupport.hasSerialNumbers(document)) {
				onToggle.setSelected(true);
			} else {
				offToggle.setSelected(true);
			}
		}

		offToggle.setEnabled(b);
		onToggle.setEnabled(b);
		revisionsToggle.setEnabled(b);
	}

	private ButtonGroup toggles;
	private JRadioButtonMenuItem offToggle;
	private JRadioButtonMenuItem onToggle;
	private JRadioButtonMenuItem revisionsToggle;
}
