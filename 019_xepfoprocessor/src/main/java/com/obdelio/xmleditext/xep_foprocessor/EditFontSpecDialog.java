/*
 * Builds a five-row form (file with a browse button, family, weight, style, aliases) through
 * addField. editFontSpec fills the fields from a FontSpec or from defaults, shows the dialog and
 * reads result once setVisible(true) returns. ok validates the fields and builds a FontSpec whose
 * first Info holds the family and whose later Infos hold the aliases, all sharing one weight and
 * style; editFontSpec does the reverse split. The dialog is hidden but never disposed, so one
 * instance can be shown again.
 */
package com.obdelio.xmleditext.xep_foprocessor;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog editing the specification of a PDF font: a TrueType font file, the family, weight and
 * style it has, and the other family names (e.g. "sans-serif") it stands for.
 */
final class EditFontSpecDialog extends DialogBase
{
    private JTextField fileField;
    private JTextField familyField;
    private JComboBox<FontSpec.Weight> weightCombo;
    private JComboBox<FontSpec.Style> styleCombo;
    private JTextField aliasesField;
    /**
     * Set by ok only; cleared by cancel and before each showing.
     */
    private FontSpec result;

    public EditFontSpecDialog(Dialog owner)
    {
        super(owner, Msg.msg("EFSD.title"), OK_CANCEL_BUTTONS|RESIZABLE);
    }

    public EditFontSpecDialog(Component anchor)
    {
        super(anchor, Msg.msg("EFSD.title"), OK_CANCEL_BUTTONS|RESIZABLE);
    }

    /**
     * Returns the directory containing the fonts of the system (which, on Windows, contains
     * arial.ttf, times.ttf, etc.), or null if there is none.
     */
    public static File getFontsDir()
    {
        File dir;
        if (SystemUtil.IS_WINDOWS) {
            String windir = System.getenv("WINDIR");
            // Without a WINDIR variable, C:\Windows\Fonts is tried.
            dir = new File((windir == null)? "C:\\Windows" : windir, "Fonts");
        } else if (SystemUtil.IS_MAC_OS) {
            dir = new File("/Library/Fonts");
        } else {
            dir = new File("/usr/share/fonts/truetype/msttcorefonts");
        }
        // Null lets browse start the chooser with no directory.
        return dir.isDirectory()? dir : null;
    }

    protected Component createForm()
    {
        JPanel form = new JPanel(new GridBagLayout());

        fileField = new JTextField(40);
        JButton browseButton =
            new JButton(DialogUtil.buttonLabel(Msg.msg("EFSD.browse")));
        browseButton.setActionCommand("browse");
        browseButton.addActionListener(this);
        // Rows 0 to 4 give the grid rows; only the file row has a third column.
        addField(form, 0, Msg.msg("EFSD.file"), fileField, browseButton);

        familyField = new JTextField(20);
        addField(form, 1, Msg.msg("EFSD.family"), familyField, null);

        weightCombo = new JComboBox<FontSpec.Weight>(FontSpec.Weight.values());
        addField(form, 2, Msg.msg("EFSD.weight"), weightCombo, null);

        styleCombo = new JComboBox<FontSpec.Style>(FontSpec.Style.values());
        addField(form, 3, Msg.msg("EFSD.style"), styleCombo, null);

        aliasesField = new JTextField(20);
        aliasesField.setToolTipText(Msg.msg("EFSD.aliasesToolTip"));
        addField(form, 4, Msg.msg("EFSD.aliases"), aliasesField, null);

        return form;
    }

    private static void addField(JPanel form, int row, String label,
                                 Component field, Component button)
    {
        GridBagConstraints c = new GridBagConstraints();
        JLabel l = new JLabel(DialogUtil.buttonLabel(label));
        l.setLabelFor(field);
        DialogUtil.setDisplayedMnemonic(l, label);

        c.gridx = 0;
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        // Rows after the first are separated by 5 pixels; the right inset of 5 parts the label
        // from its field.
        c.insets.top = (row == 0)? 0 : 5;
        c.insets.right = 5;
        form.add(l, DialogUtil.px(c));

        c.gridx = 1;
        // The field column alone takes extra width when the resizable dialog grows. The same
        // constraints object is reused, so gridy, anchor and insets carry over to the field and
        // the button.
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        form.add(field, DialogUtil.px(c));

        if (button != null) {
            c.gridx = 2;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            // The button is in the last column, so it needs no right gap.
            c.insets.right = 0;
            form.add(button, DialogUtil.px(c));
        }
    }

    public void browse()
    {
        String path = fileField.getText().trim();
        // An empty field starts the chooser in the system fonts directory, or with null when there
        // is none.
        File current = (path.length() > 0)? new File(path) : getFontsDir();

        File file = ChooseFile.chooseFile(this, current, false, false, null);
        if (file != null) {
            fileField.setText(file.getPath());
        }
    }

    public void ok()
    {
        File file = new File(fileField.getText().trim());
        try {
            // The canonical file is absolute, so a relative path typed by the user is resolved
            // against the working directory. An IOException counts as "not a file".
            file = file.getCanonicalFile();
        } catch (IOException e) {
            file = null;
        }
        if (file == null || !file.isFile()) {
            DialogUtil.badField(fileField);
            // The dialog stays open and result is left unchanged, so the user can correct the
            // field.
            Alert.showError(this, Msg.msg("EFSD.notAFile", fileField.getText().trim()));
            return;
        }

        String family = familyField.getText().trim();
        if (family.length() == 0) {
            DialogUtil.badField(familyField);
            Alert.showError(this, Msg.msg("EFSD.noFamily"));
            return;
        }

        FontSpec.Weight weight = (FontSpec.Weight) weightCombo.getSelectedItem();
        FontSpec.Style style = (FontSpec.Style) styleCombo.getSelectedItem();

        ArrayList<FontSpec.Info> infos = new ArrayList<FontSpec.Info>();
        infos.add(new FontSpec.Info(family, weight, style));
        // Aliases are comma-separated. Blank entries and entries equal to the family are dropped,
        // but others are kept as typed, repeats included. With family "Arial" and aliases
        // "sans-serif, , Arial", infos become Arial and sans-serif.
        for (String alias : StringUtil.split(aliasesField.getText(), ',')) {
            alias = alias.trim();
            if (alias.length() > 0 && !alias.equals(family)) {
                infos.add(new FontSpec.Info(alias, weight, style));
            }
        }

        // infos[0] is always the family, which editFontSpec relies on when it fills the form.
        result = new FontSpec(file, infos.toArray(new FontSpec.Info[infos.size()]));
        // Hidden, not disposed, so editFontSpec can show the dialog again.
        setVisible(false);
    }

    public void cancel()
    {
        result = null;
        setVisible(false);
    }

    /**
     * Shows this dialog initialized with fontSpec (null: a new specification). Returns the edited
     * specification or null if the user canceled. This dialog may be shown again.
     */
    public FontSpec editFontSpec(FontSpec fontSpec)
    {
        if (fontSpec == null) {
            fileField.setText("");
            familyField.setText("");
            weightCombo.setSelectedItem(FontSpec.Weight.NORMAL);
            styleCombo.setSelectedItem(FontSpec.Style.NORMAL);
            aliasesField.setText("");
        } else {
            // Weight and style are taken from the first Info only. The later families are joined
            // with ", ": infos Arial, sans-serif, Helvetica give "sans-serif, Helvetica".
            FontSpec.Info info = fontSpec.infos[0];
            fileField.setText(fontSpec.file.getPath());
            familyField.setText(info.family);
            weightCombo.setSelectedItem(info.weight);
            styleCombo.setSelectedItem(info.style);

            StringBuilder aliases = new StringBuilder();
            for (int i = 1; i < fontSpec.infos.length; ++i) {
                if (aliases.length() > 0) {
                    aliases.append(", ");
                }
                aliases.append(fontSpec.infos[i].family);
            }
            aliasesField.setText(aliases.toString());
        }

        // Set at every showing so that Enter triggers OK.
        getRootPane().setDefaultButton(dialogButtons[0]); /* OK */
        pack();
        setLocationRelativeTo(dialogAnchor);

        // Cleared before showing so that a previous edit is returned only if ok runs again.
        result = null;
        setVisible(true);
        return result;
    }
}
