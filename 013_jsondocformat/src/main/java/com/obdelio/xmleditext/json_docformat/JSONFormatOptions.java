/*
 * Builds the preferences sheet for the JSON format: two mutually exclusive radio buttons choose
 * whether JSON files are edited as text or as XML, and a spinner sets the save indentation.
 * createPane must run first, since fillPane, focusPane and validatePane use the widgets it
 * creates. fillPane copies json.editAsXML and json.indentation from Preferences into the widgets.
 * validatePane writes them back under the same keys that JSONFormat reads, and it always accepts.
 */
package com.obdelio.xmleditext.json_docformat;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public final class JSONFormatOptions extends PreferencesSheet
{
    private JRadioButton asTextToggle;
    private JRadioButton asXMLToggle;
    private ButtonGroup asToggleGroup;
    private SpinnerNumberModel indentationModel;
    private JSpinner indentation;

    public JSONFormatOptions()
    {
        super("jsonFormat", Msg.msg("JFO.title"));
    }

    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane =
            new PreferencesSheetPane(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 5;
        c.insets.left = 5;

        JLabel editAs = new JLabel(Msg.msg("JFO.editJSONAs"));
        c.gridx = 0;
        c.gridy = 0;
        pane.add(editAs, DialogUtil.px(c));

        asTextToggle = new JRadioButton(Msg.msg("JFO.asText"));
        c.gridx++;
        pane.add(asTextToggle, DialogUtil.px(c));

        asXMLToggle = new JRadioButton(Msg.msg("JFO.asXML"));
        c.gridx++;
        c.insets.right = 5;
        pane.add(asXMLToggle, DialogUtil.px(c));

        // Grouping the two buttons keeps only one of them selected once fillPane has set them.
        asToggleGroup = new ButtonGroup();
        asToggleGroup.add(asTextToggle);
        asToggleGroup.add(asXMLToggle);

        JLabel indent = new JLabel(Msg.msg("JFO.indentation"));
        c.gridx = 0;
        c.gridy++;
        c.insets.right = 0;
        c.insets.top = 10;
        c.insets.bottom = 5;
        pane.add(indent, DialogUtil.px(c));

        // Starts at 2 with range 0..16 and step 1; these bounds match the range that fillPane and
        // JSONFormat use when reading json.indentation.
        indentationModel = new SpinnerNumberModel(2, 0, 16, 1);
        indentation = new JSpinner(indentationModel);
        c.gridx++;
        // The spinner spans the two button columns of the row above.
        c.gridwidth = 2;
        c.insets.right = 5;
        pane.add(indentation, DialogUtil.px(c));

        return pane;
    }

    public void focusPane()
    {
        asTextToggle.requestFocus();
    }

    public void fillPane(Preferences prefs)
    {
        boolean asXML = prefs.getBoolean("json.editAsXML", true);

        asTextToggle.setSelected(!asXML);
        asXMLToggle.setSelected(asXML);

        int indent = prefs.getInt("json.indentation", 0, 16, 4);
        indentationModel.setValue(indent);
    }

    public boolean validatePane(Preferences prefs)
    {
        // Only the XML button decides the stored flag, so choosing text stores false.
        prefs.putBoolean("json.editAsXML", asXMLToggle.isSelected());
        prefs.putInt("json.indentation", indentationModel.getNumber().intValue());

        return true;
    }
}
