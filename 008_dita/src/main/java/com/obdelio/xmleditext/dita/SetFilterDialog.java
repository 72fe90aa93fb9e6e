/*
 * Shows a modal dialog that wraps a SetFilterPanel and adds a "no filter" radio button, grouped
 * with the panel's own filter toggle. getInfo loads the panel, shows the dialog and blocks until
 * ok() or cancel() sets result and hides it. Both paths call closePanel before disposing, so the
 * panel's URL history is kept either way. Both toggles use the "enableForm" action command, and
 * enableForm makes the panel enable or disable its controls to match the filter toggle.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/** Dialog letting the user choose a ditaval filter and a target media. */
public final class SetFilterDialog
	extends DialogBase
{
	private SetFilterPanel setFilterPanel;
	private JRadioButton filterToggle;
	private JRadioButton noFilterToggle;
	/**
	 * Makes the panel's filter toggle and noFilterToggle mutually exclusive, although they sit in
	 * different containers.
	 */
	protected ButtonGroup toggleGroup;

	/**
	 * Stays null unless ok() accepts the input; getInfo returns it once the modal dialog closes.
	 */
	private FilterInfo result;

	public SetFilterDialog(Component parent) 
	{
		super(parent, 
			DialogUtil.dialogTitle(Msg.msg("SFD.useFilter")), 91);

		setHelpId("map_menu__conditional_processing_profile");
	}

	// DialogBase

	protected Component createForm()
	{
		JPanel panel = new JPanel(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets.top = 5;
		c.insets.left = 5;
		c.insets.right = 5;

		setFilterPanel = new SetFilterPanel(Msg.msg("SFD.useFilter"));
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		panel.add(setFilterPanel, DialogUtil.px(c));

		// The panel's own toggle joins this dialog's group, so choosing one option deselects the
		// other.
		filterToggle = setFilterPanel.getFilterToggle();
		filterToggle.setActionCommand("enableForm");
		filterToggle.addActionListener(this);
		toggleGroup = new ButtonGroup();
		toggleGroup.add(filterToggle);

		String msg = Msg.msg("SFD.noFilter");

		noFilterToggle = new JRadioButton(DialogUtil.buttonLabel(msg));
		DialogUtil.setMnemonic(noFilterToggle, msg);
		noFilterToggle.setActionCommand("enableForm");
		noFilterToggle.addActionListener(this);

		c.gridy++;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.insets.top = 10;
		c.insets.left = 10;
		c.insets.bottom = 5;
		GridBagConstraints odd = DialogUtil.px(c);
		// Align with the contents of setFilterPanel.
		odd.insets.left += setFilterPanel.getBorder().getBorderInsets(
				setFilterPanel).left;
		panel.add(noFilterToggle, odd);
		toggleGroup.add(noFilterToggle);

		return panel;
	}

	public void enableForm()
	{
		setFilterPanel.toggleFilter();
	}

	public void ok()
	{
		if (filterToggle.isSelected())
		{
			// A null here means the panel has already flagged the bad field, so the dialog stays
			// open for correction.
			result = setFilterPanel.validatePanel();
			if (result == null)
			{
				// setFilterPanel detected an error.
				return;
			}
		}
		else
		{
			// An all-null FilterInfo stands for "no filter" and is kept apart from a null result,
			// which means cancel.
			result = new FilterInfo(null, null, null);
		}

		// Saves the combo contents into the panel's shared history before the dialog goes away.
		setFilterPanel.closePanel();
		setVisible(false);
		dispose();
	}

	public void cancel() 
	{
		result = null;

		setFilterPanel.closePanel();
		setVisible(false);
		dispose();
	}

	/** Returns the options entered by the user, null for cancel. */
	public FilterInfo getInfo(FilterInfo fromPreferences, URL docURL)
	{
		// This runs before initPanel so that filterToggle is already deselected; initPanel's
		// setSelected(false) then leaves "no filter" chosen when preferences hold no URL.
		noFilterToggle.setSelected(true);
		setFilterPanel.initPanel(fromPreferences, docURL);

		getRootPane().setDefaultButton(dialogButtons[0]);
		pack();
		setLocationRelativeTo(dialogAnchor);
		filterToggle.requestFocus();

		// Cleared before showing so that a result left over from an earlier use of this dialog is
		// never returned.
		result = null;
		setVisible(true); 
		// Modal dialog: blocks until ok() or cancel() hides it.

		return result;
	}
}
