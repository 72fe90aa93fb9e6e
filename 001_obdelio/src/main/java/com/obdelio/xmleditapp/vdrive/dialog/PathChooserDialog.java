/*
 * Shows a dialog that browses the directory tree of a Drive and returns the path of a chosen file
 * or directory, for opening or for saving. selectPath sets the mode, empties the table, and loads
 * the drive's listing on the event queue after the dialog is shown; the caller gets its result
 * only after ok() or cancel() has set selectedFile and hidden the dialog. PathTableModel holds the
 * current directory's listing, filtered by extension suffixes and sorted by PathComparator, and
 * each reload reaches tableChanged, which rebuilds the ancestor combo and resets the name field.
 * Popup menu actions hand work to FileManager and FileClipboard, reload the directory, then
 * reselect the affected row. Selection and directory moves are published as
 * "SelectedFileChangedProperty" and "directoryChanged" property changes that carry URLs under the
 * drive's root URI.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Lock;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.Property;
import com.obdelio.xmleditapp.vdrive.PropertyList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public final class PathChooserDialog
    extends DialogBase implements MouseListener,
                                  ListSelectionListener, TableModelListener {
    /**
     * Optional component shown east of the table. setAccessory keeps it so it can be removed again
     * later.
     */
    private JComponent accessory;

    /**
     * Lists the current directory followed by each of its ancestors. tableChanged rebuilds it
     * after every model reload.
     */
    private JComboBox<String> ancestorCombo;
    private JButton parentButton;

    private JPanel tableContainer;

    private PathRenderer columnRenderer;
    private PathTableModel model;

    private JTable table;

    private JLabel nameLabel;
    private JTextField nameField;
    /**
     * When true, each selectPath call gives the name field a FileNameChoices source of
     * suggestions. When false, suggestions are set to null.
     */
    private boolean doAutoCompletion = true;
    private AutoCompletion nameAutoCompletion;
    private JComboBox<FileFilter> filterCombo;

    private JPopupMenu popupMenu;
    /**
     * Remembered absolute local files. The next upload or download chooser starts from them.
     */
    private File lastUploadedFile;
    private File lastDownloadedFile;

    /**
     * Both flags are set again by every selectPath call. They decide how selection, double-clicks
     * and ok() validation behave.
     */
    private boolean dirMode;
    private boolean saveMode;

    /**
     * Rebuilt on each selectPath call. Its cached name list is dropped whenever the table reloads.
     */
    private FileNameChoices fileNameChoices;

    /**
     * Holds cut or copied entries. It is cleared on each selectPath call and after every action
     * that changes the drive's contents, and PathRenderer reads it to style names.
     */
    private FileClipboard fileClipboard;
    private FileManager fileManager;

    /*
     * Result
     */
    private PropertyList selectedFile;
    /**
     * Last selected-file URL that was published. A property change fires only when a new URL
     * differs from it, and it is reset whenever the directory changes or a new selection session
     * starts.
     */
    private URL oldSelectedFileURL;

    /*
     * Constructor and dialog initialization
     */

    public PathChooserDialog(Component parentComponent) {
        // The empty title is a placeholder. initialize sets the real title once the message text
        // is known.
        super(parentComponent, "", true);

        initialize(parentComponent);
    }

    private void initialize(Component parentComponent) {
        super.initialize(parentComponent, 146);

        // The title reuses the button label without a trailing ellipsis. For example, a label
        // "Browse..." becomes the title "Browse".
        String title = DialogUtil.buttonLabel(Msg.msg("browseFiles"));
        if (title.endsWith("...")) {
            title = title.substring(0, title.length()-3);
        }
        setTitle(title);

        initGlassPane();

        fileClipboard = new FileClipboard();
        // The anonymous subclass sends FileManager's busy-cursor requests to this dialog, so that
        // long transfers show the wait cursor over the chooser.
        fileManager = new FileManager(this) {
                protected void waitCursor(boolean on) {
                    PathChooserDialog.this.waitCursor(on);
                }
            };
    }

    /**
     * Builds a three-column grid. Row 0 holds the "look in" label, the stretching ancestor combo
     * and the parent button. Row 1 holds the table container spanning all three columns and
     * growing both ways. Row 2 holds a nested panel with the name field and the filter combo. The
     * single GridBagConstraints is reused, so insets, fill and weights set for one cell carry over
     * to the next cell unless they are reset.
     */
    protected Component createForm() {
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets.top = 5;
        {
            gc.insets.left = 5;

            gc.anchor = GridBagConstraints.WEST;

            String labelText = Msg.msg("lookIn");
            JLabel label = new JLabel(DialogUtil.buttonLabel(labelText));
            DialogUtil.setDisplayedMnemonic(label, labelText);
            gc.gridx = 0; gc.gridy = 0;
            form.add(label, DialogUtil.px(gc));

            ancestorCombo = new JComboBox<String>();
            ancestorCombo.setRenderer(new RightAlignedRenderer());
            ancestorCombo.setActionCommand("ancestor");
            // The "ancestor" command matches the ancestor() method, which moves to the chosen
            // directory.
            ancestorCombo.addActionListener(this);
            gc.gridx++;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.weightx = 1;
            form.add(ancestorCombo, DialogUtil.px(gc));

            label.setLabelFor(ancestorCombo);
        }
        {
            IconResource parentdirIcon = new IconResource(PathChooserDialog.class,
                                                          "parentdir.png");
            parentButton = new JButton(parentdirIcon);
            // Using the normal icon as the disabled icon keeps the glyph the same when the button
            // is disabled at the root.
            parentButton.setDisabledIcon(parentdirIcon);
            DialogUtil.setIconic(parentButton);
            parentButton.setToolTipText(Msg.msg("parentToolTip"));
            parentButton.setActionCommand("parent");
            parentButton.addActionListener(this);
            gc.gridx++;
            gc.fill = GridBagConstraints.NONE;
            gc.weightx = 0;
            // This right inset stays in gc for the rows added below, so the table and the form
            // fields keep the same right margin.
            gc.insets.right = 5;
            form.add(parentButton, DialogUtil.px(gc));
        }
        {
            /*
             * Holds the table at its center and the optional accessory
             * component at its east.
             */
            tableContainer = new JPanel(new BorderLayout(0, 0));

            gc.gridx = 0; gc.gridy++;
            // The width of 3 covers the label, combo and button columns of row 0.
            gc.gridwidth = 3;
            gc.fill = GridBagConstraints.BOTH;
            gc.weightx = 1; gc.weighty = 1;
            form.add(tableContainer, DialogUtil.px(gc));

            JScrollPane tableScroller = createTable();
            tableContainer.add(tableScroller, BorderLayout.CENTER);
        }
        {
            JPanel pairs = new JPanel(new GridBagLayout());
            gc.gridy++;
            // The bottom inset is set only for the last row, so the table row above has no bottom
            // gap of its own.
            gc.insets.bottom = 5;
            gc.fill = GridBagConstraints.HORIZONTAL;;
            gc.weighty = 0;
            form.add(pairs, DialogUtil.px(gc));

            GridBagConstraints gc2 = new GridBagConstraints();

            {
                gc2.anchor = GridBagConstraints.WEST;

                String labelText = Msg.msg("fileName");
                nameLabel = new JLabel(DialogUtil.buttonLabel(labelText));
                DialogUtil.setDisplayedMnemonic(nameLabel, labelText);
                gc2.gridx = 0; gc2.gridy = 0;
                pairs.add(nameLabel, DialogUtil.px(gc2));

                // Pressing Enter in the field sends the "ok" command, the same command as the OK
                // button. This is how typed names and "*.ext" patterns get processed.
                nameField = new JTextField(30);
                nameField.setActionCommand("ok");
                nameField.addActionListener(this);
                gc2.gridx++;
                gc2.insets.top = 5;
                gc2.fill = GridBagConstraints.HORIZONTAL;
                gc2.weightx = 1;
                gc2.insets.left = 5;
                pairs.add(nameField, DialogUtil.px(gc2));

                nameLabel.setLabelFor(nameField);

                // Completion suggestions come from FileNameChoices. selectPath sets them again on
                // each call.
                nameAutoCompletion = new AutoCompletion(nameField);
                nameAutoCompletion.setAppendKeyStrokes(AutoCompletion.KEY_STROKES1);
                nameAutoCompletion.setVisibleSuggestionCount(5);
            }

            {
                String labelText = Msg.msg("filesOfType");
                JLabel label = new JLabel(DialogUtil.buttonLabel(labelText));
                DialogUtil.setDisplayedMnemonic(label, labelText);
                gc2.gridx = 0; gc2.gridy++;
                gc2.fill = GridBagConstraints.NONE;
                gc2.weightx = 0;
                gc2.insets.left = 0;
                pairs.add(label, DialogUtil.px(gc2));

                filterCombo = new JComboBox<FileFilter>();
                filterCombo.setActionCommand("filter");
                filterCombo.addActionListener(this);
                gc2.gridx++;
                gc2.fill = GridBagConstraints.HORIZONTAL;
                gc2.weightx = 1;
                gc2.insets.left = 5;
                pairs.add(filterCombo, DialogUtil.px(gc2));

                label.setLabelFor(filterCombo);
            }
        }

        return form;
    }

    /**
     * Creates the model and table, then sizes the columns from font metrics. Each column is at
     * least as wide as its header plus a gap. The name column is 32 'x' widths plus a 15-unit
     * margin, the size column 12 digit widths, and the date column 20 'x' widths. For example, if
     * AWTUtil.px returns its argument and 'x' is 7 pixels wide, the name column becomes
     * max(header+5, 15+224) = 239.
     */
    private JScrollPane createTable() {
        model = new PathTableModel();
        model.addTableModelListener(this);

        table = new PathTable(model);
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(false);
        // With single selection, getSelectedRow names the only chosen entry. Every action below
        // relies on that.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.setShowGrid(false);
        // Selection changes drive valueChanged, which fills the name field. Mouse events drive
        // double-click navigation and the popup menu.
        table.getSelectionModel().addListSelectionListener(this);
        table.addMouseListener(this);

        TableColumnModel columnModel = table.getColumnModel();

        TableColumn column = columnModel.getColumn(PathTableModel.NAME_COL);

        String headerValue = Msg.msg("name");
        column.setHeaderValue(headerValue);

        FontMetrics fm = table.getFontMetrics(table.getFont());

        int pxGap = AWTUtil.px(5);
        int width = Math.max(fm.stringWidth(headerValue) + pxGap,
                             AWTUtil.px(15) + 32*fm.charWidth('x'));
        column.setPreferredWidth(width);

        columnRenderer = new PathRenderer();
        // One renderer instance serves all three columns. It tells them apart by column index and
        // resets the state that differs between them.
        column.setCellRenderer(columnRenderer);

        column = columnModel.getColumn(PathTableModel.SIZE_COL);

        headerValue = Msg.msg("size");
        column.setHeaderValue(headerValue);

        int width2 = Math.max(fm.stringWidth(headerValue) + pxGap,
                              12*fm.charWidth('0'));
        column.setPreferredWidth(width2);

        column.setCellRenderer(columnRenderer);

        column = columnModel.getColumn(PathTableModel.LAST_MODIFIED_COL);

        headerValue = Msg.msg("lastModified");
        column.setHeaderValue(headerValue);

        int width3 = Math.max(fm.stringWidth(headerValue) + pxGap,
                              20*fm.charWidth('x'));
        column.setPreferredWidth(width3);

        column.setCellRenderer(columnRenderer);

        JScrollPane pane = DialogUtil.createScrollPane(table);

        // The gap is redefined as 2 units for sizing the viewport. The width is the three column
        // widths plus four such gaps, and the height fits about 11 rows of text plus gaps.
        pxGap = AWTUtil.px(2);
        int prefWidth = pxGap + width + pxGap + width2 + pxGap + width3 + pxGap;
        int prefHeight = pxGap + 11*(fm.getHeight() + pxGap);
        pane.setPreferredSize(new Dimension(prefWidth, prefHeight));

        return pane;
    }

    /**
     * Replaces any earlier accessory in the east slot of the table container. Passing null only
     * removes the current one.
     */
    public void setAccessory(JComponent accessory) {
        if (this.accessory != null) {
            tableContainer.remove(this.accessory);
            this.accessory = null;
        }

        if (accessory != null) {
            this.accessory = accessory;
            tableContainer.add(this.accessory, BorderLayout.EAST);
        }
    }

    public JComponent getAccessory() {
        return accessory;
    }

    /*
     * Picking a file/directory
     */

    public String selectOpenFile(Drive drive, String curDir,
                                 FileFilter[] fileFilters,
                                 FileFilter initialFilter) {
        // Open-file mode: no suggested name, files can be chosen, and the named file must already
        // exist as a file. Returns null if the user cancels.
        return selectPath(drive, curDir, null, false, false,
                          fileFilters, initialFilter);
    }

    /**
     * Save-file mode: the suggested name is pre-filled, and the name may be new or an existing
     * file.
     */
    public String selectSaveFile(Drive drive, String curDir,
                                 String suggestedFileName,
                                 FileFilter[] fileFilters,
                                 FileFilter initialFilter) {
        return selectPath(drive, curDir, suggestedFileName, false, true,
                          fileFilters, initialFilter);
    }

    /**
     * Directory modes pass null filters. selectPath would drop any filters anyway.
     */
    public String selectOpenDirectory(Drive drive, String curDir) {
        return selectPath(drive, curDir, null, true, false, null, null);
    }

    public String selectSaveDirectory(Drive drive, String curDir) {
        return selectPath(drive, curDir, null, true, true, null, null);
    }

    /**
     * Resets the per-call state: the mode flags, the name label, an empty model with the initial
     * filter, a cleared clipboard, the filter combo and the completion entry. It then packs,
     * positions and shows the dialog. The drive listing is loaded by a Runnable queued before
     * setVisible, so the window appears first and the busy cursor covers a slow listing. After
     * setVisible returns, the model is cut off from the drive, and the path of the entry accepted
     * by ok() is returned, or null after cancel().
     */
    public String selectPath(final Drive drive, final String curDir,
                             String suggestedFileName,
                             boolean dirMode, boolean saveMode,
                             FileFilter[] fileFilters, FileFilter initialFilter) {
        /*
         * In directory mode, fileFilters and initialFilter are ignored.
         */
        if (dirMode) {
            fileFilters = null;
            initialFilter = null;
        }

        this.dirMode = dirMode;
        this.saveMode = saveMode;
        // The renderer greys out plain files while directories are being chosen.
        columnRenderer.dirMode = dirMode;

        String label;
        if (dirMode) {
            label = Msg.msg("dirName");
        } else {
            label = Msg.msg("fileName");
        }
        nameLabel.setText(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(nameLabel, label);
        nameLabel.setLabelFor(nameField);

        // Clearing the drive first makes the table start empty instead of showing an earlier
        // call's listing. Through tableChanged it also empties the ancestor combo and disables the
        // parent button.
        this.model.setDrive(null, null);
        // With no drive set, update() only stores the filter and its suffixes and keeps the
        // listing empty. The real listing is built later in the queued Runnable.
        this.model.setFilter(initialFilter);

        fileClipboard.clear();

        DefaultComboBoxModel<FileFilter> comboModel =
            new DefaultComboBoxModel<FileFilter>();
        // AcceptAll is always index 0. ok() relies on this when "*" is typed.
        comboModel.addElement(new AcceptAll());
        if (fileFilters != null && fileFilters.length > 0) {
            for (int i = 0; i < fileFilters.length; ++i) {
                comboModel.addElement(fileFilters[i]);
            }
        }
        if (initialFilter != null) {
            comboModel.setSelectedItem(initialFilter);
        }
        filterCombo.setModel(comboModel);
        filterCombo.setEnabled(!dirMode);

        fileNameChoices = null;
        if (doAutoCompletion) {
            fileNameChoices = new FileNameChoices();
        }

        nameAutoCompletion.setChoices(fileNameChoices);
        nameAutoCompletion.setAppendOnAccept(!saveMode);
        // The && operators bind before ?:, so the suggested name is used only when it is non-null,
        // files are being chosen, and the mode is save. Every other case starts with an empty
        // field.
        nameAutoCompletion.setEntry(suggestedFileName != null &&
                                    !dirMode && saveMode ? suggestedFileName : "");

        // Clearing the last published URL makes the first selection in this session fire a change
        // event, even if it equals the previous session's.
        oldSelectedFileURL = null;

        // Enter anywhere in the dialog triggers the first inherited dialog button.
        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();

        setLocationRelativeTo(dialogAnchor);
        nameField.requestFocus();

        // The drive is bound on the event thread after the show request, so a slow getProperties
        // runs behind the wait cursor. The finally block restores the cursor even if the listing
        // throws.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    PathChooserDialog.this.waitCursor(true);
                    try {
                        PathChooserDialog.this.model.setDrive(drive, curDir);
                    } finally {
                        PathChooserDialog.this.waitCursor(false);
                    }

                    // The starting directory is announced as a change from null.
                    // notifyDirectoryChanged then fires an event with a null old URL.
                    notifyDirectoryChanged(null, model.getDirectory());
                }
            });

        setVisible(true);

        /*
         * Clean up.
         */
        this.model.setDrive(null, null);

        // selectedFile is set only by ok() and set to null by cancel(), so the result is the
        // accepted path or null.
        return selectedFile == null ? null : selectedFile.path;
    }

    /**
     * Accepts all files.
     */
    private static final class AcceptAll extends FileFilter {
        public boolean accept(File file) {
            return true;
        }

        public String getDescription() {
            return Msg.msg("allFiles");
        }

        /**
         * The filter combo shows entries through toString, so the localized "all files" text is
         * what the user sees.
         */
        @Override
        public String toString() {
            return getDescription();
        }
    }

    /**
     * Supplies name completion from the entries currently shown. The sorted name array is built on
     * first use and cached until tableChanged sets it back to null after a reload.
     */
    private class FileNameChoices extends AutoCompletion.MinimalChoices {
        private String[] fileNameList;

        public FileNameChoices() {
            super(null);
        }

        public Object[] getAll() {
            if (fileNameList == null) {
                // getAllPropertyLists returns the filtered displayed entries, so names hidden by
                // the current extension filter are not suggested.
                PropertyList[] files = model.getAllPropertyLists();

                fileNameList = new String[files.length];
                for (int i = 0; i < files.length; ++i) {
                    fileNameList[i] = files[i].getName();
                }

                // The names are sorted with String order, which is case-sensitive. The sort is
                // skipped for zero or one name.
                if (fileNameList.length > 1) {
                    Arrays.sort(fileNameList);
                }
            }

            return fileNameList;
        }
    }

    /*
     * Auto-selection and table -> components interactions
     */

    public void tableChanged(TableModelEvent e) {
        // Runs after every model reload, because update() always ends with fireTableDataChanged.
        // Clearing the selection fires valueChanged with no file, which publishes a null
        // selected-file URL when the last one was non-null.
        table.clearSelection();
        ensureRowIsVisible(0);

        String curDir = model.getDirectory();

        DefaultComboBoxModel<String> comboModel =
            new DefaultComboBoxModel<String>();
        // Walks up from the current directory until PathUtil.getParent returns null. For example,
        // if getParent maps "/a/b" to "/a", "/a" to "/" and "/" to null, the combo lists "/a/b",
        // "/a", "/".
        for (String parentDir = curDir;
             parentDir != null;
             parentDir = PathUtil.getParent(parentDir)) {
            comboModel.addElement(parentDir);
        }
        ancestorCombo.setModel(comboModel);
        // The combo is empty, and so disabled, when no directory is loaded.
        ancestorCombo.setEnabled(comboModel.getSize() > 0);

        // There is nothing above "/", and nothing to go up from when no directory is loaded.
        parentButton.setEnabled(curDir != null && !curDir.equals("/"));

        // Drops the cached names so the next completion lists the new directory's entries.
        if (fileNameChoices != null) {
            fileNameChoices.fileNameList = null;
        }

        // In file-save mode a typed name survives a change of directory, so the user can choose a
        // folder and then save under that name. Every other mode clears the field.
        if (dirMode || !saveMode) {
            nameAutoCompletion.setEntry("");
        }
    }

    /**
     * Scrolls so that row r is visible. For an empty table, getCellRect(0, 0, true) can have zero
     * size, and the fix to at least 1x1 still lets the view scroll back to the top.
     */
    private void ensureRowIsVisible(int r) {
        Rectangle cell = table.getCellRect(r, 0, true);

        /*
         * An empty rectangle would not be scrolled to.
         */
        if (cell.width <= 0) {
            cell.width = 1;
        }
        if (cell.height <= 0) {
            cell.height = 1;
        }

        table.scrollRectToVisible(cell);
    }

    /**
     * Events fired while the selection is still being dragged are skipped. Only the final
     * selection updates the name field and the listeners.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) {
            return;
        }

        PropertyList file = getSelectedPropertyList();

        // Directory mode: a selected directory fills in its name, and a selected file clears the
        // field. File mode: a selected file fills in its name, and a selected directory clears the
        // field only when opening, so a name typed for saving is kept. With no selection the field
        // is left as it is, but the listeners are still told.
        if (file != null) {
            if (dirMode) {
                if (file.isDirectory()) {
                    nameAutoCompletion.setEntry(file.getName());
                } else {
                    nameAutoCompletion.setEntry("");
                }
            } else {
                if (file.isDirectory()) {
                    if (!saveMode) {
                        nameAutoCompletion.setEntry("");
                    }
                } else {
                    nameAutoCompletion.setEntry(file.getName());
                }
            }
        }

        notifySelectedFileChanged(file);
    }

    /**
     * Publishes the selection as a URL under the drive's root URI, using a directory form for
     * directories. It does nothing when there is no drive or root URI, and it fires only when the
     * URL differs from the last one, so repeated selection events do not send duplicate
     * notifications.
     */
    private void notifySelectedFileChanged(PropertyList file) {
        Drive drive = model.getDrive();
        if (drive == null) {
            return;
        }

        URI rootURI = drive.getRootURI();
        if (rootURI == null) {
            return;
        }

        URL fileURL = null;
        if (file != null) {
            fileURL = PathUtil.toURL(file.path, file.isDirectory(), rootURI);
        }

        if (!ObjectUtil.equals(fileURL, oldSelectedFileURL)) {
            firePropertyChange("SelectedFileChangedProperty",
                               oldSelectedFileURL, fileURL);
            oldSelectedFileURL = fileURL;
        }
    }

    /**
     * Returns null when no row is selected. Otherwise it returns the entry shown in that row of
     * the filtered, sorted listing.
     */
    private PropertyList getSelectedPropertyList() {
        int row = table.getSelectedRow();
        if (row < 0) {
            return null;
        }

        return model.getPropertyList(row);
    }

    /**
     * The first click of a double-click has already selected the row under the pointer, so the
     * selected entry is the one clicked.
     */
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
            PropertyList file = getSelectedPropertyList();
            if (file == null) {
                return;
            }

            // A directory is always entered. A file counts as OK only when files are being chosen,
            // so in directory mode double-clicking a file does nothing.
            if (file.isDirectory()) {
                setDirectory(file.path);
            } else if (!dirMode) {
                /*
                 * A double-click on a leaf item <->an Ok button click.
                 */
                ok();
            }
        }
    }

    /**
     * Reloads the model for the given path behind the busy cursor, then announces the move.
     * Actions also call this with the current directory to refresh the listing. In that case the
     * equality check in notifyDirectoryChanged suppresses the event.
     */
    private void setDirectory(String path) {
        String oldPath = model.getDirectory();

        waitCursor(true);
        try {
            model.setDirectory(path);
        } finally {
            waitCursor(false);
        }

        notifyDirectoryChanged(oldPath, model.getDirectory());
    }

    /**
     * Fires "directoryChanged" with both paths turned into directory URLs under the drive's root.
     * When the paths are equal nothing happens. Otherwise the last selected-file URL is reset even
     * if no event can be fired for lack of a drive or root URI.
     */
    private void notifyDirectoryChanged(String oldPath, String newPath) {
        if (ObjectUtil.equals(newPath, oldPath)) {
            return;
        }

        oldSelectedFileURL = null;

        Drive drive = model.getDrive();
        if (drive == null) {
            return;
        }

        URI rootURI = drive.getRootURI();
        if (rootURI == null) {
            return;
        }

        URL oldDirURL = null;
        if (oldPath != null) {
            oldDirURL = PathUtil.toURL(oldPath, true, rootURI);
        }

        URL newDirURL = null;
        if (newPath != null) {
            newDirURL = PathUtil.toURL(newPath, true, rootURI);
        }

        firePropertyChange("directoryChanged",
                           oldDirURL, newDirURL);
    }

    /*
     * Menu handling
     */

    public void mousePressed(MouseEvent e) {
        // Pressed and released are both passed on, because the popup trigger arrives on press on
        // some platforms and on release on others.
        showPopupMenu(e);
    }

    public void mouseReleased(MouseEvent e) {
        showPopupMenu(e);
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Right-clicking a row selects it first, so the menu actions apply to the row under the
     * pointer. The items are then enabled by state: creating and uploading need a writable current
     * directory, file actions need an entry under the pointer, and cut, paste, rename and delete
     * also need the directory to be writable. The component indexes count the separators, so they
     * must match the order used in getPopupMenu.
     */
    private void showPopupMenu(MouseEvent e) {
        if (e.isPopupTrigger()) {
            Point pt = e.getPoint();
            int row = table.rowAtPoint(pt);

            // A click on empty space (row -1) keeps any old selection, but file stays null, so the
            // file actions are disabled for that popup.
            if (row >= 0 && table.getSelectedRow() != row) {
                table.changeSelection(row, 0, false, false);
            }

            Drive drive = model.getDrive();
            String dir = model.getDirectory();
            boolean readOnlyDir = model.isReadOnlyDirectory();
            PropertyList file = (row < 0) ? null : model.getPropertyList(row);

            JPopupMenu popupMenu = getPopupMenu();

            JMenuItem item;
            // Index 1 is the separator, so the upload item is at index 2 and each later group
            // moves one further along.
            item = (JMenuItem) popupMenu.getComponent(0); // newFolderAction
            item.setEnabled(dir != null && !readOnlyDir);

            item = (JMenuItem) popupMenu.getComponent(2); // uploadAction
            item.setEnabled(dir != null && !readOnlyDir);
            item = (JMenuItem) popupMenu.getComponent(3); // downloadAction
            item.setEnabled(file != null);

            item = (JMenuItem) popupMenu.getComponent(5); // lockAction
            fileManager.configureLockButton(item, drive, file);
            item = (JMenuItem) popupMenu.getComponent(6); // unlockAction
            fileManager.configureUnlockButton(item, drive, file);

            item = (JMenuItem) popupMenu.getComponent(8); // cutAction
            item.setEnabled(!readOnlyDir && file != null);
            item = (JMenuItem) popupMenu.getComponent(9); // copyAction
            item.setEnabled(file != null);
            item = (JMenuItem) popupMenu.getComponent(10); // pasteAction
            item.setEnabled(!fileClipboard.isEmpty() && dir != null && !readOnlyDir);

            item = (JMenuItem) popupMenu.getComponent(12); // renameAction
            item.setEnabled(!readOnlyDir && file != null);
            item = (JMenuItem) popupMenu.getComponent(13); // deleteAction
            item.setEnabled(!readOnlyDir && file != null);

            popupMenu.show(table, pt.x, pt.y);
        }
    }

    /**
     * Built once and reused. The order of items and separators fixes the indexes that
     * showPopupMenu uses.
     */
    private JPopupMenu getPopupMenu() {
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();

            addMenuItem(popupMenu, "newFolderAction");

            popupMenu.addSeparator();

            addMenuItem(popupMenu, "uploadAction");
            addMenuItem(popupMenu, "downloadAction");

            popupMenu.addSeparator();

            addMenuItem(popupMenu, "lockAction");
            addMenuItem(popupMenu, "unlockAction");

            popupMenu.addSeparator();

            addMenuItem(popupMenu, "cutAction");
            addMenuItem(popupMenu, "copyAction");
            addMenuItem(popupMenu, "pasteAction");

            popupMenu.addSeparator();

            addMenuItem(popupMenu, "renameAction");
            addMenuItem(popupMenu, "deleteAction");
        }

        return popupMenu;
    }

    /**
     * The label and icon come from FileManager for the command. Each command string matches a
     * public method of this dialog, such as newFolderAction, through the action listener.
     */
    private JMenuItem addMenuItem(JPopupMenu menu, String command) {
        JMenuItem item = menu.add(FileManager.getText(command));
        IconResource icon = FileManager.getIcon(command);
        item.setIcon(icon);
        // Using the same icon for the disabled state keeps the menu icons unchanged when items are
        // disabled.
        item.setDisabledIcon(icon);
        item.addActionListener(this);
        item.setActionCommand(command);

        return item;
    }

    /**
     * The current row index is remembered before the folder is created. If createFolder returns
     * the new path, the new folder's row is selected after the reload. If it returns null, the
     * remembered index is selected again.
     */
    public void newFolderAction() {
        Drive drive = model.getDrive();
        String dir = model.getDirectory();
        if (drive == null || dir == null) {
            return;
        }

        int row = table.getSelectedRow();

        String path = fileManager.createFolder(drive, dir);

        // Reloads the same directory so the new folder appears. The unchanged path fires no
        // directoryChanged event.
        setDirectory(dir);

        if (path != null) {
            row = model.getRow(path);
        }
        if (row >= 0) {
            table.changeSelection(row, 0, false, false);
            ensureRowIsVisible(row);
        }
    }

    /**
     * Renames the selected entry, reloads, and selects the entry under its new path, or under its
     * old path when rename returns null.
     */
    public void renameAction() {
        Drive drive = model.getDrive();
        String dir = model.getDirectory();
        if (drive == null || dir == null) {
            return;
        }

        int row = table.getSelectedRow();
        if (row < 0) {
            return;
        }

        PropertyList file = model.getPropertyList(row);
        if (file == null) {
            return;
        }

        String path = fileManager.rename(drive, file.path);

        // The clipboard stores URIs, and the rename may have changed the path of a held entry, so
        // the clipboard is emptied.
        fileClipboard.clear();

        setDirectory(dir);

        if (path != null) {
            row = model.getRow(path);
        } else {
            row = model.getRow(file.path);
        }
        if (row >= 0) {
            table.changeSelection(row, 0, false, false);
            ensureRowIsVisible(row);
        }
    }

    /**
     * After deleting, a true result from delete only scrolls back to the old row position. A false
     * result selects the entry again by its path if it is still listed.
     */
    public void deleteAction() {
        Drive drive = model.getDrive();
        String dir = model.getDirectory();
        if (drive == null || dir == null) {
            return;
        }

        int row = table.getSelectedRow();
        if (row < 0) {
            return;
        }

        PropertyList file = model.getPropertyList(row);
        if (file == null) {
            return;
        }

        boolean nothingSelected = fileManager.delete(drive, file.path);

        fileClipboard.clear();

        setDirectory(dir);

        if (nothingSelected) {
            ensureRowIsVisible(row);
        } else {
            row = model.getRow(file.path);
            if (row >= 0) {
                table.changeSelection(row, 0, false, false);
                ensureRowIsVisible(row);
            }
        }
    }

    /**
     * lockAction and unlockAction are the popup commands. Both share lockAction(boolean).
     */
    public void lockAction() {
        lockAction(false);
    }

    public void unlockAction() {
        lockAction(true);
    }

    /**
     * Locks or unlocks the selected entry through FileManager. The reload then picks up the new
     * lock state, and the entry is selected again by path so the renderer shows the new lock badge
     * on it.
     */
    public void lockAction(boolean unlock) {
        Drive drive = model.getDrive();
        String dir = model.getDirectory();
        if (drive == null || dir == null) {
            return;
        }

        int row = table.getSelectedRow();
        if (row < 0) {
            return;
        }

        PropertyList file = model.getPropertyList(row);
        if (file == null) {
            return;
        }

        if (unlock) {
            fileManager.unlock(drive, file);
        } else {
            fileManager.lock(drive, file);
        }

        setDirectory(dir);

        row = model.getRow(file.path);
        if (row >= 0) {
            table.changeSelection(row, 0, false, false);
            ensureRowIsVisible(row);
        }
    }

    /**
     * Only marks the entry on the clipboard. Nothing moves until paste. The repaint makes the
     * renderer show the entry in bold and greyed out.
     */
    public void cutAction() {
        PropertyList file = getSelectedPropertyList();
        if (file == null) {
            return;
        }

        fileClipboard.setCut(model.getDrive(), file);
        // Without a repaint, the row would keep its old style until something else redrew the
        // table.
        table.repaint();
    }

    /**
     * Copied entries are shown in bold italic once the table is repainted.
     */
    public void copyAction() {
        PropertyList file = getSelectedPropertyList();
        if (file == null) {
            return;
        }

        fileClipboard.setCopied(model.getDrive(), file);
        table.repaint();
    }

    /**
     * Pastes the clipboard into the current directory. A pending cut wins over a copy, and an
     * empty clipboard makes this a no-op. After the transfer, the row named after the first target
     * URI is selected, or the previously selected row index if there are no targets.
     */
    public void pasteAction() {
        Drive drive = model.getDrive();
        String dir = model.getDirectory();
        if (drive == null || dir == null) {
            return;
        }

        int row = table.getSelectedRow();

        // Cut entries take precedence. Only when there are none are the copied entries used, and
        // the operation becomes a copy.
        URI[] srcURIs = fileClipboard.getCut();
        FileManager.Op op;
        if (srcURIs.length > 0) {
            op = FileManager.Op.CUT_PASTE;
        } else {
            srcURIs = fileClipboard.getCopied();
            if (srcURIs.length == 0) {
                return;
            }
            op = FileManager.Op.COPY_PASTE;
        }

        // The clipboard is emptied before the transfer, so the same entries are not pasted twice.
        fileClipboard.clear();

        PropertyList file = null;
        // getPropertyList(String) never returns null, so file is null only when the first source
        // URI has no path under this drive's root. That case, and a source at the root "/", end
        // the paste.
        String path = PathUtil.fromURI(srcURIs[0], drive.getRootURI());
        if (path != null) {
            file = getPropertyList(path);
        }
        if (file == null || "/".equals(file.path)) {
            return;
        }

        URI[] targetURIs = fileManager.transfer(op, srcURIs, drive, dir);

        setDirectory(dir);

        // For example, pasting a source whose name is "x.xml" into "/b" selects the row for the
        // path "/b/x.xml", provided FileManager.getName yields "x.xml".
        if (targetURIs != null) {
            row = model.getRow(PathUtil.resolve(dir, FileManager.getName(targetURIs[0], null)));
        }
        if (row >= 0) {
            table.changeSelection(row, 0, false, false);
            ensureRowIsVisible(row);
        }
    }

    /**
     * Uploads one local file, chosen in a dialog that starts at the last uploaded file, into the
     * current directory. The listing is then reloaded, the uploaded entry is selected, and the
     * result is reported both in the status area and in an alert.
     */
    public void uploadAction() {
        Drive drive = model.getDrive();
        String dir = model.getDirectory();
        if (drive == null || dir == null) {
            return;
        }

        // A null result means the local chooser was cancelled, so nothing is uploaded and the
        // last-uploaded file stays unchanged.
        File file = ChooseFile.chooseOpenFile(this, lastUploadedFile, null);
        if (file == null) {
            return;
        }

        lastUploadedFile = file.getAbsoluteFile();

        int row = table.getSelectedRow();

        URI srcURI = FileUtil.fileToURI(file);
        URI[] targetURIs = fileManager.transfer(FileManager.Op.UPLOAD,
                                                new URI[]{srcURI}, drive, dir);

        fileClipboard.clear();

        setDirectory(dir);

        if (targetURIs != null) {
            row = model.getRow(PathUtil.resolve(dir, FileManager.getName(targetURIs[0], null)));
        }
        if (row >= 0) {
            table.changeSelection(row, 0, false, false);
            ensureRowIsVisible(row);
        }

        // Non-null target URIs are taken as success. Otherwise no message is shown.
        if (targetURIs != null) {
            String message = Msg.msg("uploadedFile", file);
            ShowStatus.showStatus(dialogAnchor, message);
            Alert.showInfo(this, message);
        }
    }

    /**
     * Saves the selected entry to a local file. The suggested local name is the entry's name in
     * the folder of the last download, or in the home directory the first time.
     * FileManager.download's boolean result decides whether success is reported.
     */
    public void downloadAction() {
        Drive drive = model.getDrive();
        if (drive == null) {
            return;
        }

        PropertyList file = getSelectedPropertyList();
        if (file == null) {
            return;
        }

        File suggestedFile;
        if (lastDownloadedFile != null) {
            suggestedFile = new File(lastDownloadedFile.getParentFile(),
                                     file.getName());
        } else {
            suggestedFile = new File(SystemUtil.homeDir(),
                                     file.getName());
        }

        ChooseFileOptions opt = new ChooseFileOptions();
        // Overwriting is allowed, so a download can replace a local file of the same name.
        opt.allowOverwrite = true;
        File chosenFile = ChooseFile.chooseSaveFile(this, suggestedFile, opt);
        if (chosenFile == null) {
            return;
        }

        lastDownloadedFile = chosenFile.getAbsoluteFile();

        if (fileManager.download(drive, file, chosenFile)) {
            String message = Msg.msg("downloadedFile", chosenFile);
            ShowStatus.showStatus(dialogAnchor, message);
            Alert.showInfo(this, message);
        }
    }

    /**
     * Moves to the directory picked in the ancestor combo. The combo holds full paths, so no
     * resolution is needed. Without a drive there is nothing to list.
     */
    public void ancestor() {
        String dir = (String) ancestorCombo.getSelectedItem();
        if (dir == null ||
            model.getDrive() == null) {
            return;
        }

        setDirectory(dir);
    }

    /**
     * At the root, or with no directory loaded, there is no parent and nothing changes.
     */
    public void parent() {
        String curDir = model.getDirectory();
        if (curDir != null) {
            String dir = PathUtil.getParent(curDir);
            if (dir != null) {
                setDirectory(dir);
            }
        }
    }

    /**
     * Reloads the listing with the filter picked in the combo. Only FilterByExtension filters
     * narrow the rows, and any other filter shows everything.
     */
    public void filter() {
        FileFilter filter = (FileFilter) filterCombo.getSelectedItem();
        if (filter != null) { // Redundant
            waitCursor(true);
            try {
                model.setFilter(filter);
            } finally {
                waitCursor(false);
            }
        }
    }

    /**
     * Accepts the typed name or the selected entry. In file mode, a name that resolves to a
     * directory is entered instead of accepted, and a name starting with "*" selects a filter.
     * Otherwise the entry is checked against the mode: opening needs an existing file or directory
     * of the right kind, and saving also allows a name that does not exist yet. A valid entry
     * becomes the result and closes the dialog. An invalid one marks the field as bad.
     */
    public void ok() {
        String dir = model.getDirectory();
        if (dir == null) {
            return;
        }

        // Leading and trailing spaces are removed, so "  a.xml " is looked up as "a.xml".
        String text = nameField.getText().trim();

        // Typed text takes priority. The selected row is used only when the field is empty.
        if (!dirMode) {
            PropertyList file;
            if (text.length() > 0) {
                file = getPropertyList(dir, text);
            } else {
                file = getSelectedPropertyList();
            }

            // Entering a directory leaves the field text as it is in save mode, because
            // tableChanged clears it only when opening files or choosing directories.
            if (file != null && file.isDirectory()) {
                setDirectory(file.path);
                return;
            }

            /*
             * Typing "*" or "*.xyz" in the file name field and pressing
             * Enter selects the corresponding file filter.
             */
            if (text.startsWith("*")) {
                String extension = null;

                // Only "*." followed by letters and digits counts as an extension. "*.xml" gives
                // "xml". "*." gives an empty string and "*.x-y" has a non-alphanumeric character,
                // so both fall back to null. "*abc" never enters this branch, so it also leaves
                // extension null and selects AcceptAll.
                if (text.indexOf("*.") == 0) {
                    extension = text.substring(2); // After (but not at) extension separator.

                    // Extension must be solely made of letters and digits.
                    int len = extension.length();
                    if (len == 0) {
                        extension = null;
                    } else {
                        for (int i = 0; i < len; ++i) {
                            if (!Character.isLetterOrDigit(extension.charAt(i))) {
                                extension = null;
                                break;
                            }
                        }
                    }
                }

                int n; // index of the filter to be selected

                // Looks for the first FilterByExtension in the combo that accepts the extension.
                // When there is none, a new filter is appended at index s, the old size, and
                // selected.
                if (extension != null) {
                    n = -1;

                    DefaultComboBoxModel<FileFilter> comboModel =
                        (DefaultComboBoxModel<FileFilter>) filterCombo.getModel();
                    int s = comboModel.getSize();
                    for (int i = 0; i < s; ++i) {
                        FileFilter filt = comboModel.getElementAt(i);
                        if (filt instanceof FilterByExtension &&
                            ((FilterByExtension) filt).acceptsExtension(extension)) {
                            n = i;
                            break;
                        }
                    }
                    if (n < 0) {
                        // If not present, add it to comboModel then select it.
                        comboModel.addElement(new FilterByExtension(extension));
                        n = s;
                    }
                } else {
                    // "*" <-> AcceptAll filter <-> first item.
                    n = 0;
                }

                // Selecting a different index fires the combo's "filter" action, which reloads the
                // table with the chosen filter. The pattern text is then cleared.
                filterCombo.setSelectedIndex(n);
                nameAutoCompletion.setEntry("");

                // File name field is not empty: no need to signal a problem.
                return;
            }
        }

        // An empty name in directory mode, or in file mode with nothing usable selected, is
        // rejected.
        if (text.length() == 0) {
            DialogUtil.badField(nameField);
            return;
        }

        boolean ok = false;

        // A name that cannot be resolved against the directory gives null and is rejected. The
        // checks below decide by existence and kind: for example, saving "new.xml" in file mode is
        // accepted when no entry of that name exists, while opening it is not.
        PropertyList file = getPropertyList(dir, text);
        if (file != null) {
            if (dirMode) {
                if (saveMode) {
                    ok = !file.exists() || file.isDirectory();
                } else {
                    ok = file.isDirectory();
                }
            } else {
                if (saveMode) {
                    ok = !file.exists() || file.isFile();
                } else {
                    ok = file.isFile();
                }
            }
        }

        if (!ok) {
            DialogUtil.badField(nameField);
            return;
        }

        // Storing the result before hiding the dialog makes it available to selectPath once
        // setVisible returns.
        selectedFile = file;

        setVisible(false);
        dispose();
    }

    /**
     * Resolves a possibly relative name against dir and normalizes it. Either PathUtil step can
     * reject the name with IllegalArgumentException, and that yields null. This is the only way a
     * caller gets null from here.
     */
    private PropertyList getPropertyList(String dir, String file) {
        String path = null;
        try {
            path = PathUtil.resolve(dir, file);
        } catch (IllegalArgumentException e) {
            // Invalid path: path remains null.
        }
        if (path != null) {
            try {
                path = PathUtil.normalize(path);
            } catch (IllegalArgumentException e) {
                path = null;
            }
        }
        if (path == null) {
            return null;
        }

        return getPropertyList(path);
    }

    /**
     * Looks in the loaded listing first, including entries hidden by the filter. Next it asks the
     * drive, ignoring I/O errors. As a last resort it builds a bare PropertyList for the path, so
     * a valid path always yields an object and ok() decides by exists(), isFile() and
     * isDirectory().
     */
    private PropertyList getPropertyList(String path) {
        PropertyList file = model.getPropertyList(path);
        if (file == null) {
            Drive drive = model.getDrive();
            if (drive != null) {
                try {
                    file = drive.getProperties(path, Property.LONG_LISTING);
                } catch (IOException e) {
                    // Ignore.
                }
            }

            if (file == null) {
                file = new PropertyList(path, Property.LONG_LISTING);
            }
        }

        return file;
    }

    /**
     * Clearing the result makes selectPath return null.
     */
    public void cancel() {
        selectedFile = null;

        setVisible(false);
        dispose();
    }

    /**
     * The icons are shared by all dialogs. initIcons creates them the first time a PathTable or
     * PathRenderer is constructed.
     */
    private static IconResource dirIcon;
    private static IconResource fileIcon;

    private static BadgedIcon sharedLockDirIcon;
    private static BadgedIcon sharedLockFileIcon;

    private static BadgedIcon exclusiveLockDirIcon;
    private static BadgedIcon exclusiveLockFileIcon;

    /**
     * Directory icons take the lock badge with BadgedIcon's default placement. File icons get it
     * centered, at half the size difference on each axis. For example, a 16-pixel file image and
     * an 8-pixel badge give dx = dy = 4.
     */
    private static void initIcons() {
        BufferedImage dirImage = ImageResource.get(PathChooserDialog.class, "dir.png");
        BufferedImage fileImage = ImageResource.get(PathChooserDialog.class, "file.png");

        BufferedImage sharedLockImage =
            ImageResource.get(PathChooserDialog.class, "sharedLock.png");
        BufferedImage exclusiveLockImage =
            ImageResource.get(PathChooserDialog.class, "exclusiveLock.png");

        dirIcon = new IconResource(dirImage);
        fileIcon = new IconResource(fileImage);

        sharedLockDirIcon = new BadgedIcon(dirImage, sharedLockImage);
        exclusiveLockDirIcon = new BadgedIcon(dirImage, exclusiveLockImage);

        int dx = (ImageResource.getImageWidth(fileImage) -
                  ImageResource.getImageWidth(sharedLockImage))/2;
        int dy = (ImageResource.getImageHeight(fileImage) -
                  ImageResource.getImageHeight(sharedLockImage))/2;

        sharedLockFileIcon = new BadgedIcon(fileImage, sharedLockImage, dx, dy);
        exclusiveLockFileIcon = new BadgedIcon(fileImage, exclusiveLockImage,
                                               dx, dy);
    }

    /**
     * Table that sets its row height from the icon size, fills the viewport, and shows lock
     * details as a tooltip over the icon.
     */
    private final static class PathTable extends JTable {
        public PathTable(PathTableModel model) {
            super(model);

            if (dirIcon == null) {
                initIcons();
            }
            // Rows are made tall enough for the directory icon. That is why the icons must exist
            // before this call.
            DialogUtil.adjustRowHeight(this, dirIcon.getIconHeight());
        }

        /**
         * When the rows are shorter than the viewport, the table stretches to fill it, so clicks
         * and popup triggers on the blank area below the last row still reach the table's mouse
         * listener.
         */
        public boolean getScrollableTracksViewportHeight() {
            return getPreferredSize().height < getParent().getHeight();
        }

        /**
         * Returns lock details only when the pointer is over the leading icon area, within the
         * icon width plus 2 units from the left edge. Rows without locks have no tooltip, and
         * multi-line lock text is converted for HTML display.
         */
        public String getToolTipText(MouseEvent e) {
            Point pt = e.getPoint();

            if (pt.x > fileIcon.getIconWidth() + AWTUtil.px(2)) {
                return null;
            }

            int row = rowAtPoint(pt);
            if (row < 0) {
                return null;
            }

            PathTableModel model = (PathTableModel) getModel();
            PropertyList file = model.getPropertyList(row);

            Lock[] locks = file.getLocks();
            if (locks == null || locks.length == 0) {
                return null;
            }

            // Drive.toString formats all locks on the entry. Newlines only display in a tooltip
            // when converted to HTML.
            String xlat = Drive.toString(locks);
            if (xlat.indexOf('\n') >= 0) {
                return DialogUtil.multiLineToHTML(xlat);
            }

            return xlat;
        }
    }

    /**
     * Keeps the current drive, the directory, and two views of its entries: allFiles (every child)
     * and displayedFiles (filtered by suffix and sorted). Row numbers always index into
     * displayedFiles. Every setter calls update(), which fires a data-changed event.
     */
    private static final class PathTableModel
        extends AbstractTableModel {
        /**
         * Both are null when the dialog is idle. setDrive keeps them consistent: no drive means no
         * directory.
         */
        private Drive drive;
        private String curDir;
        /**
         * Set from the directory's own entry during update(). It disables the writing actions in
         * the popup.
         */
        private boolean curDirIsReadOnly = false;
        /**
         * Both start as the shared empty array and never hold null after update(), so iteration is
         * always safe to do.
         */
        private PropertyList[] allFiles = PropertyList.NO_PROPERTY_LISTS;
        private PropertyList[] displayedFiles = PropertyList.NO_PROPERTY_LISTS;
        private FileFilter filter;
        /**
         * Lower-cased name endings that files must have to be shown. It is null when the filter is
         * not a FilterByExtension.
         */
        private String[] displayedSuffixes;

        public PathTableModel() {
        }

        /**
         * A null drive forces a null directory. A drive with no directory starts at the root "/".
         */
        public void setDrive(Drive drive, String curDir) {
            if (drive == null) {
                curDir = null;
            } else if (curDir == null) {
                curDir = "/";
            }

            this.drive = drive;
            this.curDir = curDir;
            update();
        }

        public Drive getDrive() {
            return drive;
        }

        /**
         * The path is stored as given and the listing reloaded. Callers pass paths taken from the
         * listing, the ancestor combo or PathUtil.
         */
        public void setDirectory(String dir) {
            this.curDir = dir;
            update();
        }

        public String getDirectory() {
            return curDir;
        }

        public boolean isReadOnlyDirectory() {
            return curDirIsReadOnly;
        }

        /**
         * Only a FilterByExtension narrows the listing, through its suffixes. Any other filter,
         * including AcceptAll or a caller's own filter, shows every entry, and its accept method
         * is not consulted here.
         */
        public void setFilter(FileFilter filter) {
            this.filter = filter;

            if (filter != null && filter instanceof FilterByExtension) {
                FilterByExtension f = (FilterByExtension) filter;
                displayedSuffixes = f.getFileNameSuffixes();
            } else {
                displayedSuffixes = null;
            }

            update();
        }

        public FileFilter getFilter() {
            return filter;
        }

        /**
         * Loads the listing with the flag set to true. The first returned entry is taken as the
         * directory itself: its read-only flag is recorded, and it is dropped from the list of
         * children. If that first entry is not a directory, or the call throws IOException, the
         * listing becomes empty. Suffix filtering and sorting follow, and listeners are notified
         * in every case.
         */
        public void update() {
            curDirIsReadOnly = false;

            if (drive != null && curDir != null) {
                allFiles = null;
                try {
                    allFiles = drive.getProperties(curDir,
                                                   Property.LONG_LISTING,
                                                   true);

                    if (allFiles != null && allFiles.length > 0) {
                        // For example, a result of [dir "/a", "/a/x.xml", "/a/sub"] records "/a"'s
                        // read-only flag and keeps only the two children.
                        if (allFiles[0].isDirectory()) {
                            curDirIsReadOnly = allFiles[0].isReadOnly();

                            if (allFiles.length > 1) {
                                allFiles = ArrayUtil.subArray(allFiles, 1);
                            } else {
                                allFiles = PropertyList.NO_PROPERTY_LISTS;
                            }
                        } else {
                            allFiles = null;
                        }
                    }
                } catch (IOException e) {
                    // Ignore.
                }
                if (allFiles == null) {
                    allFiles = PropertyList.NO_PROPERTY_LISTS;
                }

                displayedFiles = allFiles;

                // Directories are always kept so the user can still navigate. A file stays only if
                // its name ends with one of the suffixes.
                if (displayedSuffixes != null &&
                    displayedFiles.length > 0) {
                    ArrayList<PropertyList> list =
                        new ArrayList<PropertyList>();

                    /*
                     * Keep directories and the files whose name ends
                     * with one of the suffixes.
                     */
                    for (int i = 0; i < displayedFiles.length; ++i) {
                        PropertyList file = displayedFiles[i];
                        if (!file.isDirectory()) {
                            // Matching uses the lower-cased name, so "Report.XML" passes a ".xml"
                            // suffix. A suffix containing capital letters never matches.
                            String fileName = file.getName().toLowerCase();
                            for (String suffix : displayedSuffixes) {
                                if (fileName.endsWith(suffix)) {
                                    list.add(file);
                                    break;
                                }
                            }
                        } else {
                            list.add(file);
                        }
                    }

                    displayedFiles =
                        list.toArray(PropertyList.NO_PROPERTY_LISTS);
                }

                // Sorting gives the row order that getRow, getPropertyList(int) and the renderer
                // all rely on.
                if (displayedFiles.length > 1) {
                    Arrays.sort(displayedFiles, new PathComparator());
                }
            } else {
                allFiles = PropertyList.NO_PROPERTY_LISTS;
                displayedFiles = PropertyList.NO_PROPERTY_LISTS;
            }

            fireTableDataChanged();
        }

        /**
         * Searches allFiles, so entries hidden by the current filter are still found. Returns null
         * when the path is not in the current directory.
         */
        public PropertyList getPropertyList(String path) {
            for (PropertyList file : allFiles) {
                if (file.path.equals(path)) {
                    return file;
                }
            }

            return null;
        }

        /**
         * Expects a valid row of the displayed listing. Selection and rendering only supply such
         * rows.
         */
        public PropertyList getPropertyList(int row) {
            return displayedFiles[row];
        }

        /**
         * Returns the filtered, displayed entries, not allFiles.
         */
        public PropertyList[] getAllPropertyLists() {
            return displayedFiles;
        }

        /**
         * Linear search over the displayed rows by exact path. Returns -1 when the entry is
         * missing or filtered out.
         */
        public int getRow(String path) {
            for (int i = 0; i < displayedFiles.length; ++i) {
                if (displayedFiles[i].path.equals(path)) {
                    return i;
                }
            }

            return -1;
        }

        /*
         * AbstractTableModel
         */

        public static final int NAME_COL = 0;
        public static final int SIZE_COL = 1;
        public static final int LAST_MODIFIED_COL = 2;

        /**
         * Three columns, matching NAME_COL, SIZE_COL and LAST_MODIFIED_COL.
         */
        public int getColumnCount() {
            return 3;
        }

        public int getRowCount() {
            return displayedFiles.length;
        }

        /**
         * Returns the name for NAME_COL and for any unknown column, the formatted length for
         * SIZE_COL, and the formatted modification time for LAST_MODIFIED_COL. A negative length
         * or time is shown as an empty cell.
         */
        public Object getValueAt(int row, int col) {
            PropertyList file = displayedFiles[row];

            switch (col) {
            case SIZE_COL:
                long size = file.getLength();
                if (size < 0) {
                    return "";
                } else {
                    return SIZE_FORMAT.format(size);
                }
            case LAST_MODIFIED_COL:
                long l = file.getLastModified();
                if (l < 0) {
                    return "";
                } else {
                    return DATE_FORMAT.format(new Date(l));
                    // DATE_FORMAT is not synchronized.
                }
            }

            return file.getName();
        }

        /**
         * The integer format groups digits by the default locale. For example, 1234567 becomes
         * "1,234,567" in an English locale. Dates use a fixed year-month-day hour:minute pattern
         * with US symbols.
         */
        private static final NumberFormat SIZE_FORMAT =
            NumberFormat.getIntegerInstance();
        private static final DateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    }

    /**
     * Orders directories before files, then by name with case-sensitive String order, so "Zeta"
     * sorts before "alpha".
     */
    private static final class PathComparator
        implements Comparator<PropertyList> {
        public PathComparator() {
        }

        public int compare(PropertyList o1, PropertyList o2) {
            boolean f1;
            // Only the sign of the result matters to Arrays.sort. The extreme values just mean
            // "less" for a directory and "greater" for a file.
            if ((f1 = o1.isDirectory()) != o2.isDirectory()) {
                // Directories appear before files.
                return f1 ? Integer.MIN_VALUE : Integer.MAX_VALUE;
            }

            return o1.getName().compareTo(o2.getName());
        }
    }

    /*
     * Renders name,size,lastModified values differently.
     */

    private final class PathRenderer extends DefaultTableCellRenderer {
        /**
         * Set by selectPath. When true, file rows are drawn disabled because only directories can
         * be chosen.
         */
        public boolean dirMode;

        private Font normalFont;
        private Font boldItalicFont;
        private Font boldFont;

        /**
         * The icons are created here too in case this renderer exists before any PathTable. The
         * icon sits before the text with a 4-unit gap.
         */
        public PathRenderer() {
            if (dirIcon == null) {
                initIcons();
            }

            setIconTextGap(AWTUtil.px(4));
            setHorizontalTextPosition(SwingConstants.TRAILING);
        }

        /**
         * Styles each cell from its row's entry. Size and date cells are right-aligned with no
         * icon. Name cells get an icon chosen by kind and lock (shared or exclusive badge), and a
         * font set by clipboard state: bold italic for copied, bold and disabled for cut.
         */
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected,
                                                hasFocus, row, column);

            PathTableModel model = (PathTableModel) table.getModel();
            PropertyList file = model.getPropertyList(row);

            boolean isDir = file.isDirectory();
            // A row is enabled if it is a directory, or if files are being chosen.
            boolean enabled = (isDir || !dirMode);

            if (column > PathTableModel.NAME_COL) {
                setHorizontalAlignment(SwingConstants.TRAILING);
                setIcon(null);

                // The same renderer component paints every cell, so a bold font or a disabled
                // state set for a name cell would otherwise carry over into the size and date
                // cells.
                setFont(normalFont); // Important.

                setEnabled(enabled); // Important.
            } else {
                setHorizontalAlignment(SwingConstants.LEADING);

                Icon icon;

                if (isDir) {
                    Lock lock = file.getLock();
                    if (lock == null) {
                        icon = dirIcon;
                    } else if (lock.isShared()) {
                        icon = sharedLockDirIcon;
                    } else {
                        icon = exclusiveLockDirIcon;
                    }
                } else {
                    Lock lock = file.getLock();
                    if (lock == null) {
                        icon = fileIcon;
                    } else if (lock.isShared()) {
                        icon = sharedLockFileIcon;
                    } else {
                        icon = exclusiveLockFileIcon;
                    }
                }

                setIcon(icon);
                setDisabledIcon(icon);

                // The three fonts are derived once, from the font this component has the first
                // time it renders a name cell.
                if (normalFont == null) {
                    normalFont = getFont();
                    boldFont = AWTUtil.pxDeriveFont(normalFont, Font.BOLD, 0);
                    boldItalicFont = AWTUtil.pxDeriveFont(normalFont,
                                                          Font.BOLD | Font.ITALIC,
                                                          0);
                }

                Drive drive = model.getDrive();
                // Cut and copied entries are recognised by drive and entry, so an entry placed on
                // the clipboard from another drive is not styled here.
                if (fileClipboard.isCopied(drive, file)) {
                    setFont(boldItalicFont);
                } else if (fileClipboard.isCut(drive, file)) {
                    setFont(boldFont);
                    enabled = false;
                } else {
                    setFont(normalFont);
                }

                // A cut entry is drawn disabled even when its row would otherwise be enabled.
                setEnabled(enabled);
            }

            return this;
        }
    }
}
