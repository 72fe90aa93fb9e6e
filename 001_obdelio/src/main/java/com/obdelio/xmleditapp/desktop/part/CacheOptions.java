/*
 * Builds the Options cache preferences sheet, with one row per CachePreference returned by
 * app.getCachePreferences(), and moves values between those rows and a Preferences store.
 * createPane fills three parallel arrays indexed by row number. fillPane, validatePane,
 * toggleCache and focusPane read those arrays back and assume the preference array keeps the same
 * length and order, so createPane must run first. Rows with a capacity get a spinner, plus a check
 * box when the minimum capacity is zero or less, and rows with only a state get a check box. Every
 * row gets a clear button, and one listener routes the encoded action commands to toggleCache or
 * clearCache.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.desktop.AppPreferencesSheet;
import com.obdelio.xmleditapp.desktop.CachePreference;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public final class CacheOptions extends AppPreferencesSheet {
    /**
     * Check box per row; null where the row has no on/off toggle.
     */
    private JCheckBox[] stateToggles;
    /**
     * Capacity spinner per row; null for rows without a capacity.
     */
    private JSpinner[] capacityFields;
    /**
     * Clear button per row. It is set for every row, so its length is the row count used by the
     * bounds checks.
     */
    private JButton[] clearButtons;

    /**
     * Creates a <b>Options | Cache</b> panel.
     */
    public CacheOptions() {
        super("cache", Msg.msg("cache.title"));
    }

    @Override
    protected PreferencesSheetPane createPane() {
        final PreferencesSheetPane pane = new PreferencesSheetPane(
                new GridBagLayout());

        // Decodes the row index from the action command: "toggle3" gives 3 via substring(6) and
        // "clear12" gives 12 via substring(5). A non-numeric suffix or any other command leaves ci
        // at -1, and the event is ignored.
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                String command = evt.getActionCommand();

                int ci = -1;
                boolean toggle = false;

                try {
                    if (command.startsWith("toggle")) {
                        ci = Integer.parseInt(command.substring(6));
                        toggle = true;
                    } else if (command.startsWith("clear")) {
                        ci = Integer.parseInt(command.substring(5));
                    }
                } catch (NumberFormatException e) {
                }

                if (ci >= 0) {
                    if (toggle) {
                        toggleCache(ci);
                    } else {
                        clearCache(ci);
                    }
                }
            }
        };

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;

        // Array order fixes each row's index, which is also the suffix used in that row's action
        // commands.
        CachePreference[] cacheArray = app.getCachePreferences();

        int n = cacheArray.length;
        stateToggles = new JCheckBox[n];
        capacityFields = new JSpinner[n];
        clearButtons = new JButton[n];

        for (int i = 0; i < n; i++) {
            CachePreference cp = cacheArray[i];
            JComponent comp;

            if (cp.hasCapacity) {
                JPanel panel = new JPanel(DialogUtil.pxFlowLayout(FlowLayout.LEFT, 5, 5));

                // A minimum of zero or less means the cache can be switched off, so the label
                // becomes a check box; otherwise a plain label is shown.
                int min = cp.minCapacity;
                if (min <= 0) {
                    JCheckBox toggle = new JCheckBox(cp.label);
                    stateToggles[i] = toggle;
                    toggle.addActionListener(listener);
                    toggle.setActionCommand("toggle" + i);
                    panel.add(toggle);
                } else {
                    panel.add(new JLabel(cp.label));
                }

                panel.add(new JLabel(Msg.msg("cache.capacity")));

                // The spinner minimum never goes below 1, even when the stored minimum is 0 or
                // negative.
                if (min <= 0) {
                    min = 1;
                }
                int max = cp.maxCapacity;
                // The step grows with the maximum. A max of 100000 gives floor(log10) = 5 and a
                // step of 10^3 = 1000, while a max of 500 gives 2 and keeps a step of 1.
                int incr = 1; // Note: 1 minimum value of incr.
                if (max > min) {
                    double lg = Math.floor(Math.log10(max));
                    if (lg > 2) {
                        incr = (int) Math.pow(10, lg - 2);
                    }
                }
                // The spinner starts at the minimum; fillPane sets the stored value later.
                int init = min;

                SpinnerNumberModel sm = new SpinnerNumberModel(init, min, max,
                        incr);
                JSpinner spinner = new JSpinner(sm);
                capacityFields[i] = spinner;

                panel.add(spinner);

                comp = panel;
                constraints.insets.left = 0;
            } else if (cp.hasState) {
                JCheckBox toggle = new JCheckBox(cp.label);
                stateToggles[i] = toggle;
                toggle.addActionListener(listener);
                toggle.setActionCommand("toggle" + i);

                comp = toggle;

                constraints.insets.left = 5;
            } else {
                comp = new JLabel(cp.label);
                constraints.insets.left = 5;
            }

            // Column 0 holds the row's control and column 1 its clear button. Rows after the first
            // get a 20-pixel top gap, and the bottom inset is set only on the last row.
            constraints.gridx = 0;

            if (i == 0) {
                constraints.gridy = 0;
                constraints.insets.top = 5;
            } else {
                constraints.gridy++;
                constraints.insets.top = 20;
            }

            if (i == n - 1) {
                constraints.insets.bottom = 5;
            }

            pane.add(comp, DialogUtil.px(constraints));

            JButton button = new JButton(Msg.msg("cache.clear"));
            clearButtons[i] = button;
            button.addActionListener(listener);
            button.setActionCommand("clear" + i);

            constraints.gridx++;
            constraints.insets.left = 20;
            constraints.insets.right = 5;

            pane.add(button, DialogUtil.px(constraints));
        }

        return pane;
    }

    /**
     * Enables the spinner and clear button to match the check box; rows without a toggle are left
     * unchanged.
     */
    private void toggleCache(int ci) {
        if (ci < 0 || ci >= clearButtons.length) {
            return;
        }

        JCheckBox toggle = stateToggles[ci];
        JSpinner spinner = capacityFields[ci];
        JButton button = clearButtons[ci];

        if (toggle != null) {
            boolean state = toggle.isSelected();
            if (spinner != null) {
                spinner.setEnabled(state);
            }
            button.setEnabled(state);
        }
    }

    /**
     * Clears the cache at index ci, reporting success on the status line and failure in an error
     * alert over this pane.
     */
    private void clearCache(int ci) {
        CachePreference[] cacheArray = app.getCachePreferences();
        if (ci < 0 || ci >= cacheArray.length) {
            return;
        }

        CachePreference cp = cacheArray[ci];
        if (cp.clear()) {
            app.showStatus(cp.clearedMessage());
        } else {
            Alert.showError(getPane(), cp.cannotClearMessage());
        }
    }

    /**
     * Focuses the first non-null control of a row, checking toggle, then spinner, then button.
     * Every row has a clear button, so the loop stops at row 0 whenever any row exists.
     */
    @Override
    public void focusPane() {
        for (int i = 0; i < clearButtons.length; i++) {
            JComponent comp = stateToggles[i];
            if (comp == null) {
                comp = capacityFields[i];
                if (comp == null) {
                    comp = clearButtons[i];
                }
            }

            if (comp != null) {
                comp.requestFocus();
                break;
            }
        }
    }

    @Override
    public void fillPane(Preferences prefs) {
        CachePreference[] cacheArray = app.getCachePreferences();

        for (int i = 0; i < cacheArray.length; i++) {
            CachePreference cp = cacheArray[i];

            JCheckBox toggle = stateToggles[i];
            JSpinner spinner = capacityFields[i];
            JButton button = clearButtons[i];

            // A stored capacity of zero or less means the cache is off. The toggle is cleared and
            // the spinner shows the default capacity raised to at least max(minCapacity, 1), so a
            // minimum of 0 and a default of 0 display 1.
            if (cp.hasCapacity) {
                int capacity = cp.getCapacity(prefs);

                boolean state;
                if (capacity <= 0) {
                    state = false;

                    int min = cp.minCapacity;
                    if (min <= 0) {
                        min = 1;
                    }
                    capacity = cp.defaultCapacity;
                    if (capacity < min) {
                        capacity = min;
                    }
                } else {
                    state = true;
                }

                if (toggle != null) {
                    toggle.setSelected(state);
                }
                spinner.setValue(capacity);
                spinner.setEnabled(state);
                button.setEnabled(state);
            } else if (cp.hasState) {
                boolean state = cp.getState(prefs);
                toggle.setSelected(state);
                button.setEnabled(state);
            }
        }
    }

    /**
     * Writes each row back. A capacity row without a toggle, or with its toggle checked, stores
     * the spinner value. An unchecked row stores minCapacity, which is zero or less and which
     * fillPane reads back as off. The method always returns true.
     */
    @Override
    public boolean validatePane(Preferences prefs) {
        CachePreference[] cacheArray = app.getCachePreferences();

        for (int i = 0; i < cacheArray.length; i++) {
            CachePreference cp = cacheArray[i];
            JCheckBox toggle = stateToggles[i];
            JSpinner spinner = capacityFields[i];

            if (cp.hasCapacity) {
                int capacity;
                if (toggle == null || toggle.isSelected()) {
                    capacity = ((Integer) spinner.getValue()).intValue();
                } else {
                    capacity = cp.minCapacity;
                    // A toggle exists only when minCapacity is zero or less, so this holds
                    // whenever this branch runs.
                    assert (capacity <= 0);
                }
                cp.setCapacity(capacity, prefs);
            } else if (cp.hasState) {
                boolean state = toggle.isSelected();
                cp.setState(state, prefs);
            }
        }

        return true;
    }

    /**
     * Lets each cache preference apply its stored value from prefs.
     */
    @Override
    public void applyPreferences(Preferences prefs) {
        CachePreference[] cacheArray = app.getCachePreferences();

        for (CachePreference cp : cacheArray) {
            cp.apply(prefs);
        }
    }
}
