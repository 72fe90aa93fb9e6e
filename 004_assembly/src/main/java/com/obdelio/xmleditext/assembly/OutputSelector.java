package com.obdelio.xmleditext.assembly;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.XPathUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.TreeSet;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog letting the user choose which structure of an assembly is realized and for which output
 * format. The choices are the xml:ids of the structures and the formats named by the
 * <tt>output</tt> and <tt>structure</tt> elements of the assembly; both fields are editable and a
 * blank field means "not specified".
 */
public final class OutputSelector extends DialogBase implements Constants
{
    private JComboBox<String> structIdCombo;
    private JComboBox<String> formatCombo;
    private String[] result;

    public OutputSelector(Component dialogAnchor)
    {
        super(dialogAnchor, Msg.msg("OS.title"),
              OK_CANCEL_BUTTONS|HELP_BUTTON|RESIZABLE);
        setHelpId("select_output_dialog");
    }

    protected Component createForm()
    {
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        structIdCombo = new JComboBox<String>();
        structIdCombo.setEditable(true);
        addField(form, c, 0, Msg.msg("OS.structure"), structIdCombo);

        formatCombo = new JComboBox<String>();
        formatCombo.setEditable(true);
        addField(form, c, 1, Msg.msg("OS.format"), formatCombo);

        return form;
    }

    private static void addField(JPanel form, GridBagConstraints c, int row,
                                 String label, JComboBox<String> combo)
    {
        JLabel l = new JLabel(DialogUtil.buttonLabel(label));
        l.setLabelFor(combo);
        DialogUtil.setDisplayedMnemonic(l, label);

        c.gridx = 0;
        c.gridy = row;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = (row == 0)? 0 : 5;
        c.insets.right = 5;
        form.add(l, DialogUtil.px(c));

        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.right = 0;
        form.add(combo, DialogUtil.px(c));
    }

    public void ok()
    {
        result = new String[] { fieldValue(structIdCombo),
                                fieldValue(formatCombo) };
        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        result = null;
        setVisible(false);
        dispose();
    }

    private static String fieldValue(JComboBox<String> combo)
    {
        String value = DialogUtil.getTextField(combo).getText().trim();
        return (value.length() == 0)? null : value;
    }

    /**
     * Shows this dialog, initialized with <code>output</code>, the current
     * <tt>[structId, format]</tt> pair (entries may be null) and with the choices found in
     * <code>assembly</code>. Returns the new pair, with null for a blank entry, or null if the user
     * canceled.
     */
    public String[] selectOutput(String[] output, Document assembly)
    {
        fill(structIdCombo, assembly, "//db:structure/@xml:id",
             (output == null)? null : output[0]);
        fill(formatCombo, assembly,
             "//db:output/@format | //db:structure/@defaultformat",
             (output == null)? null : output[1]);

        getRootPane().setDefaultButton(dialogButtons[0]); /* OK */
        pack();
        setLocationRelativeTo(dialogAnchor);

        result = null;
        setVisible(true);
        return result;
    }

    private static void fill(JComboBox<String> combo, Document assembly,
                             String xpath, String selected)
    {
        TreeSet<String> choices = new TreeSet<String>();
        try {
            XNode[] nodes = XPathUtil.evalAsNodeSet(xpath, DOCBOOK_PREFIXES,
                                                    assembly, null);
            for (XNode node : nodes) {
                String value = ((Attribute) node).value.trim();
                if (value.length() > 0) {
                    choices.add(value);
                }
            }
        } catch (Exception e) {
            // No choices.
        }

        combo.removeAllItems();
        combo.addItem("");
        for (String choice : choices) {
            combo.addItem(choice);
        }
        combo.setSelectedItem((selected == null)? "" : selected);
    }
}
