package com.obdelio.xmleditapp.desktop.edit;

import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.AppAction;

import javax.swing.JTextField;

public final class EditAttributeAction extends AppAction
{
    @Override 
    public void doIt() {
	// doIt() may be reached while the action is disabled.
	if (!isEnabled())
	    return;

	EditAttributePane pane = 
	    (EditAttributePane) app.ensurePartIsVisible("editAttributePane");

	// "never" turns auto-selection off and "required" limits it to required attributes. Any other
	// value, including the default, lets any attribute be selected.
	String when = app.getPreferences().
	    getString("autoSelectAttribute", "placeholder");
	boolean selected = false;

	if (!"never".equals(when)) {
	    boolean requiredAttributesOnly = "required".equals(when);
	    selected = pane.autoSelectAttribute(requiredAttributesOnly);

	    if (selected) {
		// Select the attribute's value and move the focus to the
		// attribute-value text field for fast editing.

		JTextField f = pane.getValueTextField();
		f.selectAll();
		f.requestFocus();
	    }
	}

	// Fallback when nothing was auto-selected, including the "never" case.
	if (!selected) {
	    // Move the focus to the attribute-name text field.
	    pane.getNameTextField().requestFocus();
	}
    }

    @Override 
    public void updateEnabled() {
	DocumentView view = app.getActiveXMLDocumentView();
	setEnabled(view != null); 
    }
}
