package com.obdelio.xmleditapp.vdrive;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;

/**
 * A {@link DriveFactory} which keeps its preferences and has no preferences sheet.
 */
public abstract class DriveFactoryBase implements DriveFactory {
    protected Preferences preferences;

    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public PreferencesSheet getPreferencesSheet() {
        return null;
    }
}
