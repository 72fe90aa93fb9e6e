package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.DriveFactory;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.PathUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * A dialog allowing to choose the URL of a local or remote file or
 * directory.
 *
 * <p>This dialog is also the entry point for opening/saving a file
 * from/to a virtual drive. If this is the case, a drive specific path chooser,
 * {@link PathChooserDialog}, will be used, instead of
 * {@link ChooseFile}.
 *
 * @see PathChooserDialog
 */
public class URLChooserDialog extends DialogBase
{
    private JLabel urlLabel;
    private JComboBox<String> urlCombo;
    private JButton newURLButton;
    private JPopupMenu newURLMenu;
    private JPanel accessoryPane;
    private JComponent accessory;
    private JPanel accessory2Pane;
    private JComponent accessory2;

    private URL defaultBrowseURL = null;
    private PathChooserDialog pathChooser = null;

    // Current state.
    // /////////////////////////////////////////////////////////////////////////

    /** true if we should choose a directory URL. */
    private boolean dirMode = false;
    /** true if we should choose a save URL. */
    private boolean saveMode = false;
    /** List of files that have been opened in this session. May be null. */
    private URL[] lastOpenedFiles = null;

    /** The URL that has been selected. */
    private URL selectedURL = null;

    // Constructors
    // /////////////////////////////////////////////////////////////////////////

    public URLChooserDialog(Component anchor)
    {
        this(anchor, false);
    }

    public URLChooserDialog(Component anchor, boolean expert)
    {
        // Default title. Will be replaced later.
        super(anchor, "", true);
        initialize(anchor, expert);
    }

    protected void initialize(Component anchor, boolean expert)
    {
        // DialogBase flags.
        int flags = 26;

        if (expert) {
            flags |= 0x40;
        }

        super.initialize(anchor, flags);

        initGlassPane();
    }

    protected Component createForm()
    {
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;

        // This pane spans the full width of the first row, above the URL label.
        accessory2Pane = new JPanel(new BorderLayout(0, 0));
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 4;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        form.add(accessory2Pane, DialogUtil.px(gbc));

        String s2 = Msg.msg("urlOfOpenFile"); // Default.
        urlLabel = new JLabel(DialogUtil.buttonLabel(s2));
        DialogUtil.setDisplayedMnemonic(urlLabel, s2);
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.insets.right = 0;
        form.add(urlLabel, DialogUtil.px(gbc));

        IconResource icon = new IconResource(URLChooserDialog.class,
            "menu.png");

        newURLButton = new JButton(icon);
        newURLButton.setDisabledIcon(icon);
        DialogUtil.setIconic(newURLButton);
        newURLButton.setToolTipText(Msg.msg("newURL"));
        newURLButton.addActionListener(this);
        newURLButton.setActionCommand("newURL");
        gbc.gridx++;
        gbc.insets.left = 5;
        form.add(newURLButton, DialogUtil.px(gbc));

        gbc.gridx++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        // The glue takes up the extra width, which pushes the browse button to the right edge.
        form.add(Box.createHorizontalGlue(), DialogUtil.px(gbc));

        icon = new IconResource(URLChooserDialog.class, "browse.png");
        JButton browseButton = new JButton(icon);
        browseButton.setDisabledIcon(icon);
        DialogUtil.setIconic(browseButton);
        browseButton.setToolTipText(Msg.msg("browseFiles"));
        browseButton.addActionListener(this);
        browseButton.setActionCommand("browseFiles");
        gbc.gridx++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.insets.right = 5;
        form.add(browseButton, DialogUtil.px(gbc));

        urlCombo = new JComboBox<String>();
        urlCombo.setEditable(true);
        urlCombo.setMaximumRowCount(10);
        Font font = urlCombo.getFont();
        font = font.deriveFont(Font.PLAIN);
        urlCombo.setFont(font);

        // This is the editable combo box's own text field. Pressing Enter in it fires "select".
        JTextField field = getURLField();
        field.setColumns(60);
        field.addActionListener(this);
        field.setActionCommand("select");

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 4;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets.top = 2;
        gbc.insets.left = 5;
        form.add(urlCombo, DialogUtil.px(gbc));

        // The label's mnemonic moves focus to the text field, not to the combo box.
        urlLabel.setLabelFor(field);

        accessoryPane = new JPanel(new BorderLayout(0, 0));
        gbc.gridy++;
        gbc.insets.top = 5;
        gbc.insets.bottom = 5;
        form.add(accessoryPane, DialogUtil.px(gbc));

        // Must run after newURLButton exists, since the menu takes its font from that button.
        initNewURL(newURLButton, field);

        return form;
    }

    /**
     * Replaces the previous accessory. Passing null just removes it.
     */
    public void setAccessory(JComponent comp)
    {
        if (accessory != null) {
            accessoryPane.removeAll();
        }

        if (comp != null) {
            accessoryPane.add(comp, BorderLayout.CENTER);
        }

        accessory = comp;
    }

    public JComponent getAccessory()
    {
        return accessory;
    }

    /**
     * Same as setAccessory(), but for the pane above the URL label.
     */
    public void setAccessory2(JComponent comp)
    {
        if (accessory2 != null) {
            accessory2Pane.removeAll();
        }

        if (comp != null) {
            accessory2Pane.add(comp, BorderLayout.CENTER);
        }

        accessory2 = comp;
    }

    public JComponent getAccessory2()
    {
        return accessory2;
    }

    private void initNewURL(JButton invoker, JTextField field)
    {
        newURLMenu = new JPopupMenu();

        Font font = invoker.getFont();
        font = new Font("Monospaced", Font.PLAIN, font.getSize());

        boolean first = true;
        // Separators go between the groups of different factories, never before the first group.
        for (DriveFactory factory : DriveFactories.getAll()) {
            if (!first) {
                newURLMenu.addSeparator();
            } else {
                first = false;
            }

            for (String uriTemplate: getURITemplates(factory)) {
                addMenuItem(newURLMenu, uriTemplate, font);
            }
        }
    }

    private static final String[] getURITemplates(DriveFactory factory)
    {
        String[] uriTemplates = factory.getURITemplates();

        if (uriTemplates == null) {
            uriTemplates = factory.getProtocols().clone();
            for (int i = 0; i < uriTemplates.length; ++i) {
                String protocol = uriTemplates[i];
                String uriTemplate;
 
                if ("file".equals(protocol)) {
                    uriTemplate = protocol + ":/"; // Not //.
                } else {
                    uriTemplate = protocol + "://";
                }

                uriTemplates[i] = uriTemplate;
            }
        }

        return uriTemplates;
    }

    private void addMenuItem(JPopupMenu menu, String uriTemplate, Font font)
    {
        JMenuItem item = menu.add(new AbstractAction() {
                public void actionPerformed(ActionEvent ev) {
                    setNewURL(uriTemplate);
                }
            });
        item.setFont(font);
        // The anonymous action has no name, so the item text is set explicitly after the item is
        // created.
        item.setText(uriTemplate);
    }

    private void setNewURL(String uriTemplate)
    {
        JTextField field = getURLField();
        field.setText(uriTemplate);

        // "://" is tried before ":/" because every "://" also contains ":/". Testing i > 0 ignores
        // a separator found at index 0.
        int i = uriTemplate.indexOf("://");
        if (i > 0) {
            i += 3;
        } else {
            i = uriTemplate.indexOf(":/"); // Not //.
            if (i > 0) {
                i += 2;
            }
        }

        int end = uriTemplate.length();
        if (i < 0) {
            i = end;
        }

        // Set the caret first, then move it, so the selection runs from i to end.
        field.setCaretPosition(i);
        field.moveCaretPosition(end);
        field.requestFocus();
    }

    private JTextField getURLField()
    {
        return DialogUtil.getTextField(urlCombo);
    }

    // selectXXX() methods
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Choose a local/remote open file. {@link #selectOpenFile(URL,URL[])
     * selectOpenFile}(parent(defaultURL), null) equivalence.
     *
     * @param defaultURL
     *    Default URL. May be null.
     *
     * @return The chosen URL. null if this dialog was cancelled.
     */
    public URL selectOpenFile(URL defaultURL)
    {
        // The default URL's parent directory becomes the start point. The URL itself is not kept.
        URL parent = null;
        if (defaultURL != null) {
            parent = URLUtil.getParent(defaultURL);
        }

        return selectOpenFile(parent, null);
    }

    /**
     * Choose a local/remote save file. {@link #selectSaveFile(URL,String,URL[])
     * selectSaveFile}(parent(defaultURL), baseName(defaultURL), null)
     * equivalence.
     *
     * @param defaultURL
     *    Default URL. Its baseName is used to provide the name of the
     *    saved file. May be null.
     *
     * @return The chosen URL. null if this dialog was cancelled.
     */
    public URL selectSaveFile(URL defaultURL)
    {
        if (defaultURL != null) {
            // Preserve escaped characters.
            String baseName = URLUtil.getRawBaseName(defaultURL);
            // An empty base name, e.g. from a URL ending with "/", is treated as no name.
            if (baseName != null && baseName.length() == 0) {
                baseName = null;
            }

            return selectSaveFile(URLUtil.getParent(defaultURL), baseName,
                null);
        } else {
            return selectSaveFile(null, null, null);
        }
    }

    /**
     * Choose a local/remote open directory. {@link
     * #selectOpenDirectory(URL,URL[]) selectOpenDirectory}(parent(defaultURL),
     * null) equivalence.
     *
     * @param defaultURL
     *    Default URL. May be null.
     *
     * @return The chosen URL. null if this dialog was cancelled.
     */
    public URL selectOpenDirectory(URL defaultURL)
    {
        URL parent = null;
        if (defaultURL != null) {
            parent = URLUtil.getParent(defaultURL);
        }

        return selectOpenDirectory(parent, null);
    }

    /**
     * Choose a local/remote save directory. {@link
     * #selectSaveDirectory(URL,String,URL[]) selectSaveDirectory}(
     * parent(defaultURL), baseName(defaultURL), null) equivalence.
     *
     * @param defaultURL
     *    Default URL. Its baseName is used to provide the name of the
     *    saved directory. May be null.
     *
     * @return The chosen URL. null if this dialog was cancelled.
     */
    public URL selectSaveDirectory(URL defaultURL)
    {
        if (defaultURL != null) {
            // Preserve escaped characters.
            String baseName = URLUtil.getRawBaseName(defaultURL);
            // An empty base name is treated as no name, as in selectSaveFile().
            if (baseName != null && baseName.length() == 0) {
                baseName = null;
            }

            return selectSaveDirectory(URLUtil.getParent(defaultURL), baseName,
                null);
        } else {
            return selectSaveDirectory(null, null, null);
        }
    }

    /**
     * Choose a local/remote open file. The file should already exist.
     *
     * @param defaultURL
     *    Directory in which to start choosing a file. May be null.
     *
     * @param lastOpenedFiles
     *    List of files that have been opened in this session. May be null.
     *    These files determine the filters shown in the file
     *    chooser.
     *
     * @return The chosen URL. null if this dialog was cancelled.
     */
    public URL selectOpenFile(URL defaultURL, URL[] lastOpenedFiles)
    {
        return selectURL(null, false, false, defaultURL, null, lastOpenedFiles);
    }

    /**
     * Choose a local/remote save file. The file need not exist.
     *
     * @param defaultDir
     *    Directory in which to start choosing a file. May be null.
     *
     * @param defaultBaseName
     *    Default file name. May be null.
     *
     * @param lastOpenedFiles
     *    List of files that have been opened in this session. May be null.
     *    These files determine the filters shown in the file
     *    chooser.
     *
     * @return The chosen URL. null if this dialog was cancelled.
     */
    public URL selectSaveFile(URL defaultDir, String defaultBaseName,
        URL[] lastOpenedFiles)
    {
        return selectURL(null, false, true, defaultDir, defaultBaseName,
            lastOpenedFiles);
    }

    /**
     * Choose a local/remote open directory. The directory should already exist.
     *
     * @param defaultURL
     *    Directory in which to start choosing a file. May be null.
     *
     * @param openedFiles
     *    List of files that have been opened in this session. May be null.
     *    These files are listed in the URL combo box.
     *
     * @return The chosen URL. null if this dialog was cancelled.
     */
    public URL selectOpenDirectory(URL defaultURL, URL[] openedFiles)
    {
        return selectURL(null, true, false, defaultURL, null, openedFiles);
    }

    /**
     * Choose a local/remote save directory. The directory need not exist.
     *
     * @param defaultDir
     *    Directory in which to start choosing a file. May be null.
     *
     * @param defaultBaseName
     *    Default directory name. May be null.
     *
     * @param lastOpenedFiles
     *    List of files that have been opened in this session. May be null.
     *    These files are listed in the URL combo box.
     *
     * @return The chosen URL. null if this dialog was cancelled.
     */
    public URL selectSaveDirectory(URL defaultDir, String defaultBaseName,
        URL[] lastOpenedFiles)
    {
        return selectURL(null, true, true, defaultDir, defaultBaseName,
            lastOpenedFiles);
    }

    public URL selectURL(String title, boolean dirMode, boolean saveMode,
        URL defaultURL, String defaultBaseName, URL[] openedFiles)
    {
        // The modes are stored in fields because browseFiles() and ok(), which run while the
        // dialog is open, read them.
        this.dirMode = dirMode;
        this.saveMode = saveMode;

        if (title == null) {
            title = ChooseFile.getChooserTitle(dirMode, saveMode);
        }
        setTitle(title);

        String s2;

        if (dirMode) {
            if (saveMode) {
                s2 = Msg.msg("urlOfSaveDirectory");
            } else {
                s2 = Msg.msg("urlOfOpenDirectory");
            }
        } else {
            if (saveMode) {
                s2 = Msg.msg("urlOfSaveFile");
            } else {
                s2 = Msg.msg("urlOfOpenFile");
            }
        }
        urlLabel.setText(DialogUtil.buttonLabel(s2));
        DialogUtil.setDisplayedMnemonic(urlLabel, s2);
        urlLabel.setLabelFor(getURLField());

        // Kept so that browseFiles() can build its extension filters from these files.
        lastOpenedFiles = openedFiles;

        String[] urls;
        if (openedFiles != null && openedFiles.length > 0) {
            urls = new String[openedFiles.length];
            for (int i = 0; i < urls.length; ++i) {
                urls[i] = openedFiles[i].toExternalForm();
            }
        } else {
            urls = StringUtil.EMPTY_LIST;
        }

        // A new model replaces the entries left over from any earlier call.
        DefaultComboBoxModel<String> model =
            new DefaultComboBoxModel<String>(urls);
        urlCombo.setModel(model);

        // The base name is appended to the external form as is. This assumes defaultURL ends with
        // "/", e.g. "file:/home/x/" + "doc.xml". The base name stays escaped so that the result is
        // still a valid URL.
        String defaultUrl = "";
        if (defaultURL != null) {
            defaultUrl = defaultURL.toExternalForm();
            if (defaultBaseName != null) {
                defaultUrl += defaultBaseName;
            }
        }
        urlCombo.setSelectedItem(defaultUrl);

        getRootPane().setDefaultButton(dialogButtons[0]); // "ok".

        pack();

        setLocationRelativeTo(dialogAnchor);

        getURLField().requestFocus();

        // Queued so that it runs after the modal dialog has been shown. Code placed after
        // setVisible(true) would only run once the dialog has closed.
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    toFront();
                }
            }
        );

        // The dialog is modal (see the constructor), so this call blocks until ok() or cancel()
        // hides it. After that, selectedURL holds the result.
        setVisible(true);

        return selectedURL;
    }

    // click actions
    // /////////////////////////////////////////////////////////////////////////

    public void newURL()
    {
        DialogUtil.showMenu(newURLMenu, newURLButton);
    }

    public void browseFiles()
    {
        // An empty field makes browsing start in the home directory. The result is null when the
        // text is malformed or no home directory is known.
        URL defaultURL = getSelectedURL(defaultBrowseURL());
        if (defaultURL == null) {
            DialogUtil.badField(getURLField());
            return;
        }

        String protocol = defaultURL.getProtocol();
        if (!DriveFactories.isRegisteredProtocol(protocol)) {
            StringBuilder buf = new StringBuilder();
            String[] protocols = DriveFactories.getRegisteredProtocols();

            // Builds the list of supported schemes for the error message. Each item after the
            // first is preceded by ", ", except items 5, 11, 17 and so on, which are preceded by
            // ",\n". So the first line holds 5 items and each later line holds 6.
            for (int i = 0; i < protocols.length; ++i) {
                protocol = protocols[i];

                if (i > 0) {
                    buf.append(',');
                    buf.append(i % 6 == 5 ? '\n' : ' ');
                }

                buf.append(protocol);

                if ("file".equals(protocol)) {
                    buf.append(":/"); // Not //.
                } else {
                    buf.append("://");
                }
            }

            DialogUtil.badField(getURLField());
            Alert.showError(this, Msg.msg("unsupportedBrowseURL",
                    buf.toString()));
            return;
        }

        String selectedBaseName = null;
        ArrayList<FilterByExtension> filters = null;
        FilterByExtension activeFilter = null;

        // Filters are only built when choosing a file, never a directory.
        if (!dirMode) {
            filters = new ArrayList<FilterByExtension>();

            // Build the filter list. Remove duplicates.
            if (lastOpenedFiles != null) {
                for (int i = 0; i < lastOpenedFiles.length; ++i) {
                    FilterByExtension filter = FilterByExtension.create(
                        lastOpenedFiles[i]);

                    // Duplicate filters are skipped. Among the session files, the first one with a
                    // usable extension provides the active filter.
                    if (filter != null && !filters.contains(filter)) {
                        filters.add(filter);

                        if (activeFilter == null) {
                            activeFilter = filter;
                        }
                    }
                }
            }

            if (defaultURL != null) {
                FilterByExtension filter = FilterByExtension.create(defaultURL);

                if (filter != null && !filters.contains(filter)) {
                    filters.add(filter);
                }

                // The default URL's filter replaces the active filter, even when it is null.
                activeFilter = filter;
            }

            // Always offer an XML filter.
            FilterByExtension filter = new FilterByExtension("xml");
            if (!filters.contains(filter)) {
                filters.add(filter);
            }

            // Only save mode preselects a filter. In open mode the chooser starts with no active
            // filter.
            if (!saveMode) {
                activeFilter = null;
            }

            // defaultURL cannot be null here, since browseFiles() returned earlier when it was.
            // The base name is prefilled only when the path does not end with "/".
            if (!dirMode && saveMode) {
                String path = defaultURL.getPath();

                if (path != null && !path.endsWith("/")) {
                    selectedBaseName = URIComponent.getBaseName(path);
                }
            }
        }

        File file = URLUtil.urlToFile(defaultURL);
        if (file != null) {
            // Local file: use ChooseFile.

            ChooseFileOptions cfo = new ChooseFileOptions();
            cfo.allowOverwrite = true;

            String s2 = DialogUtil.buttonLabel(Msg.msg("browseFiles"));
            // The dialog title reuses the button label, minus a trailing "..." if there is one.
            if (s2.endsWith("...")) {
                s2 = s2.substring(0, s2.length() - 3);
            }
            cfo.title = s2;

            if (!dirMode && filters != null && filters.size() > 0) {
               cfo.filterList = filters;
               cfo.activeFilter = activeFilter;
            }

            File defaultFile = null;

            // Walks up to the nearest existing directory. If no ancestor exists, defaultFile stays
            // null and the chooser gets no start point.
            while (file != null && !file.isDirectory()) {
                file = file.getParentFile();
            }
            if (file != null) {
                // Without a base name from the field, the start file is named with the "untitled"
                // message.
                defaultFile = new File(file, (selectedBaseName == null) ?
                    Msg.msg("untitled") : selectedBaseName);
            }

            File selFile = null;

            if (dirMode) {
                if (saveMode) {
                    selFile = ChooseFile.chooseSaveDirectory(this,
                        defaultFile, cfo);
                } else {
                    selFile = ChooseFile.chooseOpenDirectory(this,
                        defaultFile, cfo);
                }
            } else {
                if (saveMode) {
                    selFile = ChooseFile.chooseSaveFile(this,
                        defaultFile, cfo);
                } else {
                    selFile = ChooseFile.chooseOpenFile(this,
                        defaultFile, cfo);
                }
            }

            // A null result means the chooser was cancelled, so the field keeps its text.
            if (selFile != null) {
                URL url = FileUtil.fileToURL(selFile);
                urlCombo.setSelectedItem(url.toExternalForm());
            }
        } else {
            // Use PathChooserDialog.

            URI uri = URLUtil.urlToURI(defaultURL);

            if (uri == null) {
                DialogUtil.badField(getURLField());
                return;
            }

            Drive drive = null;
            String path = null;

            // Connecting can take a while. Show a wait cursor.
            String exception = null;

            // The wait cursor is restored in the finally block, so it is reset even when
            // connecting throws.
            waitCursor(true);
            try {
                // Caches are cleared first so that browsing sees the drive's current contents.
                Drives.clearCaches();

                // One-element array used as an out parameter: Drives.get() stores the path part of
                // the URI in it.
                String[] result = new String[1];
                drive = Drives.get(uri, result);
                path = result[0];

                // If path isn't a directory then pick the nearest ancestor
                // directory that does exist...
                while (path != null && !"/".equals(path) &&
                       !drive.isDirectory(path))
                {
                    path = PathUtil.getParent(path);
                }
                // A path that walks up to null is treated as the drive root.
                if (path == null) {
                    path = "/";
                }
            } catch (IOException e) {
                // Only IOException is reported to the user. The drive is still released below if
                // it was obtained before the failure.
                exception = ThrowableUtil.reason(e);
            } finally {
                waitCursor(false);
            }

            if (exception != null) {
                DialogUtil.badField(getURLField());
                Alert.showError(this, Msg.msg("cannotConnectDrive", uri,
                        exception));
            } else {
                FileFilter[] fileFilters = null;

                if (filters != null && filters.size() > 0) {
                    fileFilters = new FileFilter[filters.size()];
                    filters.toArray(fileFilters);
                }

                // The path chooser is created on first use and then reused.
                if (pathChooser == null) {
                    pathChooser = new PathChooserDialog(this);
                }

                path = pathChooser.selectPath(drive, path, selectedBaseName,
                    dirMode, saveMode, fileFilters, activeFilter);

                if (path != null) {
                    URL url = PathUtil.toURL(path, drive.getRootURI());
                    urlCombo.setSelectedItem(url.toExternalForm());
                }
            }

            // Released on success and on failure alike, whenever a drive was obtained.
            if (drive != null) {
                Drives.release(drive);
            }
        }

        getURLField().requestFocus();
    }

    /** Used in browseFiles(). */
    private URL defaultBrowseURL()
    {
        // The home directory URL is cached once found. If there is no home directory, the lookup
        // is tried again on the next call.
        if (defaultBrowseURL == null) {
            File dir = SystemUtil.homeDir();
            if (dir != null) {
                defaultBrowseURL = FileUtil.fileToURL(dir);
            }
        }

        return defaultBrowseURL;
    }

    /**
     * Parses the field text. The trimmed text is written back into the combo box. Empty text
     * returns defaultURL, and malformed text returns null.
     */
    private URL getSelectedURL(URL defaultURL)
    {
        String selectedURL = getURLField().getText();
        selectedURL = selectedURL.trim();
        urlCombo.setSelectedItem(selectedURL);

        if (selectedURL.length() == 0) {
            return defaultURL;
        }

        URL url = null;

        try {
            url = URLUtil.createURL(selectedURL);
        } catch (MalformedURLException e) {
        }

        String path;
        // An empty path is treated as the root path. "file:" becomes "file:/", and the corrected
        // text is also shown in the field.
        if (url != null && ((path = url.getPath()) == null || path.length()== 0)){
            // Treat an empty path as the root path, e.g. "file:" as "file:/".

            selectedURL += "/";
            urlCombo.setSelectedItem(selectedURL);

            try {
                url = URLUtil.createURL(selectedURL);
            } catch (MalformedURLException e) {
            }
        }

        // On Windows, normalize file URLs.

        if (SystemUtil.IS_WINDOWS && url != null && URLUtil.isFileURL(url)) {
            // On Windows, a file URL is rewritten through File and back, and the normalized form
            // replaces the field text.
            File file = URLUtil.urlToFile(url);
            if (file != null) {
                url = FileUtil.fileToURL(file);
                urlCombo.setSelectedItem(url.toExternalForm());
            }
        }

        return url;
    }

    public void select()
    {
        // While the popup list is open, Enter only picks a list entry and does not close the
        // dialog.
        if (urlCombo.isPopupVisible()) {
            return;
        }

        ok();
    }

    public void ok()
    {
        // An empty or malformed field marks the field as bad and keeps the dialog open.
        selectedURL = getSelectedURL(null);
        if (selectedURL == null) {
            DialogUtil.badField(getURLField());
            return;
        }

        // Note: selectedURL.getPath() never returns null.

        if (dirMode) {
            if (!selectedURL.getPath().endsWith("/")) {
                try {
                    String s

                        = selectedURL.toExternalForm() + "/";

                    selectedURL = URLUtil.newURL(s);
                } catch(MalformedURLException e) {
                    // If adding "/" fails, the dialog stays open with no URL selected and the
                    // field is not marked as bad.
                    selectedURL = null;
                    return;
                }
            }
        } else {
            // In file mode, a path ending with "/" names a directory and is rejected.
            if (selectedURL.getPath().endsWith("/")) {
                selectedURL = null;
                DialogUtil.badField(getURLField());
                return;
            }
        }

        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        // Cancelling makes the select methods return null.
        selectedURL = null;
        setVisible(false);
        dispose();
    }
}
