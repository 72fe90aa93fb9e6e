/*
 * Dialog that edits one index term. The base class supplies the term and sort-key fields; this
 * class adds a "spans to ID" check box with its text field, and a choice between the default index
 * and a named one. edit() loads a term into all fields, shows the dialog and returns the result
 * that ok() sets. ok() validates the fields and stores a rebuilt term as the result, or null when
 * an existing term was left unchanged. Two pick buttons open a list dialog: one over the
 * document's IDs for span targets, one over the index names already used in the document, and the
 * names are loaded once and cached.
 */
package com.obdelio.xmleditext.tei;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ItemSelectorDialog;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.cmd.edit.EditIndexTermBase;
import com.obdelio.xmleditapp.cmd.edit.IndexTerm;
import com.obdelio.xmleditapp.cmd.edit.IndexTermEditorBase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public final class IndexTermEditor extends IndexTermEditorBase
{
    private JCheckBox spanToToggle;
    private JTextField spanToField;
    private JButton spanToButton;

    private ButtonGroup indexNameGroup;
    private JRadioButton defaultIndexToggle;
    private JRadioButton namedIndexToggle;
    private JTextField indexNameField;
    private JButton indexNameButton;

    /**
     * Cached list of all the index names used in the document. Loaded on demand
     * from all the index terms stored in the document.
     *
     * @see #loadIndexNames
     * @see #chooseIndexName
     */
    private String[] loadedIndexNames;

    public IndexTermEditor(Component parentComponent, int flags)
    {
        super(parentComponent, flags);
    }

    // Inherited javadoc:
    protected Component createForm()
    {
        // A border layout stacks the base class's term fields at the top, the span-to row in the
        // middle and the index-name row at the bottom.
        JPanel form = new JPanel(DialogUtil.pxBorderLayout(10, 10));
        form.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));

        form.add(createTermForm(), BorderLayout.NORTH); // see base class

        form.add(createSpanToForm(), BorderLayout.CENTER);
        form.add(createIndexNameForm(), BorderLayout.SOUTH);

        return form;
    }

    private JPanel createSpanToForm()
    {
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets.left = 5;

        // The action command carries the name of the public toggleSpanTo method below, and the
        // editor itself is registered as listener. The pick and index-name controls are wired to
        // their methods the same way.
        spanToToggle = new JCheckBox(Msg.msg("ITE.spansToId"));
        spanToToggle.setActionCommand("toggleSpanTo");
        spanToToggle.addActionListener(this);
        c.gridx = 0;
        c.gridy = 0;
        form.add(spanToToggle, DialogUtil.px(c));

        // Only the text field column takes extra width (weightx 1 with horizontal fill); the check
        // box and the button keep their preferred sizes.
        spanToField = new JTextField(20);
        ++c.gridx;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        form.add(spanToField, DialogUtil.px(c));

        spanToButton = createPickButton();
        spanToButton.setActionCommand("pickSpanTo");
        spanToButton.addActionListener(this);
        ++c.gridx;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets.left = 2;
        c.insets.right = 5;
        form.add(spanToButton, DialogUtil.px(c));

        return form;
    }

    public void toggleSpanTo()
    {
        // The ID field and its pick button are enabled only while the check box is ticked.
        boolean enabled = spanToToggle.isSelected();

        spanToField.setEnabled(enabled);
        spanToButton.setEnabled(enabled);
    }

    private JButton createPickButton()
    {
        // Borrows the icon and tooltip of the base class's pick-term button, so all pick buttons
        // look and read alike.
        Icon icon = pickTermButton.getIcon();
        String toolTip = pickTermButton.getToolTipText();

        // Create an icon-only button looking like the "pick term" button.
        JButton button = new JButton(icon);
        // Because the disabled icon is the same icon, the button shows the normal icon rather than
        // a greyed one when its row is switched off.
        button.setDisabledIcon(icon);
        DialogUtil.setIconic(button);
        button.setToolTipText(toolTip);

        return button;
    }

    public void pickSpanTo()
    {
        // The current field text is passed in as the initial selection, and a null return leaves
        // the field as it was.
        String value = chooseSpanTo(fieldText(spanToField));
        if (value == null) {
            return;
        }

        spanToField.setText(value);
    }

    private String chooseSpanTo(String value)
    {
        // The ID list comes from the base class's loadIDs and loadedIDs. This list is not
        // editable, so only an existing ID can be picked; the index-name list is editable, so a
        // new name can be typed there.
        loadIDs();
        return pickFromList(loadedIDs, false, value);
    }

    private String pickFromList(String[] list, boolean editable, String value)
    {
        String toolTip = pickTermButton.getToolTipText();
        // The dialog title is derived from the pick-term tooltip, so every pick dialog shares one
        // title.
        String title = DialogUtil.dialogTitle(toolTip);

        ItemSelectorDialog dialog = new ItemSelectorDialog(this, title,
                                                           15, 30);
        dialog.setSingleClick(true);
        dialog.setPressSpaceToAppend(true);

        return (String) dialog.selectItem(list, editable, value);
    }

    private JPanel createIndexNameForm()
    {
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets.left = 5;

        JLabel label = new JLabel(Msg.msg("ITE.addToIndex"));
        c.gridx = 0;
        c.gridy = 0;
        form.add(label, DialogUtil.px(c));

        defaultIndexToggle = new JRadioButton(Msg.msg("ITE.default"));
        defaultIndexToggle.setActionCommand("toggleIndexName");
        defaultIndexToggle.addActionListener(this);
        ++c.gridx;
        form.add(defaultIndexToggle, DialogUtil.px(c));

        namedIndexToggle = new JRadioButton(Msg.msg("ITE.name"));
        namedIndexToggle.setActionCommand("toggleIndexName");
        namedIndexToggle.addActionListener(this);
        ++c.gridx;
        form.add(namedIndexToggle, DialogUtil.px(c));

        indexNameField = new JTextField(20);
        ++c.gridx;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        form.add(indexNameField, DialogUtil.px(c));

        indexNameButton = createPickButton();
        indexNameButton.setActionCommand("pickIndexName");
        indexNameButton.addActionListener(this);
        ++c.gridx;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets.left = 2;
        c.insets.right = 5;
        form.add(indexNameButton, DialogUtil.px(c));

        // Grouping makes the two radio buttons mutually exclusive. Both send toggleIndexName,
        // which reads only the named button.
        indexNameGroup = new ButtonGroup();
        indexNameGroup.add(defaultIndexToggle);
        indexNameGroup.add(namedIndexToggle);

        return form;
    }

    public void toggleIndexName()
    {
        // The name field and its button are usable only when "named" is selected; with the default
        // index chosen, ok() ignores the field.
        boolean enabled = namedIndexToggle.isSelected();

        indexNameField.setEnabled(enabled);
        indexNameButton.setEnabled(enabled);
    }

    public void pickIndexName()
    {
        String value = chooseIndexName(fieldText(indexNameField));
        if (value == null) {
            return;
        }

        indexNameField.setText(value);
    }

    private String chooseIndexName(String value)
    {
        loadIndexNames();
        return pickFromList(loadedIndexNames, true, value);
    }

    private void loadIndexNames()
    {
        // Names are collected only on the first pick and kept from then on. The wait cursor is
        // reset in finally, even if listing the terms throws.
        if (loadedIndexNames == null) {
            waitCursor(true);
            try {
                doLoadIndexNames();
            } finally {
                waitCursor(false);
            }
        }
    }

    private void doLoadIndexNames()
    {
        // The set collapses repeated names, so an index named by many terms is listed once. The
        // names are then sorted for display, and the array is empty when no term names an index.
        HashSet<String> names = new HashSet<String>();

        IndexTerm[] terms = listIndexTerms();
        for (IndexTerm term : terms) {
            String name = (String) term.getProperty("indexName");
            if (name != null) {
                names.add(name);
            }
        }

        loadedIndexNames = new String[names.size()];
        names.toArray(loadedIndexNames);
        if (loadedIndexNames.length > 1) {
            Arrays.sort(loadedIndexNames);
        }
    }

    // Inherited javadoc:
    public IndexTerm edit(IndexTerm editMe, boolean insert,
                          EditIndexTermBase command, Document doc)
    {
        // The base editTerm fills the term and sort-key fields before the TEI-specific controls
        // are set below.
        assert(editMe != null);

        editTerm(editMe, insert, command, doc);

        String value = (String) editMe.getProperty("spanTo");
        if (value != null) {
            // spanTo is stored as "#id" but shown without the hash, so "#ch3" appears as "ch3";
            // ok() adds the hash back.
            if (value.startsWith("#")) {
                value = value.substring(1);
            }
            spanToToggle.setSelected(true);
            spanToField.setText(value);
        } else {
            spanToToggle.setSelected(false);
            spanToField.setText("");
        }
        // setSelected fires no action event, so the enable states are synced by calling the toggle
        // methods directly.
        toggleSpanTo();

        value = (String) editMe.getProperty("indexName");
        if (value != null) {
            namedIndexToggle.setSelected(true);
            indexNameField.setText(value);
        } else {
            defaultIndexToggle.setSelected(true);
            indexNameField.setText("");
        }
        toggleIndexName();

        // OK becomes the default button and focus goes to the first term field before the dialog
        // is shown. result is read once setVisible returns, after ok() has set it.
        getRootPane().setDefaultButton(dialogButtons[0]/*OK*/);
        pack();
        setLocationRelativeTo(dialogAnchor);
        term1Field.requestFocus();
        setVisible(true);

        return result;
    }

    // Inherited javadoc:
    public void ok()
    {
        // A fresh term is built from the fields. If the term check rejects one, that field is
        // highlighted and the dialog stays open.
        IndexTerm term = new IndexTerm();

        term.term1 = fieldText(term1Field);
        term.term2 = fieldText(term2Field);
        term.term3 = fieldText(term3Field);
        term.sortAs1 = fieldText(sortAs1Field);
        term.sortAs2 = fieldText(sortAs2Field);
        term.sortAs3 = fieldText(sortAs3Field);

        String[] message = new String[1];
        String srcFieldName = term.check(false, message);
        if (srcFieldName != null) {
            badField(srcFieldName, message[0]);
            return;
        }

        if (spanToToggle.isSelected()) {
            // A leading hash in the field is optional: "sec2" and "#sec2" both become "#sec2". An
            // empty field shows no error text but is still marked bad, so a ticked box with no ID
            // cannot be confirmed.
            String value = spanToField.getText().trim();
            if (value.startsWith("#")) {
                value = value.substring(1);
            }
            if (!XMLText.isNCName(value)) {
                if (value.length() > 0) {
                    Alert.showError(this, Msg.msg("ITE.notAnID", value));
                }
                DialogUtil.badField(spanToField);
                return;
            }

            term.putProperty("spanTo", "#" + value);
        }

        if (namedIndexToggle.isSelected()) {
            // The index name must be an XML Name after trimming; an empty name only marks the
            // field, with no error text.
            String value = indexNameField.getText().trim();
            if (!XMLText.isName(value)) {
                if (value.length() > 0) {
                    Alert.showError(this, Msg.msg("ITE.notAName", value));
                }
                DialogUtil.badField(indexNameField);
                return;
            }

            term.putProperty("indexName", value);
        }

        // When editing, an unchanged term yields null, meaning there is no change. When inserting,
        // the new term is always returned.
        if (inserting
            || !sameIndexTerm(editedIndexTerm, term)) {
            result = term;
        } else {
            // Nothing to do.
            result = null;
        }

        setVisible(false);
        dispose();
    }

    private void badField(String fieldName, String message)
    {
        Alert.showError(this, message);

        JTextField field;

        // Maps the field name reported by IndexTerm.check to its text field; any other name, term1
        // included, selects the first term field.
        if ("term2".equals(fieldName)) {
            field = term2Field;
        } else if ("term3".equals(fieldName)) {
            field = term3Field;
        } else if ("sortAs1".equals(fieldName)) {
            field = sortAs1Field;
        } else if ("sortAs2".equals(fieldName)) {
            field = sortAs2Field;
        } else if ("sortAs3".equals(fieldName)) {
            field = sortAs3Field;
        } else {
            field = term1Field;
        }

        DialogUtil.badField(field);
    }

    private static boolean sameIndexTerm(IndexTerm t1, IndexTerm t2)
    {
        // The base equals compares the term and sort-key slots. The two properties are compared
        // separately, so changing only the index name or the span target still counts as a change.
        if (!t1.equals(t2)) {
            return false;
        }

        // Properties must be compared too.
        return (ObjectUtil.equals(t1.getProperty("indexName"),
                                  t2.getProperty("indexName")) &&
                ObjectUtil.equals(t1.getProperty("spanTo"),
                                  t2.getProperty("spanTo")));
    }
}
