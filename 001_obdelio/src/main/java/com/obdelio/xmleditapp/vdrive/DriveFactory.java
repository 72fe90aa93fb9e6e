package com.obdelio.xmleditapp.vdrive;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;

/**
 * Creates the {@link Drive}s serving some URI schemes. A plug-in names its implementation in
 * <code>META-INF/services/com.obdelio.xmleditapp.vdrive.DriveFactory</code>; it is registered in
 * {@link DriveFactories}.
 */
public interface DriveFactory {
    /**
     * Returns the URI schemes served, for example "ftp".
     */
    String[] getProtocols();

    /**
     * Returns examples of the URIs served, shown to the user, or null to make them from the
     * protocols.
     */
    String[] getURITemplates();

    String getName();

    String getDescription();

    /**
     * Returns a new, not yet connected drive.
     */
    Drive createDrive();

    void setPreferences(Preferences preferences);

    Preferences getPreferences();

    /**
     * Returns the sheet editing the preferences of this factory, or null.
     */
    PreferencesSheet getPreferencesSheet();
}
