package com.obdelio.guiutil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A modal dialog which lets the user select an item in a list by typing
 * its beginning in a text field. When "any value" is allowed, the text
 * typed by the user may also be a value which is not in the list.
 */
public class ItemSelectorDialog extends DialogBase
{
    protected JList<Object> list;
    protected JTextField field;

    /**
     * Allow the user to type a value which is not in the list.
     */
    protected boolean allowAny;

    protected Object result;

    private boolean singleClick;
    private boolean pressSpaceToAppend;
    private boolean selecting;

    /**
     * Creates the dialog without its contents: the subclass must then call
     * {@link #initialize(Component, int, int)}.
     */
    public ItemSelectorDialog(Component parent, String title)
    {
        super(parent, title, true);
    }

    public ItemSelectorDialog(Component parent, String title, int rows,
                              int columns)
    {
        this(parent, title);
        initialize(parent, rows, columns);
    }

    /**
     * @param rows number of visible rows of the list
     * @param columns width of the text field in characters
     */
    protected void initialize(Component parent, int rows, int columns)
    {
        field = new JTextField(columns);
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { typed(); }
            public void removeUpdate(DocumentEvent e) { typed(); }
            public void changedUpdate(DocumentEvent e) { typed(); }
        });
        field.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                fieldKeyPressed(e);
            }
        });

        list = new JList<Object>();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(rows);
        list.addListSelectionListener((e) -> {
            Object selected = list.getSelectedValue();
            if (!selecting && selected != null) {
                selecting = true;
                field.setText(selected.toString());
                selecting = false;
            }
        });
        DialogUtil.okOnClick(list, this, () -> singleClick);

        initialize(parent, OK_CANCEL_BUTTONS | RESIZABLE);
    }

    protected Component createForm()
    {
        JPanel form = new JPanel(DialogUtil.pxBorderLayout(0, 5));
        form.add(field, BorderLayout.NORTH);
        form.add(DialogUtil.createScrollPane(list), BorderLayout.CENTER);
        HintLabel hint = createHint();
        if (hint != null) {
            form.add(hint, BorderLayout.SOUTH);
        }
        return form;
    }

    /**
     * Returns the hint displayed below the list. Null by default.
     */
    protected HintLabel createHint()
    {
        return null;
    }

    public void setSingleClick(boolean singleClick)
    {
        this.singleClick = singleClick;
    }

    /**
     * When true, pressing Space in the text field completes the typed text
     * to the selected item, then appends a space.
     */
    public void setPressSpaceToAppend(boolean pressSpaceToAppend)
    {
        this.pressSpaceToAppend = pressSpaceToAppend;
    }

    /**
     * Same as <code>setItems</code> followed by <code>selectItem()</code>.
     */
    public Object selectItem(Object[] items, boolean allowAny,
                             Object selectedItem)
    {
        setItems(items, allowAny, selectedItem);
        return selectItem();
    }

    public void setItems(Object[] items, boolean allowAny,
                         Object selectedItem)
    {
        this.allowAny = allowAny;
        list.setListData(items);
        field.setText((selectedItem == null)? "" : selectedItem.toString());
        if (selectedItem != null) {
            list.setSelectedValue(selectedItem, true);
        }
    }

    /**
     * Displays the dialog and returns the selected item (or the typed text,
     * see {@link #checkedValue}), or null if the user canceled.
     */
    public Object selectItem()
    {
        result = null;

        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        field.requestFocusInWindow();
        field.selectAll();
        setVisible(true);

        return result;
    }

    /**
     * Returns the value chosen by the user, or null if the form is
     * invalid: the item selected in the list when its text is the typed
     * text, else the typed text when any value is allowed.
     *
     * @param selection the items selected in the list
     * @param typed the trimmed contents of the text field
     */
    protected Object checkedValue(Object[] selection, String typed)
    {
        if (selection.length > 0 && selection[0].toString().equals(typed)) {
            return selection[0];
        }
        if (allowAny && typed.length() > 0) {
            return typed;
        }
        return null;
    }

    private void typed()
    {
        if (selecting) {
            return;
        }
        String text = field.getText().trim();
        int count = list.getModel().getSize();
        for (int i = 0; i < count; ++i) {
            Object item = list.getModel().getElementAt(i);
            if (text.length() > 0 && item.toString().startsWith(text)) {
                selecting = true;
                list.setSelectedIndex(i);
                list.ensureIndexIsVisible(i);
                selecting = false;
                return;
            }
        }
        selecting = true;
        list.clearSelection();
        selecting = false;
    }

    private void fieldKeyPressed(KeyEvent e)
    {
        int index = list.getSelectedIndex();
        switch (e.getKeyCode()) {
        case KeyEvent.VK_UP:
            if (index > 0) {
                list.setSelectedIndex(index - 1);
                list.ensureIndexIsVisible(index - 1);
            }
            e.consume();
            break;
        case KeyEvent.VK_DOWN:
            if (index < list.getModel().getSize() - 1) {
                list.setSelectedIndex(index + 1);
                list.ensureIndexIsVisible(index + 1);
            }
            e.consume();
            break;
        case KeyEvent.VK_SPACE:
            Object selected = list.getSelectedValue();
            if (pressSpaceToAppend && selected != null) {
                selecting = true;
                field.setText(selected.toString() + " ");
                selecting = false;
                e.consume();
            }
            break;
        }
    }

    @Override
    public void ok()
    {
        Object value = checkedValue(list.getSelectedValuesList().toArray(),
                                    field.getText().trim());
        if (value == null) {
            DialogUtil.badField(field);
            return;
        }
        result = value;
        close();
    }

    @Override
    public void cancel()
    {
        result = null;
        close();
    }
}
