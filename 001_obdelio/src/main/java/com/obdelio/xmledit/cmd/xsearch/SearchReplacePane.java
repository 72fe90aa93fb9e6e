/*
 * Builds a Swing form whose checked rows describe an element search and optional edits, and runs
 * that search on a document view when Find, Replace or Replace All is pressed. init or
 * documentViewChanged must set the view first, and finish clears it again. On each press,
 * actionPerformed reads the checked rows into a SearchReplaceInfo, moves it to the front of the
 * history and hands it, with the chosen direction, to a new SearchReplaceHelper. A navigation
 * location is taken from the view's marks before the search and is added to the navigation history
 * only when something was found.
 */
package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The form of the Search And Replace Element dialog. Each row of the form is turned on by its
 * check box: element name, attribute and text criteria to search for; conversion, attribute and
 * text edits to make. Find, Replace and Replace All act on the document view passed to
 * {@link #init}; each operation is added to the history, the most recent first.
 */
public final class SearchReplacePane extends JPanel implements ActionListener {
    /**
     * Operations remembered in the history.
     */
    private static final int MAX_HISTORY = 20;

    /**
     * The only public toggle. The constructor checks it so that a fresh form searches by element
     * name, and it receives the focus when an empty specification is rejected.
     */
    public final JCheckBox searchNameToggle;
    private final JTextField searchNameField;

    private final JCheckBox searchAttrToggle;
    private final JTextField searchAttrNameField;
    /**
     * Every combo holds OpItem wrappers around enum values, never the enums themselves; op(combo)
     * unwraps the selection and the caller casts it to the expected operation type.
     */
    private final JComboBox<Object> searchAttrOpCombo;
    private final JTextField searchAttrValueField;

    private final JCheckBox searchTextToggle;
    private final JComboBox<Object> searchTextOpCombo;
    private final JTextField searchTextValueField;

    private final JCheckBox replaceNameToggle;
    private final JTextField replaceNameField;

    private final JCheckBox replaceAttrToggle;
    private final JComboBox<Object> replaceAttrOpCombo;
    private final JTextField replaceAttrValueField;

    private final JCheckBox editAttrToggle;
    private final JTextField editAttrNameField;
    private final JComboBox<Object> editAttrOpCombo;
    private final JTextField editAttrValueField;

    private final JCheckBox replaceTextToggle;
    private final JComboBox<Object> replaceTextOpCombo;
    private final JTextField replaceTextValueField;

    public final JRadioButton directionDown;
    public final JRadioButton directionUp;

    public final JButton findButton;
    public final JButton replaceButton;
    public final JButton replaceAllButton;

    /**
     * Kept as a field so that init can enable or disable all of the replace rows at once.
     */
    private final JPanel replacePanel;
    /**
     * Most recent first, with at most MAX_HISTORY entries. getHistory returns this live list
     * itself, so callers see later additions.
     */
    private final ArrayList<SearchReplaceInfo> history =
        new ArrayList<SearchReplaceInfo>();

    /**
     * Null until init or documentViewChanged is called, and null again after finish. While it is
     * null, actionPerformed beeps instead of acting.
     */
    private DocumentView docView;

    public SearchReplacePane() {
        // The outer grid stacks three rows, each stretched in both directions: the search panel,
        // the replace panel, then the bar holding the directions and buttons.
        super(new GridBagLayout());

        JPanel searchPanel = new JPanel(new GridBagLayout());
        searchPanel.setBorder(
            BorderFactory.createTitledBorder(Msg.msg("SRP.searchTitle")));

        searchNameToggle = toggle("SRP.elementName");
        searchNameField = new JTextField(20);
        addRow(searchPanel, 0, searchNameToggle, searchNameField);

        searchAttrToggle = toggle("SRP.attribute");
        searchAttrNameField = new JTextField(10);
        searchAttrOpCombo = combo(SearchOp.values());
        searchAttrValueField = new JTextField(10);
        addRow(searchPanel, 1, searchAttrToggle, searchAttrNameField,
               searchAttrOpCombo, searchAttrValueField);

        searchTextToggle = toggle("SRP.text");
        searchTextOpCombo = combo(SearchOp.values());
        searchTextValueField = new JTextField(20);
        addRow(searchPanel, 2, searchTextToggle, searchTextOpCombo,
               searchTextValueField);

        replacePanel = new JPanel(new GridBagLayout());
        replacePanel.setBorder(
            BorderFactory.createTitledBorder(Msg.msg("SRP.replaceTitle")));

        replaceNameToggle = toggle("SRP.convertTo");
        replaceNameField = new JTextField(20);
        addRow(replacePanel, 0, replaceNameToggle, replaceNameField);

        replaceAttrToggle = toggle("SRP.attributeValue");
        replaceAttrOpCombo = combo(ReplaceOp.values());
        replaceAttrValueField = new JTextField(20);
        addRow(replacePanel, 1, replaceAttrToggle, replaceAttrOpCombo,
               replaceAttrValueField);

        editAttrToggle = toggle("SRP.editAttribute");
        editAttrNameField = new JTextField(10);
        editAttrOpCombo = combo(EditOp.values());
        editAttrValueField = new JTextField(10);
        addRow(replacePanel, 2, editAttrToggle, editAttrNameField,
               editAttrOpCombo, editAttrValueField);

        replaceTextToggle = toggle("SRP.text");
        replaceTextOpCombo = combo(ReplaceOp.values());
        replaceTextValueField = new JTextField(20);
        addRow(replacePanel, 3, replaceTextToggle, replaceTextOpCombo,
               replaceTextValueField);

        // The ButtonGroup keeps exactly one direction selected. Forward starts selected, and init
        // may switch it to Backward.
        directionDown = new JRadioButton(Msg.msg("SRP.forward"), true);
        directionUp = new JRadioButton(Msg.msg("SRP.backward"));
        ButtonGroup group = new ButtonGroup();
        group.add(directionDown);
        group.add(directionUp);

        // These action command strings must match the ones actionPerformed compares against: any
        // command other than "find" is treated as a replace.
        findButton = button("SRP.find", "find");
        replaceButton = button("SRP.replace", "replace");
        replaceAllButton = button("SRP.replaceAll", "replaceAll");

        JPanel bottom = new JPanel(new GridBagLayout());
        GridBagConstraints b = new GridBagConstraints();
        b.insets.right = 5;
        bottom.add(directionDown, DialogUtil.px(b));
        bottom.add(directionUp, DialogUtil.px(b));
        // A filler panel with weight 1 takes up the spare width, which pushes the three buttons to
        // the right end and keeps the radio buttons on the left.
        b.weightx = 1;
        bottom.add(new JPanel(), DialogUtil.px(b));
        b.weightx = 0;
        bottom.add(findButton, DialogUtil.px(b));
        bottom.add(replaceButton, DialogUtil.px(b));
        b.insets.right = 0;
        bottom.add(replaceAllButton, DialogUtil.px(b));

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        add(searchPanel, DialogUtil.px(c));
        c.gridy++;
        // The top inset is set after the search panel has been added, so only the replace panel
        // and the bottom bar are spaced from the row above them.
        c.insets.top = 5;
        add(replacePanel, DialogUtil.px(c));
        c.gridy++;
        add(bottom, DialogUtil.px(c));

        searchNameToggle.setSelected(true);
    }

    private JCheckBox toggle(String key) {
        String label = Msg.msg(key);
        // The same localized label gives both the displayed text and the mnemonic, through
        // DialogUtil.
        JCheckBox toggle = new JCheckBox(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(toggle, label);
        return toggle;
    }

    /**
     * Wrapping each operation in an OpItem lets the combo display its label through toString,
     * while op can still read back the enum value.
     */
    private static JComboBox<Object> combo(Object[] ops) {
        Object[] labels = new Object[ops.length];
        for (int i = 0; i < ops.length; ++i) {
            labels[i] = new OpItem(ops[i]);
        }
        return new JComboBox<Object>(labels);
    }

    private JButton button(String key, String command) {
        String label = Msg.msg(key);
        JButton button = new JButton(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(button, label);
        button.setActionCommand(command);
        button.addActionListener(this);
        return button;
    }

    /**
     * Puts the toggle in column 0 and the fields in the following columns of the given row. For
     * example, the attribute row places the name field at column 1, the combo at column 2 and the
     * value field at column 3. The last field spans to the end of the row with REMAINDER, so rows
     * with fewer fields still reach the right edge.
     */
    private static void addRow(JPanel panel, int row, JCheckBox toggle,
                               java.awt.Component... fields) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 2;
        panel.add(toggle, DialogUtil.px(c));

        // The left inset and horizontal fill are set after the toggle has been added, so they
        // apply only to the fields.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.left = 5;
        int last = fields.length - 1;
        for (int i = 0; i <= last; ++i) {
            c.gridx = i + 1;
            c.gridwidth = (i == last) ? GridBagConstraints.REMAINDER : 1;
            // Only text fields get horizontal weight, so any extra width goes to them while combos
            // keep their preferred width.
            c.weightx = (fields[i] instanceof JTextField) ? 1 : 0;
            panel.add(fields[i], DialogUtil.px(c));
        }
    }

    /**
     * A search, replace or edit operation, shown by its label.
     */
    private static final class OpItem {
        final Object op;

        OpItem(Object op) {
            this.op = op;
        }

        /**
         * Any operation that is neither a SearchOp nor a ReplaceOp is cast to EditOp, so only
         * these three types may be wrapped.
         */
        public String toString() {
            if (op instanceof SearchOp) {
                return ((SearchOp) op).toLabel();
            } else if (op instanceof ReplaceOp) {
                return ((ReplaceOp) op).toLabel();
            } else {
                return ((EditOp) op).toLabel();
            }
        }
    }

    // -----------------------------------------------------------------------

    /**
     * Makes the pane act on docView. replace enables the Replace part of the form; backwards
     * selects the backward direction.
     */
    public void init(DocumentView docView, boolean replace, boolean backwards) {
        this.docView = docView;

        if (backwards) {
            directionUp.setSelected(true);
        } else {
            directionDown.setSelected(true);
        }

        // Only the panel's direct children are disabled, which covers every toggle, field and
        // combo, because addRow adds them straight to the panel. In a Find-only dialog the replace
        // rows stay visible but inert.
        setEnabled(replacePanel, replace);
        replaceButton.setEnabled(replace);
        replaceAllButton.setEnabled(replace);
    }

    private static void setEnabled(JPanel panel, boolean enabled) {
        panel.setEnabled(enabled);
        for (java.awt.Component child : panel.getComponents()) {
            child.setEnabled(enabled);
        }
    }

    /**
     * Unlike init, this keeps the current direction and the enabled state of the replace controls;
     * only the target view changes.
     */
    public void documentViewChanged(DocumentView docView) {
        this.docView = docView;
    }

    /**
     * The dialog is closed: the pane no longer acts on a document view.
     */
    public void finish() {
        docView = null;
    }

    /**
     * The operations done using this pane, the most recent first.
     */
    public List<SearchReplaceInfo> getHistory() {
        return history;
    }

    public void actionPerformed(ActionEvent event) {
        if (docView == null || docView.getDocument() == null) {
            getToolkit().beep();
            return;
        }

        String command = event.getActionCommand();
        // Replace and Replace All also read the replace rows; Find ignores them even when they are
        // checked.
        boolean replace = !"find".equals(command);

        SearchReplaceInfo info = getSearchReplaceInfo(replace);
        if (info == null) {
            return;
        }
        // The specification is added to the history before the search runs, so it is remembered
        // even when nothing matches.
        addToHistory(info);

        boolean backwards = directionUp.isSelected();
        SearchReplaceHelper helper = new SearchReplaceHelper(docView);

        NavigationHistory navigationHistory =
            docView.getCommandEnv().getNavigationHistory();
        NavigationHistory.Location location = null;
        if (navigationHistory != null) {
            // The location is captured before the helper moves the selection, so the history entry
            // records the position before the search.
            location = NavigationHistory.locationFromMarks(docView.getMarkManager());
        }

        boolean found;
        if ("find".equals(command)) {
            found = helper.find(info, backwards);
        } else {
            // replace and replaceAll report through this one-element array whether a match was
            // found.
            boolean[] foundHolder = new boolean[1];
            if ("replace".equals(command)) {
                helper.replace(info, backwards, foundHolder);
            } else {
                helper.replaceAll(info, backwards, foundHolder);
            }
            found = foundHolder[0];

            // An edit error is shown in a dialog, but it does not stop found from recording the
            // location below.
            String error = helper.getLastEditError();
            if (error != null) {
                Alert.showError(this, error);
            }
        }

        if (found && navigationHistory != null) {
            navigationHistory.add(location);
        }
    }

    /**
     * remove relies on SearchReplaceInfo's equals to move an equal entry to the front instead of
     * duplicating it. With 20 entries already stored, adding a new one makes 21, and the loop
     * drops the oldest entry from the end.
     */
    private void addToHistory(SearchReplaceInfo info) {
        history.remove(info);
        history.add(0, info);
        while (history.size() > MAX_HISTORY) {
            history.remove(history.size() - 1);
        }
    }

    /**
     * Builds the specification of the operation from the checked rows of the form. Returns null,
     * after reporting the error, if a field is invalid or if nothing is specified.
     */
    private SearchReplaceInfo getSearchReplaceInfo(boolean replace) {
        // Rows that are not checked leave their fields in info at the values a new
        // SearchReplaceInfo gives them.
        Document doc = docView.getDocument();
        SearchReplaceInfo info = new SearchReplaceInfo();

        try {
            if (searchNameToggle.isSelected()) {
                info.searchName = parseNameMatcher(searchNameField, false, doc);
            }

            if (searchAttrToggle.isSelected()) {
                info.searchAttrName =
                    parseNameMatcher(searchAttrNameField, true, doc);
                info.searchAttrOp = (SearchOp) op(searchAttrOpCombo);
                info.searchAttrValue = searchAttrValueField.getText();
            }

            if (searchTextToggle.isSelected()) {
                info.searchText = true;
                info.searchTextOp = (SearchOp) op(searchTextOpCombo);
                info.searchTextValue = searchTextValueField.getText();
            }

            if (replace) {
                if (replaceNameToggle.isSelected()) {
                    info.replaceName = parseName(replaceNameField, false, doc);
                }

                if (replaceAttrToggle.isSelected()) {
                    info.replaceAttrOp = (ReplaceOp) op(replaceAttrOpCombo);
                    info.replaceAttrValue = replaceAttrValueField.getText();
                }

                if (editAttrToggle.isSelected()) {
                    info.editAttrName = parseName(editAttrNameField, true, doc);
                    info.editAttrOp = (EditOp) op(editAttrOpCombo);
                    info.editAttrValue = editAttrValueField.getText();
                }

                if (replaceTextToggle.isSelected()) {
                    info.replaceTextOp = (ReplaceOp) op(replaceTextOpCombo);
                    info.replaceTextValue = replaceTextValueField.getText();
                }
            }

            // An empty specification is not reported in a dialog: the focus moves to the first
            // toggle and the pane beeps.
            if (info.isEmpty()) {
                searchNameToggle.requestFocus();
                getToolkit().beep();
                return null;
            }

            // Parsing the text form compiles the regular expressions.
            return SearchReplaceInfo.fromString(info.toString());
        } catch (IllegalArgumentException e) {
            // Both parse helpers mark the bad field with DialogUtil.badField and then throw
            // IllegalArgumentException. The reason is shown in one dialog, and no operation or
            // history entry follows.
            Alert.showError(this, Msg.msg("SRP.invalidSpecification",
                                          ThrowableUtil.reason(e)));
            return null;
        }
    }

    private static Object op(JComboBox<Object> combo) {
        // The combo's selected item is assumed to be an OpItem, which holds because combo only
        // ever fills the list with OpItems.
        return ((OpItem) combo.getSelectedItem()).op;
    }

    private static NameMatcher parseNameMatcher(JTextField field,
                                                boolean attribute,
                                                Document doc) {
        // An unprefixed element name is in the default namespace, as in the document's elements.
        NameMatcher matcher =
            NameMatcher.parse(field.getText(), attribute, doc.getRootElement());
        // A null matcher means the text could not be parsed. The field is marked, and the
        // exception aborts the whole specification in getSearchReplaceInfo.
        if (matcher == null) {
            DialogUtil.badField(field);
            throw new IllegalArgumentException(
                Msg.msg("SRP.invalidName", field.getText()));
        }
        return matcher;
    }

    private static Name parseName(JTextField field, boolean attribute,
                                  Document doc) {
        // The trimmed text is resolved against the document's root element, as in
        // parseNameMatcher. A null result aborts the specification in the same way.
        Name name = Name.parse(field.getText().trim(), attribute, doc.getRootElement());
        if (name == null) {
            DialogUtil.badField(field);
            throw new IllegalArgumentException(
                Msg.msg("SRP.invalidName", field.getText()));
        }
        return name;
    }
}
