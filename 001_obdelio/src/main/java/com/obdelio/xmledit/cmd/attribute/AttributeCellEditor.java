/*
 * Edits the value column of the attribute table. It uses a non-editable combo box when the
 * attribute's data type has enumerated values and a text field otherwise.
 * getTableCellEditorComponent must run first: it copies the row's AttributeInfo into the reused
 * editedAttributeInfo, remembers the initial value and picks editorComponent, and stopCellEditing
 * reads all of these. stopCellEditing normalizes the entered value, validates a changed one
 * through the model's element editor and notifies CellEditorListeners. getCellEditorValue hands
 * back the copy, whose value is CANCELED_VALUE when nothing changed.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.UncheckedUnparsedEntities;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

class AttributeCellEditor
    implements TableCellEditor, ActionListener
{
    /**
     * Sentinel put in the copy's value when editing ends with no new value, so listeners can tell
     * an unchanged edit from a real one.
     */
    public static final String CANCELED_VALUE = "CANCELED_VALUE";

    private JTextField field;
    private JComboBox<LabeledValue> comboBox;
    private EventListenerList listenerList;
    /**
     * Created on the first notification and reused for every later one.
     */
    private ChangeEvent changeEvent;

    /**
     * One instance serves every edit. Its fields are overwritten each time editing starts, and it
     * is also the object getCellEditorValue returns.
     */
    private AttributeInfo editedAttributeInfo;
    private String initialAttributeValue;

    private AttributeTableModel attributeTableModel;
    private JComponent editorComponent;

    public AttributeCellEditor() {
	field = new JTextField();
	field.setBorder(BorderFactory.createEtchedBorder());
	// Enter in the field fires the ok command, which commits through stopCellEditing; Escape while
	// the field has focus fires cancel.
	field.setActionCommand("ok");
	field.addActionListener(this);
	field.registerKeyboardAction(this, "cancel", 
	    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
		JComponent.WHEN_FOCUSED);

	comboBox = new JComboBox<LabeledValue>();
	comboBox.setEditable(false);
	// Picking an item also fires ok, so a combo selection commits at once.
	comboBox.setActionCommand("ok");
	comboBox.addActionListener(this);

	listenerList = new EventListenerList();

	editedAttributeInfo = new AttributeInfo();
    }

    public void actionPerformed(ActionEvent event) {
	String command = event.getActionCommand();
	if (command.equals("ok")) {
	    stopCellEditing();
	} else if (command.equals("cancel")) {
	    cancelCellEditing();
	}
    }

    public Component getTableCellEditorComponent(JTable table, 
	Object value, boolean isSelected, int row, int column) 
    {
	// The cast requires the table to be backed by an AttributeTableModel; stopCellEditing later
	// uses this model to reach the element and its editor.
	attributeTableModel = (AttributeTableModel) table.getModel();

	// Works on a copy of the edited AttributeInfo.

	AttributeInfo info = (AttributeInfo) value;
	editedAttributeInfo.name = info.name;
	editedAttributeInfo.value = info.value;	
	editedAttributeInfo.field = info.field;
	editedAttributeInfo.type = info.type;
	editedAttributeInfo.required = info.required;
	editedAttributeInfo.label = info.label;

	initialAttributeValue = info.value;

	// -----

	editorComponent = null;

	AttributeType type = info.type;
	DataType attributeType = type.getAttributeDataType();
	Data[] enumValues = attributeType.getEnumeratedValues();

	// enumValues==null means the value of this attribute can be
	// freely edited. 

	if (enumValues != null) {
	    Element element = attributeTableModel.getElement();
	    int n = enumValues.length;

	    LabeledValue[] labeledValues = new LabeledValue[n]; 	    
	    for (int i = 0; i < n; ++i) {
		String label = enumValues[i].formatData(element);
		// An empty formatted value gets a localized placeholder label so the item stays visible in
		// the list.
		if (label.length() == 0)
		    label = Msg.msg("emptyString");
		labeledValues[i] = new LabeledValue(label, enumValues[i]);
	    }

	    // -----

	    // Selects initially a value in the list, possibly setting
	    // it to the special dummy value added below if info.value
	    // does not appear in the list.

	    LabeledValue labeledValue = null;
	    if (info.value != null) {
		Data data = null;

                try {
                    // Only used to check whether info.value appears
                    // in the list.
                    data = attributeType.parseData(info.value, element, UncheckedUnparsedEntities.INSTANCE);
                } catch (DataFormatException x) {
                    data = null;
                }

		// A value that fails to parse is treated like one that matches no listed value.
		if (data != null) {
		    for (int i = 0; i < n; ++i) {
			if (enumValues[i].equals(data)) {
			    labeledValue = labeledValues[i];
			    break;
			}
		    }
		}

		// The unlisted entry carries no Data, which stopCellEditing treats as no change. Example:
		// listed a and b with current value c give entries a, b, c, with c selected.
		if (labeledValue == null) {
		    // Adds to the combo box an entry for unlisted
		    // attribute value.

		    labeledValue = 
			new LabeledValue(attributeType.normalizeWhiteSpace(info.value), null);
		    labeledValues =
			ArrayUtil.append(labeledValues, labeledValue);
		}
	    }

	    // Sorting happens before the undefined entry is prepended, so the dash stays first.
	    // Example: listed b and a with no current value give dash, a, b, with index 0 selected.
	    if (labeledValues.length > 1) 
		Arrays.sort(labeledValues, LabeledValue.compareByLabel);

	    if (info.value == null) {
		// Adds to the combo box an empty/dummy entry for
		// undefined attribute value.
		labeledValue = new LabeledValue("-", null);
		labeledValues =
		    ArrayUtil.prepend(labeledValues, labeledValue);
	    }

	    // -----

	    DefaultComboBoxModel<LabeledValue> model = 
		new DefaultComboBoxModel<LabeledValue>(labeledValues);	    
	    comboBox.setModel(model);

	    // -----

	    int index = ArrayUtil.find(labeledValues, labeledValue);
	    // Each branch above either found labeledValue in the array or added it, so the lookup
	    // cannot miss.
	    assert(index >= 0);

	    comboBox.setSelectedIndex(index);

	    // -----

	    editorComponent = comboBox;
	}

	// -----

	if (editorComponent == null) {
	    // enumValues==null
	    field.setText((info.value == null ? "" : info.value));
	    editorComponent = field;
	}

	// Uses the table's font so the editor matches the rendered cells.
	editorComponent.setFont(table.getFont());

	return editorComponent;
    }

    public AttributeInfo getEditedAttributeInfo() {
	return editedAttributeInfo;
    }

    public String getInitialAttributeValue() {
	return initialAttributeValue;
    }

    // TableCellEditor methods

    public Object getCellEditorValue() {
	return editedAttributeInfo;
    }

    /**
     * A non-mouse event, such as a keystroke in the table, does not start an edit.
     */
    public boolean isCellEditable(EventObject anEvent) {
	// Starts editing when user presses a mouse button.
	return (anEvent instanceof MouseEvent);
    }

    public boolean shouldSelectCell(EventObject anEvent) {
	return true;
    }

    public boolean stopCellEditing() {
	// Validates.

	String newValue = null;

	AttributeType type = editedAttributeInfo.type;

	if (editorComponent == field) {
	    DataType dataType = type.getAttributeDataType();
	    // Whitespace is normalized according to the data type. An empty result becomes null and is
	    // handled as unchanged.
	    newValue = dataType.normalizeWhiteSpace(field.getText());
	    if (newValue != null && newValue.length() == 0)
		newValue = null;
	} else if (editorComponent == comboBox) {
	    LabeledValue labeledValue = 
		(LabeledValue) comboBox.getSelectedItem();
	    // The dash entry and unlisted-value entries hold no Data, so selecting them produces no
	    // new value.
	    if (labeledValue != null && labeledValue.value == null)
		labeledValue = null;
	    if (labeledValue != null) {
		DataType dataType = type.getAttributeDataType();
		Element element = attributeTableModel.getElement();
		Data data = (Data)labeledValue.value;
		newValue = data.formatData(element);
	    }
	}

	// -----

	if (newValue != null && !newValue.equals(initialAttributeValue)) {
	    // Value changed.

	    editedAttributeInfo.value = newValue;

	    String msg = (attributeTableModel.getElementEditor().
		checkAttributeValue(type, editedAttributeInfo.value));
	    // The element editor returns null for an acceptable value and an error message otherwise.
	    // On error the editor stays open and false is returned, so the user can correct the entry.
	    if (msg == null) {
		fireEditingStopped();
		return true;
	    } else {
		field.getToolkit().beep();
		Alert.showError(field, msg);
		if (editorComponent == field)
		    field.selectAll();
	    }
	} else {
	    // Value unchanged.

	    editedAttributeInfo.value = CANCELED_VALUE;
	    // Example: with initial value a, a field text that normalizes to a ends here, and so does
	    // an empty field.
	    fireEditingStopped();
	    return true;
	}

	return false;
    }

    public void cancelCellEditing() {
	fireEditingCanceled();
    }

    // CellEditor methods

    public void addCellEditorListener(CellEditorListener l) {
	listenerList.add(CellEditorListener.class, l);
    }

    public void removeCellEditorListener(CellEditorListener l) {
	listenerList.remove(CellEditorListener.class, l);
    }

    // -----

    private void fireEditingStopped() {
	Object[] listeners = listenerList.getListenerList();
	// The listener list stores class and listener in pairs, so the loop steps by two from the end
	// and notifies the most recently added listener first.
	for (int i = listeners.length - 2; i >= 0; i -= 2) {
	    if (listeners[i] == CellEditorListener.class) {
		if (changeEvent == null)
		    changeEvent = new ChangeEvent(this);
		((CellEditorListener)listeners[i + 1]).editingStopped(changeEvent);
	    }
	}
    }

    private void fireEditingCanceled() {
	Object[] listeners = listenerList.getListenerList();
	// Same pair walk as fireEditingStopped, but it sends editingCanceled.
	for (int i = listeners.length - 2; i >= 0; i -= 2) {
	    if (listeners[i] == CellEditorListener.class) {
		if (changeEvent == null)
		    changeEvent = new ChangeEvent(this);
		((CellEditorListener)listeners[i + 1]).editingCanceled(changeEvent);
	    }
	}
    }
}
