/*
 * Shows the attributes of the current element in a one-selection table and edits them either in
 * the value cells or through the name/value form below. Selecting a row fills the form through
 * valueChanged and updateForm. The Set, Remove and "..." actions first resolve the typed name with
 * findAttribute, then check and apply the change through the model's ElementEditor. Changes made
 * through the form and finished cell edits are reported to AttributeEditorListener objects as
 * AttributeEditorEvent, with usingForm true for the form and false for the table. The model holds
 * the shared state (document, element, editable flag), and every reload cancels any cell edit
 * before it replaces that state.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.ClipboardHelper;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AnyAttributeType;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xmledit.edit.ElementEditor;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

/**
 * Displays the attributes of an element in a table, and lets the user edit them: in the cells of
 * the table, or with the form below it (name, value, Set, Remove and "..." buttons). Each edit is
 * reported to the AttributeEditorListeners.
 */
public class AttributeEditor extends JPanel
    implements ActionListener, CellEditorListener, ListSelectionListener
{
    /**
     * Source of the document, element, editable flag, row AttributeInfo objects and the
     * ElementEditor through which all the checks and changes in this panel pass.
     */
    private AttributeTableModel model;
    private AttributeTable table;
    private AttributeCellEditor cellEditor;
    private JTextField nameField;
    private JTextField valueField;
    private JButton chooseButton;
    private JButton setButton;
    private JButton removeButton;
    /**
     * Its choices are rebuilt from the model's attribute list each time the document or element
     * changes; see updateNameChoices.
     */
    private AutoCompletion nameCompletion;
    /**
     * Holds AttributeEditorListener entries as class/listener pairs; fireAttributeEdited walks
     * them.
     */
    private EventListenerList listenerList;

    /**
     * Equivalent to <code>AttributeEditor(true)</code>.
     */
    public AttributeEditor()
    {
        this(true);
    }

    /**
     * @param tall if true, the table shows more rows (e.g. in a tool window); otherwise it is
     * compact
     */
    public AttributeEditor(boolean tall)
    {
        super(new GridBagLayout());

        listenerList = new EventListenerList();

        model = new AttributeTableModel();
        table = new AttributeTable(model);
        // With single selection, getSelectedRow in valueChanged names the one row whose attribute
        // the form shows.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(this);
        // The viewport height is measured in rows: a row height of 20 gives 300 pixels when tall
        // (15 rows) and 160 when compact (8 rows).
        table.setPreferredScrollableViewportSize(new java.awt.Dimension(
            DialogUtil.px(350),
            table.getRowHeight() * (tall ? 15 : 8)));

        AttributeCellRenderer renderer = new AttributeCellRenderer();
        table.setDefaultRenderer(Object.class, renderer);
        cellEditor = new AttributeCellEditor();
        // This panel listens to the cell editor, so a finished value-cell edit reaches
        // editingStopped or editingCanceled and is reported as an event.
        cellEditor.addCellEditorListener(this);

        TableColumn nameColumn = table.getColumnModel().getColumn(0);
        nameColumn.setHeaderValue(Msg.msg("AE.nameColumn"));
        nameColumn.setCellRenderer(renderer);
        TableColumn valueColumn = table.getColumnModel().getColumn(1);
        valueColumn.setHeaderValue(Msg.msg("AE.valueColumn"));
        valueColumn.setCellRenderer(renderer);
        // Only the value column gets the custom cell editor, whose edits are the ones reported
        // through the listener methods below.
        valueColumn.setCellEditor(cellEditor);
        valueColumn.setHeaderRenderer(new AttributeValueHeaderRenderer(
            table.getTableHeader().getDefaultRenderer()));

        // Swing raises the popup trigger on press on some platforms and on release on others, so
        // both events are checked.
        table.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent event) {
                showCopyMenu(event);
            }

            public void mouseReleased(MouseEvent event) {
                showCopyMenu(event);
            }
        });

        JScrollPane scroll = DialogUtil.createScrollPane(table);

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 5;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        add(scroll, DialogUtil.px(c));

        String nameMsg = Msg.msg("AE.name");
        JLabel nameLabel = new JLabel(DialogUtil.buttonLabel(nameMsg));
        DialogUtil.setDisplayedMnemonic(nameLabel, nameMsg);
        nameField = new JTextField(12);
        // Enter in the name field accepts the completion and moves focus to the value field, while
        // Enter in the value field acts like the Set button.
        nameField.setActionCommand("name");
        nameField.addActionListener(this);
        nameLabel.setLabelFor(nameField);
        nameCompletion = new AutoCompletion(nameField);

        String valueMsg = Msg.msg("AE.value");
        JLabel valueLabel = new JLabel(DialogUtil.buttonLabel(valueMsg));
        DialogUtil.setDisplayedMnemonic(valueLabel, valueMsg);
        valueField = new JTextField(20);
        valueField.setActionCommand("set");
        valueField.addActionListener(this);
        valueLabel.setLabelFor(valueField);

        chooseButton = createButton("...", "choose");
        chooseButton.setToolTipText(Msg.msg("AE.chooseToolTip"));
        setButton = createButton(Msg.msg("AE.set"), "set");
        removeButton = createButton(Msg.msg("AE.remove"), "remove");

        c.gridy = 1;
        c.gridwidth = 1;
        c.weighty = 0;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 5;
        add(nameLabel, DialogUtil.px(c));
        c.gridx = 1;
        c.gridwidth = 4;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.left = 5;
        add(nameField, DialogUtil.px(c));

        c.gridy = 2;
        c.gridx = 0;
        c.gridwidth = 1;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.insets.left = 0;
        add(valueLabel, DialogUtil.px(c));
        c.gridx = 1;
        c.gridwidth = 4;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.left = 5;
        add(valueField, DialogUtil.px(c));

        // The buttons have a row of their own, under the fields, so that these keep their width
        // in a narrow pane.
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, DialogUtil.px(5), 0));
        buttons.add(chooseButton);
        buttons.add(setButton);
        buttons.add(removeButton);
        c.gridy = 3;
        c.gridx = 0;
        c.gridwidth = 5;
        c.insets.left = 0;
        add(buttons, DialogUtil.px(c));

        // setEditable also runs updateButtons, and with no element yet all the form buttons start
        // disabled.
        setEditable(true);
        updateForm(null);
    }

    private JButton createButton(String label, String command)
    {
        JButton button = new JButton(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(button, label);
        button.setActionCommand(command);
        button.addActionListener(this);
        return button;
    }

    // -----------------------------------------------------------------------

    public void addAttributeEditorListener(AttributeEditorListener listener)
    {
        listenerList.add(AttributeEditorListener.class, listener);
    }

    public void removeAttributeEditorListener(AttributeEditorListener listener)
    {
        listenerList.remove(AttributeEditorListener.class, listener);
    }

    public JTextField getNameTextField()
    {
        return nameField;
    }

    public JTextField getValueTextField()
    {
        return valueField;
    }

    /**
     * Selects the first attribute having no value which is required or, when
     * requiredAttributesOnly is false, of any kind. Returns false if there is no such attribute.
     */
    public boolean autoSelectAttribute(boolean requiredAttributesOnly)
    {
        // Example: with rows a (required, value "x"), b (optional, empty) and c (required, null),
        // passing true selects c and passing false selects b.
        for (int row = 0, count = model.getRowCount(); row < count; ++row) {
            // Column 1 holds the whole AttributeInfo of the row. Rows whose info has no name are
            // skipped here, as they are in the form.
            AttributeInfo info = (AttributeInfo) model.getValueAt(row, 1);
            if (info != null && info.name != null &&
                (info.value == null || info.value.length() == 0) &&
                (info.required || !requiredAttributesOnly)) {
                // Changing the selection triggers valueChanged, which loads the chosen attribute
                // into the form.
                table.setRowSelectionInterval(row, row);
                table.scrollRectToVisible(table.getCellRect(row, 0, true));
                return true;
            }
        }
        return false;
    }

    public void setDocument(Document document)
    {
        model.setDocument(document);
        updateNameChoices();
        updateForm(null);
    }

    public Document getDocument()
    {
        return model.getDocument();
    }

    public void setElement(Element element)
    {
        // Cancelling the pending cell edit first fires a CANCELED event while getElement still
        // returns the old element, and it keeps a half-typed value from landing on the new one.
        stopEditing();
        model.setElement(element);
        updateNameChoices();
        updateForm(null);
    }

    public Element getElement()
    {
        return model.getElement();
    }

    /**
     * Recomputes the attributes of the edited element, e.g. after a change of the document type or
     * of the namespace prefixes.
     */
    public void resetElement()
    {
        stopEditing();
        model.resetElement();
        updateNameChoices();
        updateForm(null);
    }

    public void setEditable(boolean editable)
    {
        model.setEditable(editable);
        valueField.setEditable(editable);
        updateButtons();
    }

    public boolean isEditable()
    {
        return model.isEditable();
    }

    /**
     * Copies s to the system clipboard.
     */
    protected void copyToClipboard(String s)
    {
        ClipboardHelper.setString(ClipboardHelper.getSystemClipboard(), s);
    }

    // -----------------------------------------------------------------------

    private void stopEditing()
    {
        if (table.isEditing())
            table.getCellEditor().cancelCellEditing();
    }

    private void updateNameChoices()
    {
        AttributeInfo[] infos = model.getAllInfo();
        // With no attributes the completion gets null choices rather than an empty list.
        nameCompletion.setChoices((infos.length == 0) ? null :
                                  new AutoCompletion.SimpleChoices(infos));
    }

    /**
     * Shows info, the attribute selected in the table, in the form; clears the form if info is
     * null.
     */
    private void updateForm(AttributeInfo info)
    {
        if (info == null || info.name == null) {
            nameField.setText("");
            valueField.setText("");
        } else {
            // The form shows the row label, which findAttribute matches first when the user
            // presses Set or Remove.
            nameField.setText(info.label);
            valueField.setText((info.value == null) ? "" : info.value);
        }
        updateButtons();
    }

    private void updateButtons()
    {
        // The buttons need an element, an editable panel and an ElementEditor that can edit the
        // element. The name field only needs an element, so it can still be used on a read-only
        // element.
        boolean enabled = (getElement() != null && isEditable() &&
                           model.getElementEditor().canEditElement());
        nameField.setEnabled(getElement() != null);
        setButton.setEnabled(enabled);
        removeButton.setEnabled(enabled);
        chooseButton.setEnabled(enabled);
    }

    /**
     * Returns the attribute named by the name field: a row label, else a qualified name (using the
     * prefixes in scope in the element). Returns null, after beeping, if there is none.
     */
    private AttributeInfo findAttribute()
    {
        Element element = getElement();
        String text = nameField.getText().trim();
        if (element == null || text.length() == 0) {
            DialogUtil.badField(nameField);
            return null;
        }

        // A label from the table wins over a qualified name, so a typed label resolves to its
        // row's AttributeInfo unchanged.
        for (AttributeInfo info : model.getAllInfo()) {
            if (info.name != null && info.label.equals(text))
                return info;
        }

        // Otherwise the text is parsed as a qualified name using the prefixes in scope in the
        // element. An unbound prefix or a bad name gives null and a beep.
        Name name = Name.parse(text, true, element);
        if (name == null) {
            DialogUtil.badField(nameField);
            return null;
        }

        ElementEditor editor = model.getElementEditor();
        // A well-formed name that the element's editor does not accept as an attribute gets an
        // error dialog rather than a beep.
        if (!editor.isAttribute(name)) {
            Alert.showError(this, Msg.msg("AE.notAllowed", text));
            return null;
        }

        AttributeType type = editor.getAttributeType(
            editor.getEditedAttributeField(name), name);
        // An info built from a typed name is never marked required, and its value is the element's
        // current one, which may be null.
        return new AttributeInfo(text, editor.getEditedAttributeField(name), name,
                                 type, false, element.getAttribute(name));
    }

    private void setAttribute()
    {
        AttributeInfo info = findAttribute();
        if (info == null)
            return;

        String value = valueField.getText();
        // An attribute without a declared type is treated as any type, so every value reaches the
        // normalization and check below.
        AttributeType type = (info.type == null) ? AnyAttributeType.INSTANCE : info.type;
        // White space is normalized according to the data type before the check, so it is the
        // normalized text that gets checked, compared and stored.
        value = type.getAttributeDataType().normalizeWhiteSpace(value);

        ElementEditor editor = model.getElementEditor();
        String error = editor.checkAttributeValue(type, value);
        if (error != null) {
            Alert.showError(this, Msg.msg("AE.invalidValue", value, info.label, error));
            valueField.selectAll();
            return;
        }

        Element element = getElement();
        String oldValue = element.getAttribute(info.name);
        // An unchanged value fires no event. When the attribute is absent, oldValue is null, the
        // comparison fails and the attribute is added.
        if (value.equals(oldValue))
            return;

        editor.putAttribute(info.name, value);
        fireAttributeEdited(AttributeEditorEvent.Type.CHANGED, element, info.name,
                            oldValue, value, true);
    }

    private void removeAttribute()
    {
        AttributeInfo info = findAttribute();
        if (info == null)
            return;

        Element element = getElement();
        ElementEditor editor = model.getElementEditor();
        // Removing an attribute the element does not have is refused with a beep on the name
        // field.
        if (!editor.hasAttribute(info.name)) {
            DialogUtil.badField(nameField);
            return;
        }

        AttributeEditorEvent.Type type = AttributeEditorEvent.Type.REMOVED;
        // When the editor refuses the removal, the attribute goes only after the user confirms,
        // and the event is then marked FORCED_REMOVAL.
        if (!editor.canRemoveAttribute(info.name)) {
            // A required attribute is removed only if the user insists.
            if (!Alert.confirm(this, Msg.msg("AE.forceRemoval", info.label)))
                return;
            type = AttributeEditorEvent.Type.FORCED_REMOVAL;
        }

        // The old value is read before the removal so that listeners get it in the event.
        String oldValue = element.getAttribute(info.name);
        editor.removeAttribute(info.name);
        fireAttributeEdited(type, element, info.name, oldValue, null, true);
    }

    private void chooseValue()
    {
        AttributeInfo info = findAttribute();
        if (info == null)
            return;

        Element element = getElement();
        AttributeType type = (info.type == null) ? AnyAttributeType.INSTANCE : info.type;
        DataType dataType = type.getAttributeDataType();
        // When SetAttribute cannot supply a value for this data type, the editor only beeps.
        if (!SetAttribute.canSet(element, info.name, dataType)) {
            getToolkit().beep();
            return;
        }

        // The current text of the value field is passed to SetAttribute.set. On a null result
        // nothing changes; otherwise the value goes through the full Set path, including its check
        // and event.
        String value = SetAttribute.set(element, info.name, valueField.getText(),
                                        dataType, this);
        if (value != null) {
            valueField.setText(value);
            setAttribute();
        }
    }

    private void showCopyMenu(MouseEvent event)
    {
        if (!event.isPopupTrigger())
            return;

        int row = table.rowAtPoint(event.getPoint());
        if (row < 0)
            return;

        final AttributeInfo info = (AttributeInfo) model.getValueAt(row, 1);
        // Rows with no value get no copy menu.
        if (info == null || info.value == null)
            return;

        JPopupMenu menu = new JPopupMenu();
        JMenuItem item = new JMenuItem(Msg.msg("AE.copyValue"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The final info is captured, so the menu copies the value of the row under the
                // mouse when the menu was opened, even if the selection changes later.
                copyToClipboard(info.value);
            }
        });
        menu.add(item);
        menu.show(table, event.getX(), event.getY());
    }

    private void fireAttributeEdited(AttributeEditorEvent.Type type, Element element,
                                     Name name, String oldValue, String newValue,
                                     boolean usingForm)
    {
        AttributeEditorEvent event = new AttributeEditorEvent(
            this, type, element, name, oldValue, newValue, usingForm);

        Object[] listeners = listenerList.getListenerList();
        // The listener array alternates class and listener, so the loop steps back two at a time,
        // and listeners added last are told first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == AttributeEditorListener.class)
                ((AttributeEditorListener) listeners[i + 1]).attributeEdited(event);
        }
    }

    // -----------------------------------------------------------------------
    // ActionListener
    // -----------------------------------------------------------------------

    public void actionPerformed(ActionEvent event)
    {
        String command = event.getActionCommand();
        if ("name".equals(command)) {
            nameCompletion.acceptEntry();
            valueField.requestFocus();
        } else if ("set".equals(command)) {
            setAttribute();
        } else if ("remove".equals(command)) {
            removeAttribute();
        } else if ("choose".equals(command)) {
            chooseValue();
        }
    }

    // -----------------------------------------------------------------------
    // CellEditorListener (notified after the table has stored the value)
    // -----------------------------------------------------------------------

    public void editingStopped(ChangeEvent event)
    {
        AttributeInfo info = cellEditor.getEditedAttributeInfo();
        // The sentinel is compared by identity: an edit stopped with CANCELED_VALUE is reported as
        // CANCELED and not as a change to that text.
        if (info.value == AttributeCellEditor.CANCELED_VALUE) {
            fireAttributeEdited(AttributeEditorEvent.Type.CANCELED, getElement(),
                                info.name, cellEditor.getInitialAttributeValue(),
                                null, false);
        } else {
            // The old value is the one the cell editor started with, and usingForm is false so
            // listeners can tell table edits from form edits.
            fireAttributeEdited(AttributeEditorEvent.Type.CHANGED, getElement(),
                                info.name, cellEditor.getInitialAttributeValue(),
                                info.value, false);
        }
    }

    public void editingCanceled(ChangeEvent event)
    {
        AttributeInfo info = cellEditor.getEditedAttributeInfo();
        // A cancelled cell edit is still reported, with a null new value, so listeners see every
        // edit that was started end.
        fireAttributeEdited(AttributeEditorEvent.Type.CANCELED, getElement(),
                            info.name, cellEditor.getInitialAttributeValue(),
                            null, false);
    }

    // -----------------------------------------------------------------------
    // ListSelectionListener
    // -----------------------------------------------------------------------

    public void valueChanged(ListSelectionEvent event)
    {
        // Events fired while the selection is still moving are ignored, so the form updates only
        // once per selection change.
        if (event.getValueIsAdjusting())
            return;

        int row = table.getSelectedRow();
        // When no row is selected, getSelectedRow returns -1 and the form is cleared.
        updateForm((row < 0) ? null : (AttributeInfo) model.getValueAt(row, 1));
    }
}
