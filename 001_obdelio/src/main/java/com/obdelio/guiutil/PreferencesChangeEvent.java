package com.obdelio.guiutil;

import com.obdelio.util.Preferences;

import java.util.EventObject;
import java.util.Properties;

/**
 * Reports the preferences changed by the user using a
 * {@link PreferencesEditor}.
 */
public final class PreferencesChangeEvent extends EventObject {
    /** The change of the preferences of a sheet. */
    public static final class Change {
        /** Name of the sheet whose preferences have changed. */
        public final String sheetName;

        public Change(String sheetName) {
            this.sheetName = sheetName;
        }
    }

    private final Preferences preferences;
    private final Preferences editedPreferences;
    private final Change[] changes;

    /**
     * @param preferences the preferences passed to the editor
     * @param editedPreferences a copy of them, modified by the user
     */
    public PreferencesChangeEvent(PreferencesEditor source,
                                  Preferences preferences,
                                  Preferences editedPreferences,
                                  Change[] changes) {
        super(source);
        this.preferences = preferences;
        this.editedPreferences = editedPreferences;
        this.changes = changes;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public Preferences getEditedPreferences() {
        return editedPreferences;
    }

    public Change[] getChanges() {
        return changes;
    }

    /**
     * Copies the edited preferences into the preferences passed to the
     * editor.
     */
    public void mergeChanges() {
        Properties edited = editedPreferences.properties;
        Properties original = preferences.properties;
        if (edited == original) {
            return;
        }

        synchronized (original) {
            original.keySet().retainAll(edited.keySet());
            original.putAll(edited);
        }
    }
}
