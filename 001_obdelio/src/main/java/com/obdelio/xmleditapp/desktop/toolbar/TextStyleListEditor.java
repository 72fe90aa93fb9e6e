/*
 * Lets the user edit an ordered list of text-style menu entries in a dialog, where an entry with a
 * null label stands for a separator. edit stores the namespace map, command environment and
 * default entries in fields, fills the list model, shows the dialog and returns result, which ok
 * fills from the model and cancel clears. The add, edit, separator, remove and reset actions
 * change listModel in place and set the Edit and Remove buttons to match the new selection, as the
 * selection listener does for user clicks. Entries coming from a TextStyleEditor go through
 * addOrReplaceItem, which replaces an entry with the same label rather than adding a second one.
 */
package com.obdelio.xmleditapp.desktop.toolbar;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.ReorderJList;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmleditapp.config.ToolBarInfo;
import com.obdelio.xmleditapp.config.ToolBarInfo.MenuItemSpec;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TextStyleListEditor extends DialogBase
{
    /**
     * Holds the entries in display order; ok copies it element by element into result, so the
     * order here is the order returned to the caller.
     */
    private DefaultListModel<MenuItemSpec> listModel;
    private JList<MenuItemSpec> list;

    private JButton addItemButton;
    private JButton editItemButton;
    private JButton addSeparatorButton;
    private JButton removeItemButton;
    private JButton resetItemsButton;

    // Operation context.
    private NamespacePrefixMap nsPrefixMap;
    private CommandEnv commandEnv;
    /**
     * Entries restored by resetItems(); null when edit was given no defaults, in which case the
     * Reset button is disabled and resetItems() does nothing.
     */
    private MenuItemSpec[] stockItems;

    // Result.
    private MenuItemSpec[] result;

    public TextStyleListEditor(Component dialogAnchor)
    {
        super(dialogAnchor, DialogUtil.dialogTitle(Msg.msg("TSMI.customize")),
            91);
        setHelpId("textStyleListEditor");
    }

    @Override
    protected Component createForm()
    {
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.anchor = GridBagConstraints.NORTHWEST;

        String text = Msg.msg("TSLE.items");
        JLabel label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        constraints.insets.right = 5;
        form.add(label, DialogUtil.px(constraints));

        listModel = new DefaultListModel<MenuItemSpec>();
        list = new JList<MenuItemSpec>(listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // A fixed prototype makes the list size every cell from this 30-character label instead of
        // measuring each entry, so the width does not change as entries are added or renamed; with
        // 20 visible rows it also sets the scroll pane's preferred size.
        ToolBarInfo.MenuItemSpec prototype = new MenuItemSpec();
        prototype.label = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
        list.setPrototypeCellValue(prototype);
        list.setVisibleRowCount(20);

        list.setCellRenderer(new ItemRenderer());

        list.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent event)
            {
                // Ignore intermediate events while a selection gesture is still in progress; only
                // the final selection updates the buttons.
                if (event.getValueIsAdjusting())
                    return;

                MenuItemSpec item = list.getSelectedValue();
                boolean enabled = (item != null);

                // "Edit item" is concerned with non-separator items.
                editItemButton.setEnabled(enabled && item.label != null);

                // "Remove item" is concerned with all items including
                // separators.
                removeItemButton.setEnabled(enabled);
            }
        });

        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event)
            {
                // A double-click opens the editor only on a real entry: locationToIndex returns -1
                // on an empty list, and a separator has a null label and nothing to edit.
                if (event.getClickCount() == 2) {
                    int index = list.locationToIndex(event.getPoint());
                    if (index >= 0 &&
                        listModel.getElementAt(index).label != null)
                        editItem();
                }
            }
        });

        ReorderJList.initDnD(list);

        label.setLabelFor(list);
        JScrollPane scroll = DialogUtil.createScrollPane(list);

        // The list spans five rows so the five buttons stack beside it, and it alone takes the
        // extra space when the dialog grows.
        constraints.gridy++;
        constraints.gridwidth = 1;
        constraints.gridheight = 5;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.insets.top = 2;
        constraints.insets.right = 0;
        form.add(scroll, DialogUtil.px(constraints));

        text = Msg.msg("TSLE.addItem");
        addItemButton = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(addItemButton, text);
        addItemButton.setActionCommand("addItem");
        addItemButton.addActionListener(this);

        // Buttons fill their column horizontally so they share one width; the buttons after this
        // one reuse these constraints and mostly just advance gridy.
        constraints.gridx++;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.insets.left = 2;
        constraints.insets.right = 5;
        form.add(addItemButton, DialogUtil.px(constraints));

        text = Msg.msg("TSLE.editItem");
        editItemButton = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(editItemButton, text);
        editItemButton.setActionCommand("editItem");
        editItemButton.addActionListener(this);

        constraints.gridy++;
        constraints.insets.top = 2;
        form.add(editItemButton, DialogUtil.px(constraints));

        text = Msg.msg("TSLE.addSeparator");
        addSeparatorButton = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(addSeparatorButton, text);
        addSeparatorButton.setActionCommand("addSeparator");
        addSeparatorButton.addActionListener(this);

        constraints.gridy++;
        form.add(addSeparatorButton, DialogUtil.px(constraints));

        text = Msg.msg("TSLE.removeItem");
        removeItemButton = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(removeItemButton, text);
        removeItemButton.setActionCommand("removeItem");
        removeItemButton.addActionListener(this);

        constraints.gridy++;
        form.add(removeItemButton, DialogUtil.px(constraints));

        text = Msg.msg("TSLE.resetItems");
        resetItemsButton = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(resetItemsButton, text);
        resetItemsButton.setActionCommand("resetItems");
        resetItemsButton.addActionListener(this);

        constraints.gridy++;
        constraints.anchor = GridBagConstraints.CENTER;
        form.add(resetItemsButton, DialogUtil.px(constraints));

        HintLabel hint = new HintLabel(Msg.msg("TSLE.reorderHint"));

        // The hint goes back to column 0, below the last button row, and spans both columns.
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets.top = 2;
        constraints.insets.bottom = 5;
        form.add(hint, DialogUtil.px(constraints));

        return form;
    }

    /**
     * Shows each entry by its label and a separator as the fixed separator string drawn disabled,
     * so the list holds MenuItemSpec objects but displays text.
     */
    private static final class ItemRenderer
        extends DefaultListCellRenderer
    {
        private final String separator = "──────────";

        public ItemRenderer()
        {
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list,
            Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            boolean enabled;

            // A value that is not a MenuItemSpec, including null, is passed to the default
            // renderer unchanged but shown disabled.
            if (value == null || !(value instanceof MenuItemSpec)) {
                enabled = false;
            } else {
                MenuItemSpec item = (MenuItemSpec) value;
                if (item.label == null) { // is a separator
                    value = separator;
                    enabled = false;
                } else {
                    value = item.label;
                    enabled = true;
                }
            }

            // The superclass sets the text and selection colors and also sets the enabled state
            // from the list, so setEnabled must come after this call to take effect.
            super.getListCellRendererComponent(
                list, value, index, isSelected, cellHasFocus);
            setEnabled(enabled);
            return this;
        }
    };

    /**
     * Opens a TextStyleEditor with no item to create a new entry; a null return means the user
     * cancelled and the list is left unchanged.
     */
    public void addItem()
    {
        TextStyleEditor dialog = new TextStyleEditor(this);
        MenuItemSpec item = dialog.edit(null, nsPrefixMap, commandEnv);
        if (item == null)
            return;
        addOrReplaceItem(item);
    }

    /**
     * A new entry named like an existing one overwrites it in place; otherwise it is inserted
     * before the selected entry, or appended when nothing is selected. With A, B, C and B selected
     * (index 1), a new D gives A, D, B, C and D becomes selected. Separators never match because
     * their label is null.
     */
    private void addOrReplaceItem(MenuItemSpec item)
    {
        // If the menu already contains an item whose label matches this item's
        // label, replace that item.

        String label = item.label;
        int index = -1;

        int n = listModel.getSize();
        for (int i = 0; i < n; ++i) {
            MenuItemSpec existing = listModel.getElementAt(i);
            if (existing.label != null && existing.label.equals(label)) {
                listModel.setElementAt(item, i);
                index = i;
                break;
            }
        }

        if (index < 0) {
            index = list.getSelectedIndex();
            if (index < 0)
                index = n;
            listModel.insertElementAt(item, index);
        }

        list.setSelectedIndex(index);
        list.ensureIndexIsVisible(index);

        // The entry just placed is now selected, so Edit and Remove both apply to it.
        editItemButton.setEnabled(true);
        removeItemButton.setEnabled(true);
    }

    /**
     * Edits the selected entry; the editor's result goes through addOrReplaceItem, so it replaces
     * whichever entry carries the returned label.
     */
    public void editItem()
    {
        MenuItemSpec item = list.getSelectedValue();
        if (item == null)
            return;

        TextStyleEditor dialog = new TextStyleEditor(this);
        item = dialog.edit(item, nsPrefixMap, commandEnv);
        if (item == null)
            return;
        addOrReplaceItem(item);
    }

    /**
     * Places the separator before the selection or at the end, like addOrReplaceItem, but never
     * replaces anything, so several separators may sit together.
     */
    public void addSeparator()
    {
        int index = list.getSelectedIndex();
        if (index < 0)
            index = listModel.getSize();

        // A separator is encoded as a MenuItemSpec whose label is null.

        listModel.insertElementAt(new ToolBarInfo.MenuItemSpec(), index);

        list.setSelectedIndex(index);
        list.ensureIndexIsVisible(index);

        editItemButton.setEnabled(false); // separators cannot be edited.
        removeItemButton.setEnabled(true);
    }

    /**
     * After removal nothing is selected, so both selection-dependent buttons are turned off, and
     * the view scrolls back to the removed entry's position.
     */
    public void removeItem()
    {
        int index = list.getSelectedIndex();
        if (index < 0)
            return;

        listModel.removeElementAt(index);
        list.clearSelection();
        list.ensureIndexIsVisible(index);

        editItemButton.setEnabled(false);
        removeItemButton.setEnabled(false);
    }

    /**
     * The Reset button is disabled when there are no defaults; this check also covers direct
     * calls.
     */
    public void resetItems()
    {
        if (stockItems != null)
            resetItems(stockItems);
    }

    /**
     * Replaces the whole model with items and is also how edit loads the initial list; items must
     * not be null. The model holds the given objects themselves, not copies.
     */
    private void resetItems(MenuItemSpec[] items)
    {
        listModel.removeAllElements();
        for (MenuItemSpec item : items)
            listModel.addElement(item);

        list.clearSelection();
        list.ensureIndexIsVisible(0);

        editItemButton.setEnabled(false);
        removeItemButton.setEnabled(false);
    }

    @Override
    public void ok()
    {
        // count skips separators, so a menu of only separators is refused: the dialog stays open
        // with focus on Add item, and result keeps the rejected array until ok succeeds or cancel
        // clears it.
        int count = 0;
        int n = listModel.getSize();
        result = new MenuItemSpec[n];
        for (int i = 0; i < n; ++i) {
            result[i] = listModel.getElementAt(i);
            if (result[i].label != null)
                ++count;
        }

        if (count == 0) {
            Alert.showError(this, Msg.msg("TSLE.emptyMenu"));
            addItemButton.requestFocus();
            return;
        }

        setVisible(false);
        dispose();
    }

    @Override
    public void cancel()
    {
        // A null result tells the caller of edit that nothing changed.
        result = null;
        setVisible(false);
        dispose();
    }

    /**
     * Loads items, shows the dialog and returns the edited entries, or null if cancelled. The
     * namespace map and command environment are only passed on to TextStyleEditor, and the Reset
     * button is enabled only when defaultItems is not null.
     */
    public MenuItemSpec[] edit(
        MenuItemSpec[] items, MenuItemSpec[] defaultItems,
        NamespacePrefixMap nsPrefixMap, CommandEnv commandEnv)
    {
        this.nsPrefixMap = nsPrefixMap;
        this.commandEnv = commandEnv;
        this.stockItems = defaultItems;

        resetItemsButton.setEnabled(defaultItems != null);
        resetItems(items);

        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        addItemButton.requestFocus();

        // Cleared just before showing, so the array from an earlier run is not returned.
        result = null;
        // setVisible blocks until ok or cancel hides the dialog, so result is read only after the
        // user has finished.
        setVisible(true);
        // modal

        return result;
    };
}
