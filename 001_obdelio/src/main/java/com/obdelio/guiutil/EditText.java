package com.obdelio.guiutil;

import java.awt.Component;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * Lets the user edit a multi-line text in a modal dialog.
 */
public final class EditText
{
    private EditText() {}

    public static String editText(Component parent, String title,
                                  String text, boolean lineWrap,
                                  int rows, int columns)
    {
        return editText(parent, title, null, text, lineWrap, rows, columns,
                        null);
    }

    /**
     * Returns the edited text, or null if the user canceled.
     *
     * @param label displayed above the text; may be null
     * @param lineWrap wrap long lines at word boundaries
     * @param icon icon of the dialog; may be null
     */
    public static String editText(Component parent, String title,
                                  String label, String text,
                                  boolean lineWrap, int rows, int columns,
                                  Icon icon)
    {
        JTextArea area = new JTextArea((text == null)? "" : text,
                                       rows, columns);
        area.setLineWrap(lineWrap);
        area.setWrapStyleWord(lineWrap);
        area.setCaretPosition(0);

        Object message = DialogUtil.createScrollPane(area);
        if (label != null) {
            message = new Object[] { new JLabel(label), message };
        }

        int answer = JOptionPane.showConfirmDialog(
            DialogUtil.getDialogAnchor(parent), message, title,
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, icon);
        return (answer == JOptionPane.OK_OPTION)? area.getText() : null;
    }
}
