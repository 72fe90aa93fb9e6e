/*
 * Edits a TableFormat in a dialog whose form shows a background color field with a "..." chooser
 * button only when the BACKGROUND_COLOR flag was given. editTableFormat fills the field from the
 * format, shows the dialog and returns the result that ok or cancel left behind. The "..." button
 * sends the chooseColor action command, which opens a JColorChooser and writes the chosen color
 * back as hex text. ok parses the field and keeps the dialog open on unparsable text; otherwise it
 * stores a new TableFormat carrying the dialog's flags.
 */
package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The dialog box editing the properties of a {@link TableFormat} which
 * are specified by its flags.
 */
public class TableFormatEditor extends DialogBase
{
    /**
     * Copied into every TableFormat built by ok, so the caller knows which properties were edited.
     */
    private final int propertySet;
    private JTextField backgroundField;
    private TableFormat result;

    /**
     * @param flags the properties to be edited (see 
     * {@link TableFormat#propertySet})
     */
    public TableFormatEditor(Component parent, String title, int flags)
    {
        super(parent, title, true);
        this.propertySet = flags;
        initialize(parent, OK_CANCEL_BUTTONS | HELP_BUTTON);
    }

    protected Component createForm()
    {
        JPanel form = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Created even when the flag is off, because editTableFormat, chooseColor and ok read it
        // unconditionally.
        backgroundField = new JTextField(10);
        if ((propertySet & TableFormat.BACKGROUND_COLOR) != 0) {
            form.add(new JLabel(Msg.msg("backgroundColor")));
            form.add(backgroundField);
            JButton choose = new JButton("...");
            choose.setActionCommand("chooseColor");
            choose.addActionListener(this);
            form.add(choose);
        }
        return form;
    }

    public void chooseColor()
    {
        Color color = JColorChooser.showDialog(this, Msg.msg("backgroundColor"),
                                               parseColor());
        if (color != null) {
            backgroundField.setText(AWTUtil.toHexString(color));
        }
    }

    /**
     * Shows this dialog box, initialized with the properties of format.
     * Returns the edited properties; null if the user canceled.
     */
    public TableFormat editTableFormat(TableFormat format)
    {
        backgroundField.setText((format.backgroundColor == null) ? "" :
                                AWTUtil.toHexString(format.backgroundColor));
        // Cleared so that a dialog closed without ok returns null.
        result = null;

        getRootPane().setDefaultButton(dialogButtons[0]/*OK*/);
        pack();
        setLocationRelativeTo(dialogAnchor);
        setVisible(true);
        return result;
    }

    private Color parseColor()
    {
        String text = backgroundField.getText().trim();
        // Empty text means no background color; ok treats null from non-empty text as an invalid
        // value.
        return (text.length() == 0) ? null : AWTUtil.fromHexString(text);
    }

    public void ok()
    {
        TableFormat format = new TableFormat();
        format.propertySet = propertySet;
        format.backgroundColor = parseColor();
        // Tells an empty field, which is valid, from text that could not be parsed.
        if (format.backgroundColor == null && 
            backgroundField.getText().trim().length() > 0) {
            DialogUtil.badField(backgroundField);
            return;
        }
        result = format;
        close();
    }

    public void cancel()
    {
        result = null;
        close();
    }
}
