/*
 * A toolbar button that pops up a menu of list types and applies the chosen type to the list
 * around the current selection. createMenu, called from initTool, builds entries, selectedEntries
 * and the popup, and registers the click listener; initApp must supply the App before any click.
 * On each popup and each item choice, lookupList walks up from the selected element to find the
 * list and refreshes selectedEntries. popupMenu uses those flags to set item states, and editList
 * passes them on to ChangeListType.editList.
 */
package com.obdelio.xmleditapp.desktop.toolbar;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.edit.ChangeListType;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ToolBarInfo;
import com.obdelio.xmleditapp.desktop.App;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public final class ListTypeMenu extends JButton implements
    ToolBarTool, ActionListener
{
    /**
     * Parsed list type plus its menu label; a null label marks a separator.
     */
    private static final class Entry extends ChangeListType.ListType
    {
	public String label;
    }

    private App app;
    private String helpId;
    private String id;

    private boolean popupAtLeft = true;
    private Entry[] entries;
    /**
     * Parallel to entries: which entries matched the list found by the latest lookupList call.
     */
    private boolean[] selectedEntries;
    private ButtonGroup radioButtonGroup;
    private JPopupMenu popupMenu;
    /**
     * Measured once after the menu is built; used to right-align the popup under the button.
     */
    private int popupMenuWidth;

    public ListTypeMenu()
    {
    }

    /**
     * Copies only popupAtLeft; the copy still needs initTool and initApp.
     */
    public ListTypeMenu copyTool()
    {
	ListTypeMenu copy = new ListTypeMenu();
	copy.setPopupAtLeft(getPopupAtLeft());
	return copy;
    }

    public void setPopupAtLeft(boolean newValue)
    {
	popupAtLeft = newValue;
    }

    public boolean getPopupAtLeft()
    {
	return popupAtLeft;
    }

    public void initTool(ToolBarInfo.ButtonSpec spec, 
			 Configuration config, ToolPosition position,
			 CommandEnv commandEnv) 
    {
	if (position != null) {
	    setBorder(new GroupedButtonBorder(position));
	}

	setIcon(spec.icon);
	setToolTipText(DialogUtil.dialogTitle(spec.toolTip));

	createMenu(spec);
    }

    private void createMenu(ToolBarInfo.ButtonSpec spec)
    {
	popupMenu = new JPopupMenu();
	radioButtonGroup = new ButtonGroup();

	int length;
	// With no menu items, entries is empty and no click listener is added, so the button does
	// nothing; selectedEntries stays null but every loop over it is bounded by entries.length.
	if (spec.menu != null && (length = spec.menu.length) > 0) {
	    entries = new Entry[length];
	    selectedEntries = new boolean[length];

	    for (int i = 0; i < length; ++i) {
		ToolBarInfo.MenuItemSpec mspec = spec.menu[i];
		Entry entry = new Entry();

		if (mspec.label != null) {
		    // An entry whose parameter fails to parse keeps a null label and becomes a separator.
		    if (entry.parse(mspec.commandParameter)) {
			entry.label = mspec.label;
		    }
		}

		entries[i] = entry;

		// Separators also take a slot in the popup, so popup component i is always entry i, which
		// popupMenu relies on.
		if (entry.label == null) {
		    popupMenu.addSeparator();
		} else {
		    JMenuItem item;

		    // Entries flagged otherAttribute become independent check boxes; the rest are mutually
		    // exclusive radio items.
		    if (entry.otherAttribute) {
			item = new JCheckBoxMenuItem();
		    } else {
			item = new JRadioButtonMenuItem();
			radioButtonGroup.add(item);
		    }

		    item.setText(entry.label);
		    item.addActionListener(this);
		    // The entry index is the action command, parsed back in actionPerformed.
		    item.setActionCommand(Integer.toString(i));
		    popupMenu.add(item);
		}
	    }

	    addActionListener(this);
	    setActionCommand("popupMenu");
	} else {
	    entries = new Entry[0];
	}

	popupMenuWidth = popupMenu.getPreferredSize().width;
    }
    
    public void actionPerformed(ActionEvent ev)
    {
	String command = ev.getActionCommand();

	if ("popupMenu".equals(command)) {
	    popupMenu();
	    return;
	}

	// Starts at -1 so a null or non-numeric command fails the range check below.
	int index = -1;
	if (command != null) {
	    // Can be the command of a list item.
	    try {
		index = Integer.parseInt(command);
	    } catch (NumberFormatException e) {
		index = -1;
	    }
	}
	if (index < 0 || index >= entries.length) {
	    // Ignored.
	    return;
	}

	editList(index);
    }

    private void popupMenu()
    {
	// Items are enabled only when a list is found and its parent exists and is editable.
	Element list = lookupList();
	boolean enabled = false;
	if (list != null) {
	    enabled = true;

	    Element parent = list.getParentElement();
	    if (parent == null || !parent.isEditable()) {
		enabled = false;
	    }
	}

	int length = entries.length;
	for (int i = 0; i < length; ++i) {
	    Entry entry = entries[i];

	    if (entry.label != null) {
		Component comp = popupMenu.getComponent(i);

		if (entry.otherAttribute) {
		    JCheckBoxMenuItem item = (JCheckBoxMenuItem) comp;
		    item.setSelected(selectedEntries[i]);

		    boolean e = enabled;

		    // A check box is enabled only if its element name is the same Name object as the
		    // list's name (reference comparison).
		    if (e && entry.elementName != list.getName()) {
			e = false;
		    }

		    item.setEnabled(e);
		} else {
		    JRadioButtonMenuItem item = (JRadioButtonMenuItem) comp;

		    // Only a matching radio item is set; the ButtonGroup deselects the others.
		    if (selectedEntries[i]) {
			item.setSelected(true);
		    }

		    item.setEnabled(enabled);
		}
	    }
	}

	// Example: with a 100-pixel button and a 160-pixel popup, popupAtLeft puts the popup at x =
	// -60, lining up both right edges.
	popupMenu.show(this, popupAtLeft ? getWidth()-popupMenuWidth : 0, 
		       getHeight());
    }

    // Modifies selectedEntries
    private Element lookupList()
    {
	// Clears all flags, then walks up from the selected element; the first ancestor matching a
	// radio entry is the list, and only the first entry it matches is flagged.
	Element list = null;

	int length = entries.length;
	for (int i = 0; i < length; ++i) {
	    selectedEntries[i] = false;
	}

	DocumentView docView = app.getActiveXMLDocumentView();
	if (docView != null) {
	    Element elem = docView.getSelectedElement(true);
	    while (elem != null) {
		for (int i = 0; i < length; ++i) {
		    Entry entry = entries[i];

		    if (entry.label != null && !entry.otherAttribute) {
			if (entry.matches(elem)) {
			    list = elem;
			    selectedEntries[i] = true;
			    break;
			}
		    }
		}

		if (list != null) {
		    break;
		}

		elem = elem.getParentElement();
	    }

	    if (list != null) {
		for (int i = 0; i < length; ++i) {
		    Entry entry = entries[i];

		    if (entry.label != null && entry.otherAttribute) {
			// elem still refers to the found list after the break, so check-box entries are tested
			// against that same element.
			if (entry.matches(elem)) {
			    selectedEntries[i] = true;
			}
		    }
		}
	    }
	}

	return list;
    }

    private boolean editList(int index)
    {
	// Recomputed at choice time, so the flag passed below reflects the document as it is now.
	Element list = lookupList();

	if (list == null) {
	    return false;
	}

	Entry entry = entries[index];
	if (entry.label == null) { // separator
	    return false;
	}

	Object result = ChangeListType.editList(app.getActiveDocumentView(),
	    list, entry, selectedEntries[index]);

	// Identity comparison: only the canonical Boolean.TRUE counts as success.
	return result == Boolean.TRUE;
    }

    public void setHelpId(String newValue)
    {
	helpId = newValue;
    }

    public String getHelpId()
    {
	return helpId;
    }

    public void initApp(App app, String id)
    {
	this.app = app;
	this.id = id;
    }

    public App getApp()
    {
	return app;
    }

    public String getId()
    {
	return id;
    }

    public void applyPreferences()
    {
    }

    public void flushPreferences()
    {
    }

    public void activeEditorChanged()
    {
    }

    public void editingContextChanged()
    {
    }

    /**
     * Item state is recomputed from the selection on every popup and choice, so these
     * notifications need no handling.
     */
    public boolean isEditingContextSensitive()
    {
	return false;
    }

    public void namespacePrefixesChanged()
    {
    }

    public void saveStateChanged()
    {
    }

    public void undoStateChanged()
    {
    }

    public void validityStateChanged()
    {
    }

    public void destroyApp()
    {
    }
}
