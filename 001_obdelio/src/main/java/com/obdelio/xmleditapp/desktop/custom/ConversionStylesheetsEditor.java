/*
 * Lets the user pick, for each conversion, which XSLT and CSS stylesheet it uses, and add, change
 * or remove user stylesheets. editStylesheets loads the given entries into the combo box and shows
 * the dialog. Changing the combo selection shows that entry's arrays in the two StylesheetList
 * panels. Selecting, adding, editing or removing in a panel writes straight back into the entry
 * returned by current(). These changes land in the caller's objects whatever button closes the
 * dialog; only the returned flag tells OK apart from any other way of closing.
 */
package com.obdelio.xmleditapp.desktop.custom;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ArrayUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lets the user choose, for each conversion, the XSLT stylesheet and the CSS stylesheet it uses,
 * and add, modify or remove the stylesheets he has added himself.
 */
public class ConversionStylesheetsEditor extends DialogBase
{
    /**
     * The selected item is the entry that both lists read and write through current().
     */
    private JComboBox<ConversionStylesheets> conversionCombo;
    private StylesheetList xsltList;
    private StylesheetList cssList;

    private ConversionStylesheets[] list;
    /**
     * Set only by ok(), so any other way of closing leaves it false.
     */
    private boolean edited;

    public ConversionStylesheetsEditor(Component owner, String title)
    {
	super(owner, title, OK_CANCEL_BUTTONS | RESIZABLE);
    }

    /**
     * Puts the combo above two equal-height rows made by GridLayout(2, 1): the XSLT list on top
     * and the CSS list below.
     */
    protected Component createForm()
    {
	JPanel form = new JPanel(DialogUtil.pxBorderLayout(5, 5));

	conversionCombo = new JComboBox<ConversionStylesheets>();
	// Each change of selection shows both lists again for the newly selected conversion.
	conversionCombo.addActionListener(e -> showConversion());
	form.add(conversionCombo, BorderLayout.NORTH);

	JPanel lists = new JPanel(new GridLayout(2, 1, 5, 5));
	// The boolean chooses which pair of fields of the current entry this panel uses: true for
	// xslt/selectedXSLT, false for css/selectedCSS.
	xsltList = new StylesheetList(Msg.msg("CSE.xsltStylesheets"), true);
	lists.add(xsltList);
	cssList = new StylesheetList(Msg.msg("CSE.cssStylesheets"), false);
	lists.add(cssList);
	form.add(lists, BorderLayout.CENTER);

	return form;
    }

    /**
     * Edits list in place and returns true, unless the user cancels the dialog.
     */
    public boolean editStylesheets(ConversionStylesheets[] list, int selectedIndex)
    {
	this.list = list;
	for (ConversionStylesheets sht : list)
	    conversionCombo.addItem(sht);
	// An index out of range keeps the combo's own default selection.
	if (selectedIndex >= 0 && selectedIndex < list.length)
	    conversionCombo.setSelectedIndex(selectedIndex);
	// Called directly so both lists are filled even if selecting raised no action event.
	showConversion();

	edited = false;
	getRootPane().setDefaultButton(dialogButtons[0]);
	pack();
	setLocationRelativeTo(dialogAnchor);
	setVisible(true);
	return edited;
    }

    public int getSelectedStylesheetsIndex()
    {
	// getSelectedIndex gives -1 when nothing is selected, and this turns it into 0.
	return Math.max(0, conversionCombo.getSelectedIndex());
    }

    private ConversionStylesheets current()
    {
	// Null when the combo is empty, which is why callers check for it.
	return (ConversionStylesheets) conversionCombo.getSelectedItem();
    }

    private void showConversion()
    {
	ConversionStylesheets sht = current();
	if (sht == null)
	    return;
	xsltList.show(sht.xslt, sht.selectedXSLT);
	cssList.show(sht.css, sht.selectedCSS);
    }

    public void ok()
    {
	// The flag is set before the dialog closes, so editStylesheets returns true.
	edited = true;
	super.ok();
    }

    // -----------------------------------------------------------------------

    /**
     * The XSLT or CSS stylesheets of the current conversion; the selected one is used.
     */
    private final class StylesheetList extends JPanel
    {
	/**
	 * Chooses whether get, set and selectionChanged work on the XSLT or the CSS fields of
	 * current().
	 */
	private final boolean xslt;
	private final JList<ConversionStylesheet> jlist;
	private final JButton addButton;
	private final JButton editButton;
	private final JButton removeButton;

	StylesheetList(String title, boolean xslt)
	{
	    super(DialogUtil.pxBorderLayout(5, 5));
	    this.xslt = xslt;
	    setBorder(BorderFactory.createTitledBorder(title));

	    jlist = new JList<ConversionStylesheet>();
	    jlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    jlist.setVisibleRowCount(4);
	    jlist.addListSelectionListener(e -> selectionChanged());
	    add(new JScrollPane(jlist), BorderLayout.CENTER);

	    JPanel buttons = new JPanel(new GridLayout(3, 1, 2, 2));
	    addButton = new JButton(Msg.msg("CSE.add"));
	    // Index -1 tells edit to append a new stylesheet instead of replacing one.
	    addButton.addActionListener(e -> edit(-1));
	    buttons.add(addButton);
	    editButton = new JButton(Msg.msg("CSE.edit"));
	    editButton.addActionListener(e -> edit(jlist.getSelectedIndex()));
	    buttons.add(editButton);
	    removeButton = new JButton(Msg.msg("CSE.remove"));
	    removeButton.addActionListener(e -> removeStylesheet(jlist.getSelectedIndex()));
	    buttons.add(removeButton);
	    JPanel east = new JPanel(new BorderLayout());
	    east.add(buttons, BorderLayout.NORTH);
	    add(east, BorderLayout.EAST);
	}

	void show(ConversionStylesheet[] stylesheets, int selected)
	{
	    // A null array, meaning the conversion has no CSS, shows an empty list and disables it and
	    // Add. Edit and Remove are then disabled too, because nothing is selected.
	    boolean enabled = (stylesheets != null);
	    jlist.setListData(enabled ? stylesheets : new ConversionStylesheet[0]);
	    if (enabled && selected >= 0 && selected < stylesheets.length)
		jlist.setSelectedIndex(selected);
	    jlist.setEnabled(enabled);
	    addButton.setEnabled(enabled);
	    // Called directly so the buttons are refreshed even when the selection stayed the same.
	    selectionChanged();
	}

	private ConversionStylesheet[] get()
	{
	    return xslt ? current().xslt : current().css;
	}

	/**
	 * The array is replaced, never changed in place, so anyone still holding the old array sees no
	 * change.
	 */
	private void set(ConversionStylesheet[] stylesheets, int selected)
	{
	    if (xslt) {
		current().xslt = stylesheets;
		current().selectedXSLT = selected;
	    } else {
		current().css = stylesheets;
		current().selectedCSS = selected;
	    }
	    show(stylesheets, selected);
	}

	private void selectionChanged()
	{
	    ConversionStylesheet t = jlist.getSelectedValue();
	    editButton.setEnabled(t != null && t.isEditable());
	    removeButton.setEnabled(t != null && t.isDiscardable());

	    ConversionStylesheets sht = current();
	    int index = jlist.getSelectedIndex();
	    // Index -1, which occurs while the list data is being replaced, is not stored, so the
	    // saved choice survives that moment.
	    if (sht != null && index >= 0) {
		if (xslt)
		    sht.selectedXSLT = index;
		else if (sht.css != null)
		    sht.selectedCSS = index;
	    }
	}

	/**
	 * Adds a stylesheet (index -1) or modifies the user stylesheet at index.
	 */
	private void edit(int index)
	{
	    ConversionStylesheet[] stylesheets = get();
	    // Edit only acts on a selected stylesheet, so index is 0 or more here.
	    ConversionStylesheet old = (index < 0) ? null : stylesheets[index];

	    String label = JOptionPane.showInputDialog(
		this, Msg.msg("CSE.label"), (old == null) ? "" : old.label);
	    // Cancelling either prompt, or entering only blanks, leaves everything as it was.
	    if (label == null || (label = label.trim()).length() == 0)
		return;
	    String location = JOptionPane.showInputDialog(
		this, Msg.msg("CSE.location"), (old == null) ? "" : old.systemId);
	    if (location == null || (location = location.trim()).length() == 0)
		return;

	    // The new stylesheet is always marked as the user's, including when it replaces one.
	    ConversionStylesheet t = new ConversionStylesheet(
		label, location, ConversionStylesheet.Origin.USER);
	    // The old length is the index of the appended item, so adding to 3 stylesheets selects
	    // index 3.
	    if (index < 0) {
		set(ArrayUtil.append(stylesheets, t), stylesheets.length);
	    } else {
		stylesheets = stylesheets.clone();
		stylesheets[index] = t;
		set(stylesheets, index);
	    }
	}

	private void removeStylesheet(int index)
	{
	    ConversionStylesheet[] stylesheets = get();
	    if (index < 0 || !stylesheets[index].isDiscardable())
		return;

	    // For length 4 and index 1, rest gets items 0, 2 and 3; the second copy moves rest.length
	    // - index = 2 items.
	    ConversionStylesheet[] rest = new ConversionStylesheet[stylesheets.length - 1];
	    System.arraycopy(stylesheets, 0, rest, 0, index);
	    System.arraycopy(stylesheets, index + 1, rest, index, rest.length - index);

	    // The first (default) stylesheet is used instead of the removed one.
	    int selected = xslt ? current().selectedXSLT : current().selectedCSS;
	    // For index 1, a selection of 3 becomes 2, a selection of 0 stays 0, and a selection of 1
	    // becomes 0.
	    if (selected == index)
		selected = 0;
	    else if (selected > index)
		--selected;
	    set(rest, selected);
	}
    }
}
