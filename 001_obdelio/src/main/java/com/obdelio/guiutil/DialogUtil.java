package com.obdelio.guiutil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.KeyAdapter;
import java.util.function.BooleanSupplier;
import javax.help.HelpBroker;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * Helpers used to build dialog boxes: labels with mnemonics, scaled
 * layouts and borders, field error feedback, etc.
 * <p>In a label, the character which follows the first '_' is the
 * mnemonic: "Save _As..." is displayed as "Save As...", with mnemonic 'A'.
 */
public final class DialogUtil
{
    private DialogUtil() {}

    private static boolean addingMnemonics = true;
    private static HelpBroker helpBroker;

    // -----------------------------------------------------------------------
    // Labels and mnemonics
    // -----------------------------------------------------------------------

    /**
     * Returns <code>label</code> without its mnemonic marker.
     */
    public static String buttonLabel(String label)
    {
        int index = label.indexOf('_');
        if (index < 0) {
            return label;
        }
        return label.substring(0, index) + label.substring(index + 1);
    }

    /**
     * Returns the mnemonic marked in <code>label</code>, or '\0'.
     */
    public static char buttonMnemonic(String label)
    {
        int index = label.indexOf('_');
        if (index < 0 || index + 1 >= label.length()) {
            return '\0';
        }
        return label.charAt(index + 1);
    }

    /**
     * Returns the index of the mnemonic in
     * <code>buttonLabel(label)</code>, or -1.
     */
    public static int buttonMnemonicIndex(String label)
    {
        int index = label.indexOf('_');
        return (index < 0 || index + 1 >= label.length())? -1 : index;
    }

    /**
     * Returns a dialog title made from a button or menu item label: no
     * mnemonic marker, no trailing "..." or ':'.
     */
    public static String dialogTitle(String label)
    {
        String title = buttonLabel(label).trim();
        if (title.endsWith("...")) {
            title = title.substring(0, title.length() - 3);
        } else if (title.endsWith("\u2026") || title.endsWith(":")) {
            title = title.substring(0, title.length() - 1);
        }
        return title.trim();
    }

    /**
     * When false, setMnemonic and setDisplayedMnemonic do nothing. Used
     * while building panes which are embedded in a larger window.
     */
    public static void setAddingMnemonics(boolean adding)
    {
        addingMnemonics = adding;
    }

    public static boolean isAddingMnemonics()
    {
        return addingMnemonics;
    }

    /**
     * Gives <code>button</code> the mnemonic marked in <code>label</code>.
     */
    public static void setMnemonic(AbstractButton button, String label)
    {
        char mnemonic = buttonMnemonic(label);
        if (!addingMnemonics || mnemonic == '\0') {
            return;
        }
        button.setMnemonic(Character.toUpperCase(mnemonic));
        button.setDisplayedMnemonicIndex(buttonMnemonicIndex(label));
    }

    /**
     * Gives <code>label</code> the mnemonic marked in <code>text</code>.
     * Pressing it gives the focus to the component labeled by
     * <code>label</code>.
     */
    public static void setDisplayedMnemonic(JLabel label, String text)
    {
        char mnemonic = buttonMnemonic(text);
        if (!addingMnemonics || mnemonic == '\0') {
            return;
        }
        label.setDisplayedMnemonic(Character.toUpperCase(mnemonic));
        label.setDisplayedMnemonicIndex(buttonMnemonicIndex(text));
    }

    /**
     * Gives tab <code>index</code> the mnemonic marked in
     * <code>title</code>.
     */
    public static void setDisplayedMnemonic(JTabbedPane tabs, int index,
                                            String title)
    {
        char mnemonic = buttonMnemonic(title);
        if (!addingMnemonics || mnemonic == '\0') {
            return;
        }
        tabs.setMnemonicAt(index, Character.toUpperCase(mnemonic));
        tabs.setDisplayedMnemonicIndexAt(index, buttonMnemonicIndex(title));
    }

    private static void setText(AbstractButton button, String label)
    {
        button.setText(buttonLabel(label));
        setMnemonic(button, label);
    }

    public static void setCancelText(AbstractButton button)
    {
        setText(button, Msg.msg("cancel"));
    }

    public static void setCloseText(AbstractButton button)
    {
        setText(button, Msg.msg("close"));
    }

    public static void setHelpText(AbstractButton button)
    {
        button.setToolTipText(buttonLabel(Msg.msg("help")));
    }

    // -----------------------------------------------------------------------
    // HTML
    // -----------------------------------------------------------------------

    /**
     * Appends <code>text</code> to <code>buffer</code>, escaped for HTML,
     * newlines becoming &lt;br&gt;.
     */
    public static void appendHTML(String text, StringBuilder buffer)
    {
        int length = text.length();
        for (int i = 0; i < length; ++i) {
            char c = text.charAt(i);
            switch (c) {
            case '<':
                buffer.append("&lt;");
                break;
            case '>':
                buffer.append("&gt;");
                break;
            case '&':
                buffer.append("&amp;");
                break;
            case '"':
                buffer.append("&quot;");
                break;
            case '\n':
                buffer.append("<br>");
                break;
            case '\r':
                break;
            default:
                buffer.append(c);
            }
        }
    }

    /**
     * Returns <code>text</code> as "&lt;html&gt;..." where lines are
     * separated by &lt;br&gt;.
     */
    public static String multiLineToHTML(String text)
    {
        StringBuilder buffer = new StringBuilder("<html>");
        appendHTML(text, buffer);
        return buffer.toString();
    }

    /**
     * Returns a tool tip text displayed on several lines when
     * <code>text</code> contains newlines, else <code>text</code>.
     */
    public static String multiLineTooltip(String text)
    {
        return (text.indexOf('\n') < 0)? text : multiLineToHTML(text);
    }

    // -----------------------------------------------------------------------
    // Scaled layouts
    // -----------------------------------------------------------------------

    public static int px(int value)
    {
        return AWTUtil.px(value);
    }

    /**
     * Returns a copy of <code>constraints</code> having scaled insets and
     * padding.
     */
    public static GridBagConstraints px(GridBagConstraints constraints)
    {
        GridBagConstraints scaled = (GridBagConstraints) constraints.clone();
        scaled.insets = px(constraints.insets);
        scaled.ipadx = px(constraints.ipadx);
        scaled.ipady = px(constraints.ipady);
        return scaled;
    }

    public static Insets px(Insets insets)
    {
        return new Insets(px(insets.top), px(insets.left),
                          px(insets.bottom), px(insets.right));
    }

    public static Dimension pxDimension(int width, int height)
    {
        return new Dimension(px(width), px(height));
    }

    public static Border pxEmptyBorder(int top, int left, int bottom,
                                       int right)
    {
        return new EmptyBorder(px(top), px(left), px(bottom), px(right));
    }

    public static BorderLayout pxBorderLayout(int hgap, int vgap)
    {
        return new BorderLayout(px(hgap), px(vgap));
    }

    public static FlowLayout pxFlowLayout(int align, int hgap, int vgap)
    {
        return new FlowLayout(align, px(hgap), px(vgap));
    }

    public static GridLayout pxGridLayout(int rows, int columns, int hgap,
                                          int vgap)
    {
        return new GridLayout(rows, columns, px(hgap), px(vgap));
    }

    public static Component pxHorizontalStrut(int width)
    {
        return Box.createHorizontalStrut(px(width));
    }

    /**
     * Returns the row height which fits both a line of text in
     * <code>component</code>'s font and <code>minHeight</code> (e.g. the
     * height of an icon), plus 2 scaled pixels.
     */
    public static int rowHeight(JComponent component, int minHeight)
    {
        FontMetrics metrics = component.getFontMetrics(component.getFont());
        return Math.max(metrics.getHeight(), minHeight) + px(2);
    }

    public static void adjustRowHeight(JTable table, int minHeight)
    {
        table.setRowHeight(rowHeight(table, minHeight));
    }

    public static void adjustRowHeight(JTree tree, int minHeight)
    {
        tree.setRowHeight(rowHeight(tree, minHeight));
    }

    // -----------------------------------------------------------------------
    // Components
    // -----------------------------------------------------------------------

    public static JScrollPane createScrollPane(Component view)
    {
        JScrollPane scrollPane = new JScrollPane(view);
        configureScrollPane(scrollPane);
        return scrollPane;
    }

    /**
     * Makes the scroll pane scroll by a line of text rather than a pixel.
     */
    public static void configureScrollPane(JScrollPane scrollPane)
    {
        int unit = px(16);
        scrollPane.getVerticalScrollBar().setUnitIncrement(unit);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(unit);
    }

    public static void configureToolBar(JToolBar toolBar)
    {
        toolBar.setFloatable(false);
        toolBar.setRollover(true);
    }

    public static void configureToolBarButton(AbstractButton button)
    {
        setIconic(button);
        button.setFocusable(false);
        setRollover(button);
    }

    /**
     * Removes the margins around the icon of a button having no text.
     */
    public static void setIconic(AbstractButton button)
    {
        int margin = px(2);
        button.setMargin(new Insets(margin, margin, margin, margin));
    }

    /**
     * The border of <code>button</code> is painted only when the pointer is
     * over it.
     */
    public static void setRollover(AbstractButton button)
    {
        button.setRolloverEnabled(true);
        button.setBorderPainted(false);
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                if (button.isEnabled()) {
                    button.setBorderPainted(true);
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                button.setBorderPainted(false);
            }
        });
    }

    /**
     * Shows <code>menu</code> below <code>invoker</code>.
     */
    public static void showMenu(JPopupMenu menu, Component invoker)
    {
        menu.show(invoker, 0, invoker.getHeight());
    }

    /**
     * Returns the text field of an editable combo box.
     */
    public static JTextField getTextField(JComboBox<?> combo)
    {
        return (JTextField) combo.getEditor().getEditorComponent();
    }

    /**
     * Signals that the contents of <code>field</code> are invalid: beeps,
     * gives it the focus and selects its text.
     */
    public static void badField(Component field)
    {
        Toolkit.getDefaultToolkit().beep();
        field.requestFocus();
        if (field instanceof JTextComponent) {
            ((JTextComponent) field).selectAll();
        }
    }

    // -----------------------------------------------------------------------
    // Windows
    // -----------------------------------------------------------------------

    /**
     * Returns the component relative to which a dialog opened for
     * <code>component</code> should be placed: its window if any, else
     * <code>component</code>.
     */
    public static Component getDialogAnchor(Component component)
    {
        if (component == null) {
            return null;
        }
        Window window = (component instanceof Window)?
            (Window) component : SwingUtilities.getWindowAncestor(component);
        return (window != null)? window : component;
    }

    public static Window getDialogOwner(Component component)
    {
        return AWTUtil.getDialogOwner(component);
    }

    /**
     * Gives <code>container</code> a glass pane which, when made visible by
     * {@link #waitCursor}, displays the wait cursor and swallows input.
     */
    public static void initGlassPane(RootPaneContainer container)
    {
        Component glassPane = container.getGlassPane();
        glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        glassPane.addMouseListener(new MouseAdapter() {});
        glassPane.addKeyListener(new KeyAdapter() {});
    }

    /**
     * Shows or hides the wait cursor over <code>component</code>'s window.
     */
    public static void waitCursor(Component component, boolean wait)
    {
        JRootPane rootPane = (component instanceof RootPaneContainer)?
            ((RootPaneContainer) component).getRootPane() :
            SwingUtilities.getRootPane(component);
        if (rootPane != null) {
            rootPane.getGlassPane().setVisible(wait);
        } else if (component != null) {
            component.setCursor(wait?
                                Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) :
                                null);
        }
    }

    // -----------------------------------------------------------------------
    // Help
    // -----------------------------------------------------------------------

    public static void setHelpBroker(HelpBroker broker)
    {
        helpBroker = broker;
    }

    public static HelpBroker getHelpBroker()
    {
        return helpBroker;
    }

    /**
     * Clicking <code>button</code> displays help topic <code>helpId</code>.
     */
    public static void setHelpButton(AbstractButton button, String helpId)
    {
        button.addActionListener((e) -> showHelp(button, helpId));
    }

    /**
     * Displays help topic <code>helpId</code> using the help broker if any.
     */
    public static void showHelp(Component parent, String helpId)
    {
        if (helpBroker == null) {
            Alert.showInfo(parent, Msg.msg("noHelp"));
            return;
        }
        try {
            helpBroker.setCurrentID(helpId);
        } catch (Exception ignored) {
            // Unknown id: the help viewer shows its home page.
        }
        helpBroker.setDisplayed(true);
    }

    /**
     * Makes a click on an item of <code>list</code> invoke the ok method of
     * <code>dialog</code>: a single click when <code>singleClick</code> says
     * so, else a double click.
     */
    static void okOnClick(JList<?> list, DialogBase dialog,
                          BooleanSupplier singleClick)
    {
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int clicks = singleClick.getAsBoolean()? 1 : 2;
                if (e.getClickCount() == clicks &&
                    list.locationToIndex(e.getPoint()) >= 0) {
                    dialog.ok();
                }
            }
        });
    }

    // -----------------------------------------------------------------------
    // Modifiers
    // -----------------------------------------------------------------------

    public static boolean wasCtrlClick(int modifiers)
    {
        return (modifiers & (InputEvent.CTRL_MASK |
                             InputEvent.CTRL_DOWN_MASK)) != 0;
    }

    public static boolean wasShiftClick(int modifiers)
    {
        return (modifiers & (InputEvent.SHIFT_MASK |
                             InputEvent.SHIFT_DOWN_MASK)) != 0;
    }

    public static boolean wasRightClick(int modifiers)
    {
        return (modifiers & (InputEvent.BUTTON3_MASK |
                             InputEvent.BUTTON3_DOWN_MASK)) != 0;
    }
}
