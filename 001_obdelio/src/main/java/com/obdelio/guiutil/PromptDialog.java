package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.URL;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * A dialog box prompting the user for a string. Subclasses may check and
 * normalize the value typed by overriding {@link #checkValue}, and add a
 * hint below the field by overriding {@link #createHint}.
 */
public class PromptDialog extends DialogBase {
    protected final int columns;
    protected final boolean multiLine;
    protected MultiLineJLabel messageLabel;
    protected JTextComponent field;
    /** Lets the user choose a file or URL; null unless requested. */
    protected BrowseButton browseButton;

    private URL baseURL;
    private boolean allowEmpty;
    private String value;

    public PromptDialog(Component parent) {
        this(parent, 40, false, false);
    }

    public PromptDialog(Component parent, boolean browse, boolean multiLine) {
        this(parent, 40, browse, multiLine);
    }

    /**
     * @param columns the width of the text field, in characters
     * @param browse if true, a button lets the user choose a file or URL
     * @param multiLine if true, the value may span several lines
     */
    public PromptDialog(Component parent, int columns, boolean browse,
                        boolean multiLine) {
        super(parent, "", true);
        this.columns = columns;
        this.multiLine = multiLine;
        if (browse) {
            browseButton = new BrowseButton();
        }
        initialize(parent, 90);
    }

    protected Component createForm() {
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.WEST;

        messageLabel = new MultiLineJLabel("");
        form.add(messageLabel, c);

        Component fieldComponent;
        if (multiLine) {
            JTextArea area = new JTextArea(5, columns);
            area.setLineWrap(true);
            field = area;
            fieldComponent = new JScrollPane(area);
        } else {
            JTextField textField = new JTextField(columns);
            textField.addActionListener(e -> ok());
            field = textField;
            fieldComponent = textField;
        }

        c.gridy++;
        c.gridwidth = 1;
        c.insets.top = 5;
        if (multiLine) {
            c.fill = GridBagConstraints.BOTH;
            c.weighty = 1.0;
        }
        form.add(fieldComponent, DialogUtil.px(c));

        if (browseButton != null) {
            browseButton.addActionListener(e -> {
                String selection = browseButton.getSelection(this, baseURL);
                if (selection != null) {
                    field.setText(selection);
                }
            });
            c.gridx = 1;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            c.weighty = 0;
            c.insets.left = 2;
            form.add(browseButton, DialogUtil.px(c));
            c.gridx = 0;
            c.insets.left = 0;
        }

        HintLabel hint = createHint();
        if (hint != null) {
            c.gridy++;
            c.gridwidth = 2;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            c.weighty = 0;
            form.add(hint, DialogUtil.px(c));
        }

        return form;
    }

    /**
     * Returns the hint displayed below the field. Returns null (no hint) by
     * default.
     */
    protected HintLabel createHint() {
        return null;
    }

    /**
     * Returns the value to be returned by {@link #getValue}, or
     * <code>null</code> if the typed value is invalid (the dialog then stays
     * open). Returns its argument by default.
     */
    protected String checkValue(String value) {
        return value;
    }

    /**
     * Prompts the user for a string.
     *
     * @param title the title of the dialog box, also the label of its OK
     * button
     * @param message the message displayed above the field
     * @param initialValue the initial content of the field; may be null
     * @param baseURL the URL relative to which browsed files are made
     * relative; may be null
     * @param allowEmpty if false, an empty value is refused
     * @return the value, or <code>null</code> if the user canceled
     */
    public String getValue(String title, String message, String initialValue,
                           URL baseURL, boolean allowEmpty) {
        this.baseURL = baseURL;
        this.allowEmpty = allowEmpty;
        value = null;

        setTitle(DialogUtil.dialogTitle(title));
        dialogButtons[0].setText(DialogUtil.dialogTitle(title));
        messageLabel.setText(message);
        field.setText((initialValue == null)? "" : initialValue);
        field.selectAll();

        getRootPane().setDefaultButton(multiLine? null : dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        field.requestFocus();
        setVisible(true);

        return value;
    }

    public void ok() {
        String text = field.getText();
        if (!multiLine) {
            text = text.trim();
        }

        String checked = null;
        if (allowEmpty || text.length() > 0) {
            checked = checkValue(text);
        }
        if (checked == null) {
            DialogUtil.badField(field);
            return;
        }

        value = checked;
        close();
    }

    public void cancel() {
        value = null;
        close();
    }
}
