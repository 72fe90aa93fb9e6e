/*
 * Presents a preferences sheet for editing the helper application entries and the default viewer
 * command. createPane builds the list, the Add, Edit and Remove buttons and the viewer field.
 * fillPane loads the entries from stored preference strings, or from HelperApplications.getAll
 * when none are stored, and validatePane checks the viewer and writes everything back.
 * applyPreferences then reloads HelperApplications from those preferences. The instance fields are
 * created only in createPane, so the other instance methods depend on it having run first; the
 * static helpers chooseCommand and checkCommand need no sheet instance.
 */
package com.obdelio.helperapps;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;
import com.obdelio.util.SystemUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Preferences sheet listing the helper applications and the default
 * viewer.
 */
public final class HelperApplicationsOptions extends PreferencesSheet {
    /**
     * Holds the entries in display order; add, edit and remove change it in place, and
     * validatePane stores it in the same order.
     */
    private DefaultListModel<HelperApplications.Entry> entryListModel;
    private JList<HelperApplications.Entry> entryList;
    /**
     * editButton and removeButton are enabled only while a row is selected, which updateButtons
     * maintains.
     */
    private JButton editButton;
    private JButton removeButton;
    private JTextField defaultViewerField;

    public HelperApplicationsOptions() {
        super("helperApplications", Msg.msg("helper.title"));
    }

    /**
     * Returns a hint explaining the syntax of a command template.
     */
    public static String commandHint() {
        return Msg.msg("helper.commandHint");
    }

    /**
     * Lets the user choose an application file. Returns a command template
     * opening a file with this application, or <code>null</code> if the user
     * canceled.
     */
    public static String chooseCommand(Component parent) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(Msg.msg("helper.chooseApplication"));
        // Directories are selectable because a macOS .app bundle is a directory.
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        File file = chooser.getSelectedFile();
        if (file == null) {
            return null;
        }
        String path = file.getAbsolutePath();
        // For example, picking /Applications/Foo.app on macOS gives open -a
        // "/Applications/Foo.app" "%F", while any other path p gives "p" "%F"; the quotes keep
        // paths containing spaces as one argument.
        if (SystemUtil.IS_MAC_OS &&
            path.endsWith(".app")) {
            return "open -a \"" + path + "\" \"%F\"";
        }
        return "\"" + path + "\" \"%F\"";
    }

    /**
     * Returns the trimmed command if it is a valid command template (it
     * contains either %F or %U). Otherwise reports an error and returns
     * <code>null</code>.
     */
    public static String checkCommand(String command, Component parent) {
        // Null is passed on unchanged to HelperApplications.checkCommand, and the error message
        // shows an empty string in its place.
        if (command != null) {
            command = command.trim();
        }
        if (!HelperApplications.checkCommand(command)) {
            Alert.showError(parent, Msg.msg("helper.invalidCommand",
                                            (command == null)? "" : command));
            return null;
        }
        return command;
    }

    // -----------------------------------------------------------------------
    // PreferencesSheet
    // -----------------------------------------------------------------------

    protected PreferencesSheetPane createPane() {
        PreferencesSheetPane pane = new PreferencesSheetPane(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        // The heading spans both the list column and the button column.
        c.gridwidth = 2;

        pane.add(new JLabel(Msg.msg("helper.entries")), c);

        entryListModel = new DefaultListModel<HelperApplications.Entry>();
        entryList = new JList<HelperApplications.Entry>(entryListModel);
        entryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        entryList.setVisibleRowCount(10);
        // The list shows the text built by format instead of the entry's own toString, which is
        // kept as the stored form.
        entryList.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList<?> list,
                                                          Object value,
                                                          int index,
                                                          boolean selected,
                                                          boolean focus) {
                return super.getListCellRendererComponent(
                    list, format((HelperApplications.Entry) value), index,
                    selected, focus);
            }
        });
        entryList.addListSelectionListener(e -> updateButtons());

        // Second row: the list in column 0 takes all the extra space, while the button panel in
        // column 1 is anchored to the top with no fill.
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridwidth = 1;
        pane.add(new JScrollPane(entryList), c);

        JPanel buttons = new JPanel(new GridBagLayout());
        GridBagConstraints bc = new GridBagConstraints();
        bc.gridx = 0;
        bc.fill = GridBagConstraints.HORIZONTAL;
        // Each button sits on its own row of the panel, stretched to a common width, with 2 pixels
        // below it.
        bc.insets.bottom = 2;

        JButton addButton = new JButton(Msg.msg("helper.add"));
        addButton.addActionListener(e -> addEntry());
        buttons.add(addButton, bc);

        editButton = new JButton(Msg.msg("helper.edit"));
        editButton.addActionListener(e -> editEntry());
        buttons.add(editButton, bc);

        removeButton = new JButton(Msg.msg("helper.remove"));
        removeButton.addActionListener(e -> removeEntry());
        buttons.add(removeButton, bc);

        c.gridx = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.NORTH;
        pane.add(buttons, c);

        JPanel viewer = new JPanel(new BorderLayout(5, 0));
        viewer.add(new JLabel(Msg.msg("helper.defaultViewer")),
                   BorderLayout.WEST);
        defaultViewerField = new JTextField(30);
        viewer.add(defaultViewerField, BorderLayout.CENTER);

        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        // The constraints object is reused, so these insets affect only this last row; the larger
        // top inset separates the viewer field from the list.
        c.insets.top = 10;
        c.insets.bottom = 5;
        pane.add(viewer, c);

        return pane;
    }

    /**
     * Shows the file type's description if it has one; otherwise its MIME types followed by its
     * extensions, or "?" if neither is present; then an arrow and the command. For example, MIME
     * types {"text/html"} and extensions {"htm", "html"} give "text/html *.htm *.html → cmd".
     */
    private static String format(HelperApplications.Entry entry) {
        if (entry == null) {
            return "";
        }
        FileType ft = entry.fileType;
        StringBuilder buf = new StringBuilder();
        if (ft.description != null) {
            buf.append(ft.description);
        } else {
            if (ft.mimeTypes != null) {
                buf.append(String.join(" ", ft.mimeTypes));
            }
            if (ft.extensions != null) {
                if (buf.length() > 0) {
                    buf.append(' ');
                }
                buf.append("*.");
                buf.append(String.join(" *.", ft.extensions));
            }
            if (buf.length() == 0) {
                buf.append('?');
            }
        }
        buf.append(" \u2192 ");
        buf.append(entry.command);
        return buf.toString();
    }

    private void updateButtons() {
        // getSelectedIndex returns -1 when nothing is selected.
        boolean selected = entryList.getSelectedIndex() >= 0;
        editButton.setEnabled(selected);
        removeButton.setEnabled(selected);
    }

    private void addEntry() {
        // A null result from the editor leaves the list unchanged; selecting the appended last row
        // fires the selection listener, which enables Edit and Remove.
        HelperApplications.Entry entry =
            new HelperApplicationEditor(pane).editEntry(null, Msg.msg("helper.add"));
        if (entry != null) {
            entryListModel.addElement(entry);
            entryList.setSelectedIndex(entryListModel.getSize() - 1);
        }
    }

    private void editEntry() {
        int index = entryList.getSelectedIndex();
        if (index < 0) {
            return;
        }
        HelperApplications.Entry entry =
            new HelperApplicationEditor(pane).editEntry(
                entryListModel.get(index), Msg.msg("helper.edit"));
        if (entry != null) {
            // Replacing the entry at the same index keeps its position and the current selection.
            entryListModel.set(index, entry);
        }
    }

    private void removeEntry() {
        int index = entryList.getSelectedIndex();
        if (index >= 0) {
            entryListModel.remove(index);
            // Called explicitly so that Edit and Remove reflect whatever selection remains after
            // the removal.
            updateButtons();
        }
    }

    public void focusPane() {
        entryList.requestFocus();
    }

    public void fillPane(Preferences prefs) {
        // Clearing first keeps a repeated fill from duplicating the entries.
        entryListModel.clear();

        String[] strs = prefs.getStrings("helperApplications.entries", null);
        // A missing key yields null, and the current defaults are shown instead; stored strings
        // that Entry.fromString turns into null are silently dropped.
        if (strs == null) {
            for (HelperApplications.Entry entry : HelperApplications.getAll()) {
                entryListModel.addElement(entry);
            }
        } else {
            for (String s : strs) {
                HelperApplications.Entry entry =
                    HelperApplications.Entry.fromString(s);
                if (entry != null) {
                    entryListModel.addElement(entry);
                }
            }
        }

        defaultViewerField.setText(
            prefs.getString("helperApplications.defaultViewer",
                            HelperApplications.getDefaultViewer()));
        // The refilled list may have no selection, so the buttons are brought in line with it.
        updateButtons();
    }

    public boolean validatePane(Preferences prefs) {
        // An invalid viewer command marks the field and returns false before anything is written,
        // so preferences are only stored when every check passes.
        String viewer = defaultViewerField.getText().trim();
        if (!HelperApplications.checkCommand(viewer)) {
            badField(defaultViewerField);
            return false;
        }

        String[] strs = new String[entryListModel.getSize()];
        for (int i = 0; i < strs.length; ++i) {
            // Each entry is stored as its toString text, which fillPane reads back through
            // Entry.fromString.
            strs[i] = entryListModel.get(i).toString();
        }
        prefs.putStrings("helperApplications.entries", strs);
        prefs.putString("helperApplications.defaultViewer", viewer);
        return true;
    }

    public void applyPreferences(Preferences prefs) {
        // The runtime settings are reloaded from the stored preferences, so they reflect only what
        // validatePane has written.
        HelperApplications.loadFromPreferences(prefs);
    }
}
