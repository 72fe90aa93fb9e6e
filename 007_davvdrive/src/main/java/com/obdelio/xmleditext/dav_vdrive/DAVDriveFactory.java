/*
 * Registers the WebDAV drive for http and https URIs. It gives the drive's name, description and
 * URI templates, creates a new DAVDrive on each request, and supplies the options sheet.
 */
package com.obdelio.xmleditext.dav_vdrive;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.DriveFactoryBase;

public class DAVDriveFactory extends DriveFactoryBase {
	public DAVDriveFactory() {
	}

	public String[] getProtocols() {
		return new String[] { "http", "https" };
	}

	public String[] getURITemplates() {
		return new String[] { "http://HOSTNAME/DAV/ENABLED/FOLDER/",
				"https://HOSTNAME/DAV/ENABLED/FOLDER/" };
	}

	public String getName() {
		return "WebDAV";
	}

	public String getDescription() {
		return Msg.msg("description");
	}

	public Drive createDrive() {
		return new DAVDrive();
	}

	/**
	 * The stored preference only works one way here: false turns HTTPS server validation off,
	 * while true leaves the current process-wide setting unchanged.
	 */
	public void setPreferences(Preferences prefs) {
		this.preferences = prefs;

		boolean validateHTTPSServers = prefs.getBoolean("validateHTTPSServers",
				true);
		if (!validateHTTPSServers) {
			DAVDriveOptions.setValidateServer(false);
		}
	}

	public PreferencesSheet getPreferencesSheet() {
		return new DAVDriveOptions();
	}
}
