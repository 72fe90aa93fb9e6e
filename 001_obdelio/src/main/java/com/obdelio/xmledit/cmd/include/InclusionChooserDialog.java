/*
 * Modal dialog whose content pane is an InclusionChooser. chooseInclusion fills the chooser's form
 * and then blocks in setVisible(true) until done() runs. That happens on a chooser selection, on
 * Escape, or on the window closing, and only a selection stores a non-null result. The dialog
 * registers itself as a chooser listener in its constructor, so a caller that reuses the chooser
 * must remove that listener afterwards.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.load.SimpleInclusionScheme;
import com.obdelio.xmledit.edit.CommandEnv;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class InclusionChooserDialog
    extends JDialog
    implements ActionListener,
	       InclusionChooserListener
{
    private Component parentComponent;
    private Component dialogAnchor;
    private InclusionChooser inclusionChooser;
    private InclusionChoice result = null;

    public InclusionChooserDialog(Component parent, String title) {
	this(parent, title, new InclusionChooser(15, 20, new CommandEnv()));
    }

    public InclusionChooserDialog(Component parent, String title,
				  InclusionChooser inclusionChooser) {
	// The default modality type makes setVisible(true) in chooseInclusion block until the dialog
	// is hidden.
	super(DialogUtil.getDialogOwner(parent), title,
	      Dialog.DEFAULT_MODALITY_TYPE);
	this.parentComponent = parent;
	this.dialogAnchor = DialogUtil.getDialogAnchor(parent);

	this.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent evt) {
		    done(null);
		}
	    });

	this.inclusionChooser = inclusionChooser;
	// A border is added only when none exists, because a reused chooser already carries one from
	// an earlier dialog.
	if (inclusionChooser.getBorder() == null) {
	    inclusionChooser.setBorder
		(DialogUtil.pxEmptyBorder(3, 3, 3, 3));
	}
	inclusionChooser.addInclusionChooserListener(this);
	this.setContentPane(inclusionChooser);

	// Escape sends an action event to actionPerformed, which cancels with a null result.
	inclusionChooser.registerKeyboardAction
	    (this, "cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
	     JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	pack();

	this.setResizable(true);
    }

    public void inclusionSelected(InclusionChooserEvent evt) {
	done(evt.choice);
    }

    public void actionPerformed(ActionEvent evt) {
	done(null);
    }

    /**
     * Stores the result before hiding, so the blocked chooseInclusion call returns it once
     * setVisible(true) comes back.
     */
    private void done(InclusionChoice result) {
	this.result = result;
	this.setVisible(false);
	this.dispose();
    }

    public InclusionChoice chooseInclusion(URL sourceURL,
					   SimpleInclusionScheme[] schemes,
					   InclusionChooser.IncludableFilter f) {
	inclusionChooser.fillForm(sourceURL, schemes, f);
	
	// Default button, size and focus are set on every call because fillForm can change the
	// chooser's content.
	this.getRootPane().setDefaultButton(inclusionChooser.getOKButton());
	pack();
	setLocationRelativeTo(dialogAnchor);
	inclusionChooser.getTextField().requestFocus();

	setVisible(true);

	return result;
    }
}
