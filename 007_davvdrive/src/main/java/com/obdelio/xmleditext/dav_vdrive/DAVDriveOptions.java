/*
 * Preferences sheet with one checkbox whose value is stored under "validateHTTPSServers",
 * defaulting to true, and applied process-wide through HttpsURLConnectionUtil. fillPane loads the
 * stored value into the box, validatePane writes the box back to the preferences, and
 * applyPreferences pushes the value to the validation setting. createPane must run before
 * focusPane, fillPane or validatePane, because they use the checkbox it creates.
 */
package com.obdelio.xmleditext.dav_vdrive;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.netutil.HttpsURLConnectionUtil;
import com.obdelio.util.Preferences;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;

public final class DAVDriveOptions extends PreferencesSheet {
	private JCheckBox validateHTTPSServers;

	public DAVDriveOptions() {
		super("davDrive", Msg.msg("davDrive"));
	}

	protected PreferencesSheetPane createPane() {
		PreferencesSheetPane pane = new PreferencesSheetPane(
				new GridBagLayout());
		GridBagConstraints gridc = new GridBagConstraints();

		gridc.insets.top = 5;
		gridc.insets.left = 5;
		gridc.insets.right = 5;
		gridc.anchor = GridBagConstraints.WEST;

		validateHTTPSServers = new JCheckBox(Msg.msg("validateHTTPSServers"));

		gridc.gridx = 0;
		gridc.gridy = 0;
		pane.add(validateHTTPSServers, DialogUtil.px(gridc));

		HintLabel label = new HintLabel(
				Msg.msg("validateHTTPSServersHint"));

		// The hint goes on the next row under the checkbox, with a smaller top gap and a bottom
		// margin.
		++gridc.gridy;
		gridc.insets.top = 2;
		gridc.insets.bottom = 5;
		pane.add(label, DialogUtil.px(gridc));

		return pane;
	}

	public void focusPane() {
		validateHTTPSServers.requestFocus();
	}

	public void fillPane(Preferences prefs) {
		boolean validateHTTPSServers = prefs.getBoolean("validateHTTPSServers",
				true);
		this.validateHTTPSServers.setSelected(validateHTTPSServers);
	}

	public boolean validatePane(Preferences prefs) {
		boolean validateHTTPSServers = this.validateHTTPSServers.isSelected();
		prefs.putBoolean("validateHTTPSServers", validateHTTPSServers);

		return true;
	}

	public void applyPreferences(Preferences prefs) {
		boolean validateHTTPSServers = prefs.getBoolean("validateHTTPSServers",
				true);
		// Unlike DAVDriveFactory.setPreferences, this call sets validation both on and off.
		setValidateServer(validateHTTPSServers);
	}

	/**
	 * Changes a process-wide setting that DAVDrive.doConnect reads only when it creates a client,
	 * so connections that already exist keep their setting.
	 */
	static void setValidateServer(boolean validateServer) {
		HttpsURLConnectionUtil.setValidateServer(validateServer);
	}
}
