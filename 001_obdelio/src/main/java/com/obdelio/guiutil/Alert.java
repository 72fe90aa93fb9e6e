package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal error, warning, information and question dialog boxes.
 */
public final class Alert
{
    private Alert() {}

    public static final String ERROR_LABEL = Msg.msg("error");
    public static final String WARNING_LABEL = Msg.msg("warning");
    public static final String INFO_LABEL = Msg.msg("info");
    public static final String CONFIRM_LABEL = Msg.msg("confirm");

    private static IconResource icon(String name)
    {
        return new IconResource(Alert.class, name);
    }

    // -----------------------------------------------------------------------

    public static void showError(Component parent, String message)
    {
        show(parent, checkMessage(message, 128, 50), ERROR_LABEL,
             JOptionPane.ERROR_MESSAGE, "error.png");
    }

    /**
     * Shows <code>message</code> followed by a scrollable text area
     * containing <code>details</code>.
     *
     * @param plainText if true, details are displayed using a monospaced
     * font
     */
    public static void showError(Component parent, String message,
                                 String details, boolean plainText,
                                 int rows, int columns)
    {
        show(parent,
             createTextContent(message, details, plainText, rows, columns),
             ERROR_LABEL, JOptionPane.ERROR_MESSAGE, "error.png");
    }

    /**
     * Shows <code>message</code> followed by a scrollable text area
     * containing <code>details</code>, one per line.
     */
    public static void showError(Component parent, String message,
                                 String[] details)
    {
        showError(parent, message, concatLines(details), true, 10, 60);
    }

    public static void showErrorHTML(Component parent, String message,
                                     String html, Dimension size)
    {
        show(parent, createHTMLContent(message, html, size), ERROR_LABEL,
             JOptionPane.ERROR_MESSAGE, "error.png");
    }

    public static void showWarning(Component parent, String message)
    {
        show(parent, checkMessage(message, 128, 50), WARNING_LABEL,
             JOptionPane.WARNING_MESSAGE, "warning.png");
    }

    public static void showWarning(Component parent, String message,
                                   String details, boolean plainText,
                                   int rows, int columns)
    {
        show(parent,
             createTextContent(message, details, plainText, rows, columns),
             WARNING_LABEL, JOptionPane.WARNING_MESSAGE, "warning.png");
    }

    public static void showWarningHTML(Component parent, String message,
                                       String html, Dimension size)
    {
        show(parent, createHTMLContent(message, html, size), WARNING_LABEL,
             JOptionPane.WARNING_MESSAGE, "warning.png");
    }

    public static void showInfo(Component parent, String message)
    {
        show(parent, checkMessage(message, 128, 50), INFO_LABEL,
             JOptionPane.INFORMATION_MESSAGE, "information.png");
    }

    /**
     * Shows message above text, displayed in a read-only text area of rows
     * and columns (see {@link #createTextContent}).
     */
    public static void showInfo(Component parent, String message, String text,
                                boolean plainText, int rows, int columns)
    {
        show(parent, createTextContent(message, text, plainText, rows, columns),
             INFO_LABEL, JOptionPane.INFORMATION_MESSAGE, "information.png");
    }

    private static void show(Component parent, Object message, String title,
                             int type, String iconName)
    {
        JOptionPane.showMessageDialog(DialogUtil.getDialogAnchor(parent),
                                      message, title, type, icon(iconName));
    }

    // -----------------------------------------------------------------------

    /**
     * Asks the user to confirm: returns true for OK, false for Cancel.
     */
    public static boolean confirm(Component parent, String message)
    {
        return confirm(parent, message, JOptionPane.OK_CANCEL_OPTION)
            == JOptionPane.OK_OPTION;
    }

    /**
     * Asks a question. <code>optionType</code> is one of the
     * <code>JOptionPane</code> option types (e.g.
     * <code>YES_NO_CANCEL_OPTION</code>). Returns the index of the button
     * clicked (0 for Yes/OK), or -1 when the dialog is closed.
     */
    public static int confirm(Component parent, String message,
                              int optionType)
    {
        return showConfirm(parent, checkMessage(message, 128, 50),
                           optionType);
    }

    /**
     * Like {@link #confirm(Component, String, int)}, but
     * <code>message</code> may be any object accepted by
     * <code>JOptionPane</code>, for example an array of components.
     */
    public static int showConfirm(Component parent, Object message,
                                  int optionType)
    {
        return JOptionPane.showConfirmDialog(
            DialogUtil.getDialogAnchor(parent), message, CONFIRM_LABEL,
            optionType, JOptionPane.QUESTION_MESSAGE, icon("question.png"));
    }

    /**
     * Asks a yes/no question. Returns true for Yes.
     */
    public static boolean approve(Component parent, String message)
    {
        return confirm(parent, message, JOptionPane.YES_NO_OPTION)
            == JOptionPane.YES_OPTION;
    }

    // -----------------------------------------------------------------------

    /**
     * Returns <code>message</code> with its lines longer than
     * <code>maxLineLength</code> wrapped at spaces (or cut when they have no
     * space) and with at most <code>maxLines</code> lines, the last one
     * being "..." when lines have been dropped.
     */
    public static String checkMessage(String message, int maxLineLength,
                                      int maxLines)
    {
        StringBuilder buffer = new StringBuilder();
        int lineCount = 0;

        for (String line : message.split("\r\n|\n|\r", -1)) {
            do {
                String part = line;
                if (line.length() > maxLineLength) {
                    int cut = line.lastIndexOf(' ', maxLineLength);
                    if (cut <= 0) {
                        cut = maxLineLength;
                    }
                    part = line.substring(0, cut);
                    line = line.substring(cut).trim();
                } else {
                    line = "";
                }

                if (lineCount == maxLines) {
                    buffer.append("\n...");
                    return buffer.toString();
                }
                if (lineCount > 0) {
                    buffer.append('\n');
                }
                buffer.append(part);
                ++lineCount;
            } while (line.length() > 0);
        }

        return buffer.toString();
    }

    /**
     * Joins <code>lines</code> using newlines.
     */
    public static String concatLines(String[] lines)
    {
        return String.join("\n", lines);
    }

    /**
     * Returns a message suitable for <code>JOptionPane</code>: element 0 is
     * a label displaying <code>message</code>, element 1 is a scroll pane
     * containing a read-only <code>JTextArea</code> displaying
     * <code>text</code>.
     */
    public static Object[] createTextContent(String message, String text,
                                             boolean plainText,
                                             int rows, int columns)
    {
        JTextArea area = new JTextArea(text, rows, columns);
        area.setEditable(false);
        if (plainText) {
            Font font = area.getFont();
            area.setFont(new Font(Font.MONOSPACED, Font.PLAIN,
                                  font.getSize()));
        } else {
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
        }
        area.setCaretPosition(0);

        return new Object[] {
            createLabel(message), DialogUtil.createScrollPane(area)
        };
    }

    /**
     * Returns a message suitable for <code>JOptionPane</code>: element 0 is
     * a {@link MultiLineJLabel} displaying <code>message</code>, element 1 is
     * a scroll pane having the given preferred size and containing a read-only HTML view
     * of <code>html</code>.
     */
    public static Object[] createHTMLContent(String message, String html,
                                             Dimension size)
    {
        JEditorPane pane = new JEditorPane("text/html", html);
        pane.setEditable(false);
        pane.setCaretPosition(0);

        JScrollPane scrollPane = DialogUtil.createScrollPane(pane);
        scrollPane.setPreferredSize(size);

        // A wrapping label left unsized is given a narrow preferred width: this one is sized to
        // the longest line of the message, plus a pixel (a line as wide as the label wraps).
        MultiLineJLabel label = new MultiLineJLabel(message);
        FontMetrics metrics = label.getFontMetrics(label.getFont());
        int width = 0;
        for (String line : message.split("\n")) {
            width = Math.max(width, metrics.stringWidth(line));
        }
        Insets insets = label.getInsets();
        label.setSize(width + 1 + insets.left + insets.right, Short.MAX_VALUE);

        return new Object[] { label, scrollPane };
    }

    private static JLabel createLabel(String message)
    {
        return new JLabel(DialogUtil.multiLineToHTML(message));
    }
}
