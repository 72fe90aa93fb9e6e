/*
 * Modal dialog that shows an array of revisions in a table and returns the rows the user picks.
 * selectRevisions stores the revisions and the allowed actions in fields, installs a table model
 * that reads those fields, then shows the dialog. Selection changes re-enable the buttons through
 * updateButtons, and the open or compare action builds a Selection and closes the dialog, after
 * which selectRevisions returns it.
 */
package com.obdelio.xmleditapp.desktop.browse;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Revision;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.text.DateFormat;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Lists the revisions of a file and lets the user open some of them or compare two of them.
 */
public final class ListRevisionsDialog extends DialogBase
{
    /**
     * The revisions chosen by the user: revisions[indices[i]], indices in increasing order.
     */
    public static final class Selection
    {
	/**
	 * True when two revisions are to be compared, false when the selected revisions are to be
	 * opened.
	 */
	public final boolean compare;
	public final Revision[] revisions;
	public final int[] indices;

	public Selection(boolean compare, Revision[] revisions, int[] indices)
	{
	    this.compare = compare;
	    this.revisions = revisions;
	    this.indices = indices;
	}
    }

    /**
     * Column keys; each header is the message LRD. followed by the key, for example LRD.date.
     */
    private static final String[] COLUMNS = { "number", "date", "creator", "size", "label" };

    private JTable table;
    private JButton openButton;
    private JButton compareButton;

    private Revision[] revisions;
    private boolean allowCompare;
    private boolean allowOpen;
    private Selection selection;

    public ListRevisionsDialog(Component owner)
    {
	super(owner, "", true);
	initialize(owner, RESIZABLE);
    }

    protected Component createForm()
    {
	table = new JTable();
	// Several intervals are allowed, so open can take any set of rows and compare any two rows,
	// not only adjacent ones.
	table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	table.getSelectionModel().addListSelectionListener(e -> updateButtons());
	JScrollPane scroll = new JScrollPane(table);
	scroll.setPreferredSize(DialogUtil.pxDimension(500, 250));
	return scroll;
    }

    protected Component createButtonsPane(int flags, GridBagConstraints constraints)
    {
	openButton = new JButton(Msg.msg("LRD.open"));
	openButton.setActionCommand("open");
	compareButton = new JButton(Msg.msg("LRD.compare"));
	compareButton.setActionCommand("compare");
	JButton cancelButton = new JButton();
	DialogUtil.setCancelText(cancelButton);
	cancelButton.setActionCommand("cancel");

	dialogButtons = new JButton[] { openButton, compareButton, cancelButton };
	JPanel pane = new JPanel(DialogUtil.pxGridLayout(1, dialogButtons.length, 5, 0));
	for (JButton button : dialogButtons) {
	    button.addActionListener(this);
	    pane.add(button);
	}
	return pane;
    }

    /**
     * Returns the revisions chosen by the user, or null if the user cancels the dialog.
     * revisions[0] is the current revision of the file.
     */
    public Selection selectRevisions(Drive drive, Revision[] revisions, String title,
				     boolean allowCompare, boolean allowOpen)
    {
	// The model below reads these fields on every call, so they are set before setModel.
	this.revisions = revisions;
	this.allowCompare = allowCompare;
	this.allowOpen = allowOpen;
	setTitle(title);

	final DateFormat format = DateFormat.getDateTimeInstance();
	table.setModel(new AbstractTableModel() {
	    public int getRowCount() { return ListRevisionsDialog.this.revisions.length; }
	    public int getColumnCount() { return COLUMNS.length; }
	    public String getColumnName(int column) {
		return Msg.msg("LRD." + COLUMNS[column]);
	    }
	    public Object getValueAt(int row, int column) {
		Revision r = ListRevisionsDialog.this.revisions[row];
		switch (column) {
		// Revisions are numbered from the oldest: with 5 revisions, row 0, the current one, shows
		// 5 and row 4 shows 1.
		case 0: return Integer.toString(getRowCount() - row);
		// A null date, creator or label, or a negative size, shows as an empty cell.
		case 1: return (r.getDate() == null) ? "" : format.format(r.getDate());
		case 2: return (r.getCreator() == null) ? "" : r.getCreator();
		case 3: return (r.getSize() < 0) ? "" : Long.toString(r.getSize());
		default: return (r.getLabel() == null) ? "" : r.getLabel();
		}
	    }
	});

	// Buttons are refreshed for the new allow flags before showing, since the listener runs only
	// when the selection changes.
	updateButtons();
	// Reset so that a cancel, which never sets selection, makes this call return null; selection
	// is read once setVisible returns.
	selection = null;
	pack();
	setLocationRelativeTo(dialogAnchor);
	setVisible(true);
	return selection;
    }

    private void updateButtons()
    {
	int count = table.getSelectedRowCount();
	openButton.setEnabled(allowOpen && count > 0);
	// Compare needs exactly two rows; with one or three selected it stays disabled.
	compareButton.setEnabled(allowCompare && count == 2);
    }

    public void open()
    {
	select(false);
    }

    public void compare()
    {
	select(true);
    }

    private void select(boolean compare)
    {
	int[] indices = table.getSelectedRows();
	// Returns without closing, leaving the dialog open, when nothing is selected or a compare has
	// other than two rows.
	if (indices.length == 0 || (compare && indices.length != 2))
	    return;
	// Rows are not sorted, so row indices are revision indices, in increasing order.
	selection = new Selection(compare, revisions, indices);
	close();
    }
}
