/*
 * Options sheet that stores the "autoDiffSupport" preference as "false", "true" or "revisions",
 * one value per radio button. fillPane reads the stored value into the buttons and validatePane
 * writes the selection back. The buttons exist only after createPane has run, so it must precede
 * focusPane, fillPane and validatePane.
 */
package com.obdelio.xmleditapp.desktop.review;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * The Revisions item in Options dialog box.
 */
public class RevisionsOptions extends PreferencesSheet
{
    private JRadioButton offToggle;
    private JRadioButton onToggle;
    private JRadioButton revisionsToggle;
    private ButtonGroup toggles;

    public RevisionsOptions()
    {
        super("revisions", Msg.msg("revisions.title"));
    }

    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane = 
            new PreferencesSheetPane(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;

        JLabel when = new JLabel(Msg.msg("revisions.when"));
        c.gridx = 0; c.gridy = 0;
        pane.add(when, DialogUtil.px(c));

        offToggle = new JRadioButton(Msg.msg("revisions.autoDiffSupport.off"));
        // The larger left inset indents the choices under the label. It stays in effect for every
        // later row.
        c.insets.left = 25;
        ++c.gridy;
        pane.add(offToggle, DialogUtil.px(c));

        onToggle = new JRadioButton(Msg.msg("revisions.autoDiffSupport.on"));
        ++c.gridy;
        pane.add(onToggle, DialogUtil.px(c));

        revisionsToggle = new JRadioButton(
            Msg.msg("revisions.autoDiffSupport.revisions"));
        ++c.gridy;
        // Only the last row gets a bottom inset, which leaves space below the group.
        c.insets.bottom = 5;
        pane.add(revisionsToggle, DialogUtil.px(c));

        // The button group makes the three choices mutually exclusive.
        toggles = new ButtonGroup();
        toggles.add(offToggle);
        toggles.add(onToggle);
        toggles.add(revisionsToggle);

        return pane;
    }

    public void focusPane()
    {
        offToggle.requestFocus();
    }

    public void fillPane(Preferences preferences) 
    {
        // A missing key reads as "false". An unknown stored value leaves no button selected.
        String value = preferences.getString("autoDiffSupport", "false");
        offToggle.setSelected("false".equals(value));
        onToggle.setSelected("true".equals(value));
        revisionsToggle.setSelected("revisions".equals(value));
    }

    public boolean validatePane(Preferences preferences)
    {
        // When no button is selected, "false" is stored. The method accepts every selection.
        String value = "false";

        if (revisionsToggle.isSelected()) {
            value = "revisions";
        } else if (onToggle.isSelected()) {
            value = "true";
        }

        preferences.putString("autoDiffSupport", value);
        return true;
    }
}
