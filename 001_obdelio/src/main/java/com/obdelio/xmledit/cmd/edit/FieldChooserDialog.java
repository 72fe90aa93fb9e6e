/*
 * Wraps a FieldChooser in a modal dialog whose chooseField returns the choice picked in it. The
 * dialog is a listener of its chooser. A selection or cancel in the chooser, Escape, and closing
 * the window all go through done, which stores the result and hides the dialog. Hiding ends the
 * blocking setVisible(true) in chooseField. result is reset at the start of each call.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.doc.Element;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Modal chooser. chooseField() blocks until the dialog is closed and returns null on Escape or on
 * closing the window. A caller that reuses the FieldChooser removes this dialog from its listeners
 * afterwards.
 */
public class FieldChooserDialog extends JDialog
    implements ActionListener, FieldChooserListener {
    private Component dialogAnchor;
    private FieldChooser fieldChooser;
    private FieldChoice result = null;

    public FieldChooserDialog(Component parent, String title) {
        this(parent, title, new FieldChooser());
    }

    public FieldChooserDialog(Component parent, String title,
                              FieldChooser fieldChooser) {
        // The owner and the anchor used for positioning are both derived from parent; the modality
        // makes setVisible(true) in chooseField block until done hides the dialog.
        super(DialogUtil.getDialogOwner(parent), title,
              Dialog.DEFAULT_MODALITY_TYPE);
        this.dialogAnchor = DialogUtil.getDialogAnchor(parent);

        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                done(null);
            }
        });

        this.fieldChooser = fieldChooser;
        // A padding border is added only when the chooser has no border of its own.
        if (fieldChooser.getBorder() == null) {
            fieldChooser.setBorder(DialogUtil.pxEmptyBorder(3, 3, 3, 3));
        }
        fieldChooser.addFieldChooserListener(this);
        this.setContentPane(fieldChooser);

        // Escape anywhere inside the chooser sends "cancel" to actionPerformed, which closes the
        // dialog with a null result.
        fieldChooser.registerKeyboardAction(
            this, "cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        pack();
        this.setResizable(true);
    }

    public void fieldSelected(FieldChooserEvent evt) {
        done(evt.choice);
    }

    public void actionPerformed(ActionEvent evt) {
        done(null);
    }

    /**
     * Hiding the modal dialog returns control to chooseField, which then reads result.
     */
    private void done(FieldChoice result) {
        this.result = result;
        this.setVisible(false);
        this.dispose();
    }

    /**
     * Shows choices, listed for context, and returns the one chosen by the user, or null.
     */
    public FieldChoice chooseField(FieldChoice[] choices, Element context) {
        result = null;
        fieldChooser.fillForm(choices, context);

        // Set on each call, so Enter presses the chooser's OK button.
        this.getRootPane().setDefaultButton(fieldChooser.getOKButton());
        pack();
        setLocationRelativeTo(dialogAnchor);
        // Focus is requested before the blocking setVisible, so typing goes to the entry.
        fieldChooser.getTextField().requestFocus();

        setVisible(true);

        return result;
    }
}
