/*
 * Builds and runs a preferences sheet that chooses where add-ons come from: a checkbox for
 * downloading from a user-edited list of add-on locations, and a checkbox for scanning a local
 * directory. createPane builds every control and must run before fillPane, focusPane or
 * validatePane use them. fillPane loads the stored choice, the location list and the directory
 * into the controls, and validatePane writes them back. Between those two calls the JList model is
 * the only copy of the location list, and each edit replaces the model through setListData.
 * initApp must supply the App before fillPane or resetServers run, because both read the command
 * environment from it.
 */
package com.obdelio.xmleditapp.desktop.addon;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.guiutil.PromptDialog;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppPreferencesSheet;
import com.obdelio.xmleditapp.edition.Edition;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class InstallAddonsOptions extends AppPreferencesSheet
{
    // Constructor
    //-------------------------------------------------------------

    public InstallAddonsOptions()
    {
        super("installAddons", Msg.msg("addon.title"));
    }

    // Section component
    //-------------------------------------------------------------

    private JCheckBox downloadToggle;
    /**
     * Holds the add-on location strings in display order; getServers reads them back out of its
     * model.
     */
    private JList<String> serverList;
    private JButton addServerButton;
    private JButton editServerButton;
    private JButton removeServerButton;
    private JButton resetServersButton;

    private JCheckBox scanDirToggle;
    private JTextField scanDirField;
    private JButton selectDirButton;

    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane = new PreferencesSheetPane(
	    DialogUtil.pxBorderLayout(0, 10));
	pane.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));

	// One listener serves every control and picks the handler by the action command string set on
	// each control below, so a new control needs a matching command here.
	ActionListener al = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    String cmd = ev.getActionCommand();

		    if ("toggleDownload".equals(cmd)) {
		        toggleDownload();
		    } else if ("addServer".equals(cmd)) {
		        addServer();
		    } else if ("editServer".equals(cmd)) {
		        editServer();
		    } else if ("removeServer".equals(cmd)) {
		        removeServer();
		    } else if ("resetServers".equals(cmd)) {
		        resetServers();
		    } else if ("toggleScanDir".equals(cmd)) {
		        toggleScanDir();
		    } else if ("selectScanDir".equals(cmd)) {
		        selectScanDir();
		    }
		}
	    };

	JPanel addonPanel = new JPanel(new GridBagLayout());
	addonPanel.setBorder(BorderFactory.createTitledBorder(
            Msg.msg("addon.repositories")));
	pane.add(addonPanel, BorderLayout.CENTER);

	// The same constraints object is reused for every component and each step changes only some
	// fields, so later components inherit earlier settings; for example, the top inset of 2 set
	// for the edit button also applies to the remove and reset buttons.
	GridBagConstraints g = new GridBagConstraints();
	g.insets.top = 5;
	g.insets.left = 5;
	g.anchor = GridBagConstraints.NORTHWEST;

	downloadToggle = new JCheckBox(Msg.msg("addon.download"));
	downloadToggle.setActionCommand("toggleDownload");
	downloadToggle.addActionListener(al);

	g.gridx = 0;
	g.gridy = 0;
	g.gridwidth = 2;
	g.insets.right = 5;
	addonPanel.add(downloadToggle, DialogUtil.px(g));

	Font smallFont = AWTUtil.pxDeriveFont(pane.getFont(), Font.PLAIN, -1);

	serverList = new JList<String>();
	serverList.setFont(smallFont);
	serverList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	// Swing sizes every cell from this 50-character prototype, so the list width does not depend
	// on the locations it currently shows.
	serverList.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
	serverList.setVisibleRowCount(7);

	serverList.addListSelectionListener(new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent ev) {
		    // While a selection is being dragged, events arrive with the adjusting flag set; only
		    // the final selection updates the buttons.
		    if (ev.getValueIsAdjusting()) {
		        // Ignore unnecessary events.
		        return;
		    }

		    // Edit and remove act on the selected row, so they are enabled only while a row is
		    // selected.
		    boolean enabled = (serverList.getSelectedIndex() >= 0);
		    editServerButton.setEnabled(enabled);
		    removeServerButton.setEnabled(enabled);
		}
	    });

	serverList.addMouseListener(new MouseAdapter() {
		public void mouseClicked(MouseEvent ev) {
		    if (ev.getClickCount() == 2) {
		        // locationToIndex returns -1 only for an empty list and otherwise the nearest row,
		        // and editServer then works on the current selection rather than on this index.
		        int index = serverList.locationToIndex(ev.getPoint());
			if (index >= 0) {
			    editServer();
			}
		    }
		}
	    });

	JScrollPane sp = DialogUtil.createScrollPane(serverList);

	g.gridy++;
	g.gridwidth = 1;
	// The list spans four grid rows (1 to 4) so that the add, edit, remove and reset buttons stack
	// beside it in column 1.
	g.gridheight = 4;
	g.fill = GridBagConstraints.HORIZONTAL;
	g.weightx = 1;
	g.insets.top = 1;
	// The 25-pixel left inset indents the list under its checkbox; the directory field and the
	// hint use the same indent.
	g.insets.left = 25;
	g.insets.right = 0;
	addonPanel.add(sp, DialogUtil.px(g));

	addServerButton = new JButton(Msg.msg("addon.addServer"));
	addServerButton.setActionCommand("addServer");
	addServerButton.addActionListener(al);

	g.gridx++;
	g.weightx = 0;
	g.gridheight = 1;
	g.insets.left = 2;
	g.insets.right = 5;
	addonPanel.add(addServerButton, DialogUtil.px(g));

	editServerButton = new JButton(Msg.msg("addon.editServer"));
	editServerButton.setActionCommand("editServer");
	editServerButton.addActionListener(al);

	g.gridy++;
	g.insets.top = 2;
	addonPanel.add(editServerButton, DialogUtil.px(g));

	removeServerButton = new JButton(Msg.msg("addon.removeServer"));
	removeServerButton.setActionCommand("removeServer");
	removeServerButton.addActionListener(al);

	g.gridy++;
	addonPanel.add(removeServerButton, DialogUtil.px(g));

	resetServersButton = new JButton(Msg.msg("addon.resetServer"));
	resetServersButton.setActionCommand("resetServers");
	resetServersButton.addActionListener(al);

	g.gridy++;
	addonPanel.add(resetServersButton, DialogUtil.px(g));

	scanDirToggle = new JCheckBox(Msg.msg("addon.scanDir"));
	scanDirToggle.setActionCommand("toggleScanDir");
	scanDirToggle.addActionListener(al);

	// Row 5 follows the reset button in row 4; the directory field goes in row 6 and the hint in
	// row 7.
	g.gridx = 0;
	g.gridy++;
	g.gridwidth = 2;
	g.fill = GridBagConstraints.NONE;
	g.insets.top = 10;
	g.insets.left = 5;
	g.anchor = GridBagConstraints.WEST;
	addonPanel.add(scanDirToggle, DialogUtil.px(g));

	scanDirField = new JTextField(40);
	scanDirField.setFont(smallFont);

	g.gridy++;
	g.gridwidth = 1;
	g.insets.top = 1;
	g.insets.left = 25;
	g.insets.right = 0;
	addonPanel.add(scanDirField, DialogUtil.px(g));

	IconResource browseIcon = new IconResource(InstallAddonsOptions.class,
            "browse.png");

	selectDirButton = new JButton(browseIcon);
        // Using the normal icon as the disabled icon keeps the icon unchanged when the directory
        // option is turned off.
        selectDirButton.setDisabledIcon(browseIcon);
	DialogUtil.setIconic(selectDirButton);
	selectDirButton.setToolTipText(Msg.msg("addon.selectScanDir"));
	selectDirButton.setActionCommand("selectScanDir");
	selectDirButton.addActionListener(al);

	g.gridx++;
	g.insets.top = 0;
	g.insets.left = 2;
	g.insets.right = 5;
	addonPanel.add(selectDirButton, DialogUtil.px(g));

	HintLabel hl = new HintLabel(Msg.msg("addon.scanDirHelp"));

	g.gridx = 0;
	g.gridy++;
	g.gridwidth = 2;
	g.insets.top = 1;
	g.insets.left = 25;
	g.insets.right = 5;
	g.insets.bottom = 5;
	addonPanel.add(hl, DialogUtil.px(g));

	return pane;
    }

    /**
     * Enables or disables the whole location group, then applies the selection rule again so that
     * edit and remove stay disabled when no row is selected.
     */
    private void toggleDownload()
    {
        boolean enabled = downloadToggle.isSelected();

	Component[] components = {
	    serverList, addServerButton, editServerButton,
	    removeServerButton, resetServersButton
	};

        for (int i = 0; i < components.length; ++i) {
	    components[i].setEnabled(enabled);
	}

	if (serverList.getSelectedIndex() < 0) {
	    editServerButton.setEnabled(false);
	    removeServerButton.setEnabled(false);
	}
    }

    private void addServer()
    {
        // The selected location, or null when nothing is selected, becomes the initial text of the
        // prompt; a null result means the dialog produced no value, and nothing changes.
        String location = chooseLocation(Msg.msg("addon.addServer"),
            serverList.getSelectedValue());

	if (location == null) {
	    return;
	}

	addServer(location);
    }

    private String chooseLocation(String title, String location)
    {
        LocationChooser lc = new LocationChooser(getPane());
	return lc.chooseLocation(title, location);
    }

    /**
     * Prompts for one location. checkValue depends on the two version strings that createHint
     * stores in its fields.
     */
    private static final class LocationChooser extends PromptDialog
    {
        private String xxeVersion1;
	private String xxeVersion2;

	public LocationChooser(Component parent)
	{
	    super(parent, false, false);
	}

	protected HintLabel createHint()
	{
	    // The dotted and underscored forms fill the two placeholders; for a version number of 8.1,
	    // xxeVersion1 is "8.1" and xxeVersion2 is "8_1".
	    xxeVersion1 = Edition.getVersionNumberNoLevel().toString();
	    xxeVersion2 = xxeVersion1.replace('.', '_');

	    return new HintLabel(
	        Msg.msg("addon.chooseLocation.aboutVars",
                                "${XXE.VERSION}", xxeVersion1,
                                "${XXE_VERSION}", xxeVersion2));
	}

	public String chooseLocation(String title, String location)
	{
	    String okText = DialogUtil.buttonLabel(title);
	    // Drops a trailing ellipsis from the title for the OK button, so "Add..." becomes "Add".
	    if (okText.endsWith("...")) {
	        okText = okText.substring(0, okText.length()-3);
	    }

	    if (location == null) {
	        // A null location from a list with no selection becomes an empty prompt field.
	        location = "";
	    }

	    return getValue(okText, Msg.msg("addon.chooseLocation.prompt"),
	        location, null, false);
	}

	/**
	 * Expands both placeholders only to test the result; when it passes, the unexpanded value is
	 * returned, so the stored location keeps its placeholders. A null return rejects the input.
	 */
	protected String checkValue(String value)
	{
	    String s = value;
	    if (s.indexOf("${XXE.VERSION}") >= 0) {
	        s = StringUtil.replaceAll(s, "${XXE.VERSION}", xxeVersion1);
	    }
	    if (s.indexOf("${XXE_VERSION}") >= 0) {
	        s = StringUtil.replaceAll(s, "${XXE_VERSION}", xxeVersion2);
	    }

	    URL url = null;
	    try {
	        // A malformed URL leaves url null, and the check below rejects it.
	        url = URLUtil.createURL(s);
	    } catch (MalformedURLException ex) {
	    }
	    if (url == null) {
	        return null;
	    }

	    String name = URLUtil.getBaseName(url);
	    // The name URLUtil.getBaseName returns for the URL must end in .xxe_addon; otherwise the
	    // value is rejected.
	    if (name == null || !name.endsWith(".xxe_addon")) {
	        return null;
	    }

	    return value;
	}
    }

    /**
     * A location already in the list is moved to the end instead of being added twice; for
     * example, adding b to [a, b, c] gives [a, c] and then [a, c, b], with row 2 selected.
     */
    private void addServer(String location)
    {
        int idx = indexOfServer(location);
	if (idx >= 0) {
	    // removeServer() takes care of updating the JList.
	    removeServer(idx);
	}

	String[] servers = getServers();
	String[] ss = new String[servers.length + 1];

	System.arraycopy(servers, 0, ss, 0, servers.length);
	ss[servers.length] = location;

	serverList.setListData(ss);
	serverList.ensureIndexIsVisible(ss.length-1);
	serverList.setSelectedIndex(ss.length-1);
    }

    private int indexOfServer(String location)
    {
        ListModel model = serverList.getModel();

	for (int i = 0, len = model.getSize(); i < len; ++i) {
	    // Matches stored strings exactly, so two spellings that expand to the same URL both stay
	    // in the list.
	    if (location.equals(model.getElementAt(i))) {
	        return i;
	    }
	}

	return -1;
    }

    private String[] getServers()
    {
        ListModel model = serverList.getModel();
	String[] ss = new String[model.getSize()];

	for (int i = 0; i < ss.length; ++i) {
	    // The cast holds because the model is filled only from String arrays through setListData.
	    ss[i] = (String) model.getElementAt(i);
	}

	return ss;
    }

    private void editServer()
    {
        int selectedIndex = serverList.getSelectedIndex();
	if (selectedIndex < 0) return;

        String location = chooseLocation(Msg.msg("addon.editServer"),
            serverList.getModel().getElementAt(selectedIndex));
	if (location == null) {
	    return;
	}

	String[] servers = getServers();
	// The edited location replaces the selected entry in place and stays selected in the same row.
	servers[selectedIndex] = location;

	serverList.setListData(servers);
	serverList.ensureIndexIsVisible(selectedIndex);
	serverList.setSelectedIndex(selectedIndex);
    }

    private void removeServer()
    {
        int selectedIndex = serverList.getSelectedIndex();
	if (selectedIndex >= 0) {
	    removeServer(selectedIndex);
	}
    }

    /**
     * Removal from [a, b, c] at index 1 copies a, then sets offset 2 and rem 1 and copies c,
     * giving [a, c]; an index outside the list changes nothing. Clearing the selection also
     * disables edit and remove through the selection listener.
     */
    private void removeServer(int index)
    {
        String[] servers = getServers();

        if (index >= 0 && index < servers.length) {
	    String[] ss = new String[servers.length - 1];
	    if (index > 0) {
	        System.arraycopy(servers, 0, ss, 0, index);
	    }

            int offset = index + 1;
	    int rem = servers.length - offset;
	    if (rem > 0) {
	        System.arraycopy(servers, offset, ss, index, rem);
	    }

	    serverList.setListData(ss);
	    serverList.clearSelection();
	}
    }

    private void resetServers()
    {
        // Replaces the whole list with the default locations for the App's command environment and
        // discards any user entries.
        String[] ss = InstallAddonsAction.getDefaultAddonLocations(
	    app.getCommandEnv());
	serverList.setListData(ss);
	serverList.clearSelection();
	serverList.ensureIndexIsVisible(0);
    }

    private void toggleScanDir()
    {
        boolean enabled = scanDirToggle.isSelected();

	Component[] components = { scanDirField, selectDirButton };

        for (int i = 0; i < components.length; ++i) {
	    components[i].setEnabled(enabled);
	}
    }

    private void selectScanDir()
    {
        // When checkDir accepts the field's text, that directory is where the chooser starts;
        // cancelling the chooser leaves the field as it was.
        File file = InstallAddonsAction.checkDir(scanDirField.getText());

	file = ChooseFile.chooseOpenDirectory(getPane(), file, null);
	if (file == null) return;

	scanDirField.setText(file.getPath());
    }

    // Preferences sheet
    //-------------------------------------------------------------

    private App app;

    public void focusPane()
    {
        downloadToggle.requestFocus();
    }

    public void fillPane(Preferences prefs)
    {
        // A missing or unrecognised addonSource value is treated as "servers", meaning download on
        // and scan off.
        String source = prefs.getString("addonSource", "servers");
	boolean download;
	boolean scanDir;

        if ("directory".equals(source)) {
	    download = false;
	    scanDir = true;
	} else if ("both".equals(source)) {
	    download = true;
	    scanDir = true;
	} else if ("none".equals(source)) {
	    download = false;
	    scanDir = false;
	} else {
	    download = true;
	    scanDir = false;
	}

	downloadToggle.setSelected(download);
	scanDirToggle.setSelected(scanDir);

	String[] ss = InstallAddonsAction.getAddonLocations(prefs,
            app.getCommandEnv());
	serverList.setListData(ss);
	serverList.clearSelection();
	serverList.ensureIndexIsVisible(0);

        File file = InstallAddonsAction.getAddonDir(prefs);
	if (file != null) {
	    scanDirField.setText(file.getPath());
	} else {
	    scanDirField.setText("");
	}

	// setSelected does not fire action events, so the enable state of both groups is applied here
	// by calling the toggle handlers directly.
	toggleDownload();
	toggleScanDir();
    }

    /**
     * Maps the two checkboxes back onto the four addonSource values that fillPane reads. It
     * returns false and moves focus to the offending control when a checked option has no usable
     * input.
     */
    public boolean validatePane(Preferences prefs)
    {
        String source;

        boolean download = downloadToggle.isSelected();
	boolean scanDir = scanDirToggle.isSelected();

        if (download) {
	    if (scanDir) {
	        source = "both";
	    } else {
	        source = "servers";
	    }
	} else {
	    if (scanDir) {
	        source = "directory";
	    } else {
	        source = "none";
	    }
	}

	prefs.putString("addonSource", source);

	String[] servers = getServers();
	// An empty list is accepted only when downloading is off; with download on, a beep and focus
	// on the add button ask for a location.
	if (servers.length == 0 && download) {
	    addServerButton.getToolkit().beep();
	    addServerButton.requestFocus();
	    return false;
	}
	prefs.putStrings("addonListURLs", servers);

	// The directory is checked even when scanning is off; in that case text that checkDir rejects
	// is stored as an empty string instead of failing validation.
	File file = InstallAddonsAction.checkDir(scanDirField.getText());
	if (file == null && scanDir) {
	    badField(scanDirField);
	    return false;
	}
	prefs.putString("addonDir", file != null ? file.getPath() : "");

	return true;
    }

    /**
     * Must be called before fillPane or resetServers, since both use app to get the command
     * environment.
     */
    public void initApp(App app)
    {
        this.app = app;
    }

    public App getApp()
    {
        return app;
    }
}
