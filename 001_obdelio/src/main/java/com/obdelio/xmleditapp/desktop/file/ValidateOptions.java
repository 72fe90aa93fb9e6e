/*
 * Sheet for the validation preferences. filterDuplicateIDs is stored as a plain boolean.
 * autoShowValidityPane and forSevereErrors together encode one string preference naming a
 * Diagnostic.Severity. Unchecked stores "NONE", checked with the sub-option stores
 * "SEMANTIC_ERROR", and checked without it stores "INVALID_REFERENCE". fillPane decodes the string
 * back into the pair, and the toggle keeps the sub-option enabled only while its parent is
 * checked.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;
import com.obdelio.xml.validate.Diagnostic;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class ValidateOptions extends PreferencesSheet
{
	private JCheckBox filterDuplicateIDs;
	private JCheckBox autoShowValidityPane;
	private JCheckBox forSevereErrors;

	public ValidateOptions()
	{
		super("validate", Msg.msg("valid.title"));
	}

	@Override protected PreferencesSheetPane createPane()
	{
		PreferencesSheetPane pane = new PreferencesSheetPane(
			new GridBagLayout());

		GridBagConstraints gridC = new GridBagConstraints();
		gridC.insets.top = 5;
		gridC.insets.left = 5;
		gridC.insets.right = 5;
		gridC.anchor = GridBagConstraints.WEST;

		filterDuplicateIDs = new JCheckBox(Msg.msg("valid.filterDuplicateIDs"));
		gridC.gridx = 0;
		gridC.gridy = 0;
		pane.add(filterDuplicateIDs, DialogUtil.px(gridC));

		autoShowValidityPane =
			new JCheckBox(Msg.msg("valid.autoShowValidityPane"));
		gridC.gridy++;
		gridC.insets.top = 20;
		pane.add(autoShowValidityPane, DialogUtil.px(gridC));

		forSevereErrors =
			new JCheckBox(Msg.msg("valid.forSevereErrors"));
		gridC.gridy++;
		gridC.insets.top = 5;
		// The larger left inset indents the sub-option beneath the box it depends on.
		gridC.insets.left = 25;
		gridC.insets.bottom = 5;
		pane.add(forSevereErrors, DialogUtil.px(gridC));

		// The listener runs only for user clicks; fillPane calls the toggle itself because
		// setSelected fires no action event.
		autoShowValidityPane.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent evt) { 
				toggleAlwaysShowValidityPane();
			}
		});

		return pane;
	}

	public void toggleAlwaysShowValidityPane()
	{
		boolean b = autoShowValidityPane.isSelected();
		forSevereErrors.setEnabled(b);
	}

	@Override public void focusPane()
	{
		filterDuplicateIDs.requestFocus();
	}

	@Override public void fillPane(Preferences prefs) 
	{
		filterDuplicateIDs.setSelected(
			prefs.getBoolean("filterDuplicateIDs", true));

		String auto = prefs.getString("autoShowValidityPane",
			"SEMANTIC_ERROR");

		Diagnostic.Severity severity = null;

		try {
			// An unknown or malformed stored string makes valueOf throw; the catch leaves severity
			// null, which is then handled like NONE.
			severity = Diagnostic.Severity.valueOf(auto);
		} catch (Exception e) {
			// Do nothing.
		}

		int importance = 0;
		
		if (severity != null && severity != Diagnostic.Severity.NONE) {
			autoShowValidityPane.setSelected(true);
			importance = severity.getImportance();
			// The sub-option is checked when the stored severity is at least as important as
			// SEMANTIC_ERROR; the default "SEMANTIC_ERROR" is equal to it and so checks the box.
			forSevereErrors.setSelected(
				importance >= Diagnostic.Severity.SEMANTIC_ERROR.getImportance());
		} else {
			autoShowValidityPane.setSelected(false);
			forSevereErrors.setSelected(false);
		}

		toggleAlwaysShowValidityPane();
	}

	@Override public boolean validatePane(Preferences prefs)
	{
		prefs.putBoolean("filterDuplicateIDs",
			filterDuplicateIDs.isSelected());

		if (autoShowValidityPane.isSelected()) {
			// forSevereErrors may still be checked while disabled; its state is read only when the
			// parent box is selected.
			boolean b = forSevereErrors.isSelected();
			if (b) {
				prefs.putString("autoShowValidityPane",
					"SEMANTIC_ERROR");
			} else {
				prefs.putString("autoShowValidityPane",
					"INVALID_REFERENCE");
			}
		} else {
			prefs.putString("autoShowValidityPane",
				"NONE");
		}

		// Every combination of boxes maps to a stored value, so this sheet never rejects input.
		return true;
	}
}
