/*
 * Preferences sheet for editing options. createPane builds the controls, fillPane loads them from
 * a Preferences object, and validatePane writes them back under the same keys, returning false
 * when the undo limit is rejected. applyPreferences asks the editOptionsPart, when present, to
 * apply the values. The two radio groups are stored as strings, and the advanced XInclude warning
 * checkbox is tied to the allow checkbox through toggleAllowAdvancedXInclude.
 */
package com.obdelio.xmleditapp.desktop.edit;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.desktop.AppPart;
import com.obdelio.xmleditapp.desktop.AppPreferencesSheet;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class EditOptions extends AppPreferencesSheet
{
    private JCheckBox activeInputMethodClient;
    private JCheckBox button2PastesSystemSelection;

    /**
     * Stored as never, placeholder or required; the ButtonGroup keeps exactly one of these
     * selected once fillPane has run.
     */
    private JRadioButton autoSelectAttributeNever;
    private JRadioButton autoSelectAttributePlaceholder;
    private JRadioButton autoSelectAttributeRequired;
    private ButtonGroup autoSelectAttributeGroup;

    /**
     * Stored as none, auto or manual.
     */
    private JRadioButton appendSuggestionModeNone;
    private JRadioButton appendSuggestionModeAuto;
    private JRadioButton appendSuggestionModeManual;
    private ButtonGroup appendSuggestionModeGroup;

    private JCheckBox onlyShowSuggestions;
    /**
     * Free text; it is checked as a number only in validatePane.
     */
    private JTextField maxUndo;

    /**
     * The warning checkbox is enabled only while this one is selected.
     */
    private JCheckBox allowAdvancedXInclude;
    private JCheckBox warnAboutAdvancedXInclude;

    /////////////////////////////////////

    public EditOptions()
    {
        // Passes the name edit and the localized ed.title message to the sheet base.
        super("edit", Msg.msg("ed.title"));
    }

    /**
     * Lays out a two-column grid: full-width rows for the checkboxes, the restart hint, the
     * auto-completion, attributes and XInclude panels, plus one row split between the undo label
     * and its field. A single constraints object is changed between adds, so each setting stays in
     * force until overwritten. Each sub-panel is then filled using new GridBagConstraints, so
     * settings from the outer grid do not carry over.
     */
    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane =
            new PreferencesSheetPane(new GridBagLayout());

        GridBagConstraints con = new GridBagConstraints();

        // Left alignment and 5-pixel margins apply to every row; top insets are later raised to 20
        // to separate groups.
        con.insets.top = 5;
        con.insets.left = 5;
        con.insets.right = 5;
        con.anchor = GridBagConstraints.WEST;

        // ================================================================

        activeInputMethodClient =
            new JCheckBox(Msg.msg("ed.activeInputMethodClient"));

        con.gridx = 0;
        con.gridy = 0;
        con.gridwidth = 2;

        pane.add(activeInputMethodClient, DialogUtil.px(con));

        // ================================================================

        button2PastesSystemSelection =
            new JCheckBox(Msg.msg("ed.button2PastesSystemSelection"));

        // Each new row increments gridy on the shared constraints.
        con.gridy++;
        con.insets.top = 20;
        pane.add(button2PastesSystemSelection, DialogUtil.px(con));

        // -----------------------------------------------------------------

        HintLabel hint = new HintLabel(Msg.msg("needAppRestart"));

        con.gridy++;
        // A top inset of 1 keeps the restart hint right under the checkbox above it, so it reads
        // as belonging to that checkbox.
        con.insets.top = 1;
        pane.add(hint, DialogUtil.px(con));

        // ================================================================

        JPanel autoCompletionPanel =
            new JPanel(new GridBagLayout());

        autoCompletionPanel.setBorder(
            BorderFactory.createTitledBorder(Msg.msg("ed.autoCompletion")));

        con.gridy++;
        con.insets.top = 20;
        pane.add(autoCompletionPanel, DialogUtil.px(con));

        // ================================================================

        JPanel attributesToolPanel =
            new JPanel(new GridBagLayout());

        attributesToolPanel.setBorder(
            BorderFactory.createTitledBorder(Msg.msg("ed.attributesTool")));

        con.gridy++;
        pane.add(attributesToolPanel, DialogUtil.px(con));

        // ----------------------------------------------------------------

        MultiLineJLabel maxUndoLabel =
            new MultiLineJLabel(Msg.msg("ed.maxUndo"));

        con.gridy++;
        // The undo row uses the two columns separately: the label sits in column 0 with no right
        // margin and the field in column 1.
        con.gridwidth = 1;
        con.insets.right = 0;
        pane.add(maxUndoLabel, DialogUtil.px(con));

        maxUndo = new JTextField(15);

        con.gridx++;
        con.insets.right = 5;
        pane.add(maxUndo, DialogUtil.px(con));

        // ================================================================

        JPanel xIncludePanel = new JPanel(new GridBagLayout());

        // A titled border with no title gives the XInclude panel a frame without a heading.
        xIncludePanel.setBorder(
            BorderFactory.createTitledBorder((Border) null));

        // Returns to column 0 and full width after the two-column undo row; the bottom inset
        // leaves space below this last row.
        con.gridx = 0;
        con.gridy++;
        con.gridwidth = 2;
        con.insets.bottom = 5;
        pane.add(xIncludePanel, DialogUtil.px(con));

        // ****************************************************************
        // ****************************************************************
        // ****************************************************************

        con = new GridBagConstraints();

        con.insets.top = 5;
        con.insets.left = 5;
        con.anchor = GridBagConstraints.NORTHWEST;

        MultiLineJLabel appendSuggestionModeLabel =
            new MultiLineJLabel(Msg.msg("ed.appendSuggestionMode"));

        con.gridx = 0;
        con.gridy = 0;

        // Row 0 of the auto-completion panel holds the label and the three mode buttons in columns
        // 0 to 3, and row 1 holds the checkbox spanning all four.
        autoCompletionPanel.add(appendSuggestionModeLabel,
                                DialogUtil.px(con));

        appendSuggestionModeNone =
            new JRadioButton(Msg.msg("ed.appendSuggestionModeNone"));

        con.gridx++;

        autoCompletionPanel.add(appendSuggestionModeNone,
                                DialogUtil.px(con));

        appendSuggestionModeAuto =
            new JRadioButton(Msg.msg("ed.appendSuggestionModeAuto"));

        con.gridx++;

        autoCompletionPanel.add(appendSuggestionModeAuto,
                                DialogUtil.px(con));

        appendSuggestionModeManual =
            new JRadioButton(Msg.msg("ed.appendSuggestionModeManual"));

        con.gridx++;
        con.insets.right = 5;

        autoCompletionPanel.add(appendSuggestionModeManual,
                                DialogUtil.px(con));

        appendSuggestionModeGroup = new ButtonGroup();
        appendSuggestionModeGroup.add(appendSuggestionModeNone);
        appendSuggestionModeGroup.add(appendSuggestionModeAuto);
        appendSuggestionModeGroup.add(appendSuggestionModeManual);

        // ----------------------------------------------------------------

        onlyShowSuggestions =
            new JCheckBox(Msg.msg("ed.onlyShowSuggestions"));

        con.gridx = 0;
        con.gridy++;
        con.gridwidth = 4;
        con.insets.bottom = 5;

        autoCompletionPanel.add(onlyShowSuggestions, DialogUtil.px(con));

        // ****************************************************************
        // ****************************************************************
        // ****************************************************************

        con = new GridBagConstraints();

        con.insets.top = 5;
        con.insets.left = con.insets.right = 5;
        con.anchor = GridBagConstraints.NORTHWEST;

        MultiLineJLabel autoSelectAttributeLabel =
            new MultiLineJLabel(Msg.msg("ed.autoSelectAttribute"));

        con.gridx = 0;
        con.gridy = 0;

        attributesToolPanel.add(autoSelectAttributeLabel,
                                DialogUtil.px(con));

        autoSelectAttributeNever =
            new JRadioButton(Msg.msg("ed.autoSelectAttributeNever"));

        // In the attributes panel the label sits above a single column of buttons, spaced with a
        // smaller top inset of 2.
        con.insets.top = 2;
        con.gridy++;

        attributesToolPanel.add(autoSelectAttributeNever,
                                DialogUtil.px(con));

        autoSelectAttributePlaceholder =
            new JRadioButton(Msg.msg("ed.autoSelectAttributePlaceholder"));

        con.gridy++;

        attributesToolPanel.add(autoSelectAttributePlaceholder,
                                DialogUtil.px(con));

        autoSelectAttributeRequired =
            new JRadioButton(Msg.msg("ed.autoSelectAttributeRequired"));

        con.gridy++;
        con.insets.bottom = 5;

        attributesToolPanel.add(autoSelectAttributeRequired,
                                DialogUtil.px(con));

        autoSelectAttributeGroup = new ButtonGroup();
        autoSelectAttributeGroup.add(autoSelectAttributeNever);
        autoSelectAttributeGroup.add(autoSelectAttributePlaceholder);
        autoSelectAttributeGroup.add(autoSelectAttributeRequired);

        // ****************************************************************
        // ****************************************************************
        // ****************************************************************

        con = new GridBagConstraints();

        con.gridx = 0;
        con.gridy = 0;
        con.anchor = GridBagConstraints.WEST;
        con.insets.top = 5;
        con.insets.left = con.insets.right = 5;

        allowAdvancedXInclude =
            new JCheckBox(Msg.msg("ed.allowAdvancedXInclude"));

        xIncludePanel.add(allowAdvancedXInclude, DialogUtil.px(con));

        // -----------------------------------------------------------------

        warnAboutAdvancedXInclude =
            new JCheckBox(Msg.msg("ed.warnAboutAdvancedXInclude"));

        con.gridy++;
        // A left inset of 20 indents the warning checkbox under the allow checkbox it depends on.
        con.insets.left = 20;
        con.insets.bottom = 5;

        xIncludePanel.add(warnAboutAdvancedXInclude, DialogUtil.px(con));

        // Keeps the warning checkbox in step whenever the user toggles the allow checkbox.
        allowAdvancedXInclude.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    toggleAllowAdvancedXInclude();
                }
            });

        return pane;
    }

    /**
     * Clearing allow also clears and disables warn, so after fillPane or a user toggle warn is off
     * whenever allow is off. Selecting allow only re-enables warn and leaves it unchecked.
     */
    private void toggleAllowAdvancedXInclude()
    {
        if (allowAdvancedXInclude.isSelected())
        {
            warnAboutAdvancedXInclude.setEnabled(true);
        }
        else
        {
            warnAboutAdvancedXInclude.setSelected(false);
            warnAboutAdvancedXInclude.setEnabled(false);
        }
    }

    /**
     * Focus goes to the first control of the sheet.
     */
    public void focusPane()
    {
        activeInputMethodClient.requestFocus();
    }

    public void fillPane(Preferences prefs)
    {
        activeInputMethodClient.setSelected(
            prefs.getBoolean("activeInputMethodClient", false));

        button2PastesSystemSelection.setSelected(
            prefs.getBoolean("button2PastesSystemSelection", false));

        // An unknown or missing string falls back to manual, and the same applies to placeholder
        // below. These match what validatePane writes when neither of the other buttons is
        // selected.
        String mode = prefs.getString("appendSuggestionMode", "manual");
        if ("none".equals(mode))
            appendSuggestionModeNone.setSelected(true);
        else if ("auto".equals(mode))
            appendSuggestionModeAuto.setSelected(true);
        else
            appendSuggestionModeManual.setSelected(true);

        onlyShowSuggestions.setSelected(
            prefs.getBoolean("onlyShowSuggestions", false));

        String value = prefs.getString("autoSelectAttribute", "placeholder");
        if ("never".equals(value))
            autoSelectAttributeNever.setSelected(true);
        else if ("required".equals(value))
            autoSelectAttributeRequired.setSelected(true);
        else
            autoSelectAttributePlaceholder.setSelected(true);

        // Shown as text; validatePane parses it back with checkIntField using the same 1 and 100.
        maxUndo.setText(Integer.toString(prefs.getInt("maxUndo", 1, 100, 20)));

        allowAdvancedXInclude.setSelected(
            prefs.getBoolean("allowAdvancedXInclude", false));

        warnAboutAdvancedXInclude.setSelected(
            prefs.getBoolean("warnAboutAdvancedXInclude", false));

        // Must run after both XInclude checkboxes are set, so that a stored warn of true with
        // allow false is cleared and disabled.
        toggleAllowAdvancedXInclude();
    }

    /**
     * Writes each control under the key fillPane reads it from. Values written before the undo
     * check stay in newPrefs when that check fails.
     */
    public boolean validatePane(Preferences newPrefs)
    {
        newPrefs.putBoolean("activeInputMethodClient",
                            activeInputMethodClient.isSelected());

        newPrefs.putBoolean("button2PastesSystemSelection",
                            button2PastesSystemSelection.isSelected());

        String mode;
        if (appendSuggestionModeNone.isSelected())
            mode = "none";
        else if (appendSuggestionModeAuto.isSelected())
            mode = "auto";
        else
            mode = "manual";

        newPrefs.putString("appendSuggestionMode", mode);

        newPrefs.putBoolean("onlyShowSuggestions",
                            onlyShowSuggestions.isSelected());

        String value;
        if (autoSelectAttributeNever.isSelected())
            value = "never";
        else if (autoSelectAttributeRequired.isSelected())
            value = "required";
        else
            value = "placeholder";

        newPrefs.putString("autoSelectAttribute", value);

        // checkIntField returns -1 here for rejected text, which makes the whole sheet invalid;
        // the XInclude values are then not written.
        int i = checkIntField(maxUndo, 1, 100, -1);
        if (i < 0)
            return false;

        newPrefs.putInt("maxUndo", i);

        newPrefs.putBoolean("allowAdvancedXInclude",
                            allowAdvancedXInclude.isSelected());

        newPrefs.putBoolean("warnAboutAdvancedXInclude",
                            warnAboutAdvancedXInclude.isSelected());

        return true;
    }

    /**
     * newPrefs itself is not read: applying is delegated to the app part, and nothing happens when
     * no such part exists.
     */
    public void applyPreferences(Preferences newPrefs)
    {
        AppPart part = app.getPart("editOptionsPart");
        if (part != null)
            part.applyPreferences();
    }
}
