/*
 * Runs a dialog that edits an IndexTerm. createForm adds a "see" panel and a type panel to the
 * term form of the base class only when the matching feature bit is set, and edit and ok treat a
 * null field as a missing feature. edit loads a term into the form, shows the dialog and returns
 * result. ok builds a term from the fields, validates it, stores it in result and closes the
 * dialog, so edit returns null unless ok accepted a new or changed term. The pick buttons carry
 * the action commands "pickRange" and "pickZone", named after the methods that fill their fields
 * from the base class's choosers.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The dialog box editing an index term: its terms and sort keys, and
 * depending on the features it is created with, what it refers to (another
 * term) and its kind (point, start or end of a range, zone).
 */
public class IndexTermEditor extends IndexTermEditorBase
{
    /** Feature: the "see" and "see also" fields. */
    public static final int SEE = 0x0001;
    /** Feature: the kind of the term, its range name and its zone. */
    public static final int TYPE = 0x0004;

    /**
     * These stay null without the SEE feature; seeField alone is tested for both.
     */
    private JTextField seeField;
    private JTextField seeAlsoField;
    /**
     * The button index order is 0 POINT, 1 START_RANGE, 2 END_RANGE and 3 ZONE, and both edit and
     * ok rely on it.
     */
    private JRadioButton[] typeButtons;
    private JTextField rangeNameField;
    private JTextField zoneField;

    public IndexTermEditor(Component parent, int features)
    {
        super(parent, features);
    }

    protected Component createForm()
    {
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The term form is row 0; each optional panel takes the next row.
        form.add(createTermForm(), c);

        if ((features & SEE) != 0) {
            JPanel see = new JPanel(new GridBagLayout());
            see.setBorder(BorderFactory.createTitledBorder(Msg.msg("IT.field.see")));
            seeField = new JTextField(30);
            seeAlsoField = new JTextField(30);
            addRow(see, 0, Msg.msg("IT.field.see"), seeField, null);
            addRow(see, 1, Msg.msg("IT.field.seeAlso"), seeAlsoField, null);
            ++c.gridy;
            form.add(see, DialogUtil.px(c));
        }

        if ((features & TYPE) != 0) {
            JPanel type = new JPanel(new GridBagLayout());
            type.setBorder(BorderFactory.createTitledBorder(Msg.msg("IT.field.type")));

            // SEE has no button; ok derives it from the see field instead.
            IndexTerm.Type[] types = { IndexTerm.Type.POINT, 
                                       IndexTerm.Type.START_RANGE,
                                       IndexTerm.Type.END_RANGE, 
                                       IndexTerm.Type.ZONE };
            typeButtons = new JRadioButton[types.length];
            ButtonGroup group = new ButtonGroup();
            JPanel buttons = new JPanel();
            for (int i = 0; i < types.length; ++i) {
                typeButtons[i] = new JRadioButton(
                    Msg.msg("IT.type." + types[i].name().toLowerCase()));
                group.add(typeButtons[i]);
                buttons.add(typeButtons[i]);
            }
            GridBagConstraints bc = new GridBagConstraints();
            bc.gridwidth = 3;
            bc.anchor = GridBagConstraints.WEST;
            type.add(buttons, bc);

            rangeNameField = new JTextField(20);
            zoneField = new JTextField(20);
            addRow(type, 1, Msg.msg("IT.field.rangeName"), rangeNameField, "pickRange");
            addRow(type, 2, Msg.msg("IT.field.zone"), zoneField, "pickZone");
            ++c.gridy;
            form.add(type, DialogUtil.px(c));
        }

        return form;
    }

    private void addRow(JPanel panel, int y, String label, JTextField field, 
                        String pickCommand)
    {
        // The label goes in column 0, the field in column 1 taking the extra width, and the
        // optional "..." button in column 2 at its natural size.
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = y;
        c.anchor = GridBagConstraints.WEST;
        c.insets.left = 2;
        c.insets.top = 2;
        panel.add(new JLabel(label), DialogUtil.px(c));
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(field, DialogUtil.px(c));
        if (pickCommand != null) {
            JButton pick = new JButton("...");
            pick.setActionCommand(pickCommand);
            pick.addActionListener(this);
            c.gridx = 2;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            panel.add(pick, DialogUtil.px(c));
        }
    }

    public void pickRange()
    {
        // A null from the chooser leaves the field as it was.
        String name = chooseRange(fieldText(rangeNameField));
        if (name != null) {
            rangeNameField.setText(name);
        }
    }

    public void pickZone()
    {
        String ids = chooseZone(fieldText(zoneField));
        if (ids != null) {
            zoneField.setText(ids);
        }
    }

    public IndexTerm edit(IndexTerm it, boolean ins, 
                          EditIndexTermBase invoker, Document doc)
    {
        // result is cleared after loading, so closing the dialog without ok makes edit return
        // null.
        editTerm(it, ins, invoker, doc);
        result = null;

        if (seeField != null) {
            seeField.setText(it.see1 == null ? "" : it.see1);
            seeAlsoField.setText(it.seeAlso1 == null ? "" : it.seeAlso1);
        }
        if (typeButtons != null) {
            int index;
            // A SEE or POINT term both select button 0.
            switch (it.type) {
            case START_RANGE: index = 1; break;
            case END_RANGE: index = 2; break;
            case ZONE: index = 3; break;
            default: index = 0; break;
            }
            typeButtons[index].setSelected(true);
            rangeNameField.setText(it.rangeName == null ? "" : it.rangeName);
            // Zone IDs are shown joined by spaces; ok splits them back with XMLText.splitList.
            zoneField.setText(it.zone == null ? "" : String.join(" ", it.zone));
        }

        getRootPane().setDefaultButton(dialogButtons[0]/*OK*/);
        pack();
        setLocationRelativeTo(dialogAnchor);
        term1Field.requestFocus();
        // result is read after setVisible returns; ok is what sets it.
        setVisible(true);

        return result;
    }

    public void ok()
    {
        IndexTerm term = new IndexTerm();
        term.term1 = fieldText(term1Field);
        term.term2 = fieldText(term2Field);
        term.term3 = fieldText(term3Field);
        term.sortAs1 = fieldText(sortAs1Field);
        term.sortAs2 = fieldText(sortAs2Field);
        term.sortAs3 = fieldText(sortAs3Field);

        // A see term makes the type SEE, but the type block below replaces it if a range or zone
        // button is selected.
        if (seeField != null) {
            term.see1 = fieldText(seeField);
            term.seeAlso1 = fieldText(seeAlsoField);
            if (term.see1 != null) {
                term.type = IndexTerm.Type.SEE;
            }
        }

        if (typeButtons != null) {
            // A range start or end needs a name that is an NCName; otherwise the field is flagged
            // and the dialog stays open.
            if (typeButtons[1].isSelected() || typeButtons[2].isSelected()) {
                term.type = typeButtons[1].isSelected() ? 
                    IndexTerm.Type.START_RANGE : IndexTerm.Type.END_RANGE;
                term.rangeName = fieldText(rangeNameField);
                if (term.rangeName == null || !XMLText.isNCName(term.rangeName)) {
                    DialogUtil.badField(rangeNameField);
                    return;
                }
            } else if (typeButtons[3].isSelected()) {
                term.type = IndexTerm.Type.ZONE;
                String ids = fieldText(zoneField);
                // A zone needs some ID text; an empty field is flagged and the dialog stays open.
                if (ids == null) {
                    DialogUtil.badField(zoneField);
                    return;
                }
                term.zone = XMLText.splitList(ids);
            }
        }

        String[] message = new String[1];
        // The see/see-also exclusion is checked only when the see panel exists.
        String field = term.check(seeField != null, message);
        if (field != null) {
            com.obdelio.guiutil.Alert.showError(this, message[0]);
            // Faults in see1 send focus to the see field; all other faults, including those in
            // term2, term3 or sort keys, go to term1Field.
            DialogUtil.badField(field.startsWith("see") ? seeField : term1Field);
            return;
        }

        // An insertion always returns the term. An edit returns it only if it differs from the
        // edited term, and the comparison ignores properties.
        result = (inserting || !term.equals(editedIndexTerm)) ? term : null;
        setVisible(false);
        dispose();
    }
}
