package com.obdelio.guiutil;

import java.awt.BorderLayout;
import java.awt.Component;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/**
 * A modal dialog which lets the user choose an item in a list.
 */
public class ItemChooserDialog extends DialogBase
{
    protected JList<Object> list;

    /**
     * When true, a single click on an item chooses it (else a double
     * click).
     */
    protected boolean singleClick;

    /**
     * The chosen item; null when the dialog is canceled.
     */
    protected Object result;

    /**
     * @param rows number of visible rows of the list
     * @param columns approximate width of the list in characters; -1 means
     * the width of the longest item
     */
    public ItemChooserDialog(Component parent, String title, int rows,
                             int columns)
    {
        super(parent, title, true);
        initialize(parent, rows, columns);
    }

    protected void initialize(Component parent, int rows, int columns)
    {
        list = new JList<Object>();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(rows);
        if (columns > 0) {
            list.setFixedCellWidth(columns *
                list.getFontMetrics(list.getFont()).charWidth('m'));
        }
        DialogUtil.okOnClick(list, this, () -> singleClick);

        initialize(parent, OK_CANCEL_BUTTONS | RESIZABLE);
    }

    protected Component createForm()
    {
        JPanel form = new JPanel(DialogUtil.pxBorderLayout(10, 0));
        Icon icon = getIcon();
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setVerticalAlignment(SwingConstants.TOP);
            form.add(iconLabel, BorderLayout.WEST);
        }
        form.add(DialogUtil.createScrollPane(list), BorderLayout.CENTER);
        return form;
    }

    /**
     * Returns the icon displayed on the left of the list. Null by default.
     */
    protected Icon getIcon()
    {
        return null;
    }

    public void setSingleClick(boolean singleClick)
    {
        this.singleClick = singleClick;
    }

    /**
     * Same as <code>chooseItem(items, 0)</code>.
     */
    public Object chooseItem(Object[] items)
    {
        return chooseItem(items, 0);
    }

    /**
     * Displays the dialog and returns the item chosen by the user, or null
     * if the user canceled.
     */
    public Object chooseItem(Object[] items, int selectedIndex)
    {
        list.setListData(items);
        if (selectedIndex >= 0 && selectedIndex < items.length) {
            list.setSelectedIndex(selectedIndex);
            list.ensureIndexIsVisible(selectedIndex);
        }
        result = null;

        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        list.requestFocusInWindow();
        setVisible(true);

        return result;
    }

    @Override
    public void ok()
    {
        result = list.getSelectedValue();
        if (result == null) {
            return;
        }
        close();
    }

    @Override
    public void cancel()
    {
        result = null;
        close();
    }
}
