/*
 * Shows a PrefixPreferences as a two-column table for the user to edit, and writes the rows back
 * into the same object on Apply. load fills the table from prefs, putting the default namespace
 * first as a row with an empty prefix. Add, Remove, Apply and Reset act on the table through
 * actionPerformed. apply validates every row with checkPrefix, checkNamespaceURI and duplicate
 * checks before it touches prefs. Apply and Reset end with a reload and a CHANGED or CANCELED
 * event to the listeners, and every command first stops any cell edit in progress.
 */
package com.obdelio.xmledit.cmd.namespace;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableModel;

/**
 * Edits a PrefixPreferences as a table of (prefix, namespace URI) rows; the empty prefix stands
 * for the default namespace. Apply checks the rows and replaces the contents of the edited
 * PrefixPreferences by them; Reset discards the edits.
 */
public class PrefixPreferencesEditor extends JPanel implements ActionListener {
    /**
     * The components that {@link #getComponentById} returns.
     */
    public enum ComponentId {
	TABLE, ADD_BUTTON, REMOVE_BUTTON, APPLY_BUTTON, RESET_BUTTON
    }

    private DefaultTableModel model;
    private JTable table;
    private JButton addButton;
    private JButton removeButton;
    private JButton applyButton;
    private JButton resetButton;
    private EventListenerList listenerList;

    private PrefixPreferences prefs;
    private boolean editable = true;

    public PrefixPreferencesEditor() {
	super(new GridBagLayout());

	listenerList = new EventListenerList();

	model = new DefaultTableModel(
	    new Object[] { Msg.msg("PPE.prefix"), Msg.msg("PPE.namespace") }, 0) {
	    // The editable field is read on each call, so setEditable also locks the cells without
	    // rebuilding the model.
	    public boolean isCellEditable(int row, int column) {
		return editable;
	    }
	};
	table = new JTable(model);
	table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	table.getColumnModel().getColumn(0).setPreferredWidth(80);
	table.getColumnModel().getColumn(1).setPreferredWidth(320);
	JScrollPane scroll = DialogUtil.createScrollPane(table);

	GridBagConstraints c = new GridBagConstraints();
	c.gridx = 0;
	c.gridy = 0;
	// The table spans five rows: one for each of the four buttons and one for the filler panel
	// below them.
	c.gridheight = 5;
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1;
	c.weighty = 1;
	add(scroll, DialogUtil.px(c));

	addButton = createButton("PPE.add", "add");
	removeButton = createButton("PPE.remove", "remove");
	applyButton = createButton("PPE.apply", "apply");
	resetButton = createButton("PPE.reset", "reset");

	c.gridx = 1;
	c.gridheight = 1;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 0;
	c.weighty = 0;
	c.anchor = GridBagConstraints.NORTH;
	c.insets.left = 5;
	c.insets.bottom = 3;
	JButton[] buttons = { addButton, removeButton, applyButton, resetButton };
	for (JButton button : buttons) {
	    add(button, DialogUtil.px(c));
	    c.gridy++;
	}

	// Keeps the buttons at the top.
	c.weighty = 1;
	add(new JPanel(), DialogUtil.px(c));
    }

    private JButton createButton(String key, String command) {
	String label = Msg.msg(key);
	JButton button = new JButton(DialogUtil.buttonLabel(label));
	DialogUtil.setMnemonic(button, label);
	button.setActionCommand(command);
	button.addActionListener(this);
	return button;
    }

    public void addPrefixPreferencesEditorListener(
	PrefixPreferencesEditorListener l) {
	listenerList.add(PrefixPreferencesEditorListener.class, l);
    }

    public void removePrefixPreferencesEditorListener(
	PrefixPreferencesEditorListener l) {
	listenerList.remove(PrefixPreferencesEditorListener.class, l);
    }

    public JComponent getComponentById(ComponentId id) {
	switch (id) {
	case TABLE:
	    return table;
	case ADD_BUTTON:
	    return addButton;
	case REMOVE_BUTTON:
	    return removeButton;
	case APPLY_BUTTON:
	    return applyButton;
	// RESET_BUTTON is the only value left for the default branch.
	default:
	    return resetButton;
	}
    }

    public void setEditable(boolean editable) {
	this.editable = editable;
	addButton.setEnabled(editable);
	removeButton.setEnabled(editable);
	applyButton.setEnabled(editable);
	resetButton.setEnabled(editable);
    }

    public boolean isEditable() {
	return editable;
    }

    /**
     * Loads prefs in the table. prefs is modified in place by Apply.
     */
    public void setPrefixPreferences(PrefixPreferences prefs) {
	this.prefs = prefs;
	load();
    }

    public PrefixPreferences getPrefixPreferences() {
	return prefs;
    }

    private void load() {
	// An open cell editor is stopped first; otherwise it would stay on a row that setRowCount(0)
	// removes.
	stopEditing();
	model.setRowCount(0);
	if (prefs == null) {
	    return;
	}

	Namespace defaultNamespace = prefs.getDefaultNamespace();
	if (defaultNamespace != null) {
	    // The default namespace is shown as a row with an empty prefix, always above the prefixed
	    // entries.
	    model.addRow(new Object[] { "", defaultNamespace.uri });
	}
	for (PrefixEntry entry : prefs.getAll()) {
	    model.addRow(new Object[] { entry.prefix, entry.namespace.uri });
	}
    }

    private void stopEditing() {
	if (table.isEditing()) {
	    table.getCellEditor().stopCellEditing();
	}
    }

    public void actionPerformed(ActionEvent event) {
	String command = event.getActionCommand();
	if ("add".equals(command)) {
	    stopEditing();
	    // Appends a blank row, selects it and opens its prefix cell, so the user can type at once.
	    model.addRow(new Object[] { "", "" });
	    int row = model.getRowCount() - 1;
	    table.setRowSelectionInterval(row, row);
	    table.editCellAt(row, 0);
	} else if ("remove".equals(command)) {
	    stopEditing();
	    int row = table.getSelectedRow();
	    // With no row selected, nothing is removed.
	    if (row >= 0) {
		model.removeRow(row);
	    }
	} else if ("apply".equals(command)) {
	    apply();
	} else if ("reset".equals(command)) {
	    // Rereads prefs, dropping every edit that was not applied.
	    load();
	    fireEdited(PrefixPreferencesEditorEvent.Type.CANCELED);
	}
    }

    /**
     * Checks the rows and, if they are all right, makes them the contents of the edited
     * PrefixPreferences. Reports the first wrong row otherwise.
     */
    private void apply() {
	if (prefs == null) {
	    return;
	}
	// Stopping the edit commits the value being typed, so it is checked and applied like the
	// others.
	stopEditing();

	ArrayList<PrefixEntry> entries = new ArrayList<PrefixEntry>();
	HashSet<String> prefixes = new HashSet<String>();
	HashSet<String> uris = new HashSet<String>();
	int count = model.getRowCount();
	for (int row = 0; row < count; ++row) {
	    String prefix = cell(row, 0);
	    String uri = cell(row, 1);
	    // Fully blank rows, such as one added and left empty, are skipped rather than reported.
	    if (prefix.length() == 0 && uri.length() == 0) {
		continue;
	    }

	    String error = null;
	    if (!checkPrefix(prefix)) {
		error = Msg.msg("PPE.invalidPrefix", prefix);
	    } else if (!checkNamespaceURI(uri)) {
		error = Msg.msg("PPE.invalidNamespace", uri);
	    } else if (!prefixes.add(prefix)) {
		error = Msg.msg("PPE.duplicatePrefix", prefix);
	    } else if (prefix.length() > 0 && !uris.add(uri)) {
		error = Msg.msg("PPE.duplicateNamespace", uri);
	    }
	    // The first wrong row is selected and reported, and prefs is left untouched.
	    if (error != null) {
		table.setRowSelectionInterval(row, row);
		Alert.showError(this, error);
		return;
	    }

	    entries.add(new PrefixEntry(prefix, Namespace.get(uri)));
	}

	// prefs changes only after every row has passed; load then shows the contents as stored.
	prefs.clear();
	prefs.add(entries.toArray(PrefixEntry.EMPTY_LIST), true);
	load();
	fireEdited(PrefixPreferencesEditorEvent.Type.CHANGED);
    }

    private String cell(int row, int column) {
	Object value = model.getValueAt(row, column);
	// Missing cells read as empty and values are trimmed, so " p " counts as "p" and a row of
	// spaces counts as blank.
	return (value == null) ? "" : value.toString().trim();
    }

    private void fireEdited(PrefixPreferencesEditorEvent.Type type) {
	PrefixPreferencesEditorEvent event =
	    new PrefixPreferencesEditorEvent(this, type);
	Object[] listeners = listenerList.getListenerList();
	// Pairs of class and listener read from the end, so the last added listener is notified first.
	for (int i = listeners.length - 2; i >= 0; i -= 2) {
	    if (listeners[i] == PrefixPreferencesEditorListener.class) {
		((PrefixPreferencesEditorListener) listeners[i + 1]).
		    prefixPreferencesEdited(event);
	    }
	}
    }

    /**
     * Returns true if prefix may be preferred for a namespace: the empty prefix (default
     * namespace) or an NCName not starting with "xml" (whatever its case).
     */
    public static boolean checkPrefix(String prefix) {
	if (prefix.length() == 0) {
	    return true;
	}
	// The comparison ignores case and needs three characters, so "XmlFoo" is refused while "xm"
	// passes when it is an NCName.
	return XMLText.isNCName(prefix) &&
	    !prefix.regionMatches(true, 0, "xml", 0, 3);
    }

    /**
     * Returns true if uri may be given a prefix: not empty, without white space, and neither the
     * XML nor the XMLNS namespace.
     */
    public static boolean checkNamespaceURI(String uri) {
	if (uri.length() == 0) {
	    return false;
	}
	// Any white space character, wherever it is in the URI, refuses it.
	for (int i = uri.length() - 1; i >= 0; --i) {
	    if (Character.isWhitespace(uri.charAt(i))) {
		return false;
	    }
	}
	return !uri.equals(Namespace.XML.uri) && !uri.equals(Namespace.XMLNS.uri);
    }
}
