/*
 * A dialog for maintaining an ordered list of stylesheet URLs, each marked as checked or
 * unchecked. Items live in listModel as "url;1" or "url;0". ItemRenderer hides the suffix and
 * shows a checkbox icon instead, and a plain click on that icon flips the suffix. The add, edit,
 * remove and check-all buttons change the model in place, and drag and drop reorders it.
 * editSettings fills the model and shows the dialog, then returns the result that ok sets, as a
 * copy of the model in list order, or null after cancel.
 */
package com.obdelio.xmleditext.xhtml;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.PromptDialog;
import com.obdelio.guiutil.ReorderJList;
import com.obdelio.util.URLUtil;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class PreviewSettingsEditor extends DialogBase
{
    private DefaultListModel<String> listModel;
    private JList<String> list;

    private JButton addButton;
    private JButton editButton;
    private JButton removeButton;

    private JButton checkAllButton;
    private JButton uncheckAllButton;

    /**
     * The icons are static, so they are loaded once by the first createForm and shared by every
     * editor and renderer.
     */
    private static IconResource checkedIcon;
    private static IconResource uncheckedIcon;

    /**
     * Set by ok or cancel; editSettings returns it once setVisible(true) returns.
     */
    private String[] result;

    public PreviewSettingsEditor(Component dialogAnchor)
    {
        super(dialogAnchor, Msg.msg("PSE.title"), 91);
    }

    protected Component createForm()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.NORTHWEST;

        JLabel label = new JLabel(Msg.msg("PSE.list"));
        c.gridx = 0;
        c.gridy = 0;
        // The label spans both the list column and the button column.
        c.gridwidth = 2;
        c.insets.right = 5;
        panel.add(label, DialogUtil.px(c));

        if (checkedIcon == null)
        {
            checkedIcon = new IconResource(PreviewSettingsEditor.class,
                                           "checked.png");

            uncheckedIcon = new IconResource(PreviewSettingsEditor.class,
                                             "unchecked.png");
        }

        listModel = new DefaultListModel<String>();
        list = new JList<String>(listModel);

        Font font = AWTUtil.pxDeriveFont(panel.getFont(), Font.PLAIN, -1);
        list.setFont(font);

        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setVisibleRowCount(10);
        list.setCellRenderer(new ItemRenderer());

        list.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e)
                {
                    // Ignores the intermediate events fired while a selection is still being
                    // dragged out, and reacts only to the final one.
                    if (e.getValueIsAdjusting())
                    {
                        return;
                    }

                    // Edit and remove are enabled only while at least one item is selected.
                    boolean haveSelection =
                        (PreviewSettingsEditor.this.list.getSelectedIndex() >= 0);

                    PreviewSettingsEditor.this.editButton.
                        setEnabled(haveSelection);
                    PreviewSettingsEditor.this.removeButton.
                        setEnabled(haveSelection);
                }
            });

        list.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e)
                {
                    // We want only simple clicks.
                    if ((e.getClickCount() != 1) ||
                        (e.getButton() != MouseEvent.BUTTON1) ||
                        ((e.getModifiersEx() & (MouseEvent.SHIFT_DOWN_MASK |
                                                MouseEvent.CTRL_DOWN_MASK |
                                                MouseEvent.META_DOWN_MASK |
                                                MouseEvent.ALT_DOWN_MASK |
                                                MouseEvent.ALT_GRAPH_DOWN_MASK)) != 0))
                    {
                        return;
                    }

                    // Determine whether the click was inside one of the
                    // icons above an item.

                    JList list = PreviewSettingsEditor.this.list;

                    int index = list.locationToIndex(e.getPoint());

                    // A click counts as an icon click when its x coordinate is no greater than the
                    // icon width. The test uses the list's own coordinates, so it assumes the icon
                    // sits at the left edge of the cell.
                    if ((index >= 0) &&
                        (e.getX() <= PreviewSettingsEditor.checkedIcon.getIconWidth()))
                    {
                        // The click occured above an icon.

                        String item = PreviewSettingsEditor.this.listModel.get(index);
                        // Flips the item's state; for example, "a.css;0" becomes "a.css;1".
                        PreviewSettingsEditor.this.listModel.set(index, toggleItem(item));
                    }
                }
            });

        // Allow Drag and Drop.
        ReorderJList.initDnD(list);

        JScrollPane listScrollPane = DialogUtil.createScrollPane(list);

        c.gridy++;
        c.gridwidth = 1;
        // The list spans five rows, one for each of the five buttons stacked to its right.
        c.gridheight = 5;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = c.weighty = 1.0;
        c.insets.top = 2;
        c.insets.right = 0;
        panel.add(listScrollPane, DialogUtil.px(c));

        addButton = new JButton(Msg.msg("PSE.addItem"));
        // Each action command string is the same as the name of the public method that does the
        // action.
        addButton.setActionCommand("addItem");
        addButton.addActionListener(this);

        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx =  c.weighty = 0.0;
        c.gridheight = 1;
        c.insets.left = 2;
        c.insets.right = 5;
        panel.add(addButton, DialogUtil.px(c));

        editButton = new JButton(Msg.msg("PSE.editItem"));
        editButton.setActionCommand("editItem");
        editButton.addActionListener(this);

        c.gridy++;
        panel.add(editButton, DialogUtil.px(c));

        removeButton = new JButton(Msg.msg("PSE.removeItems"));
        removeButton.setActionCommand("removeItems");
        removeButton.addActionListener(this);

        c.gridy++;
        panel.add(removeButton, DialogUtil.px(c));

        checkAllButton = new JButton(Msg.msg("PSE.checkAllItems"));
        checkAllButton.setActionCommand("checkAllItems");
        checkAllButton.addActionListener(this);

        c.gridy++;
        panel.add(checkAllButton, DialogUtil.px(c));

        uncheckAllButton = new JButton(Msg.msg("PSE.uncheckAllItems"));
        uncheckAllButton.setActionCommand("uncheckAllItems");
        uncheckAllButton.addActionListener(this);

        c.gridy++;
        panel.add(uncheckAllButton, DialogUtil.px(c));

        HintLabel hintLabel = new HintLabel(Msg.msg("PSE.reorderItemsHint"));

        // The reorder hint goes on the row below the list and buttons, across both columns.
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.insets.left = 5;
        c.insets.bottom = 5;
        panel.add(hintLabel, DialogUtil.px(c));

        return panel;
    }

    private static final class ItemRenderer
        extends DefaultListCellRenderer
    {
        public ItemRenderer()
        {
            setHorizontalTextPosition(SwingConstants.RIGHT);
            setIconTextGap(AWTUtil.px(2));
        }

        public Component getListCellRendererComponent(JList<?> list,
                                                      Object value,
                                                      int index,
                                                      boolean selected,
                                                      boolean focused)
        {
            Object text = null;
            IconResource icon = null;

            if ((value != null) && (value instanceof String))
            {
                String item = (String) value;

                // Only items that end in ";0" or ";1" lose their suffix and get an icon; any other
                // value is shown as is, with no icon.
                if (item.endsWith(";0") ||
                    item.endsWith(";1"))
                {
                    text = item.substring(0, item.length()-2);

                    icon = (item.endsWith(";1")) ?
                        checkedIcon : uncheckedIcon;
                }
            }

            if (text == null)
            {
                text = value;
                icon = null;
            }

            super.getListCellRendererComponent(list, text,
                                               index, selected, focused);

            setIcon(icon);
            // The disabled icon is set as well, so the checkbox stays visible when the list is
            // disabled.
            setDisabledIcon(icon);

            return this;
        }
    }

    public void addItem()
    {
        addOrEditItem(true);
    }

    public void editItem()
    {
        addOrEditItem(false);
    }

    private void addOrEditItem(boolean add)
    {
        int index = list.getSelectedIndex();

        // Editing needs a selected item; adding works with or without one.
        if ((index < 0) && !add)
        {
            return;
        }

        PromptDialog promptDialog =
            new PromptDialog(this, 60, true, false)
            {
                protected Component createForm()
                {
                    Component form = super.createForm();

                    browseButton.setSaveMode(false, true);
                    browseButton.setDirectoryMode(false, true);
                    browseButton.setAbsoluteMode(true, true);
                    browseButton.setURLMode(true, true);

                    return form;
                }

                // Accepts only values ending in ".css" or ".CSS" that parse as a URL, and returns
                // their external form after trimming. Any other value gives null.
                protected String checkValue(String value)
                {
                    value = value.trim();

                    if (value.endsWith(".css") ||
                        value.endsWith(".CSS"))
                    {
                        try
                        {
                            return URLUtil.createURL(value).toExternalForm();
                        }
                        catch (MalformedURLException ex)
                        {
                            // Ignore
                        }
                    }

                    return null;
                }
            };

        String value = "";
        URL startURL = null;

        // When an item is selected, its URL becomes the starting location for browsing; for an
        // add, the text field is then cleared.
        if (index >= 0)
        {
            String item = listModel.get(index);
            value = item.substring(0, item.length() - 2); // strip ";0/;1"

            try
            {
                startURL = URLUtil.createURL(value);
            }
            catch (MalformedURLException ex)
            {
                // Ignore
            }

            if (add)
            {
                value = "";
            }
        }

        value = promptDialog.getValue(DialogUtil.dialogTitle(
                                          Msg.msg((add) ?
                                                  "PSE.addItem" :
                                                  "PSE.editItem")),
                                      Msg.msg("PSE.stylesheetURL", ".css"),
                                      value, startURL, false);

        if (value == null)
        {
            return;
        }

        if (add)
        {
            // New items are always added as checked.
            listModel.addElement(value + ";1");
            index = listModel.size()-1;
        }
        else
        {
            String item = listModel.get(index);
            // Editing keeps the item's current state; for example, editing "a.css;0" to "b.css"
            // gives "b.css;0".
            listModel.set(index, value + item.substring(item.length()-2)); // ";0/;1"
        }

        list.clearSelection();
        list.ensureIndexIsVisible(index);
    }

    public void removeItems()
    {
        int [] indices = list.getSelectedIndices();
        if (indices.length == 0)
        {
            return;
        }

        // Removes items from the highest index down, so each removal leaves the lower indices
        // still valid; for example, selected indices [1, 3] remove index 3 first, then index 1.
        for (int i=indices.length-1; i >= 0; --i)
        {
            listModel.removeElementAt(indices[i]);
        }

        list.clearSelection();
        list.ensureIndexIsVisible(0);
    }

    public void checkAllItems()
    {
        doCheckAllItems(true);
    }

    public void uncheckAllItems()
    {
        doCheckAllItems(false);
    }

    private void doCheckAllItems(boolean check)
    {
        for (int i=0, n=listModel.size(); i < n; ++i)
        {
            String item = listModel.get(i);
            listModel.set(i, checkItem(item, check));
        }

        list.clearSelection();
        list.ensureIndexIsVisible(0);
    }

    private static String checkItem(String item, boolean check)
    {
        // An item that already has the requested state, or has no ";0" or ";1" suffix, is returned
        // unchanged.
        if (check && item.endsWith(";0"))
        {
            item = item.substring(0, item.length()-2) + ";1";
        }
        else if (!check && item.endsWith(";1"))
        {
            item = item.substring(0, item.length()-2) + ";0";
        }
        return item;
    }

    private static String toggleItem(String item)
    {
        // Only ";0" items become checked; every other item goes through the uncheck branch, which
        // changes only items ending in ";1".
        boolean toggleToCheck = item.endsWith(";0");
        return checkItem(item, toggleToCheck);
    }

    public void ok()
    {
        int n = listModel.size();

        // Copies the items in their current display order, so reordering by drag and drop is kept
        // in the result.
        result = new String [n];
        for (int i=0; i < n; ++i)
        {
            result[i] = listModel.get(i);
        }

        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        result = null;

        setVisible(false);
        dispose();
    }

    public String[] editSettings(String[] stylesheets)
    {
        listModel.clear();

        if (stylesheets != null)
        {
            for (String s: stylesheets)
            {
                listModel.addElement(s);
            }
        }

        list.clearSelection();
        list.ensureIndexIsVisible(0);
        // The selection has just been cleared, so these buttons start disabled; the selection
        // listener enables them again later.
        editButton.setEnabled(false);
        removeButton.setEnabled(false);

        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);
        addButton.requestFocus();

        // result is cleared before showing, so closing the dialog without ok leaves null.
        result = null;
        setVisible(true);

        return result;
    }
}
