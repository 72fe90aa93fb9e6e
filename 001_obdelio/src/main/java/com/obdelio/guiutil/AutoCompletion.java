package com.obdelio.guiutil;

import com.obdelio.util.ProgressMonitor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Suggests completions of the text typed in a text field. The suggestions
 * are computed by a {@link Choices} and displayed in a list: the list given
 * to {@link #setList}, or else a popup below the text field.
 * <p>The append key strokes replace the typed text by the selected
 * suggestion. In {@link AppendMode#AUTO} mode, the rest of the first
 * suggestion is also appended, selected, as the user types.
 */
public class AutoCompletion implements KeyListener
{
    /**
     * How suggestions are appended to the typed text.
     */
    public enum AppendMode
    {
        /** Never. */
        NONE,
        /** As the user types, and using the append key strokes. */
        AUTO,
        /** Only using the append key strokes. */
        MANUAL
    }

    /**
     * Append key strokes for fields where Tab must keep moving the focus.
     */
    public static final KeyStroke[] KEY_STROKES1 = {
        KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK)
    };

    /**
     * Append key strokes: Tab, then Ctrl+Space.
     */
    public static final KeyStroke[] KEY_STROKES2 = {
        KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0),
        KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK)
    };

    // -----------------------------------------------------------------------
    // Choices
    // -----------------------------------------------------------------------

    /**
     * The suggestions computed for a prefix.
     */
    public static class ChoiceList
    {
        /**
         * The suggestions.
         */
        public Object[] list = new Object[0];

        /**
         * Index in list of the suggestion to be selected, or -1.
         */
        public int first = -1;
    }

    /**
     * Computes suggestions.
     */
    public interface Choices
    {
        /**
         * Stores in <code>result</code> the suggestions for
         * <code>prefix</code>.
         */
        void getChoices(String prefix, ChoiceList result);

        /**
         * Returns true if the list of suggestions contains only the items
         * matching the prefix, false if it always contains all the items
         * (the first matching one being selected).
         */
        boolean choiceListDependsOnPrefix();
    }

    /**
     * Choices which may take time to compute, and then report their
     * progress.
     */
    public interface SlowChoices extends Choices
    {
        void getChoices(String prefix, ChoiceList result,
                        ProgressMonitor monitor);
    }

    /**
     * Implemented by items which may not be chosen, such as a title inside
     * a list.
     */
    public interface PossibleChoice
    {
        boolean isPossibleChoice();
    }

    /**
     * Choices made of a fixed array of items.
     */
    public static abstract class ChoicesBase implements Choices
    {
        protected Object[] all;

        public ChoicesBase(Object[] all)
        {
            this.all = all;
        }

        /**
         * Returns all the items (the array passed to the constructor).
         */
        public Object[] getAll()
        {
            return all;
        }
    }

    /**
     * All the items are listed; the first one matching the prefix is
     * selected.
     */
    public static class SimpleChoices extends ChoicesBase
    {
        public SimpleChoices(Object[] all)
        {
            super(all);
        }

        public void getChoices(String prefix, ChoiceList result)
        {
            Object[] items = getAll();
            result.list = (items == null)? new Object[0] : items;
            result.first = -1;
            if (prefix.length() > 0) {
                for (int i = 0; i < result.list.length; ++i) {
                    String s = AutoCompletion.toString(result.list[i]);
                    if (s != null && s.startsWith(prefix)) {
                        result.first = i;
                        break;
                    }
                }
            }
        }

        public boolean choiceListDependsOnPrefix()
        {
            return false;
        }
    }

    /**
     * Only the items matching the prefix are listed.
     */
    public static class MinimalChoices extends ChoicesBase
    {
        public MinimalChoices(Object[] all)
        {
            super(all);
        }

        public void getChoices(String prefix, ChoiceList result)
        {
            Object[] items = getAll();
            minimalChoiceList((items == null)? new Object[0] : items,
                              prefix, result);
        }

        public boolean choiceListDependsOnPrefix()
        {
            return true;
        }
    }

    /**
     * Stores in <code>result</code> the items of <code>items</code> which
     * can be chosen and start with <code>prefix</code>, the first one being
     * selected. An empty prefix lists all the items, none being selected.
     */
    public static void minimalChoiceList(Object[] items, String prefix,
                                         ChoiceList result)
    {
        if (prefix.length() == 0) {
            result.list = items;
            result.first = -1;
            return;
        }

        List<Object> matching = new ArrayList<Object>();
        for (Object item : items) {
            String s = toString(item);
            if (s != null && s.startsWith(prefix)) {
                matching.add(item);
            }
        }
        result.list = matching.toArray();
        result.first = matching.isEmpty()? -1 : 0;
    }

    /**
     * Returns the text of suggestion <code>item</code>, or null if it
     * cannot be chosen.
     */
    public static String toString(Object item)
    {
        if (item == null ||
            (item instanceof PossibleChoice &&
             !((PossibleChoice) item).isPossibleChoice())) {
            return null;
        }
        return item.toString();
    }

    // -----------------------------------------------------------------------
    // Preferences shared by all instances
    // -----------------------------------------------------------------------

    private static AppendMode defaultAppendMode = AppendMode.MANUAL;
    private static boolean preferMinimalChoices = true;

    public static void setDefaultAppendMode(AppendMode mode)
    {
        defaultAppendMode = mode;
    }

    public static AppendMode getDefaultAppendMode()
    {
        return defaultAppendMode;
    }

    /**
     * Whether {@link MinimalChoices} rather than {@link SimpleChoices} should
     * be created.
     */
    public static void setPreferMinimalChoices(boolean prefer)
    {
        preferMinimalChoices = prefer;
    }

    public static boolean getPreferMinimalChoices()
    {
        return preferMinimalChoices;
    }

    // -----------------------------------------------------------------------
    // Instance
    // -----------------------------------------------------------------------

    private final JTextField field;
    private Choices choices;
    private JList<Object> list;
    private JPopupMenu popup;
    private JList<Object> popupList;
    private KeyStroke[] appendKeyStrokes = KEY_STROKES1;
    private boolean appendOnAccept;
    private int visibleSuggestionCount = 8;
    private final AppendMode appendMode = defaultAppendMode;

    public AutoCompletion(JTextField field)
    {
        this.field = field;
        field.addKeyListener(this);
    }

    public JTextField getTextField()
    {
        return field;
    }

    /**
     * Displays the suggestions in <code>list</code> rather than in a popup.
     */
    public void setList(JList<?> list)
    {
        @SuppressWarnings("unchecked")
        JList<Object> objectList = (JList<Object>) list;
        this.list = objectList;
        addClickListener(objectList);
    }

    /**
     * A click on a suggestion of list makes it the contents of the text field.
     */
    private void addClickListener(JList<Object> list)
    {
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                String s = AutoCompletion.toString(list.getSelectedValue());
                if (s != null) {
                    setEntry(s);
                    field.requestFocusInWindow();
                }
            }
        });
    }

    public void setChoices(Choices choices)
    {
        this.choices = choices;
        if (choices == null) {
            showSuggestions(new Object[0], -1);
        }
    }

    public Choices getChoices()
    {
        return choices;
    }

    public void setAppendKeyStrokes(KeyStroke[] keyStrokes)
    {
        appendKeyStrokes = keyStrokes;
        for (KeyStroke keyStroke : keyStrokes) {
            if (keyStroke.getKeyCode() == KeyEvent.VK_TAB) {
                field.setFocusTraversalKeysEnabled(false);
            }
        }
    }

    /**
     * When true, {@link #acceptEntry} replaces the typed text by the
     * selected suggestion.
     */
    public void setAppendOnAccept(boolean appendOnAccept)
    {
        this.appendOnAccept = appendOnAccept;
    }

    public void setVisibleSuggestionCount(int count)
    {
        visibleSuggestionCount = count;
    }

    /**
     * Replaces the contents of the text field, without suggesting anything.
     */
    public void setEntry(String text)
    {
        field.setText(text);
        field.setCaretPosition(text.length());
        hidePopup();
    }

    /**
     * Displays the suggestions for the contents of the text field.
     */
    public void suggest()
    {
        if (choices == null) {
            return;
        }
        ChoiceList result = new ChoiceList();
        choices.getChoices(field.getText(), result);
        showSuggestions(result.list, result.first);
    }

    /**
     * Hides the suggestions and returns the contents of the text field,
     * first replaced by the selected suggestion if append on accept is set.
     */
    public String acceptEntry()
    {
        if (appendOnAccept) {
            String s = toString(suggestionList().getSelectedValue());
            if (s != null) {
                field.setText(s);
            }
        }
        hidePopup();
        return field.getText();
    }

    private JList<Object> suggestionList()
    {
        if (list != null) {
            return list;
        }
        if (popupList == null) {
            popupList = new JList<Object>();
            popupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            popupList.setFocusable(false);
            addClickListener(popupList);
            popup = new JPopupMenu();
            popup.setFocusable(false);
            popup.add(new JScrollPane(popupList));
        }
        return popupList;
    }

    private void showSuggestions(Object[] items, int first)
    {
        JList<Object> suggestions = suggestionList();
        suggestions.setListData(items);
        if (first >= 0) {
            suggestions.setSelectedIndex(first);
            suggestions.ensureIndexIsVisible(first);
        }

        if (list == null) {
            if (items.length == 0 || !field.isShowing()) {
                hidePopup();
            } else {
                suggestions.setVisibleRowCount(
                    Math.min(items.length, visibleSuggestionCount));
                popup.pack();
                popup.show(field, 0, field.getHeight());
            }
        }
    }

    private void hidePopup()
    {
        if (popup != null) {
            popup.setVisible(false);
        }
    }

    /**
     * Replaces the typed text by the selected suggestion.
     */
    private void append()
    {
        String s = toString(suggestionList().getSelectedValue());
        if (s != null) {
            field.setText(s);
            field.setCaretPosition(s.length());
            suggest();
        }
    }

    // -----------------------------------------------------------------------
    // KeyListener
    // -----------------------------------------------------------------------

    public void keyPressed(KeyEvent e)
    {
        KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(e);
        if (appendMode != AppendMode.NONE) {
            for (KeyStroke appendStroke : appendKeyStrokes) {
                if (appendStroke.equals(stroke)) {
                    append();
                    e.consume();
                    return;
                }
            }
        }

        JList<Object> suggestions = suggestionList();
        int index = suggestions.getSelectedIndex();
        int count = suggestions.getModel().getSize();
        switch (e.getKeyCode()) {
        case KeyEvent.VK_UP:
            if (index > 0) {
                suggestions.setSelectedIndex(index - 1);
                suggestions.ensureIndexIsVisible(index - 1);
            }
            e.consume();
            break;
        case KeyEvent.VK_DOWN:
            if (index < count - 1) {
                suggestions.setSelectedIndex(index + 1);
                suggestions.ensureIndexIsVisible(index + 1);
            }
            e.consume();
            break;
        case KeyEvent.VK_ESCAPE:
            if (popup != null && popup.isVisible()) {
                hidePopup();
                e.consume();
            }
            break;
        }
    }

    public void keyReleased(KeyEvent e) {}

    /**
     * Updates the suggestions after the user typed a character.
     */
    public void keyTyped(KeyEvent e)
    {
        char c = e.getKeyChar();
        if (c == '\n' || c == KeyEvent.VK_ESCAPE || e.isControlDown()) {
            return;
        }
        boolean deleting = (c == '\b' || c == KeyEvent.VK_DELETE);

        SwingUtilities.invokeLater(() -> {
            suggest();
            if (appendMode == AppendMode.AUTO && !deleting) {
                autoAppend();
            }
        });
    }

    private void autoAppend()
    {
        String typed = field.getText();
        String s = toString(suggestionList().getSelectedValue());
        if (typed.length() > 0 && s != null && s.length() > typed.length() &&
            s.startsWith(typed) && field.getCaretPosition() == typed.length()) {
            field.setText(s);
            field.select(typed.length(), s.length());
        }
    }
}
