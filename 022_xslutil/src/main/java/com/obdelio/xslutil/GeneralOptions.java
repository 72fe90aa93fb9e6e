/*
 * A preferences sheet with two check boxes and a button that asks the App to restore the stock
 * conversions. The check boxes are stored under the keys warnAboutNonEmpyOutputDir and
 * cacheStyleSheet. createPane builds the widgets that focusPane, fillPane and validatePane use, so
 * it has to run first. fillPane copies stored values in, defaulting both to true, and validatePane
 * writes them back and always accepts. Applying preferences empties StyleSheetCache.
 */
package com.obdelio.xslutil;

import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;

public class GeneralOptions extends PreferencesSheet
{
    private App app;

    private JCheckBox warnAboutNonEmpyOutputDir;
    private JCheckBox cacheStyleSheet;
    private JButton restoreStockConversions;

    public GeneralOptions(App app)
    {
        super("general", Msg.msg("general"));
        this.app = app;
    }

    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane =
            new PreferencesSheetPane(new GridBagLayout());

        // One constraints object is reused for every row, so each row sets only gridy and the
        // insets it changes; the bottom inset is set for the last row only.
        GridBagConstraints c = new GridBagConstraints();
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;

        warnAboutNonEmpyOutputDir =
            new JCheckBox(Msg.msg("warnAboutNonEmpyOutputDir"));
        c.gridx = 0;
        c.gridy = 0;
        c.insets.top = 5;
        pane.add(warnAboutNonEmpyOutputDir, c);

        cacheStyleSheet = new JCheckBox(Msg.msg("cacheStyleSheet"));
        c.gridy = 1;
        // A top inset of 20 separates groups, while the hint below uses 1 to sit close to the
        // check box it explains.
        c.insets.top = 20;
        pane.add(cacheStyleSheet, c);

        HintLabel label = new HintLabel(Msg.msg("cacheStyleSheetHint"));
        c.gridy = 2;
        c.insets.top = 1;
        pane.add(label, c);

        restoreStockConversions =
            new JButton(Msg.msg("restoreStockConversions"));
        c.gridy = 3;
        c.insets.top = 20;
        c.insets.bottom = 5;
        pane.add(restoreStockConversions, c);

        restoreStockConversions.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The clicked button is passed on as the Component argument.
                    app.restoreStockConversions((Component) e.getSource());
                }
            });

        return pane;
    }

    public void focusPane()
    {
        warnAboutNonEmpyOutputDir.requestFocus();
    }

    public void fillPane(Preferences prefs)
    {
        warnAboutNonEmpyOutputDir.setSelected
            (prefs.getBoolean("warnAboutNonEmpyOutputDir", true));
        cacheStyleSheet.setSelected
            (prefs.getBoolean("cacheStyleSheet", true));
    }

    public boolean validatePane(Preferences prefs)
    {
        prefs.putBoolean
            ("warnAboutNonEmpyOutputDir",
             warnAboutNonEmpyOutputDir.isSelected());

        prefs.putBoolean
            ("cacheStyleSheet", cacheStyleSheet.isSelected());

        return true;
    }

    public void applyPreferences(Preferences prefs)
    {
        // The cache is cleared on every apply, whichever setting changed.
        StyleSheetCache.clear();
    }
}
