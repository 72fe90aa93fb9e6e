package com.obdelio.foprocessor;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;

/**
 * An {@link FOProcessor} which keeps its preferences and has no preferences sheet.
 */
public abstract class FOProcessorBase implements FOProcessor {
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
