package com.obdelio.guiutil;

import com.obdelio.util.Preferences;

import java.awt.Toolkit;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * A group of preferences edited by a {@link PreferencesEditor}. A sheet which
 * creates no pane just groups the sheets which have it as their parent.
 * <p>
 * The editor calls {@link #createPane} the first time the sheet is displayed,
 * then {@link #fillPane} with the preferences being edited. When the user
 * clicks OK, it calls {@link #validatePane} to store the values of the pane
 * in the edited preferences. Once the changes are merged, the application
 * calls {@link #applyPreferences} for each changed sheet.
 */
public class PreferencesSheet {
    protected final String name;
    protected String label;
    protected PreferencesSheetPane pane;
    protected PreferencesEditor editor;

    /**
     * @param name unique name of the sheet
     * @param label label displayed by the editor
     */
    public PreferencesSheet(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        if (editor != null) {
            editor.sheetChanged(this);
        }
    }

    /** Returns the editor containing this sheet, if any. */
    public PreferencesEditor getEditor() {
        return editor;
    }

    /**
     * Returns the pane of this sheet, creating it if needed. Returns
     * <code>null</code> for a sheet which has no pane.
     */
    public PreferencesSheetPane getPane() {
        if (pane == null) {
            pane = createPane();
            if (pane != null) {
                pane.sheet = this;
            }
        }
        return pane;
    }

    /** Returns <code>true</code> if the pane has already been created. */
    public boolean hasPane() {
        return pane != null;
    }

    /**
     * Creates the pane of this sheet. Returns <code>null</code> by default:
     * the sheet just groups other sheets.
     */
    protected PreferencesSheetPane createPane() {
        return null;
    }

    /** Gives the keyboard focus to the first field of the pane. */
    public void focusPane() {}

    /** Fills the pane with the values of the specified preferences. */
    public void fillPane(Preferences prefs) {}

    /**
     * Stores the values of the pane in the specified preferences. Returns
     * <code>false</code> if a value is invalid (the field in error has then
     * been signaled to the user).
     */
    public boolean validatePane(Preferences prefs) {
        return true;
    }

    /** Applies the changed preferences to the application. */
    public void applyPreferences(Preferences prefs) {}

    // -----------------------------------------------------------------------
    // Helpers for validatePane
    // -----------------------------------------------------------------------

    /** Signals that the value of the field is invalid. */
    protected void badField(JTextField field) {
        bad(field);
    }

    /** Signals that the value of the text area is invalid. */
    protected void badText(JTextArea text) {
        bad(text);
    }

    private void bad(JTextComponent text) {
        if (editor != null) {
            editor.showSheet(this);
        }
        text.selectAll();
        text.requestFocus();
        Toolkit.getDefaultToolkit().beep();
    }

    /**
     * Returns the integer typed in the field if it is in
     * [<code>min</code>, <code>max</code>]. Otherwise signals the field as bad
     * and returns <code>fallback</code>.
     */
    protected int checkIntField(JTextField field, int min, int max,
                                int fallback) {
        try {
            int value = Integer.parseInt(field.getText().trim());
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException ignored) {}

        badField(field);
        return fallback;
    }
}
