package com.obdelio.guiutil;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

/**
 * Lets the user select several items in a list.
 */
public final class ItemsSelector
{
    private ItemsSelector() {}

    /**
     * Displays a modal dialog listing <code>items</code>, those equal to
     * an element of <code>selected</code> (may be null) being initially
     * selected. Returns the items selected by the user, in list order, or
     * null if the user canceled.
     */
    public static Object[] selectItems(Component parent, String title,
                                       Object[] items, Object[] selected)
    {
        JList<Object> list = new JList<Object>(items);
        list.setSelectionMode(
            ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setVisibleRowCount(Math.min(Math.max(items.length, 5), 15));

        if (selected != null) {
            List<Object> wanted = Arrays.asList(selected);
            List<Integer> indices = new ArrayList<Integer>();
            for (int i = 0; i < items.length; ++i) {
                if (wanted.contains(items[i])) {
                    indices.add(i);
                }
            }
            int[] array = new int[indices.size()];
            for (int i = 0; i < array.length; ++i) {
                array[i] = indices.get(i);
            }
            list.setSelectedIndices(array);
            if (array.length > 0) {
                list.ensureIndexIsVisible(array[0]);
            }
        }

        int answer = JOptionPane.showConfirmDialog(
            DialogUtil.getDialogAnchor(parent),
            DialogUtil.createScrollPane(list), title,
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (answer != JOptionPane.OK_OPTION) {
            return null;
        }
        return list.getSelectedValuesList().toArray();
    }

    /**
     * Joins the string values of <code>items</code> using
     * <code>separator</code>.
     */
    public static String joinItems(char separator, Object[] items)
    {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < items.length; ++i) {
            if (i > 0) {
                buffer.append(separator);
            }
            buffer.append(items[i]);
        }
        return buffer.toString();
    }
}
