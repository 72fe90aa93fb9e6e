/*
 * Shows a tree of sheets beside a card panel. Selecting a node builds that sheet's pane as a card
 * the first time it is shown and fills it from the edited copy. beginEdit copies the caller's
 * preferences and fills the panes that already exist. endEdit has each pane validate into a fresh
 * copy, notes which sheets changed a value against the original, and passes those changes to the
 * listeners. beginEdit must come before endEdit, which copies the stored preferences.
 */
package com.obdelio.guiutil;

import com.obdelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.EventListenerList;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Edits preferences using {@link PreferencesSheet}s: a tree of the sheets
 * on the left, the pane of the selected sheet on the right.
 */
public class PreferencesEditor extends JPanel {
    /**
     * Kept in the order added, which is the order that beginEdit fills panes and endEdit validates
     * them.
     */
    private final ArrayList<PreferencesSheet> sheets =
        new ArrayList<PreferencesSheet>();
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    private final DefaultTreeModel treeModel = new DefaultTreeModel(root);
    private final JTree tree;
    private final JPanel cards;
    private final CardLayout cardLayout;
    private final JLabel titleLabel;
    private final EventListenerList listeners = new EventListenerList();

    /**
     * The caller's object, and the copy the panes are filled from; both stay null until beginEdit.
     */
    private Preferences preferences;
    private Preferences editedPreferences;

    public PreferencesEditor() {
        super(new BorderLayout());

        tree = new JTree(treeModel);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.getSelectionModel().setSelectionMode(
            TreeSelectionModel.SINGLE_TREE_SELECTION);
        // A selected node that holds no sheet yields null and leaves the shown card as it is.
        tree.addTreeSelectionListener(e -> {
            PreferencesSheet sheet = getSelectedSheet();
            if (sheet != null) {
                displaySheet(sheet);
            }
        });

        cardLayout = new CardLayout();
        cards = new JPanel(cardLayout);
        // Blank card under the empty name, shown for a sheet whose getPane returns null.
        cards.add(new JPanel(), "");

        titleLabel = new JLabel(" ");
        titleLabel.setFont(titleLabel.getFont().deriveFont(
            titleLabel.getFont().getSize2D() * 1.2f));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel right = new JPanel(new BorderLayout());
        right.add(titleLabel, BorderLayout.NORTH);
        right.add(new JScrollPane(cards), BorderLayout.CENTER);

        JSplitPane split =
            new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                           new JScrollPane(tree), right);
        // Gives the tree 20% of any extra width and the sheet side the rest.
        split.setResizeWeight(0.2);
        add(split, BorderLayout.CENTER);
    }

    /**
     * Adds a sheet. <code>parentName</code>, the name of a sheet already
     * added, or <code>null</code> for a top-level sheet.
     */
    public void addSheet(PreferencesSheet sheet, String parentName) {
        DefaultMutableTreeNode parent = root;
        // An unknown parent name falls back to the root, so the sheet becomes top-level.
        if (parentName != null) {
            DefaultMutableTreeNode node = findNode(parentName);
            if (node != null) {
                parent = node;
            }
        }

        sheets.add(sheet);
        // Back-reference that lets the sheet call this editor, as sheetChanged does.
        sheet.editor = this;
        treeModel.insertNodeInto(new DefaultMutableTreeNode(new SheetItem(sheet)),
                                 parent, parent.getChildCount());
        // Expands the parent so the new child is visible at once.
        tree.expandPath(new TreePath(parent.getPath()));
    }

    public PreferencesSheet getSheet(String name) {
        for (PreferencesSheet sheet : sheets) {
            if (sheet.getName().equals(name)) {
                return sheet;
            }
        }
        return null;
    }

    public PreferencesSheet[] getSheets() {
        return sheets.toArray(new PreferencesSheet[sheets.size()]);
    }

    public void addPreferencesChangeListener(PreferencesChangeListener l) {
        listeners.add(PreferencesChangeListener.class, l);
    }

    public void removePreferencesChangeListener(PreferencesChangeListener l) {
        listeners.remove(PreferencesChangeListener.class, l);
    }

    /**
     * Starts editing a copy of the specified preferences.
     */
    public void beginEdit(Preferences prefs) {
        preferences = prefs;
        editedPreferences = copy(prefs);

        for (PreferencesSheet sheet : sheets) {
            // Panes not yet created are filled later by displaySheet, when first shown.
            if (sheet.hasPane()) {
                sheet.fillPane(editedPreferences);
            }
        }

        // Selecting the first row fires the selection listener, which displays and focuses that
        // sheet; otherwise the current sheet only gets focus again.
        if (tree.getSelectionCount() == 0 && root.getChildCount() > 0) {
            tree.setSelectionRow(0);
        } else {
            PreferencesSheet sheet = getSelectedSheet();
            if (sheet != null) {
                sheet.focusPane();
            }
        }
    }

    /**
     * Stores the values of all the panes in the edited preferences and
     * notifies the listeners of the changes. Returns <code>false</code> (and
     * notifies nobody) if a pane contains an invalid value.
     */
    public boolean endEdit() {
        // Each pane writes into a fresh copy of the original, so an endEdit that fails leaves
        // editedPreferences untouched.
        Preferences edited = copy(preferences);
        ArrayList<PreferencesChangeEvent.Change> changes =
            new ArrayList<PreferencesChangeEvent.Change>();

        for (PreferencesSheet sheet : sheets) {
            if (!sheet.hasPane()) {
                continue;
            }

            // Snapshot taken per sheet so that changed() looks only at keys this sheet set or
            // removed.
            Properties before = (Properties) edited.properties.clone();
            // Stops at the first invalid sheet in added order, shows it, and notifies nobody.
            if (!sheet.validatePane(edited)) {
                showSheet(sheet);
                return false;
            }

            // Example: original and snapshot hold size=10 and the pane writes size=12, so the
            // sheet is listed; writing size=10 back would not list it.
            if (changed(before, edited.properties, preferences.properties)) {
                changes.add(new PreferencesChangeEvent.Change(sheet.getName()));
            }
        }

        // Replaced even when no sheet changed anything, so a later displaySheet fills new panes
        // from the validated values.
        editedPreferences = edited;
        // Listeners are called only when at least one sheet changed something.
        if (!changes.isEmpty()) {
            PreferencesChangeEvent event = new PreferencesChangeEvent(
                this, preferences, edited,
                changes.toArray(new PreferencesChangeEvent.Change[changes.size()]));
            for (PreferencesChangeListener l :
                     listeners.getListeners(PreferencesChangeListener.class)) {
                l.preferencesChange(event);
            }
        }
        return true;
    }

    /**
     * A key set by the sheet (changed from <code>before</code> to
     * <code>after</code>) whose value differs from the original one.
     */
    private static boolean changed(Properties before, Properties after,
                                   Properties original) {
        // First loop: a key whose new value differs both from the snapshot and from the original.
        // Second loop: a key the sheet removed that the original still has.
        for (Enumeration<?> e = after.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String value = after.getProperty(key);
            if (value != null && !value.equals(before.getProperty(key)) &&
                !value.equals(original.getProperty(key))) {
                return true;
            }
        }
        for (Enumeration<?> e = before.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (after.getProperty(key) == null &&
                original.getProperty(key) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * putAll copies only the entries held in the table itself, not any defaults list of the source
     * Properties.
     */
    private static Preferences copy(Preferences prefs) {
        Properties props = new Properties();
        props.putAll(prefs.properties);
        return new Preferences(props);
    }

    /** Selects the specified sheet and displays its pane. */
    public void showSheet(PreferencesSheet sheet) {
        // Changing the selection fires the tree listener, which displays the pane.
        DefaultMutableTreeNode node = findNode(sheet.getName());
        if (node != null) {
            tree.setSelectionPath(new TreePath(node.getPath()));
        }
    }

    /**
     * Makes the tree re-render the node, whose text comes from SheetItem.toString.
     */
    void sheetChanged(PreferencesSheet sheet) {
        DefaultMutableTreeNode node = findNode(sheet.getName());
        if (node != null) {
            treeModel.nodeChanged(node);
        }
    }

    private void displaySheet(PreferencesSheet sheet) {
        titleLabel.setText(sheet.getLabel());

        // Read before getPane so that a pane not existing before this call is wrapped and added as
        // a card exactly once.
        boolean created = sheet.hasPane();
        PreferencesSheetPane pane = sheet.getPane();
        if (pane == null) {
            cardLayout.show(cards, "");
            return;
        }

        if (!created) {
            pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            // Placed at NORTH so the pane keeps its preferred height instead of stretching to fill
            // the card.
            JPanel wrapper = new JPanel(new BorderLayout());
            wrapper.add(pane, BorderLayout.NORTH);
            cards.add(wrapper, sheet.getName());
            // Before beginEdit there is nothing to fill from; beginEdit fills the pane later.
            if (editedPreferences != null) {
                sheet.fillPane(editedPreferences);
            }
        }
        // The card name is the sheet name used when it was added, so sheets sharing a name would
        // share a card.
        cardLayout.show(cards, sheet.getName());
        sheet.focusPane();
    }

    private PreferencesSheet getSelectedSheet() {
        TreePath path = tree.getSelectionPath();
        if (path == null) {
            return null;
        }
        Object item = ((DefaultMutableTreeNode) path.getLastPathComponent()).
            getUserObject();
        // The hidden root holds no SheetItem, so its path gives null.
        return (item instanceof SheetItem)? ((SheetItem) item).sheet : null;
    }

    private DefaultMutableTreeNode findNode(String name) {
        // Walks all nodes and returns the first sheet with that name; names are compared with
        // equals, so a sheet with a null name throws.
        for (Enumeration<?> e = root.depthFirstEnumeration();
             e.hasMoreElements();) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            Object item = node.getUserObject();
            if (item instanceof SheetItem &&
                ((SheetItem) item).sheet.getName().equals(name)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Wraps a sheet as a tree node's user object; toString supplies the label the tree shows.
     */
    private static final class SheetItem {
        public final PreferencesSheet sheet;

        public SheetItem(PreferencesSheet sheet) {
            this.sheet = sheet;
        }

        public String toString() {
            return sheet.getLabel();
        }
    }
}
