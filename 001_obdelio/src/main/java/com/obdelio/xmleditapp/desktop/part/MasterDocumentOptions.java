/*
 * Preferences sheet for master documents: a list of master document URLs, a check box for
 * automatic master documents and a list of exclusions that is usable only while that box is
 * checked. createPane builds the Swing layout and wires buttons and lists to the remove and clear
 * methods through one shared action listener keyed by action command. fillPane loads the three
 * preferences into the widgets and validatePane writes them back, so edits stay in the list models
 * until the sheet is validated. Button enabled states are recomputed after every change from the
 * selection, the model size and the check box.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.Preferences;
import com.obdelio.util.URLUtil;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class MasterDocumentOptions extends PreferencesSheet {
    /**
     * Each list holds URL objects in a DefaultListModel; the action methods, fillPane and
     * validatePane cast the model back to that type.
     */
    private JList<URL> entryList;
    private JButton removeEntryButton;
    private JButton clearEntriesButton;

    /**
     * Its state decides whether the exclusion list and its buttons can be used.
     */
    private JCheckBox autoMasterDocumentToggle;
    private JList<URL> exclusionList;
    private JButton removeExclusionButton;
    private JButton clearExclusionsButton;

    // ---

    public MasterDocumentOptions() {
        super("masterDocument", Msg.msg("masterDoc.title"));
    }

    @Override
    protected PreferencesSheetPane createPane() {
        // Lays out a two-column grid: each list takes column 0 over two rows with its remove and
        // clear buttons stacked in column 1. Traced rows: hint 0, entry label 1, entry list 2-3
        // with remove at row 2 and clear at row 3, check box 4, exclusion label 5, exclusion list
        // 6-7 with its buttons at rows 6 and 7.
        PreferencesSheetPane pane = new PreferencesSheetPane(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // The same constraints object is reused for every component, so each field set below stays
        // in force until changed again.
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;

        HintLabel hintL =
            new HintLabel(Msg.msg("requireReopenDocuments"));

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        pane.add(hintL, DialogUtil.px(gbc));

        // One listener serves all five controls, dispatching on the action command each was given.
        ActionListener al =
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String command = e.getActionCommand();

                    if ("removeEntry".equals(command)) {
                        MasterDocumentOptions.this.removeEntry();
                    } else if ("clearEntries".equals(command)) {
                        MasterDocumentOptions.this.clearEntries();
                    } else if ("toggleAutoMasterDocument".equals(command)) {
                        MasterDocumentOptions.this.toggleAutoMasterDocument();
                    } else if ("removeExclusion".equals(command)) {
                        MasterDocumentOptions.this.removeExclusion();
                    } else if ("clearExclusions".equals(command)) {
                        MasterDocumentOptions.this.clearExclusions();
                    }
                }
            };

        JLabel entryListL =
            new JLabel(Msg.msg("masterDoc.entryList"));

        gbc.gridy++;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets.top = 20;
        pane.add(entryListL, DialogUtil.px(gbc));

        entryList =
            new JList<URL>(new DefaultListModel<URL>());

        // The derived font is shared by both lists.
        Font f = AWTUtil.pxDeriveFont(pane.getFont(), Font.PLAIN, -1);
        entryList.setFont(f);

        entryList.setCellRenderer(new EntryRenderer());
        entryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        entryList.setVisibleRowCount(8);

        entryList.addListSelectionListener(
            new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Ignores intermediate events while a selection is still changing, so Remove
                    // is updated only from the settled selection and is usable only while an entry
                    // is selected.
                    if (e.getValueIsAdjusting())
                        return;

                    removeEntryButton.setEnabled(entryList.getSelectedIndex() >= 0);
                }
            });

        JScrollPane scrollPane = DialogUtil.createScrollPane(entryList);

        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.gridheight = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets.top = 2;
        // Right inset 0 lets the button column sit close to the list, which takes the extra width
        // through weightx 1.
        gbc.insets.right = 0;
        pane.add(scrollPane, DialogUtil.px(gbc));

        removeEntryButton =
            new JButton(Msg.msg("masterDoc.removeEntry"));

        removeEntryButton.setActionCommand("removeEntry");
        removeEntryButton.addActionListener(al);

        gbc.gridx++;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.insets.left = 2;
        gbc.insets.right = 5;
        pane.add(removeEntryButton, DialogUtil.px(gbc));

        clearEntriesButton =
            new JButton(Msg.msg("masterDoc.clearEntries"));

        clearEntriesButton.setActionCommand("clearEntries");
        clearEntriesButton.addActionListener(al);

        // Starts disabled; fillPane enables it once the list is known to have entries.
        clearEntriesButton.setEnabled(false);

        gbc.gridy++;
        pane.add(clearEntriesButton, DialogUtil.px(gbc));

        autoMasterDocumentToggle =
            new JCheckBox(Msg.msg("masterDoc.autoMasterDocument"));

        autoMasterDocumentToggle.setActionCommand("toggleAutoMasterDocument");
        autoMasterDocumentToggle.addActionListener(al);

        // Back to column 0, spanning both columns, with no fill so the check box keeps its natural
        // size.
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.insets.top = 20;
        gbc.insets.left = 5;
        gbc.insets.right = 0;
        pane.add(autoMasterDocumentToggle, DialogUtil.px(gbc));

        JLabel exclusionListL =
            new JLabel(Msg.msg("masterDoc.exclusionList"));

        gbc.gridy++;
        gbc.insets.top = 5;
        pane.add(exclusionListL, DialogUtil.px(gbc));

        exclusionList =
            new JList<URL>(new DefaultListModel<URL>());

        exclusionList.setFont(f);

        exclusionList.setCellRenderer(new EntryRenderer());
        exclusionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        exclusionList.setVisibleRowCount(8);

        exclusionList.addListSelectionListener(
            new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    if (e.getValueIsAdjusting())
                        return;

                    // Unlike the entry list, removing an exclusion additionally requires automatic
                    // master documents to be enabled.
                    removeExclusionButton.setEnabled(
                        autoMasterDocumentToggle.isSelected() &&
                        exclusionList.getSelectedIndex() >= 0);
                }
            });

        scrollPane = DialogUtil.createScrollPane(exclusionList);

        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.gridheight = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets.top = 2;
        // The bottom inset is only for this last list and is set back to 0 for the buttons beside
        // it.
        gbc.insets.bottom = 5;
        pane.add(scrollPane, DialogUtil.px(gbc));

        removeExclusionButton =
            new JButton(Msg.msg("masterDoc.removeEntry"));

        removeExclusionButton.setActionCommand("removeExclusion");
        removeExclusionButton.addActionListener(al);

        gbc.gridx++;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.insets.left = 2;
        gbc.insets.right = 5;
        gbc.insets.bottom = 0;
        pane.add(removeExclusionButton, DialogUtil.px(gbc));

        clearExclusionsButton =
            new JButton(Msg.msg("masterDoc.clearEntries"));

        clearExclusionsButton.setActionCommand("clearExclusions");
        clearExclusionsButton.addActionListener(al);

        clearExclusionsButton.setEnabled(false);

        gbc.gridy++;
        pane.add(clearExclusionsButton, DialogUtil.px(gbc));


        return pane;
    }

    /**
     * Shows each URL as a short label from URLUtil instead of its full text, keeping the zebra
     * striping of the superclass; returning this relies on the superclass call configuring this
     * same component.
     */
    private static final class EntryRenderer extends ZebraRenderer {
        public EntryRenderer() {
        }

        @Override
        public Component getListCellRendererComponent(
            JList<?> list, Object value, int index,
            boolean selected, boolean cellHasFocus) {

            if (value != null && value instanceof URL)
                value = URLUtil.toShortLabel((URL) value, 70);

            super.getListCellRendererComponent(list, value,
                                               index, selected, cellHasFocus);
            return this;
        }
    }

    // ---

    public void removeEntry() {
        // Does nothing without a selection. After removal the selection is cleared, so Remove is
        // disabled, and Clear stays enabled only if entries remain.
        int selIndex = entryList.getSelectedIndex();
        if (selIndex < 0)
            return;

        DefaultListModel<URL> model = (DefaultListModel<URL>) entryList.getModel();
        model.removeElementAt(selIndex);

        entryList.clearSelection();
        entryList.ensureIndexIsVisible(selIndex);
        removeEntryButton.setEnabled(false);

        clearEntriesButton.setEnabled(model.getSize() > 0);
    }

    public void clearEntries() {
        DefaultListModel<URL> model = (DefaultListModel<URL>) entryList.getModel();

        // On an empty list nothing changes, including the buttons.
        if (model.getSize() > 0) {
            model.removeAllElements();

            entryList.clearSelection();
            entryList.ensureIndexIsVisible(0);
            removeEntryButton.setEnabled(false);
            clearEntriesButton.setEnabled(false);
        }
    }

    /**
     * Called from the check box and from fillPane. The exclusion list is enabled only when the box
     * is checked; its selection is cleared, so Remove starts disabled, and Clear is enabled only
     * when checked and the list is not empty. Example: checked with 3 exclusions enables Clear;
     * unchecked with 3 disables it.
     */
    public void toggleAutoMasterDocument() {
        boolean enable = autoMasterDocumentToggle.isSelected();

        exclusionList.clearSelection();
        exclusionList.ensureIndexIsVisible(0);
        exclusionList.setEnabled(enable);

        removeExclusionButton.setEnabled(false);

        DefaultListModel<URL> model = (DefaultListModel<URL>) exclusionList.getModel();
        clearExclusionsButton.setEnabled(enable && model.getSize() > 0);
    }

    public void removeExclusion() {
        // Same steps as removeEntry, applied to the exclusion list.
        int selIndex = exclusionList.getSelectedIndex();
        if (selIndex < 0)
            return;

        DefaultListModel<URL> model = (DefaultListModel<URL>) exclusionList.getModel();
        model.removeElementAt(selIndex);

        exclusionList.clearSelection();
        exclusionList.ensureIndexIsVisible(selIndex);
        removeExclusionButton.setEnabled(false);

        clearExclusionsButton.setEnabled(model.getSize() > 0);
    }

    public void clearExclusions() {
        DefaultListModel<URL> model = (DefaultListModel<URL>) exclusionList.getModel();

        if (model.getSize() > 0) {
            model.removeAllElements();

            exclusionList.clearSelection();
            exclusionList.ensureIndexIsVisible(0);
            removeExclusionButton.setEnabled(false);
            clearExclusionsButton.setEnabled(false);
        }
    }

    // ---

    @Override
    public void focusPane() {
        // Directs keyboard focus to the master document list.
        entryList.requestFocus();
    }

    @Override
    public void fillPane(Preferences prefs) {
        // Replaces the list contents with the stored URLs; a missing preference leaves the list
        // empty.
        DefaultListModel<URL> model = (DefaultListModel<URL>) entryList.getModel();
        model.removeAllElements();

        URL[] entries = prefs.getURLs("masterDocumentList", null);
        if (entries != null) {
            for (URL u : entries) {
                model.addElement(u);
            }
        }

        entryList.clearSelection();
        entryList.ensureIndexIsVisible(0);
        removeEntryButton.setEnabled(false);
        clearEntriesButton.setEnabled(model.getSize() > 0);

        model = (DefaultListModel<URL>) exclusionList.getModel();
        model.removeAllElements();

        // The exclusion buttons are not set here because toggleAutoMasterDocument below recomputes
        // them.
        entries = prefs.getURLs("nonMasterDocumentList", null);
        if (entries != null) {
            for (URL u : entries) {
                model.addElement(u);
            }
        }

        // The check box defaults to checked. setSelected fires no action event, so
        // toggleAutoMasterDocument is called explicitly to bring the exclusion controls in line
        // with it.
        autoMasterDocumentToggle.setSelected(
            prefs.getBoolean("autoMasterDocument", true));
        toggleAutoMasterDocument();
    }

    @Override
    public boolean validatePane(Preferences prefs) {
        // Copies each list model into an array in display order and stores it; an empty list is
        // stored as an empty array. Always returns true, accepting any contents.
        DefaultListModel<URL> model = (DefaultListModel<URL>) entryList.getModel();
        int n = model.getSize();
        URL[] entries = new URL[n];
        for (int i = 0; i < n; ++i) {
            entries[i] = model.getElementAt(i);
        }

        prefs.putURLs("masterDocumentList", entries);

        model = (DefaultListModel<URL>) exclusionList.getModel();
        n = model.getSize();
        entries = new URL[n];
        for (int i = 0; i < n; ++i) {
            entries[i] = model.getElementAt(i);
        }

        prefs.putURLs("nonMasterDocumentList", entries);

        prefs.putBoolean("autoMasterDocument",
                         autoMasterDocumentToggle.isSelected());

        return true;
    }
}
