/*
 * Preferences sheet "new" holding one checkbox, stored as the boolean preference
 * copyDocumentTemplate and false when unset. fillPane loads the checkbox and validatePane writes
 * it back and always accepts. createPane must run first, because it builds the checkbox that the
 * other methods use.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;

public class NewOptions extends PreferencesSheet {
    private JCheckBox copyDocumentTemplate;

    public NewOptions() {
	super("new", Msg.msg("new.title"));
    }

    protected PreferencesSheetPane createPane() {
	PreferencesSheetPane pane = 
		new PreferencesSheetPane(new GridBagLayout());
	GridBagConstraints constraints = new GridBagConstraints();
	// Insets are 5 on every side for this single row; DialogUtil.px scales the constraints.
	constraints.insets.top = 5;
	constraints.insets.left = 5;
	constraints.insets.right = 5;
	constraints.anchor = GridBagConstraints.WEST;

	copyDocumentTemplate = new JCheckBox(
		Msg.msg("new.copyDocumentTemplate"));
	constraints.gridx = 0;
	constraints.gridy = 0;
	constraints.insets.bottom = 5;
	pane.add(copyDocumentTemplate, DialogUtil.px(constraints));
	
	return pane;
    }

    public void focusPane() {
	copyDocumentTemplate.requestFocus();
    }

    public void fillPane(Preferences preferences) {
	copyDocumentTemplate.setSelected(preferences.getBoolean(
				"copyDocumentTemplate", false));
    }

    public boolean validatePane(Preferences preferences) {
	preferences.putBoolean("copyDocumentTemplate",
			copyDocumentTemplate.isSelected());
	return true;
    }
}
