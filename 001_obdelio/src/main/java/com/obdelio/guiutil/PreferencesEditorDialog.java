/*
 * Shows a PreferencesEditor with OK and Cancel buttons in a dialog owned by the window of the
 * given component. edit() hands the preferences to the editor, sizes and centers the dialog, then
 * shows it. ok() hides the dialog only when the editor's endEdit() returns true. cancel(), the
 * Cancel button and the window's close box all just hide the dialog.
 */
package com.obdelio.guiutil;

import com.obdelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * A dialog box containing a {@link PreferencesEditor} and OK/Cancel
 * buttons.
 */
public class PreferencesEditorDialog extends JDialog {
    private final PreferencesEditor preferencesEditor;
    private final Component owner;

    public PreferencesEditorDialog(Component owner, String title,
                                   boolean modal) {
        // A component that is not itself a Window gets its window ancestor as the owner; modal
        // selects the default modality type, and otherwise the dialog is modeless.
        super((owner instanceof Window)? (Window) owner :
              SwingUtilities.getWindowAncestor(owner), title,
              modal? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);
        // Kept so that edit() can center the dialog on this component rather than on its whole
        // window.
        this.owner = owner;

        preferencesEditor = new PreferencesEditor();

        JButton okButton = new JButton(buttonText("OptionPane.okButtonText", "OK"));
        okButton.addActionListener(e -> ok());
        JButton cancelButton =
            new JButton(buttonText("OptionPane.cancelButtonText", "Cancel"));
        cancelButton.addActionListener(e -> cancel());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttons.add(okButton);
        buttons.add(cancelButton);

        getContentPane().add(preferencesEditor, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter anywhere in the dialog runs ok(), so validation also applies to keyboard
        // confirmation.
        getRootPane().setDefaultButton(okButton);

        // With the close box doing nothing by itself, closing goes through the listener and so
        // through cancel().
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
    }

    private static String buttonText(String key, String fallback) {
        String text = UIManager.getString(key);
        return (text != null)? text : fallback;
    }

    public PreferencesEditor getPreferencesEditor() {
        return preferencesEditor;
    }

    /**
     * Displays the dialog to let the user edit the specified preferences.
     * Clicking OK notifies the listeners of the editor of the changes.
     */
    public void edit(Preferences prefs) {
        preferencesEditor.beginEdit(prefs);
        pack();
        setLocationRelativeTo(owner);
        // setVisible comes last: for a modal dialog it blocks until the dialog is hidden by ok()
        // or cancel().
        setVisible(true);
    }

    public void ok() {
        // On false the dialog stays open so the user can correct the values.
        if (preferencesEditor.endEdit()) {
            setVisible(false);
        }
    }

    public void cancel() {
        setVisible(false);
    }
}
