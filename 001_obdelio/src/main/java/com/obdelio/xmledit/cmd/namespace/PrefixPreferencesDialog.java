/*
 * Wraps a PrefixPreferencesEditor in a dialog and reports whether the preferences were changed.
 * The constructor registers the dialog as the editor's listener, edit loads the preferences, shows
 * the dialog and returns the flag set by prefixPreferencesEdited, and createForm hands the editor
 * to DialogBase as the dialog's content.
 */
package com.obdelio.xmledit.cmd.namespace;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.xml.name.PrefixPreferences;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;

public class PrefixPreferencesDialog
    extends DialogBase
    implements PrefixPreferencesEditorListener
{
    private PrefixPreferencesEditor editor;
    /**
     * Cleared by each edit call and set by the listener callback; it is the value edit returns.
     */
    private boolean modified;

    public PrefixPreferencesDialog(Component dialogAnchor, String title) {
	// The shortest constructor makes the dialog resizable and gives it a fresh editor.
	this(dialogAnchor, title, true, new PrefixPreferencesEditor());
    }

    public PrefixPreferencesDialog(Component dialogAnchor, String title,
	boolean resizable)
    {
	this(dialogAnchor, title, resizable, new PrefixPreferencesEditor());
    }

    public PrefixPreferencesDialog(Component dialogAnchor, String title,
	boolean resizable, PrefixPreferencesEditor editor)
    {
	super(dialogAnchor, title, true);

	this.editor = editor;
	editor.addPrefixPreferencesEditorListener(this);

	// Dialog flags passed to initialize().
	int flags = 47;
	// RESIZABLE is added to the base flags only when requested.
	if (resizable) {
	    flags |= RESIZABLE;
	}
	initialize(dialogAnchor, flags);
    }

    protected Component createForm() {
	return editor;
    }

    // -----------------------------------------------------------------------
    // edit
    // -----------------------------------------------------------------------

    public PrefixPreferencesEditor getEditor() {
	return editor;
    }

    public boolean edit(PrefixPreferences prefs) {
	editor.setPrefixPreferences(prefs);
	// The editor's apply button becomes the root pane's default button, so Enter in the dialog
	// triggers it.
	getRootPane().setDefaultButton((JButton) editor.getComponentById(
	    PrefixPreferencesEditor.ComponentId.APPLY_BUTTON));

	pack();
	setLocationRelativeTo(dialogAnchor);
	((JTable) editor.getComponentById(
	    PrefixPreferencesEditor.ComponentId.TABLE)).requestFocus();

	// Cleared before showing so that a value from an earlier edit is not returned.
	modified = false;
	setVisible(true);

	return modified;
    }

    public void close() {
	setVisible(false);
	dispose();
    }

    // -----------------------------------------------------------------------
    // PrefixPreferencesEditorListener
    // -----------------------------------------------------------------------

    public void prefixPreferencesEdited(PrefixPreferencesEditorEvent event) {
	// Any event except CANCELED counts as a change.
	if (event.type != PrefixPreferencesEditorEvent.Type.CANCELED) {
	    modified = true;
	}
    }
}
