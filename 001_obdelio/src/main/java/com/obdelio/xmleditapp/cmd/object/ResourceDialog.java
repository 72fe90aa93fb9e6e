package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AsyncImagePreview;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ImagePreview;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.dialog.PathChooserDialog;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/*
Display:
 -----------------------------------------------------------
| Source URL                               [x] Preview images |
| Base URL                                                  V|
| [                                                     ] [] |
| (o) Copy to (x) Reference as (o) Embed                    |
| Target URL                                                |
| [                                                     ] [] |
|                                                           |
|                                              [ ] [Cancel] |
 -----------------------------------------------------------
*/

public class ResourceDialog extends DialogBase {
    private String[] fileExtensions;

    // NORTHERN
    private JCheckBox previewToggle;

    // src combo updated each time the dialog is activated. The combo lists:
    //   <the-directory-of-the-url-that-was-selected-last>
    //   <dstDir>
    //   <home-dir>
    private JComboBox<String> srcCombo;
    private JButton srcBrowseButton;
    private JTextField srcField;

    // CENTER
    private ButtonGroup actionGroup;
    private JRadioButton copyToToggle;
    private JRadioButton referenceAsToggle;
    private JRadioButton embedToggle;

    private JLabel dstLabel;
    private JTextField dstField;
    private JButton dstBrowseButton;

    private HintLabel helpLabel;

    private URL dstBaseURL;
    private URL dstDirURL;

    private Preferences preferences;

    private Info result;

	////////////////////////////////////////////////////////////////////////
	// Internal classes
	////////////////////////////////////////////////////////////////////////

    public static final class Info {
        public URL srcURL;
        public String copyTo;
        public String referenceAs;
        public boolean embed;
        public URL dstURL;

        public String toString() {
            StringBuilder buffer = new StringBuilder("ResourceDialog.Info[");

            buffer.append("\n    srcURL=");
            buffer.append(srcURL != null && URLUtil.isDataURL(srcURL) ?
                          StringUtil.shortenText(srcURL.toExternalForm(), 40) :
                          srcURL);
            buffer.append("\n    copyTo=");
            buffer.append(copyTo);
            buffer.append("\n    referenceAs=");
            buffer.append(referenceAs);
            buffer.append("\n    embed=");
            buffer.append(embed);
            buffer.append("\n    dstURL=");
            buffer.append(dstURL != null && URLUtil.isDataURL(dstURL) ?
                          StringUtil.shortenText(dstURL.toExternalForm(), 40) :
                          dstURL);

            buffer.append("\n]");
            return buffer.toString();
        }
    }

    private static boolean preferToPreviewImages = true;

	////////////////////////////////////////////////////////////////////////
	// Construction
	////////////////////////////////////////////////////////////////////////

    public ResourceDialog(Component anchor) {
        super(anchor, "" /* title */, true /* modal */);
        initialize(anchor, 26);

        initGlassPane();
    }

    public void setFileExtensions(String[] fileExtensions) {
        if (fileExtensions != null && fileExtensions.length == 0) {
            fileExtensions = null;
        }
        this.fileExtensions = fileExtensions;
    }

    public String[] getFileExtensions() {
        return fileExtensions;
    }

    protected Component createForm() {
        // Form (-----
        JPanel form = new JPanel(new GridBagLayout());
        // -----)

        // NORTHERN (-----
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();

        String label = Msg.msg("RD.sourceURL");
        JLabel srcLabel = new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(srcLabel, label);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        panel.add(srcLabel, DialogUtil.px(constraints));

        Component glue = Box.createHorizontalGlue();
        ++constraints.gridx;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        panel.add(glue, DialogUtil.px(constraints));

        label = Msg.msg("RD.previewImages");
        previewToggle = new JCheckBox(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(previewToggle, label);
        {
            Font font = previewToggle.getFont();
            previewToggle.setFont(AWTUtil.pxDeriveFont(font, 0, -1));
        }
        ++constraints.gridx;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0;
        constraints.anchor = GridBagConstraints.EAST;
        panel.add(previewToggle, DialogUtil.px(constraints));

        // -----------------------------------------------------------------
        constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.insets.right = 5;
        constraints.anchor = GridBagConstraints.WEST;
        form.add(panel, DialogUtil.px(constraints));
        // -----)

        srcCombo = new JComboBox<String>();
        srcCombo.setEditable(true);
        srcCombo.setMaximumRowCount(5);

        {
            Font font = srcCombo.getFont().deriveFont(Font.PLAIN);
            srcCombo.setFont(font);
        }

        srcField = DialogUtil.getTextField(srcCombo);
        Border border = srcField.getBorder();

        srcCombo.setEditor(new SrcComboEditor());
        srcField = DialogUtil.getTextField(srcCombo);
        srcField.setBorder(border);
        srcField.setColumns(50);

        ++constraints.gridy;
        constraints.gridwidth = 1;
        constraints.insets.top = 1;
        constraints.insets.right = 0;
        form.add(srcCombo, DialogUtil.px(constraints));
        srcLabel.setLabelFor(srcField);

        IconResource icon = new IconResource
            (ResourceDialog.class, "browse.png");

        srcBrowseButton = new JButton(icon);
        srcBrowseButton.setDisabledIcon(icon);
        DialogUtil.setIconic(srcBrowseButton);

        String hint = Msg.msg("RD.browseToolTip");
        srcBrowseButton.setToolTipText(hint);
        srcBrowseButton.setActionCommand("browseSource");
        srcBrowseButton.addActionListener(this);

        ++constraints.gridx;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0;
        constraints.insets.left = 2;
        constraints.insets.right = 2;
        constraints.insets.right = 5;
        form.add(srcBrowseButton, DialogUtil.px(constraints));

        // CENTER (-----
        panel = new JPanel(DialogUtil.pxFlowLayout(FlowLayout.LEADING, 5, 0));

        constraints.gridx = 0;
        ++constraints.gridy;
        constraints.gridwidth = 2;
        constraints.insets.top = 20;
        constraints.insets.left = 5;
        form.add(panel, DialogUtil.px(constraints));

        actionGroup = new ButtonGroup();

        label = Msg.msg("RD.copyTo");
        copyToToggle = new JRadioButton(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(copyToToggle, label);
        copyToToggle.setActionCommand("updateDestination");
        copyToToggle.addActionListener(this);
        panel.add(copyToToggle);

        label = Msg.msg("RD.referenceAs");
        referenceAsToggle = new JRadioButton(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(referenceAsToggle, label);
        referenceAsToggle.setActionCommand("updateDestination");
        referenceAsToggle.addActionListener(this);
        panel.add(referenceAsToggle);

        label = Msg.msg("RD.embed");
        embedToggle = new JRadioButton(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(embedToggle, label);
        embedToggle.setActionCommand("updateDestination");
        embedToggle.addActionListener(this);
        panel.add(embedToggle);

        actionGroup.add(copyToToggle);
        actionGroup.add(referenceAsToggle);
        actionGroup.add(embedToggle);
        // -----)

        // SOUTHERN (-----
        label = Msg.msg("RD.destinationURL");
        dstLabel = new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(dstLabel, label);

        ++constraints.gridy;
        constraints.gridwidth = 2;
        constraints.insets.top = 20;
        form.add(dstLabel, DialogUtil.px(constraints));

        dstField = new JTextField(40);

        ++constraints.gridy;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.insets.right = 0;
        constraints.insets.top = 1;
        form.add(dstField, DialogUtil.px(constraints));
        dstLabel.setLabelFor(dstField);

        dstBrowseButton = new JButton(icon);
        dstBrowseButton.setDisabledIcon(icon);
        DialogUtil.setIconic(dstBrowseButton);

        dstBrowseButton.setToolTipText(hint);
        dstBrowseButton.setActionCommand("browseDestination");
        dstBrowseButton.addActionListener(this);

        ++constraints.gridx;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0;
        constraints.insets.left = 2;
        constraints.insets.right = 5;
        form.add(dstBrowseButton, DialogUtil.px(constraints));

        helpLabel = new HintLabel(Msg.msg("RD.isRelativeURL", ""));

        constraints.gridwidth = 2;
        constraints.gridx = 0;
        ++constraints.gridy;
        constraints.insets.left = 5;
        constraints.insets.bottom = 5;
        form.add(helpLabel, DialogUtil.px(constraints));
        // -----)

        return form;
    }

	////////////////////////////////////////////////////////////////////////
	// Editing.
	////////////////////////////////////////////////////////////////////////

    private static final class SrcComboEditor
        extends BasicComboBoxEditor.UIResource {

        protected JTextField createEditorComponent() {
            return new SrcTextField();
        }
    }

    // Displays "data:" URLs shortened and read-only, while still returning
    // the full text.
    private static final class SrcTextField extends JTextField {
        private String actualText;

        public SrcTextField() {
            // Cosmetics.
            super("", 20);
        }

        public String getText() {
            if (actualText != null) {
                return actualText;
            } else {
                return super.getText();
            }
        }

        public void setText(String s) {
            if (getText().equals(s)) {
                return;
            }

            boolean dataURL = s != null && s.startsWith("data:");

            if (dataURL) {
                actualText = s;
                super.setText(StringUtil.shortenText
                              (s, Math.max(getColumns()-1, 40)));
                setEnabled(false);
            } else {
                actualText = null;
                setEnabled(true);
                super.setText(s);
            }
        }
    }

    public Info getInfo(Info info,
                        URL dstBaseURL,
                        boolean isAttribute,
                        String contextName,
                        Preferences preferences) {
        if (info == null) {
            info = new Info();
        } else {
            info.dstURL = null;

            boolean dataURL = info.srcURL != null &&
                URLUtil.isDataURL(info.srcURL);

            if (!dataURL && !checkURL(info.srcURL, false)) {
                info.srcURL = null;
            }
            if (info.srcURL == null) {
                info.referenceAs = null;
                info.copyTo = null;
                info.embed = false;
            }
        }

        if (!checkURL(dstBaseURL, true)) {
            System.err.println("ResourceDialog.getInfo: "
                               + "INTERNAL ERROR: dstBaseURL=" + dstBaseURL);
            return null;
        }

        this.dstBaseURL = dstBaseURL;
        if (dstBaseURL.getPath().endsWith("/")) {
            dstDirURL = dstBaseURL;
        } else {
            dstDirURL = URLUtil.getParent(dstBaseURL);
        }

        if (preferences == null) {
            preferences = Preferences.getUserPreferences();
        }
        this.preferences = preferences;

        String title;
        String label;
        if (isAttribute) {
            title = Msg.msg("RD.editAttribute", contextName);
            label = Msg.msg("RD.destinationURL") +
                Msg.msg("RD.valueOfAttribute", contextName) + ":";
        } else {
            title = Msg.msg("RD.editElement", contextName);
            label = Msg.msg("RD.destinationURL") +
                Msg.msg("RD.valueOfElement", contextName) + ":";
        }

        setTitle(title);

        dstLabel.setText(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(dstLabel, label);

        helpLabel.setText(Msg.msg("RD.isRelativeURL",
                                  URLUtil.toDisplayForm(dstDirURL)));

        previewToggle.setSelected(preferToPreviewImages);

        updateSrcCombo();

        URL srcURL = info.srcURL;
        if (srcURL == null) {
            srcCombo.setSelectedIndex(0); // srcDir but do not edit srcField.

            try {
                // Sample URL in the first listed directory, used to choose
                // the default action below.
                srcURL = URLUtil.createURL
                    (srcCombo.getItemAt(0) + "any");
            } catch (MalformedURLException ignored) {
                ;
            }
        } else {
            srcField.setText(srcURL.toExternalForm());
        }

        if (info.copyTo == null &&
            info.referenceAs == null &&
            !info.embed) {

            if (srcURL != null) {
                if (URLUtil.isDataURL(srcURL)) {
                    embedToggle.setSelected(true);
                } else {
                    boolean copyToSelected = true;

                    String dstDir = dstDirURL.toExternalForm();
                    URL srcDir = URLUtil.getParent(srcURL);
                    if (srcDir != null &&
                        srcDir.toExternalForm().startsWith(dstDir)) {
                        copyToSelected = false;
                    }

                    if (copyToSelected) {
                        copyToToggle.setSelected(true);
                    } else {
                        referenceAsToggle.setSelected(true);
                    }
                }
            }

            updateDestination();
        } else {
            dstField.setText("");
            dstField.setEnabled(true);

            if (info.copyTo != null) {
                copyToToggle.setSelected(true);
                dstField.setText(info.copyTo);
            } else if (info.referenceAs != null) {
                referenceAsToggle.setSelected(true);
                dstField.setText(info.referenceAs);
            } else {
                embedToggle.setSelected(true);
                dstField.setEnabled(false);
            }
        }

        // ---------------------------------------------------------------
        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);

        if (srcField.isEnabled()) {
            srcField.requestFocus();
        } else {
            srcBrowseButton.requestFocus();
        }

        setVisible(true);

        preferToPreviewImages = previewToggle.isSelected();
        return result;
    }

    static boolean checkURL(URL url, boolean allowTrailingSlash) {
        if (url == null) {
            return false;
        }

        if (URLUtil.isDataURL(url)) {
            return false;
        }

        if (url.getRef() != null) {
            return false;
        }

        if (url.getQuery() != null) {
            return false;
        }

        String path = url.getPath();
        if (path == null) {
            return false;
        }

        path = path.trim();
        int len = path.length();

        if (len == 0) {
            return false;
        }

        if (!allowTrailingSlash && path.endsWith("/")) {
            return false;
        }

        return true;
    }

    private void updateSrcCombo() {
        DefaultComboBoxModel model =
            (DefaultComboBoxModel) srcCombo.getModel();

        // Remove this.lastSelected if this.lastSelected is not at zeroth
        // position. Put this.lastSelected at zeroth position.

        String last = null;

        URL lastSelectedURL = getLastSelectedURL();
        if (lastSelectedURL != null) {
            if (!lastSelectedURL.getPath().endsWith("/")) {
                lastSelectedURL = URLUtil.getParent(lastSelectedURL);
            }
            if (lastSelectedURL != null) {
                last = lastSelectedURL.toExternalForm();
            }
        }

        if (last != null) {
            int index = model.getIndexOf(last);
            if (index > 0) {
                model.removeElementAt(index);
                index = -1;
            }

            if (index < 0) {
                model.insertElementAt(last, 0);
            }
        }

        // Add this.dstDir if not already present.

        String dstDir = dstDirURL.toExternalForm();

        int index = model.getIndexOf(dstDir);
        if (index < 0) {
            model.addElement(dstDir);
        }

        // Add home directory if not already present.

        String home = null;

        File homeDir = SystemUtil.homeDir();
        if (homeDir != null) {
            URL url = FileUtil.fileToURL(homeDir);
            if (url != null) {
                home = url.toExternalForm();
            }
        }

        if (home != null && model.getIndexOf(home) < 0) {
            model.addElement(home);
        }

        model.setSelectedItem(null);
    }

    private static final String KEY_LAST_SELECTED = "lastSelectedURLForDocument";

    private URL getLastSelectedURL() {
        return preferences.getURLEntry(KEY_LAST_SELECTED, dstBaseURL, null);
    }

    private void setLastSelectedURL(URL url) {
        preferences.putURLEntry(KEY_LAST_SELECTED,
                                dstBaseURL,
                                url,
                                10);
    }

    public void browseSource() {
        URL u = doParseURL(srcField, null);
        if (u != null) {
            if (URLUtil.isDataURL(u)) {
                u = null;
                try {
                    u = URLUtil.createURL(srcCombo.getItemAt(0));
                } catch (Exception ignored) {
                    ; // nop
                }
                if (u == null) {
                    u = dstDirURL;
                }
            } else if (!checkURL(u, true)) {
                u = null;
            }
        }
        if (u == null) {
            DialogUtil.badField(srcField);
            return;
        }

        URL selected = browse(u, false, fileExtensions);
        if (selected == null) {
            return;
        }

        setLastSelectedURL(selected);
        updateSrcCombo();

        srcField.setText(selected.toExternalForm());
        updateDestination();
    }

    private static URL parseURL(JTextField textField,
                                URL baseURL,
                                boolean allowTrailingSlash) {
        URL url = doParseURL(textField, baseURL);
        if (url != null && !checkURL(url, allowTrailingSlash)) {
            url = null;
        }
        return url;
    }

    private static URL doParseURL(JTextField textField, URL baseURL) {
        URL url = null;

        String s = textField.getText();
        s = s.trim();

        if (s.length() == 0) {
            url = baseURL;
        } else {
            try {
                url = URLUtil.createURL(baseURL, s);
            } catch (MalformedURLException e) {
            }
        }

        return url;
    }

    public void browseDestination() {
        URL u = parseURL(dstField, dstDirURL, true);

        if (u == null) {
            DialogUtil.badField(dstField);
            return;
        }

        URL selected = browse(u, true, null);
        if (selected == null) {
            return;
        }

        String s;
        if (URLUtil.sameRoot(dstBaseURL, selected)) {
            s = URLUtil.getRawRelativePath(selected, dstBaseURL);
        } else {
            s = selected.toExternalForm();
        }
        dstField.setText(s);
    }

    private URL browse(URL url, boolean forSave, String[] fileExtensions) {
        URL selected = null;

        String baseName = null;

        if (forSave) {
            String path = url.getPath();
            if (path != null && !path.endsWith("/")) {
                baseName = URIComponent.getBaseName(path);
            }
        }

        String scheme = url.getProtocol();
        if ("file".equals(scheme)) {
            File initial = null;

            File dir = URLUtil.urlToFile(url);
            while (dir != null && !dir.isDirectory()) {
                dir = dir.getParentFile();
            }
            if (dir != null) {
                if (baseName != null) {
                    initial = new File(dir, baseName);
                } else {
                    initial = new File(dir, Msg.msg("untitled"));
                }
            }

            ChooseFileOptions options = new ChooseFileOptions();

            if (fileExtensions != null) {
                options.setActiveFilter(fileExtensions);
            }

            options.previewImages = previewToggle.isSelected();
            if (options.previewImages) {
                configureImagePreview();
            }

            File file;
            if (forSave) {
                options.allowOverwrite = true;

                file = ChooseFile.chooseSaveFile
                    (this, initial, options);
            } else {
                file = ChooseFile.chooseOpenFile
                    (this, initial, options);
            }

            if (file != null) {
                selected = FileUtil.fileToURL(file);
            }
        } else {
            JTextField textField = forSave ? dstField : srcField;

            URI uri = URLUtil.urlToURI(url);
            if (uri == null) {
                DialogUtil.badField(textField);
                return null;
            }

            if (!DriveFactories.isRegisteredProtocol(scheme)) {
                DialogUtil.badField(textField);
                return null;
            }

            Drive drive = null;
            String driveBaseDir = null;

            String message = null;

            waitCursor(true);
            try {
                Drives.clearCaches();

                String[] p = new String[1];
                drive = Drives.get(uri, p);

                driveBaseDir = p[0];
                while (driveBaseDir != null &&
                       !"/".equals(driveBaseDir) &&
                       !drive.isDirectory(driveBaseDir)) {
                    driveBaseDir = PathUtil.getParent(driveBaseDir);
                }

                if (driveBaseDir == null) {
                    driveBaseDir = "/";
                }
            } catch (IOException e) {
                message = ThrowableUtil.reason(e);
            } finally {
                waitCursor(false);
            }

            if (message != null) {
                DialogUtil.badField(textField);

                Alert.showError(this,
                                Msg.msg("RD.cannotConnectDrive", uri, message));

                if (drive != null) {
                    Drives.release(drive);
                }
                return null;
            }

            PathChooserDialog chooser = new PathChooserDialog(this);

            if (previewToggle.isSelected()) {
                configureImagePreview();

                AsyncImagePreview accessory = new AsyncImagePreview();
                chooser.setAccessory(accessory);
                accessory.setFileChooser(chooser);
            }

            FileFilter[] fileFilters = null;
            FilterByExtension initialFileFilter = null;

            if (fileExtensions != null) {
                initialFileFilter = new FilterByExtension(fileExtensions);
                fileFilters = new FileFilter[1];
                fileFilters[0] = initialFileFilter;
            }

            String selectedPath;
            if (forSave) {
                selectedPath = chooser.selectSaveFile
                    (drive,
                     driveBaseDir,
                     baseName,
                     fileFilters,
                     initialFileFilter);
            } else {
                selectedPath = chooser.selectOpenFile
                    (drive,
                     driveBaseDir,
                     fileFilters,
                     initialFileFilter);
            }

            if (selectedPath != null) {
                selected = PathUtil.toURL
                    (selectedPath, drive.getRootURI());
            }

            Drives.release(drive);
        }

        return selected;
    }

    private static void configureImagePreview() {
        ImagePreview.PreviewFactory previewFactory =
            ImagePreview.getPreviewFactory();

        if (previewFactory == null ||
            !(previewFactory instanceof PreviewFactoryImpl)) {

            ImagePreview.setPreviewFactory(new PreviewFactoryImpl());
        }
    }

    public void updateDestination() {
        dstField.setText("");
        dstField.setEnabled(true);

        URL u = parseURL(srcField, null, false);

	if (copyToToggle.isSelected()) {
            if (u != null) {
                String dstPath = URLUtil.getRawBaseName(u);
                dstField.setText(dstPath == null ? "" : dstPath);
            }
        } else if (referenceAsToggle.isSelected()) {
            if (u != null) {
                String s;
                if (URLUtil.sameRoot(dstBaseURL, u)) {
                    s = URLUtil.getRawRelativePath(u, dstBaseURL);
                } else {
                    s = u.toExternalForm();
                }
                dstField.setText(s);
            }
        } else {
            dstField.setEnabled(false);
        }
    }

    public void ok() {
        URL srcURL = doParseURL(srcField, null);
        if (srcURL == null) {
            DialogUtil.badField(srcField);
            return;
        }

        boolean dataURL = URLUtil.isDataURL(srcURL);

        if (!dataURL && !checkURL(srcURL, false)) {
            DialogUtil.badField(srcField);
            return;
        }

        result = new Info();
        result.srcURL = srcURL;

        String dstURLString = dstField.getText().trim();

        if (copyToToggle.isSelected()) {
            URL dstURL = null;

            if (dstURLString.length() == 0 ||
                (dstURL = parseURL(dstField, dstDirURL, false)) == null) {
                DialogUtil.badField(dstField);
                return;
            }

            if (!dataURL && dstURL.equals(srcURL)) {
                Alert.showError
                    (this,
                     Msg.msg("RD.cannotCopyResourceToItSelf",
                             URLUtil.toDisplayForm(dstURL)));

                DialogUtil.badField(dstField);
                return;
            }

            result.copyTo = dstURLString;
            result.dstURL = dstURL;
        } else if (referenceAsToggle.isSelected()) {
            if (dataURL) {
                Alert.showError
                    (this,
                     Msg.msg("RD.cannotReferenceAsDataURL"));

                referenceAsToggle.requestFocus();
                return;
            }

            URL dstURL = null;

            if (dstURLString.length() == 0 ||
                (dstURL = parseURL(dstField, dstDirURL, false)) == null) {
                DialogUtil.badField(dstField);
                return;
            }

            result.referenceAs = dstURLString;
            result.dstURL = dstURL;
        } else {
            result.embed = true;
            result.dstURL = null;
        }

        setVisible(false);
        dispose();
    }

    public void cancel() {
        result = null;
        setVisible(false);
        dispose();
    }
}
