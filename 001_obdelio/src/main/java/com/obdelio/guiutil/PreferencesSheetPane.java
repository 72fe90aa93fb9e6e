package com.obdelio.guiutil;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * The panel of a {@link PreferencesSheet}, displayed by a
 * {@link PreferencesEditor}.
 */
public class PreferencesSheetPane extends JPanel {
    PreferencesSheet sheet;

    public PreferencesSheetPane(LayoutManager layout) {
        super(layout);
    }

    /** Returns the sheet which created this pane. */
    public PreferencesSheet getSheet() {
        return sheet;
    }
}
