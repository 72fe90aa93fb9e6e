package com.obdelio.xmleditapp.desktop.browse;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.guiutil.TabbedSplitPane;
import com.obdelio.guiutil.URIListDataFlavor;
import com.obdelio.guiutil.URIListTransferable;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.helperapps.InternalHelper;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StoppableThread;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmleditapp.base.MIMETypes;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppPane;
import com.obdelio.xmleditapp.desktop.AppPart;
import com.obdelio.xmleditapp.desktop.CopyTemplate;
import com.obdelio.xmleditapp.desktop.EditDocumentService;
import com.obdelio.xmleditapp.desktop.HookStatus;
import com.obdelio.xmleditapp.desktop.OpenedDocument;
import com.obdelio.xmleditapp.desktop.OpenedDocumentHook;
import com.obdelio.xmleditapp.desktop.file.NewAction;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.FileInfo;
import com.obdelio.xmleditapp.vdrive.Lock;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.Property;
import com.obdelio.xmleditapp.vdrive.PropertyList;
import com.obdelio.xmleditapp.vdrive.dialog.BadgedIcon;
import com.obdelio.xmleditapp.vdrive.dialog.FileClipboard;
import com.obdelio.xmleditapp.vdrive.dialog.FileManager;
import com.obdelio.xmleditapp.vdrive.dialog.RightAlignedRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

/**
 * The pane is its own action and mouse listener, so actionPerformed can tell toolbar buttons,
 * popup items and key bindings apart only by their action command strings.
 */
final class BrowseFilesPane
extends JPanel implements AppPane, OpenedDocumentHook, FileClipboard.Listener, 
			   ActionListener, MouseListener
{
    /**
     * Obtained from Drives.get in the constructor and set to null by destroyApp after
     * Drives.release; updateFileItem(URL) and the renderer treat null as "pane destroyed".
     */
    private Drive drive;
    // Derived from Drive.getCapabilities().
    private boolean driveCanListRevisions;

    /**
     * Path inside drive, never null after the constructor; every FileItem resolves its full path
     * against this field at call time.
     */
    private String currentFolder;
    /**
     * Set from the folder's own property list in setCurrentFolder; the popup menu uses it to
     * enable or disable new, paste, cut, rename and delete.
     */
    private boolean currentFolderIsReadOnly;

    /**
     * Rebuilt as a new array by setCurrentFolder and sorted in place by sortActionBy; the list
     * model is always built from it, so a selected list index is also an index into this array.
     */
    private FileItem[] fileItems;
    /**
     * Current sort order; a split pane copies it, and the sort menu uses it to preselect its radio
     * item.
     */
    private SortFileItemsBy sortFileItemsBy;

    /**
     * Chosen once in the constructor from the drive's read-only capability and the URL scheme,
     * then returned unchanged by getIcon.
     */
    private Icon icon;
    /**
     * Supplied by initTab; updateForm relays out its tab pane, and split and search place their
     * new tabs next to it.
     */
    private BrowseFilesTab tab;

    private App app;
    private String id;
    /**
     * Set in initApp; the FileItem constructor needs it for every file, although not for folders,
     * so file items can only be built after initApp.
     */
    private MIMETypes mimeTypes;
    /**
     * Created in initApp as a subclass that routes wait-cursor and status messages to the app; all
     * create, rename, delete, lock and transfer dialogs go through it.
     */
    private FileManager fileManager;
    /**
     * Built lazily by getPopupMenu; showPopupMenu addresses its items by position, so the two
     * methods must keep the same item order.
     */
    private JPopupMenu popupMenu;

    /**
     * The four images are loaded in initForm before the cell renderer is created, because that
     * renderer immediately builds a placeholder FileItem whose icon is fileIcon.
     */
    private IconResource directoryIcon;
    private IconResource fileIcon;
    private Image sharedLockImage;
    private Image exclusiveLockImage;

    /**
     * Folder history for back and forward; initApp seeds it with the starting folder at index 0.
     */
    private ArrayList<String> navigationStack;
    // Points the navigationStack entry corresponding to currentFolder. 
    private int navigationTop;

    /**
     * Key of a document property holding the location a document had before Save As;
     * savingDocumentAs stores it, and updateFileItem2 or creatingDocument removes it.
     */
    private static final String DOC_URL_BEFORE_SAVE_AS_PROP = 
	"DOC_URL_BEFORE_SAVE_AS";

    /**
     * A non-null empty result from the drop parsers: canImport still accepts the drag, because it
     * only tests for null, while importData rejects it because the length is 0.
     */
    private static final URI[] NO_URIS = new URI[0];

    // Flags of FileItem.kind, derived from contentType.
    private static final int XML_DOCUMENT_ITEM = 1 << 0;
    /**
     * The four flags are combined in the byte FileItem.kind, so each must fit in its low eight
     * bits.
     */
    private static final int IMAGE_ITEM = 1 << 1;
    private static final int DISPLAYABLE_ITEM = 1 << 2;
    private static final int ZIP_ARCHIVE_ITEM = 1 << 3;

    public BrowseFilesPane(URL folderURL) throws IOException
    {
	// Clears the drive caches first, so the isDirectory checks below see the current state of the
	// drive.
	Drives.clearCaches();

	// A one-element array serves as an out parameter that receives the path of folderURL inside
	// the returned drive.
	String path[] = new String[1];
	drive = Drives.get(folderURL, path);
	currentFolder = path[0];

	// Walks up until a directory is found, so a URL that names a file opens its folder; for
	// example, if "/a/b/doc.xml" is a file, the pane starts in "/a/b".
	while (currentFolder != null && !"/".equals(currentFolder) &&
	       !drive.isDirectory(currentFolder)) {

	    currentFolder = PathUtil.getParent(currentFolder);
	}

	// If the walk ran off the top, for example because getParent returned null, the pane falls
	// back to the drive root.
	if (currentFolder == null) {
	    currentFolder = "/";
	}

	// One capability bit selects the read-only folder icon below; the other decides whether the
	// popup menu gets a list-revisions item, a choice fixed once the menu is built.
	int capabilities = drive.getCapabilities();
	boolean isReadOnly = ((capabilities & 0x400) != 0);
	driveCanListRevisions = ((capabilities & 0x200) != 0);

	String resource;

	// Read-only takes precedence over the URL kind; otherwise a local file URL gets the plain
	// folder icon and any other URL gets the network icon.
	if (isReadOnly) {
	    resource = "readOnlyFolder.png";
	} else if (URLUtil.isFileURL(folderURL)) {
	    resource = "folder.png";
	} else {
	    resource = "networkFolder.png";
	}

	icon = new IconResource(BrowseFilesPane.class, resource);

	// These placeholders stand only until the first setCurrentFolder, which initApp schedules
	// through its deferred refreshAction.
	currentFolderIsReadOnly = false; // Initial value.
	fileItems = new FileItem[0]; // Ditto.
	sortFileItemsBy = SortFileItemsBy.nameAZ; // Ditto.

	initForm();
    }

    /**
     * Must be called before split or search is used, since both hand this.tab to app.addTab or
     * query it.
     */
    void initTab(BrowseFilesTab tab)
    {
	this.tab = tab;
    }

    /**
     * The back and forward accelerator texts are kept because updateForm rebuilds those two
     * tooltips on every folder change and needs them again.
     */
    private JToolBar		toolBar;
    private JButton		backButton;
    private String		backAccel;
    private JButton		forwardButton;
    private String		forwardAccel;
    private JButton		parentButton;
    private JButton		splitButton;
    private JButton		searchButton;
    private JToggleButton	previewButton;
    private JButton		sortButton;
    private JButton		refreshButton;
    private JComboBox<String> 	ancestorCombo;

    // ------------------------------------------------------------------------
    // Initialization
    // ------------------------------------------------------------------------

    private void initForm()
    {
        // Three rows share one constraints object: the toolbar, the ancestor combo, then the
        // scrolled file list, which spans two columns and takes all extra space; values set for
        // one row carry over to the next unless reassigned.
        GridBagLayout layout = new GridBagLayout();
	setLayout(layout);
	GridBagConstraints c = new GridBagConstraints();
	c.insets.top = 2;
	c.insets.left = 2;
	c.insets.right = 2;

	toolBar = new JToolBar();
	c.gridx = 0; c.gridy = 0;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1;
	layout.setConstraints(toolBar, DialogUtil.px(c));
	add(toolBar);

        // Each button gets its icon and tooltip from configureButton, and its action command
        // matches a branch of actionPerformed; the key codes passed here only shape the tooltip,
        // since the real bindings are made in registerKeyBoardActions.
        backButton = new JButton();
        backAccel = configureButton(backButton, "back", KeyEvent.VK_LEFT,
				    KeyEvent.ALT_DOWN_MASK);
        backButton.setActionCommand("back");
        backButton.addActionListener(this);
	toolBar.add(backButton);

        forwardButton = new JButton();
        forwardAccel = configureButton(forwardButton, "forward", 
				       KeyEvent.VK_RIGHT, KeyEvent.ALT_DOWN_MASK);
        forwardButton.setActionCommand("forward");
        forwardButton.addActionListener(this);
	toolBar.add(forwardButton);

        parentButton = new JButton();
        configureButton(parentButton, "parent", KeyEvent.VK_UP,
			KeyEvent.ALT_DOWN_MASK);
        parentButton.setActionCommand("parent");
        parentButton.addActionListener(this);
	toolBar.add(parentButton);
	toolBar.addSeparator();

        splitButton = new JButton();
        configureButton(splitButton, "split", KeyEvent.VK_F2, 0);
        splitButton.setActionCommand("split");
        splitButton.addActionListener(this);
	toolBar.add(splitButton);

        searchButton = new JButton();
        configureButton(searchButton, "search", KeyEvent.VK_F3, 0);
        searchButton.setActionCommand("search");
        searchButton.addActionListener(this);
	toolBar.add(searchButton);
	toolBar.addSeparator();

        previewButton = new JToggleButton();
        configureButton(previewButton, "preview", KeyEvent.VK_F4, 0);
        previewButton.setActionCommand("preview");
        previewButton.addActionListener(this);
	toolBar.add(previewButton);

        sortButton = new JButton();
        // Key code 0 means no accelerator text, so the sort tooltip gets a null argument; sort
        // also has no keyboard binding.
        configureButton(sortButton, "sort", 0, 0);
        sortButton.setActionCommand("sort");
        sortButton.addActionListener(this);
	toolBar.add(sortButton);
	toolBar.addSeparator();

        refreshButton = new JButton();
        configureButton(refreshButton, "refresh", KeyEvent.VK_F5, 0);
        refreshButton.setActionCommand("refresh");
        refreshButton.addActionListener(this);
	toolBar.add(refreshButton);

	DialogUtil.configureToolBar(toolBar);

	// This font is set on the file list before the renderer is created, because FileItemRenderer
	// takes fileList.getFont() as its normal font and derives its italic and bold fonts from it.
	Font font = AWTUtil.pxDeriveFont(UIManager.getFont("List.font"),
					 Font.PLAIN, -1);

	ancestorCombo = new JComboBox<String>();
	ancestorCombo.setFont(font);
	ancestorCombo.setRenderer(new RightAlignedRenderer());
	ancestorCombo.setActionCommand("ancestor");
	// ancestorAction ignores a selection equal to currentFolder, so the combo only navigates when
	// the user picks a different ancestor.
	ancestorCombo.addActionListener(this);

	c.gridy++;
	c.insets.right = 0;
	layout.setConstraints(ancestorCombo, DialogUtil.px(c));
	add(ancestorCombo);

	// The renderer constructed below builds a placeholder item and measures its icon, so these
	// images must exist before setCellRenderer runs.
	if (directoryIcon == null) {
	    directoryIcon = new IconResource(BrowseFilesPane.class, 
					     "directory.png");
	    fileIcon = new IconResource(BrowseFilesPane.class, "file.png");
	    sharedLockImage = ImageResource.get(BrowseFilesPane.class, 
						"sharedLock.png");
	    exclusiveLockImage = ImageResource.get(BrowseFilesPane.class, 
						   "exclusiveLock.png");
	}

	fileList = new FileList();
	fileList.setFont(font);
	// Several items can be selected at once; cut, copy, delete and drag use all of them, while
	// open, rename, lock and revisions use only one.
	fileList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	fileList.setCellRenderer(new FileItemRenderer());
	fileList.addMouseListener(this);
	fileList.setDragEnabled(true);
	// ON_OR_INSERT lets a drop land either on a folder item or between items; importData uses
	// isInsert to tell the two apart.
	fileList.setDropMode(DropMode.ON_OR_INSERT);
	fileList.setTransferHandler(new FileTransferHandler());

	JScrollPane scroller = DialogUtil.createScrollPane(fileList);

	c.gridx = 0; c.gridy++; c.gridwidth = 2;
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1; c.weighty = 1;
	c.insets.left = 2; c.insets.bottom = 2;
	layout.setConstraints(scroller, DialogUtil.px(c));
	add(scroller);

	// Runs after fileList exists, because half of the bindings are registered on the list itself.
	registerKeyBoardActions();
    }

    /**
     * Returns the accelerator text shown in tooltips, for example "Alt+Left" or "Alt-Left"
     * (depending on what getModifiersExText returns) for VK_LEFT with ALT_DOWN_MASK, and "F5" for
     * VK_F5 with no modifiers; it returns null when keyCode is 0.
     */
    private String configureButton(AbstractButton button, String id, 
				   int keyCode, int modifiers)
    {
	String accel = null;

	// The icon resource name is the id plus "Action.png", for example "refreshAction.png"; the
	// same icon is also used for the disabled state.
	IconResource icon = new IconResource(BrowseFilesPane.class,
					     id + "Action.png");
	button.setIcon(icon);
	button.setDisabledIcon(icon);

	if (keyCode != 0) {
	    String modifierText;
	    if (modifiers != 0) {
		modifierText = KeyEvent.getModifiersExText(modifiers) + "-";
	    } else {
		modifierText = "";
	    }

	    accel = (modifierText + KeyEvent.getKeyText(keyCode));
	}

	// The tooltip message key is "BFP." + id + "ToolTip", formatted with the accelerator text as
	// its argument.
	String key = "BFP." + id + "ToolTip";
	button.setToolTipText(Msg.msg(key, accel));

	return accel;
    }

    private void registerKeyBoardActions()
    {
	// These ones are registered at the level of this JPanel
	int condition = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;

	// Bindings on the panel fire whenever focus is anywhere inside the pane, for example in the
	// ancestor combo as well as the list.
	registerKeyboardAction(this, "back", 
			       KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 
						      KeyEvent.ALT_DOWN_MASK),
			       condition);
	registerKeyboardAction(this, "forward", 
			       KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 
						      KeyEvent.ALT_DOWN_MASK),
			       condition);
	registerKeyboardAction(this, "parent", 
			       KeyStroke.getKeyStroke(KeyEvent.VK_UP, 
						      KeyEvent.ALT_DOWN_MASK),
			       condition);
	registerKeyboardAction(this, "split", 
			       KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), 
			       condition);
	registerKeyboardAction(this, "search", 
			       KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), 
			       condition);
	// F4 sends "togglePreview" rather than "preview": a key press does not change the toggle
	// button's state, so togglePreviewAction flips it before running previewAction.
	registerKeyboardAction(this, "togglePreview", 
			       KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), 
			       condition);
	registerKeyboardAction(this, "refresh", 
			       KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), 
			       condition);

	// These ones are registered at the level of fileList.
	fileList.registerKeyboardAction(this, "open", 
					KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
					JComponent.WHEN_FOCUSED);
	fileList.registerKeyboardAction(this, "openDocumentReadOnly",
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
			    KeyEvent.SHIFT_DOWN_MASK),
					JComponent.WHEN_FOCUSED);
	
	// The clipboard and select-all shortcuts use Meta on macOS and Ctrl elsewhere.
	int modifier = (SystemUtil.IS_MAC_OS ? KeyEvent.META_DOWN_MASK :
				KeyEvent.CTRL_DOWN_MASK);
	fileList.registerKeyboardAction(this, "selectAllAction",
				KeyStroke.getKeyStroke(KeyEvent.VK_A, modifier),
					JComponent.WHEN_FOCUSED);
	fileList.registerKeyboardAction(this, "copyAction",
				KeyStroke.getKeyStroke(KeyEvent.VK_C, modifier),
					JComponent.WHEN_FOCUSED);
	fileList.registerKeyboardAction(this, "cutAction",
				KeyStroke.getKeyStroke(KeyEvent.VK_X, modifier),
					JComponent.WHEN_FOCUSED);
	fileList.registerKeyboardAction(this, "pasteAction", 
				KeyStroke.getKeyStroke(KeyEvent.VK_V, modifier),
					JComponent.WHEN_FOCUSED);
	// Both Backspace and Delete trigger deleteAction.
	fileList.registerKeyboardAction(this, "deleteAction", 
				KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0),
					JComponent.WHEN_FOCUSED);
	fileList.registerKeyboardAction(this, "deleteAction", 
				KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
					JComponent.WHEN_FOCUSED);
    }

    public Drive getDrive()
    {
	return this.drive;
    }

    public String getCurrentFolder()
    {
	return this.currentFolder;
    }

    public URL getCurrentFolderURL()
    {
	// The true argument builds a folder URL; split and the document hooks compare this URL with
	// other panes' folders and with documents' parent URLs.
	return PathUtil.toURL(currentFolder, true, drive.getRootURI());
    }

    public void focusPane()
    {
	fileList.requestFocus();
    }

    // ------------------------------------------------------------------------
    // 
    // ------------------------------------------------------------------------

    public void refreshPane()
    {
	// The public refresh also clears the drive caches, unlike the internal refreshAction() that
	// follows each file operation.
	this.refreshAction(true);
    }

    // ------------------------------------------------------------------------
    // 
    // ------------------------------------------------------------------------

    private FileList fileList;

    private final class FileList extends JList<FileItem> {
	public FileList()
	{
	    // Turn on setToolTipText() support.
	    setToolTipText("");
	}

	/**
	 * Over the icon area, that is left of the icon width plus the name gap, the tooltip gives the
	 * item kind, the MIME type and any locks; elsewhere it gives the quoted path and, for files,
	 * the size, date and read-only state.
	 */
	public String getToolTipText(MouseEvent event)
	{
	    Point p = event.getPoint();
	    // locationToIndex returns the closest cell, or -1 for an empty list; the index is still
	    // checked against fileItems before use.
	    int index = fileList.locationToIndex(p);

	    String toolTip = null;

	    if (index >= 0 && index < fileItems.length) {
		FileItem item = fileItems[index];

		StringBuilder buf = new StringBuilder(); 
	    
		if (p.x < item.icon.getIconWidth() + ITEM_NAME_GAP) {
		    if (item.isDirectory) {
			buf.append(Msg.msg("BFP.folder"));
		    } else {
			String mimeType = item.contentType;
			if (mimeType == null) {
			    buf.append(Msg.msg("BFP.file"));
			} else {
			    buf.append(Msg.msg("BFP.file2", mimeType));
			}
		    }

		    if (item.locks != null && item.locks.length > 0) {
			buf.append('\n');
			buf.append(Drive.toString(item.locks));
		    }
		} else {
		    buf.append('"');
		    buf.append(item.getPath());
		    buf.append('"');

		    if (item.isDirectory == false) {
			// A negative length means the size is unknown, so no size line is added.
			if (item.length >= 0) {
			    buf.append('\n');
			    buf.append(FileUtil.formatFileSize(item.length));
			}

			if (item.lastModified != null) {
			    buf.append('\n');
			    // The date is formatted in medium style for the default locale.
			    buf.append(DateFormat.getDateTimeInstance(
			    			    DateFormat.MEDIUM, 
					            DateFormat.MEDIUM).format(item.lastModified));
			}
		    }

		    if (item.isReadOnly()) {
			buf.append('\n');
			buf.append(Msg.msg("BFP.readOnly"));
		    }
		}

		if (buf.length() > 0) {
		    toolTip = buf.toString();

		    // Swing tooltips do not break plain text at newlines, so multi-line text is converted
		    // to HTML.
		    if (toolTip.indexOf('\n') >= 0) {
			toolTip = DialogUtil.multiLineToHTML(toolTip);
		    }
		}
	    }

	    return toolTip;
	}
    }

    public void mouseClicked(MouseEvent event)
    {
	// A double click opens the item under the pointer in AUTO mode, even if a different item is
	// selected.
	if (event.getClickCount() == 2) {
	    Point p = event.getPoint();
	    int index = fileList.locationToIndex(p);

	    if (index >= 0 && index < fileItems.length) {
		openFileItem(fileItems[index], OpenMode.AUTO);
	    }
	}
    }

    public void mousePressed(MouseEvent event)
    {
	// Both press and release are passed on because the popup trigger happens on press on some
	// platforms and on release on others.
	showPopupMenu(event);
    }

    public void mouseReleased(MouseEvent event)
    {
	showPopupMenu(event);
    }

    public void mouseEntered(MouseEvent event)
    {}

    public void mouseExited(MouseEvent event)
    {}

    private void showPopupMenu(MouseEvent event)
    {
	// Items are enabled by position: i walks the menu components in the order getPopupMenu added
	// them, skipping each separator, so inserting or moving a menu item needs the same change in
	// both methods.
	if (event.isPopupTrigger()) {
	    Point p = event.getPoint();
	    // A right click on an unselected item first replaces the selection with that item, while a
	    // click on an already selected item keeps the whole selection.
	    int[] selectedIndices = getSelectedIndices(p);
	    boolean oneSelection = (selectedIndices != null &&
				    selectedIndices.length == 1);

	    FileItem fileItem = null;
	    boolean isXMLText = false;
	    boolean isZipArchive = false;

	    // fileItem stays null unless exactly one valid item is selected, so open, read-only open,
	    // containing folder, zip and revisions are enabled only for a single item.
	    if (oneSelection) {
		if (selectedIndices[0] >= 0 && 
		    selectedIndices[0] < fileItems.length) {

		    fileItem = fileItems[selectedIndices[0]];

		    isXMLText = fileItem.isXMLText();
		    isZipArchive = fileItem.isZipArchive();
		}
	    }

	    // The new-folder, new-document and paste items and the modifying operations depend on
	    // whether the current folder itself is writable, not the selected items.
	    boolean modifiable = !currentFolderIsReadOnly;

	    JPopupMenu menu = getPopupMenu();
	    int i = 0;

	    ((JMenuItem) menu.getComponent(i++)).setEnabled(oneSelection);
	    ((JMenuItem) menu.getComponent(i++)).setEnabled(isXMLText);

            // Separator
            ++i;

	    boolean canOpenContainingFolder = false;

	    // The containing-folder helper is asked about the item's drive URL only when there is a
	    // single selection.
	    if (fileItem != null) {
		canOpenContainingFolder = HelperApplications.canOpenContainingFolder(PathUtil.toURL(fileItem.getPath(), drive.getRootURI()));
	    }

	    ((JMenuItem) menu.getComponent(i++)).setEnabled(canOpenContainingFolder);

            // Separator
            ++i;

	    ((JMenuItem) menu.getComponent(i++)).setEnabled(isZipArchive);

            // Separator
            ++i;

	    ((JMenuItem) menu.getComponent(i++)).setEnabled(modifiable);
	    ((JMenuItem) menu.getComponent(i++)).setEnabled(modifiable);

            // Separator
            ++i;

	    // Lock and unlock enabling and text are left to fileManager, which receives null when
	    // there is not exactly one selected item.
	    JMenuItem item = (JMenuItem) menu.getComponent(i++);
	    fileManager.configureLockButton(item, drive, fileItem);
	    item = (JMenuItem) menu.getComponent(i++);
	    fileManager.configureUnlockButton(item, drive, fileItem);

            // Separator
            ++i;

	    ((JMenuItem) menu.getComponent(i++)).setEnabled(modifiable && selectedIndices != null);
	    ((JMenuItem) menu.getComponent(i++)).setEnabled(selectedIndices != null);
	    ((JMenuItem) menu.getComponent(i++)).setEnabled(!FileClipboard.getShared().isEmpty() && modifiable);

            // Separator
            ++i;

	    ((JMenuItem) menu.getComponent(i++)).setEnabled(modifiable && oneSelection);
	    ((JMenuItem) menu.getComponent(i++)).setEnabled(modifiable && selectedIndices != null);

            // This item exists only when the flag was set at construction; the menu is built once,
            // and the flag is assigned only in the constructor, so the two stay consistent.
            if (driveCanListRevisions) {
		// Separator
		++i;

		((JMenuItem) menu.getComponent(i++)).setEnabled(fileItem != null && !fileItem.isDirectory());
	    }

	    menu.show(fileList, p.x, p.y);
	}
    }

    private int[] getSelectedIndices(Point p)
    {
	// Returns null rather than an empty array when nothing is selected, which callers treat as "no
	// selection".
	int[] selectedIndices = fileList.getSelectedIndices();
	if (selectedIndices != null && selectedIndices.length == 0) {
	    selectedIndices = null;
	}

	int index = fileList.locationToIndex(p);

	boolean select = true;

	if (selectedIndices != null) {
	    for (int anIndex : selectedIndices) {
		if (anIndex == index) {
		    // p is located on top of a selected item.
		    select = false;
		    break;
		}
	    }
	}

	// Selection {2, 5} with a right click on 5 stays {2, 5}; a click on 7 becomes {7}; a click on
	// blank space below the last item selects the last item, because locationToIndex returns the
	// closest cell.
	if (select && index >= 0 && index < fileItems.length) {
	    // Quench any previous selection.
	    fileList.setSelectedIndex(index);
	    selectedIndices = new int[] {index};
	}

	return selectedIndices;
    }

    private JPopupMenu getPopupMenu()
    {
        // The menu is built once per pane; its item order is what showPopupMenu relies on.
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();
	    JMenuItem item;

	    // -----------------------------------------------------------------------
            item = popupMenu.add(Msg.msg("BFP.openAction"));
            item.addActionListener(this);
            item.setActionCommand("open");

            item = popupMenu.add(Msg.msg("BFP.openDocumentReadOnlyAction"));
            item.addActionListener(this);
            item.setActionCommand("openDocumentReadOnly");
            popupMenu.addSeparator();
	    
            item = popupMenu.add(Msg.msg("BFP.openContainingFolderAction"));
            IconResource openContainingFolder = new IconResource(BrowseFilesPane.class, "openContainingFolderAction.png");
            item.setIcon(openContainingFolder);
            item.setDisabledIcon(openContainingFolder);
            item.addActionListener(this);
            item.setActionCommand("openContainingFolder");

            popupMenu.addSeparator();

            item = popupMenu.add(Msg.msg("BFP.browseZipAction"));
            IconResource browseZip = new IconResource(BrowseFilesPane.class, "browseZipAction.png");
            item.setIcon(browseZip);
            item.setDisabledIcon(browseZip);
            item.addActionListener(this);
            item.setActionCommand("browseZip");

	    // ---------------------------------------------------------------------
            popupMenu.addSeparator();
	    // Items built by addMenuItem take their text and icon from FileManager and use their id,
	    // such as "newFolderAction", as the action command.
	    addMenuItem(popupMenu, "newFolderAction");
	    addMenuItem(popupMenu, "newDocumentAction");

	    // ---------------------------------------------------------------------
            popupMenu.addSeparator();
	    addMenuItem(popupMenu, "lockAction");
	    addMenuItem(popupMenu, "unlockAction");

	    // ---------------------------------------------------------------------
            popupMenu.addSeparator();
	    addMenuItem(popupMenu, "cutAction");
	    addMenuItem(popupMenu, "copyAction");
	    addMenuItem(popupMenu, "pasteAction");

	    // ---------------------------------------------------------------------
            popupMenu.addSeparator();
	    addMenuItem(popupMenu, "renameAction");
	    addMenuItem(popupMenu, "deleteAction");

            if (driveCanListRevisions) {
		// -------------------------------------------------------------------
		popupMenu.addSeparator();

		item = popupMenu.add(Msg.msg("BFP.listRevisionsAction"));
		item.addActionListener(this);
		item.setActionCommand("listRevisions");
	    }
        }

        return popupMenu;
    }

    private JMenuItem addMenuItem(JPopupMenu menu, String id)
    {
	// The action command equals the id, for example "cutAction", which is the exact string
	// actionPerformed compares against.
	JMenuItem item = menu.add(FileManager.getText(id));
	IconResource icon = FileManager.getIcon(id);
	item.setIcon(icon);
	IconResource.setDisabledIcon(item, icon);
	item.addActionListener(this);
	item.setActionCommand(id);
	return item;
    }

    public void fileClipboardChanged(FileClipboard fileClipboard)
    {
	// The renderer draws cut items bold and grayed and copied items italic based on the shared
	// clipboard, so every clipboard change repaints the list.
	fileList.repaint();
    }

    public void fileTransfered(Object source, boolean moved, URI[] fileURIs)
    {
	// Only moves made by other sources matter here, since this pane refreshes itself after its own
	// transfers.
	if (moved && source != this) {
	    boolean refresh = false;

	    // Membership is tested per drive, not per folder, so a move of any file on this drive
	    // refreshes the pane even when it was not in currentFolder.
	    for (URI fileURI : fileURIs) {
		if (Drives.contains(drive, fileURI)) {
		    refresh = true;
		    break;
		}
	    }

	    if (refresh) {
		// Refresh this pane later in the AWT thread.
		SwingUtilities.invokeLater(new Runnable() {
		    public void run()
		    {
			BrowseFilesPane.this.refreshAction();
		    }
		});
	    }
	}
    }

    public void folderChanged(Object source, Drive folderDrive, String folder)
    {
	// The drive is matched by object identity and the folder by exact path string, and changes
	// announced by this pane are ignored.
	if (source != this && drive == folderDrive && currentFolder.equals(folder)) {
	    // Refresh this pane later in the AWT thread.
	    SwingUtilities.invokeLater(new Runnable() {
		public void run()
		{
		    BrowseFilesPane.this.refreshAction();
		}
	    });
	}
    }

    public void actionPerformed(ActionEvent event)
    {
	// Unknown commands fall through and do nothing; "refresh" clears the drive caches, while the
	// refreshes that follow file operations do not; lockAction(true) means unlock.
	String command = event.getActionCommand();

	if (command.equals("back")) {
	    backAction();
	} else if (command.equals("forward")) {
	    forwardAction();
	} else if (command.equals("parent")) {
	    parentAction();
	} else if (command.equals("ancestor")) {
	    ancestorAction();
	} else if (command.equals("split")) {
	    splitAction();
	} else if (command.equals("search")) {
	    searchAction();
	} else if (command.equals("preview")) {
	    previewAction();
	} else if (command.equals("sort")) {
	    sortAction();
	} else if (command.equals("refresh")) {
	    refreshAction(true);
	} else if (command.equals("togglePreview")) {
	    togglePreviewAction();
	} else if (command.equals("open")) {
	    openAction(OpenMode.AUTO);
	} else if (command.equals("openDocumentReadOnly")) {
	    openAction(OpenMode.DOCUMENT_READ_ONLY);
	} else if (command.equals("openContainingFolder")) {
	    openContainingFolderAction();
	} else if (command.equals("browseZip")) {
	    browseZipAction();
	} else if (command.equals("newFolderAction")) {
	    newFolderAction();
	} else if (command.equals("cutAction")) {
	    cutAction();
	} else if (command.equals("copyAction")) {
	    copyAction();
	} else if (command.equals("pasteAction")) {
	    pasteAction();
	} else if (command.equals("renameAction")) {
	    renameAction();
	} else if (command.equals("deleteAction")) {
	    deleteAction();
	} else if (command.equals("newDocumentAction")) {
	    newDocumentAction();
	} else if (command.equals("lockAction")) {
	    lockAction(false);
	} else if (command.equals("unlockAction")) {
	    lockAction(true);
	} else if (command.equals("selectAllAction")) {
	    selectAllAction();
	} else if (command.equals("listRevisions")) {
	    listRevisionsAction();
	}
    }

    private void listRevisionsAction()
    {
	// getSelectedIndex returns the smallest selected index, so with a multiple selection the
	// topmost item is used.
	int i = fileList.getSelectedIndex();
	if (i >= 0 && i < fileItems.length) {
	    FileItem fileItem = fileItems[i];
	    String path = fileItem.getPath();
	    boolean isXMLText = fileItem.isXMLText();
	    // A comparison is offered only for XML text, and only when the app provides a
	    // compare-revisions service.
	    boolean compare = false;

	    if (isXMLText) {
		compare = (app.getCompareRevisionsService() != null);
	    }

	    ListRevisions worker = new ListRevisions(app);
	    worker.run(drive, null, path, isXMLText, compare);
	}
    }

    private void selectAllAction()
    {
	if (fileItems.length > 0) {
	    fileList.setSelectionInterval(0, fileItems.length-1);
	}
    }

    private void newFolderAction()
    {
	// createFolder returns the new path, or null if the user cancelled or creation failed; the
	// pane is refreshed in both cases, but only success selects the item and notifies other panes.
	String path = fileManager.createFolder(drive, currentFolder);

	// Display either the unaltered folder or newly created folder
	refreshAction();

	if (path != null) {
	    String folder = PathUtil.getName(path);
	    selectShowItem(folder);

	    FileClipboard.getShared().notifyFolderChanged(this, drive,
	    						  currentFolder);
	}
    }

    private void selectShowItem(String name)
    {
	String[] names = new String[] {name};
	selectShowItems(names);
    }

    private void selectShowItems(String[] names)
    {
	if (names != null) {
	    // Integer.MAX_VALUE marks that no name has matched yet: the first match clears the old
	    // selection, so if no name is found the existing selection is kept.
	    int minIndex = Integer.MAX_VALUE;

	    // Each matching name is added to the selection and the smallest index is tracked for
	    // scrolling; for example, names "b.xml" at 4 and "a.xml" at 1 select {1, 4} and scroll to
	    // 1, while null or missing names are skipped.
	    for (String name : names) {
		if (name != null) {
		    int index = indexOfItem(fileItems, name);
		    if (index >= 0) {
			if (minIndex == Integer.MAX_VALUE) {
			    // Quench any previous selection.
			    fileList.clearSelection();
			}

			fileList.addSelectionInterval(index, index);

			if (index < minIndex) {
			    minIndex = index;
			}
		    }
		}
	    }

	    if (minIndex != Integer.MAX_VALUE) {
		// Must be called when the new selection has actually been 
		// performed.
		final int finalMinIndex = minIndex;
		SwingUtilities.invokeLater(new Runnable() {
		    public void run()
		    {
			fileList.ensureIndexIsVisible(finalMinIndex);
		    }
		});
	    }
	}
    }

    private void newDocumentAction()
    {
	// Three steps, each of which can stop the action: pick a template (null means cancel), ask for
	// a name (null means cancel), then copy the template; the refresh runs whether or not the copy
	// succeeded.
	String title = FileManager.getText("newDocumentAction");
	title = DialogUtil.dialogTitle(title);
	URL template = NewAction.selectTemplate(app, title);
	if (template == null) {
	    return;
	}

	String path = fileManager.askNewDocumentName(drive, currentFolder,
	                                             null);
	if (path == null) {
	    return;
	}

	// false marks the path as a file URL, not a folder URL, for the copy target.
	URL url = PathUtil.toURL(path, false, drive.getRootURI());

	boolean copied = CopyTemplate.copy(app, template, url);

	// Display either the unaltered folder or copy of template
	refreshAction();

	if (copied) {
	    String folder = PathUtil.getName(path);
	    selectShowItem(folder);

	    FileClipboard.getShared().notifyFolderChanged(this, drive,
	    						  currentFolder);
	}
    }

    private void lockAction(boolean unlock)
    {
	// getSelectedValue gives the first selected item; after refreshAction builds new FileItems,
	// the item is reselected by name.
	FileItem fileItem = fileList.getSelectedValue();
	if (fileItem == null) {
	    return;
	}

	boolean ok;

	if (unlock) {
	    ok = fileManager.unlock(drive, fileItem);
	} else {
	    ok = fileManager.lock(drive, fileItem);
	}

	refreshAction();

	if (ok) {
	    String folder = fileItem.name;
	    selectShowItem(folder);

	    FileClipboard.getShared().notifyFolderChanged(this, drive,
	    						  currentFolder);
	}
    }

    private FileItem[] getSelectedItems()
    {
	// Returns null for an empty selection; each selected index maps straight into fileItems
	// because the list model was built from that array in the same order.
	int[] selectedIndices = fileList.getSelectedIndices();
	int n;
	if (selectedIndices == null || (n = selectedIndices.length) <= 0) {
	    return null;
	}

	FileItem[] selectedItems = new FileItem[n];
	for (int i = 0; i < n; ++i) {
	    selectedItems[i] = fileItems[selectedIndices[i]];
	}

	return selectedItems;
    }

    private void cutAction()
    {
	FileItem[] selectedItems = getSelectedItems();
	if (selectedItems == null) {
	    return;
	}

	// The clipboard only records the items; nothing moves until a paste, and the repaint shows
	// them in bold gray.
	FileClipboard.getShared().setCut(drive, selectedItems);
	fileList.repaint();
    }

    private void copyAction()
    {
	FileItem[] selectedItems = getSelectedItems();
	if (selectedItems == null) {
	    return;
	}

	FileClipboard.getShared().setCopied(drive, selectedItems);
	fileList.repaint();
    }

    private void pasteAction()
    {
	URI[] uris, sourceURIs;
	FileManager.Op op;

	FileClipboard fileClipboard = FileClipboard.getShared();

	// Cut entries take precedence over copied ones: a cut is pasted as CUT_PASTE, and copied items
	// are pasted only when nothing is cut.
	sourceURIs = fileClipboard.getCut();
	if (sourceURIs.length > 0) {
	    op = FileManager.Op.CUT_PASTE;
	} else {
	    sourceURIs = fileClipboard.getCopied();
	    if (sourceURIs.length == 0) {
		return;
	    }
	    op = FileManager.Op.COPY_PASTE;
	}

	// fileManager does the heavy stuff; client is responsible for clearing 
	// the shared clipboard.
	fileClipboard.clear();

	// transfer returns the URIs of the created items, or null when nothing was pasted.
	uris = fileManager.transfer(op, sourceURIs, drive, currentFolder);

	// Display either the unaltered folder or folder with pasted items
	refreshAction();

	if (uris != null) {
	    String[] names = new String[uris.length];

	    for (int i = 0; i < names.length; ++i) {
		// Only the base names are needed, because selectShowItems looks the items up by name in
		// the refreshed current folder.
		names[i] = FileManager.getName(uris[i], null);
	    }

	    selectShowItems(names);

	    fileClipboard.notifyFolderChanged(this, drive, currentFolder);
	    // Other panes learn both that this folder changed and, for a cut, that the sources moved
	    // away, so panes showing the source folder refresh too.
	    fileClipboard.notifyFileTransfered(
		this, op == FileManager.Op.CUT_PASTE, sourceURIs);
	}
    }

    private void renameAction()
    {
	FileItem fileItem = fileList.getSelectedValue();
	if (fileItem == null) {
	    return;
	}

	// rename returns the new path, or null if the user cancelled or renaming failed; on success
	// the item is reselected under its new name.
	String path = fileManager.rename(drive, fileItem.getPath());

	FileClipboard fileClipboard = FileClipboard.getShared();
	// Rename takes the place of cut-paste.
	fileClipboard.clear();

	// Display either the unaltered folder or folder containing renamed
	// item.
	refreshAction();

	if (path != null) {
	    String folder = PathUtil.getName(path);
	    selectShowItem(folder);

	    fileClipboard.notifyFolderChanged(this, drive, currentFolder);
	}
    }

    private String[] getSelectedPaths()
    {
	// Returns null for an empty selection; paths are resolved against currentFolder through
	// FileItem.getPath.
	int[] selectedIndices = fileList.getSelectedIndices();
	int n;
	if (selectedIndices == null || (n = selectedIndices.length) <= 0) {
	    return null;
	}

	String[] selectedPaths = new String[n];
	for (int i = 0; i < n; ++i) {
	    selectedPaths[i] = fileItems[selectedIndices[i]].getPath();
	}

	return selectedPaths;
    }

    private void deleteAction()
    {
	String[] paths = getSelectedPaths();
	if (paths == null) {
	    return;
	}

	// delete returns how many items were removed; other panes are notified only when that count is
	// above zero.
	int deleted = fileManager.delete(drive, paths);

	FileClipboard fileClipboard = FileClipboard.getShared();
	// Delete takes the place of cut-paste.
	fileClipboard.clear();

	// Display the updated folder content.
	refreshAction();

	if (deleted > 0) {
	    fileClipboard.notifyFolderChanged(this, drive, currentFolder);
	}
    }

    private void browseZipAction()
    {
	int i = fileList.getSelectedIndex();
	if (i >= 0 && (i < fileItems.length)) {
	    // The zip path is turned into a drive URL before the timer starts, so the timer callback
	    // works with the item selected at the time of the command.
	    final URL zipURL = PathUtil.toURL(fileItems[i].getPath(),
	    				      drive.getRootURI());

	    // For quick visual (UI) feedback.
	    Timer timer = new Timer(250, new ActionListener() {
		public void actionPerformed(ActionEvent event)
		{
		    app.waitCursor(true);
		    try {
			doBrowseZipAction(zipURL);
		    } finally {
			app.waitCursor(false);
		    }
		}
	    });
	    timer.setRepeats(false);
	    timer.start();
	}
    }

    private void doBrowseZipAction(URL zipURL)
    {
	URL folderURL = null;

	// Builds a jar URL that points at the archive root, for example "file:/x/a.zip" becomes
	// "jar:file:/x/a.zip!/", and opens it in a new browse pane.
	String spec = "jar:" + zipURL.toExternalForm() + "!/";

	try {
	    folderURL = URLUtil.newURL(spec);
	} catch (MalformedURLException e) {
	    Alert.showError(app.getFrameHost(),
		    Msg.msg("BFP.cannotOpenFolder", spec, ThrowableUtil.reason(e)));
	    return;
	}

	BrowseFilesAction.openFolder(app, folderURL);
    }

    private void openContainingFolderAction()
    {
	// Uses the topmost selected item; the helper applications open the folder on the desktop side.
	int i = fileList.getSelectedIndex();
	if (i >= 0 && i < fileItems.length) {
	    String path = fileItems[i].getPath();
	    URL url = PathUtil.toURL(path, drive.getRootURI());
	    HelperApplications.openContainingFolder(url, app.getFrameHost());
	}
    }

    /**
     * AUTO is never acted on directly; openFileItem first replaces it with one of the other four
     * modes.
     */
    private enum OpenMode {
	DIRECTORY,
	DOCUMENT,
	DOCUMENT_READ_ONLY,
	FILE_WITH_HELPER,
	AUTO
    }

    private void openAction(OpenMode mode)
    {
	int i = fileList.getSelectedIndex();
	if (i >= 0 && (i < fileItems.length)) {
	    openFileItem(fileItems[i], mode);
	}
    }

    private void openFileItem(FileItem fileItem, OpenMode mode)
    {
	// AUTO chooses: a folder navigates here, XML text opens as a document (read-only if the file
	// is read-only), and anything else goes to a helper application; for example, a read-only
	// "a.xml" becomes DOCUMENT_READ_ONLY.
	if (mode == OpenMode.AUTO) {
	    if (fileItem.isDirectory) {
		mode = OpenMode.DIRECTORY;
	    } else if (fileItem.isXMLText()) {
		if (fileItem.isReadOnly()) {
		    mode = OpenMode.DOCUMENT_READ_ONLY;
		} else {
		    mode = OpenMode.DOCUMENT;
		}
	    } else {
		mode = OpenMode.FILE_WITH_HELPER;
	    }
	}

	String path = fileItem.getPath();

	switch (mode) {
	case DIRECTORY:
	    app.waitCursor(true);
	    try {
		// Opening a folder from the list records it in the history, unlike back and forward.
		setCurrentFolder(path, true);
	    } finally {
		app.waitCursor(false);
	    }

	    break;
	case DOCUMENT:
	case DOCUMENT_READ_ONLY:
	    {
		EditDocumentService editDocumentService = 
		    app.getEditDocumentService();
		// Documents can only be opened when the app provides an edit service; otherwise nothing
		// happens.
		if (editDocumentService != null) {
		    URL docURL = PathUtil.toURL(path, drive.getRootURI());
		    boolean forceNew = false;

		    editDocumentService.editDocument(
			docURL, forceNew, mode == OpenMode.DOCUMENT_READ_ONLY, null);
		}
	    }

	    break;
	case FILE_WITH_HELPER:
	    {
		URL url = PathUtil.toURL(path, drive.getRootURI());
		JFrame frameHost = app.getFrameHost();
		String helperRef = HelperApplications.findByURIExtension(
		    url, 10, frameHost);
		// When no helper application is found for the extension, nothing happens.
		if (helperRef != null) {
		    HelperApplications.doInvokeCommand(helperRef, frameHost);
		}
	    }
		
	    break;
	default:
	    break;
	}
    }

    // ------------------------------------------------------------------------
    // Navigation
    // ------------------------------------------------------------------------

    private void backAction()
    {
	// navigationTop is moved before setCurrentFolder runs with false, so the forward entries stay
	// in the history; for example, stack [/, /a, /a/b] at top 2 goes back to /a at top 1, and
	// forward becomes enabled.
	if (navigationTop > 0) {
	    String folder = navigationStack.get(navigationTop-1);
	    --navigationTop;

	    app.waitCursor(true);
	    try {
		setCurrentFolder(folder, false);
	    } finally {
		app.waitCursor(false);
	    }
	}
    }

    private void forwardAction()
    {
	// Mirror of backAction: it moves up one entry without changing the history.
	if (navigationTop+1 < navigationStack.size()) {
	    String folder = navigationStack.get(navigationTop+1);
	    ++navigationTop;

	    app.waitCursor(true);
	    try {
		setCurrentFolder(folder, false);
	    } finally {
		app.waitCursor(false);
	    }
	}
    }

    private void parentAction()
    {
	// getParent returns null at the top, and then nothing happens; otherwise the parent is pushed
	// onto the history like any other navigation.
	String folder = PathUtil.getParent(currentFolder);

	if (folder != null) {
	    app.waitCursor(true);
	    try {
		setCurrentFolder(folder, true);
	    } finally {
		app.waitCursor(false);
	    }
	}
    }

    private void ancestorAction()
    {
	// Selecting currentFolder again, or an empty selection, does nothing.
	String folder = (String) ancestorCombo.getSelectedItem();

	if (folder != null && folder.equals(currentFolder) == false) {
	    app.waitCursor(true);
	    try {
		setCurrentFolder(folder, true);
	    } finally {
		app.waitCursor(false);
	    }
	}
    }

    private void refreshAction()
    {
	refreshAction(false);
    }

    private void refreshAction(boolean clearDirectoryCaches)
    {
	// Only the public refresh and the refresh button clear the caches; refreshes after file
	// operations reuse them.
	if (clearDirectoryCaches) {
	    Drives.clearCaches();
	}

	app.waitCursor(true);
	try {
	    // The selection is saved by name and the scroll position as a rectangle, because
	    // setCurrentFolder builds new items whose indices can shift.
	    String[] selectedNames = saveSelection();

	    Rectangle visibleRect = fileList.getVisibleRect();

	    // Reloads the same folder without touching the history; updateForm inside it scrolls to
	    // the top, which the deferred scroll below then undoes.
	    setCurrentFolder(currentFolder, false);

	    restoreSelection(selectedNames);

	    // Must be called when the new selection has actually been 
	    // performed.
	    SwingUtilities.invokeLater(new Runnable() {
		public void run()
		{
		    fileList.scrollRectToVisible(visibleRect);
		}
	    });
	} finally {
	    app.waitCursor(false);
	}
    }

    private String[] saveSelection()
    {
	String[] selectedNames = null;

	// Returns null when nothing is selected; otherwise it returns the names in selection order.
	int[] selectedIndices = fileList.getSelectedIndices();

	if (selectedIndices != null && selectedIndices.length > 0) {
	    selectedNames = new String[selectedIndices.length];

	    for (int i = 0; i < selectedIndices.length; ++i) {
		selectedNames[i] = fileItems[selectedIndices[i]].name;
	    }
	}

	return selectedNames;
    }

    private void restoreSelection(String[] selectedNames)
    {
	// Only adds to the selection, which is empty at this point because setting a new list model
	// clears the JList selection; names that no longer exist are skipped.
	if (selectedNames != null) {
	    for (String name : selectedNames) {
		int index = indexOfItem(fileItems, name);
		if (index >= 0) {
		    fileList.addSelectionInterval(index, index);
		}
	    }
	}
    }

    private static int indexOfItem(FileItem[] items, String name)
    {
	// Linear search for the first exact, case-sensitive name match; returns -1 when absent.
	for (int i = 0, n = items.length; i < n; ++i) {
	    if (items[i].name.equals(name)) {
		return i;
	    }
	}

	return -1;
    }

    private void setCurrentFolder(String folder, boolean addToNavigationStack)
    {
	// The running preview task is cancelled first, because the list and its indices are about to
	// be replaced.
	stopPreview();

	assert folder != null;
	this.currentFolder = folder;

	currentFolderIsReadOnly = false;
	PropertyList[] children = null;

	try {
	    // With children requested, the first entry describes the folder itself and the rest
	    // describe its children; for example, a folder with two children returns [folder, x, y],
	    // and items are built from [x, y].
	    children = drive.getProperties(currentFolder,
					   Property.LONG_LISTING, true);

	    if (children != null && children.length > 0) {
		// If the path turns out to be a file, the list is shown empty.
		if (children[0].isDirectory() == false) {
		    // Just a file.
		    children = null;
		} else {
		    currentFolderIsReadOnly = children[0].isReadOnly();

		    if (children.length > 1) {
			children = ArrayUtil.subArray(children, 1);
		    } else {
			children = PropertyList.NO_PROPERTY_LISTS;
		    }
		}
	    }
	} catch (IOException ignored) {
	}

	if (children == null) {
	    children = PropertyList.NO_PROPERTY_LISTS;
	}

	int nItems = children.length;
	fileItems = new FileItem[nItems];

	for (int i = 0; i < nItems; ++i) {
	    fileItems[i] = new FileItem(children[i]);
	}

	// The folder is sorted before the history and form are updated, so the model built in
	// updateForm is already in the chosen order.
	sortFileItems(fileItems, sortFileItemsBy);

	if (addToNavigationStack) {
	    navigateTo(currentFolder);
	}

	updateForm();

	// Restarts preview generation for the new items; this does nothing if the preview button is
	// off.
	startPreview();
    }

    private static void sortFileItems(FileItem[] items, SortFileItemsBy sortBy)
    {
	// Sorts in place; arrays of zero or one item are left alone, and nameAZ and any unlisted value
	// use the name comparator.
	if (items.length > 1) {
	    Comparator<FileItem> comparator;

	    switch (sortBy) {
	    case nameZA: 
		comparator = COMPARE_BY_NAME_REVERSED;
		break;
	    case dateOldFirst: 
		comparator = COMPARE_BY_DATE;
		break;
	    case dateNewFirst: 
		comparator = COMPARE_BY_DATE_REVERSED;
		break;
	    case sizeSmallFirst:
		comparator = COMPARE_BY_SIZE;
		break;
	    case sizeLargeFirst:
		comparator = COMPARE_BY_SIZE_REVERSED;
		break;
	    case extensionAZ: 
		comparator = COMPARE_BY_EXTENSION;
		break;
	    case extensionZA: 
		comparator = COMPARE_BY_EXTENSION_REVERSED;
		break;
	    default:
		comparator = COMPARE_BY_NAME;
		break;
	    }

	    Arrays.sort(items, comparator);
	}
    }

    private void navigateTo(String folder)
    {
	// Remove the entries above navigationTop.
	for (int i = navigationStack.size()-1; i > navigationTop; --i) {
	    navigationStack.remove(i);
	}

	if (navigationStack.size() == 0 ||
	    folder.equals(navigationStack.get(navigationTop)) == false) {

	    navigationStack.add(folder);
	    ++navigationTop;
	}
    }

    private void updateForm()
    {
	assert currentFolder != null;

	// The back and forward tooltips name the folder they would go to, using the accelerator text
	// saved by initForm.
	if (navigationTop > 0) {
	    backButton.setEnabled(true);
	    String anchor = navigationStack.get(navigationTop-1);
	    String tip = Msg.msg("BFP.backTo", anchor, backAccel);
	    backButton.setToolTipText(tip);
	} else {
	    backButton.setEnabled(false);
	    backButton.setToolTipText(Msg.msg("BFP.backToolTip", backAccel));
	}

	if (navigationTop+1 < navigationStack.size()) {
	    forwardButton.setEnabled(true);
	    String anchor = navigationStack.get(navigationTop+1);
	    String tip = Msg.msg("BFP.forwardTo", anchor, forwardAccel);
	    forwardButton.setToolTipText(tip);
	} else {
	    forwardButton.setEnabled(false);
	    forwardButton.setToolTipText(Msg.msg("BFP.forwardToolTip", forwardAccel));
	}

	DefaultComboBoxModel<String> combo = new DefaultComboBoxModel<String>();
	// The combo lists currentFolder first, then each getParent result until null, so it always
	// holds at least one entry.
	String folder = currentFolder;
	while (folder != null) {
	    combo.addElement(folder);
	    folder = PathUtil.getParent(folder);
	}

	ancestorCombo.setModel(combo);

	int count = combo.getSize();
	ancestorCombo.setEnabled(count > 0);

	// Parent is disabled only at the root path "/".
	parentButton.setEnabled(currentFolder.equals("/") == false);

	// Builds a new model, which also clears the selection, and scrolls to the top; refreshAction
	// restores its own selection and scroll afterwards.
	setFileItems(fileList, fileItems);
	fileList.ensureIndexIsVisible(0);

	// getLabel depends on currentFolder, so the tab pane holding this pane is laid out and
	// repainted after every folder change.
	if (tab != null) {
	    // Hack.
	    TabbedSplitPane pane = tab.getPane();
	    pane.doLayout();
	    pane.repaintAllTabs();
	}
    }

    private static void setFileItems(JList<FileItem> list, FileItem[] items)
    {
	// Always a DefaultListModel, because updateFileItem casts the list model to that type to
	// replace a single element.
	DefaultListModel<FileItem> model = new DefaultListModel<FileItem>();
	for (FileItem item : items) {
	    model.addElement(item);
	}

	list.setModel(model);
    }

    // ------------------------------------------------------------------------
    // Sort
    // ------------------------------------------------------------------------

    private static enum SortFileItemsBy {
	nameAZ,
	nameZA,
	dateOldFirst,
	dateNewFirst,
	sizeSmallFirst,
	sizeLargeFirst,
	extensionAZ,
	extensionZA;

	/**
	 * Maps a radio item's action command, which is an enum name, back to the constant; null or
	 * unknown strings give nameAZ.
	 */
	public static SortFileItemsBy fromString(String sortBy)
	{
	    if ("nameAZ".equals(sortBy)) {
		return nameAZ;
	    } else if ("nameZA".equals(sortBy)) {
		return nameZA;
	    } else if ("dateOldFirst".equals(sortBy)) {
		return dateOldFirst;
	    } else if ("dateNewFirst".equals(sortBy)) {
		return dateNewFirst;
	    } else if ("sizeSmallFirst".equals(sortBy)) {
		return sizeSmallFirst;
	    } else if ("sizeLargeFirst".equals(sortBy)) {
		return sizeLargeFirst;
	    } else if ("extensionAZ".equals(sortBy)) {
		return extensionAZ;
	    } else if ("extensionZA".equals(sortBy)) {
		return extensionZA;
	    } else {
		return nameAZ;
	    }
	}
    }

    private void sortAction()
    {
	// A fresh menu is built on every click, with the radio item of the current order preselected.
	JPopupMenu menu = new JPopupMenu();
	ButtonGroup group = new ButtonGroup();

	ActionListener listener = new ActionListener() {
	    public void actionPerformed(ActionEvent event)
	    {
		sortActionBy(SortFileItemsBy.fromString(
				 event.getActionCommand()));
	    }
	};

	JRadioButtonMenuItem item;
	SortFileItemsBy sortBy;

	item = new JRadioButtonMenuItem(Msg.msg("BFP.sortByName"));
	sortBy = SortFileItemsBy.nameAZ;
	item.setSelected(sortFileItemsBy == sortBy);
	item.addActionListener(listener);
	item.setActionCommand(sortBy.toString());
	menu.add(item);
	group.add(item);

	item = new JRadioButtonMenuItem(Msg.msg("BFP.sortByNameReversed"));
	sortBy = SortFileItemsBy.nameZA;
	item.setSelected(sortFileItemsBy == sortBy);
	item.addActionListener(listener);
	item.setActionCommand(sortBy.toString());
	menu.add(item);
	group.add(item);

	menu.addSeparator();

	item = new JRadioButtonMenuItem(Msg.msg("BFP.sortByDate"));
	sortBy = SortFileItemsBy.dateOldFirst;
	item.setSelected(sortFileItemsBy == sortBy);
	item.addActionListener(listener);
	item.setActionCommand(sortBy.toString());
	menu.add(item);
	group.add(item);

	item = new JRadioButtonMenuItem(Msg.msg("BFP.sortByDateReversed"));
	sortBy = SortFileItemsBy.dateNewFirst;
	item.setSelected(sortFileItemsBy == sortBy);
	item.addActionListener(listener);
	item.setActionCommand(sortBy.toString());
	menu.add(item);
	group.add(item);

	menu.addSeparator();

	item = new JRadioButtonMenuItem(Msg.msg("BFP.sortBySize"));
	sortBy = SortFileItemsBy.sizeSmallFirst;
	item.setSelected(sortFileItemsBy == sortBy);
	item.addActionListener(listener);
	item.setActionCommand(sortBy.toString());
	menu.add(item);
	group.add(item);

	item = new JRadioButtonMenuItem(Msg.msg("BFP.sortBySizeReversed"));
	sortBy = SortFileItemsBy.sizeLargeFirst;
	item.setSelected(sortFileItemsBy == sortBy);
	item.addActionListener(listener);
	item.setActionCommand(sortBy.toString());
	menu.add(item);
	group.add(item);

	menu.addSeparator();

	item = new JRadioButtonMenuItem(Msg.msg("BFP.sortByExtension"));
	sortBy = SortFileItemsBy.extensionAZ;
	item.setSelected(sortFileItemsBy == sortBy);
	item.addActionListener(listener);
	item.setActionCommand(sortBy.toString());
	menu.add(item);
	group.add(item);

	item = new JRadioButtonMenuItem(Msg.msg("BFP.sortByExtensionReversed"));
	sortBy = SortFileItemsBy.extensionZA;
	item.setSelected(sortFileItemsBy == sortBy);
	item.addActionListener(listener);
	item.setActionCommand(sortBy.toString());
	menu.add(item);
	group.add(item);

	// Right-align the menu with the sort button.
	Dimension menuSize = menu.getPreferredSize();
	// The x offset is the button width minus the menu width, which aligns their right edges; the y
	// offset places the menu just below the button.
	menu.show(sortButton, sortButton.getWidth() - menuSize.width,
		  sortButton.getHeight());
    }

    private void sortActionBy(SortFileItemsBy sortBy)
    {
	// Choosing the current order again does nothing.
	if (sortBy == this.sortFileItemsBy) {
	    return;
	}
	this.sortFileItemsBy = sortBy;

	// The preview is cancelled and restarted because the preview thread repaints cells by index,
	// and sorting moves items; the new model also clears the selection.
	stopPreview();
	sortFileItems(fileItems, sortBy);
	setFileItems(fileList, fileItems);
	startPreview();
    }

    // ------------------------------------------------------------------------
    // Preview
    // ------------------------------------------------------------------------

    private void togglePreviewAction()
    {
	// Flips the toggle button first, because a key press does not change its state the way a click
	// does.
	previewButton.setSelected(!previewButton.isSelected());
	previewAction();
    }

    private void previewAction()
    {
	app.waitCursor(true);
	try {
	    // Turning previews on or off changes row heights, so the selection is saved by name, and
	    // the row in the middle of the viewport is remembered so it can stay centered.
	    String[] selectedNames = saveSelection();

	    int centerIndex = -1;
	    int firstIndex = fileList.getFirstVisibleIndex();
	    int lastIndex = fileList.getLastVisibleIndex();
	    if (firstIndex >= 0 && lastIndex >= 0) {
		// For example, first visible row 10 and last visible row 20 give center 15.
		centerIndex = firstIndex + (lastIndex - firstIndex)/2;
	    }

	    doPreviewAction();

	    restoreSelection(selectedNames);

	    if (centerIndex >= 0 && centerIndex < fileItems.length) {
		// Keep the previously centered item at the center of the 
		// viewport.
		Dimension extentSize = 
		    ((JViewport) fileList.getParent()).getExtentSize();
		Rectangle bounds = fileList.getCellBounds(centerIndex, 
							  centerIndex);
		// The cell's bounds are widened to a viewport-tall rectangle around the cell; with
		// viewport height 300, cell height 20 and cell y 600, the rectangle starts at 460, so the
		// cell ends up centered after scrolling.
		bounds.y -= (extentSize.height - bounds.height)/2;
		bounds.height = extentSize.height;

		SwingUtilities.invokeLater(new Runnable() {
		    public void run()
		    {
			fileList.scrollRectToVisible(bounds);
		    }
		});
	    }
	} finally {
	    app.waitCursor(false);
	}
    }

    private void doPreviewAction()
    {
	// Rebuilding the model makes the list measure every cell again with the renderer's new preview
	// setting; startPreview returns at once when previews are off.
	stopPreview();
	setFileItems(fileList, fileItems);
	startPreview();
    }

    // ------------------------------------------------------------------------
    // Split, search
    // ------------------------------------------------------------------------

    private void splitAction()
    {
	app.waitCursor(true);
	try {
	    doSplitAction();
	} finally {
	    app.waitCursor(false);
	}
    }

    private void doSplitAction()
    {
	// Looks for another browse pane already on the same folder URL; if one exists it is shown
	// instead of creating a duplicate.
	URL folderURL = getCurrentFolderURL();

	BrowseFilesPane otherPane = null;

	for (AppPart part : app.getParts()) {
	    if (part instanceof BrowseFilesPane) {
		BrowseFilesPane pane = (BrowseFilesPane) part;
		if (pane != this && 
		    pane.getCurrentFolderURL().equals(folderURL)) {
		    otherPane = pane;
		    break;
		}
	    }
	}

	if (otherPane != null) {
	    app.ensurePartIsVisible(otherPane);

	    // Make sure both panes are shown side by side.
	    BrowseFilesTab otherTab = otherPane.tab;
	    // When both tabs are on the same side of the split, the other tab moves to the opposite
	    // side so the two panes appear side by side.
	    if (this.tab.isAtStart() == otherTab.isAtStart()) {
		otherTab.getPane().moveTab(otherTab, !otherTab.isAtStart());
	    }
	} else {
	    try {
		otherPane = new BrowseFilesPane(folderURL);
		// The sort order is copied before the new pane's first listing, which only happens in the
		// refresh that its initApp defers.
		otherPane.sortFileItemsBy = sortFileItemsBy;
	    } catch (IOException e) {
		Alert.showError(app.getFrameHost(),
				Msg.msg("BFP.cannotOpenFolder", 
					URLUtil.toLabel(folderURL),
					ThrowableUtil.reason(e)));
		return;
	    }

	    app.addTab(new BrowseFilesTab(otherPane), this.tab, true);
	}

	final BrowseFilesPane finalOtherPane = otherPane;
	// Focus moves to the other pane through the event queue, after the tab has been added or
	// shown.
	SwingUtilities.invokeLater(new Runnable() {
	    public void run()
	    {
		finalOtherPane.focusPane();
	    }
	});
    }

    private void searchAction()
    {
	SearchFilesPane searchPane = null;

	for (AppPart part : app.getParts()) {
	    if (part instanceof SearchFilesPane) {
		SearchFilesPane pane = (SearchFilesPane) part;
		// A search pane is reused only for the same drive object and the same folder path.
		if (pane.getDrive() == drive && 
		    pane.getCurrentFolder().equals(currentFolder)) {
		    searchPane = pane;
		    break;
		}
	    }
	}

	if (searchPane != null) {
	    app.ensurePartIsVisible(searchPane);
	} else {
	    try {
		searchPane = new SearchFilesPane(drive, currentFolder);
	    } catch (IOException e) {
		Alert.showError(app.getFrameHost(),
				Msg.msg("BFP.cannotSearchFolder", 
					URLUtil.toLabel(getCurrentFolderURL()),
					ThrowableUtil.reason(e)));
		return;
	    }

	    app.addTab(new SearchFilesTab(searchPane), tab, false);
	}

	final SearchFilesPane finalSearchPane = searchPane;
	SwingUtilities.invokeLater(new Runnable() {
	    public void run()
	    {
		finalSearchPane.focusPane();
	    }
	});
    }

    // ------------------------------------------------------------------------
    // AppPane
    // ------------------------------------------------------------------------

    public void setLabel(String label)
    {}

    public String getLabel()
    {
	// The label is derived from the drive and currentFolder, so it changes with every navigation.
	return SearchFilesPane.folderPathToLabel(drive, currentFolder);
    }

    public void setIcon(Icon icon)
    {}

    public Icon getIcon()
    {
	return icon;
    }

    public void setHelpId(String helpId)
    {}

    public String getHelpId()
    {
	return "browseFilesPane";
    }

    public void initApp(App app, String id)
    {
	// app must be set before anything else here: the file manager, the MIME types and every action
	// depend on it.
	this.app = app;
	this.id = id;

	app.setHelpId(this, getHelpId());

	mimeTypes = MIMETypes.getMIMETypes(app);

	// The clipboard listener and the document hook registered here are removed again in
	// destroyApp.
	FileClipboard.getShared().addListener(this);

	fileManager = new FileManager(app.getFrameHost()) {
	    protected void waitCursor(boolean wait)
	    {
		app.waitCursor(wait);
	    }

	    protected void showStatus(String message)
	    {
		app.showStatus(message, false);
	    }
	};
	fileManager.setKnownMIMETypes(mimeTypes);

	app.addOpenedDocumentHook(this);

	// The history starts with just the starting folder at index 0, so back and forward are both
	// disabled at first.
	navigationStack = new ArrayList<String>();
	navigationStack.add(currentFolder);
	navigationTop = 0;

	// The first real listing is queued on the event thread instead of running inline.
	SwingUtilities.invokeLater(new Runnable() {
	    public void run()
	    {
		BrowseFilesPane.this.refreshAction();
	    }
	});
    }

    public App getApp()
    {
	return app;
    }

    public String getId()
    {
	return id;
    }

    public void applyPreferences()
    {}

    public void flushPreferences()
    {}

    public void activeEditorChanged()
    {}

    public void validityStateChanged()
    {}

    public void namespacePrefixesChanged()
    {}

    public void saveStateChanged()
    {}

    public void undoStateChanged()
    {}

    public void editingContextChanged()
    {}

    public boolean isEditingContextSensitive()
    {
	return false;
    }

    public void destroyApp()
    {
	// Guarded by drive, so a second call does nothing; the preview thread is stopped before the
	// drive is released, because the thread reads drive.getRootURI().
	if (drive != null) {
	    terminatePreview();

	    FileClipboard.getShared().removeListener(this);
	    app.removeOpenedDocumentHook(this);

	    Drives.release(drive);
	    drive = null;
	}
    }

    // ------------------------------------------------------------------------
    // OpenedDocumentHook
    // ------------------------------------------------------------------------

    public boolean creatingDocument(OpenedDocument doc, URL url)
    {
	// Clears any stale pre-Save As location left on the document before it is created.
	doc.removeProperty(DOC_URL_BEFORE_SAVE_AS_PROP);
	return true;
    }

    public void documentCreated(OpenedDocument doc, HookStatus status)
    {
	// A new document is reflected only if it was created successfully and already has a location,
	// that is, it does not still need Save As.
	if (status == HookStatus.SUCCESS && !doc.isSaveAsNeeded()) {
	    updateFileItem2(doc, status);
	}
    }

    public void documentOpened(OpenedDocument doc, HookStatus status)
    {
	updateFileItem(doc, status);
    }

    public void readOnlyStateChanged(OpenedDocument doc, HookStatus status)
    {
	updateFileItem(doc, status);
    }

    public void documentSaved(OpenedDocument doc, HookStatus status)
    {
	updateFileItem(doc, status);
    }

    public boolean savingDocumentAs(OpenedDocument doc, URL url)
    {
	// Records the old location so documentSavedAs can also update the item at the document's
	// previous place.
	doc.putProperty(DOC_URL_BEFORE_SAVE_AS_PROP, doc.getLocation());
	return true;
    }

    public void documentSavedAs(OpenedDocument doc, HookStatus status)
    {
	updateFileItem2(doc, status);
    }

    public void documentClosed(OpenedDocument doc, HookStatus status)
    {
	updateFileItem(doc, status);
    }

    private void updateFileItem(OpenedDocument doc, HookStatus status)
    {
	// Only successful events for documents whose parent folder URL equals this pane's folder URL
	// are handled, and the update is deferred to the event thread.
	if (status == HookStatus.SUCCESS) {
	    URL docURL = doc.getLocation();

	    if (getCurrentFolderURL().equals(URLUtil.getParent(docURL))) {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run()
		    {
			BrowseFilesPane.this.updateFileItem(docURL);
		    }
		});
	    }
	}
    }

    private void updateFileItem(URL docURL)
    {
	// The deferred call can run after destroyApp, so a null drive stops it.
	if (drive == null) {
	    // Pane destroyed in the meantime.
	    return;
	}

	String name = URLUtil.getBaseName(docURL);

	// The item is found by base name, and at most one entry is updated.
	for (int i = 0, n = fileItems.length; i < n; ++i) {
	    if (fileItems[i].name.equals(name)) {
		app.waitCursor(true);
		try {
		    updateFileItem(name, i);
		} finally {
		    app.waitCursor(false);
		}
		break;
	    }
	}
    }

    private void updateFileItem(String name, int index)
    {
	// The preview is cancelled and restarted around the update because the entry at index is
	// replaced by a new item that has no preview yet.
	stopPreview();

	FileItem fileItem = null;
	try {
	    PropertyList props = 
		drive.getProperties(PathUtil.resolve(currentFolder, name),
				    Property.LONG_LISTING);
	    // When the properties cannot be read, or are null, the old item is kept.
	    if (props != null) {
		fileItem = new FileItem(props);
	    }
	} catch (IOException ignored) {
	}

	if (fileItem != null) {
	    // The entry is replaced in place in both the array and the model, so the list keeps its
	    // selection and scroll position, unlike a full refresh.
	    fileItems[index] = fileItem;
	    ((DefaultListModel<FileItem>) fileList.getModel()).setElementAt(
		fileItem, index);
	}

	startPreview();
    }

    private void updateFileItem2(OpenedDocument doc, HookStatus status)
    {
	// The property is removed whatever the status, so a failed Save As leaves no stale location
	// behind.
	URL prevDocURL = (URL) doc.removeProperty(DOC_URL_BEFORE_SAVE_AS_PROP);

	if (status == HookStatus.SUCCESS) {
	    URL docURL = doc.getLocation();

	    // A document saved anywhere under the current folder triggers a full refresh; for example,
	    // saving /a/x.xml as /a/y.xml while showing /a refreshes the list and also updates x.xml.
	    if (URLUtil.isAncestorOf(getCurrentFolderURL(), docURL)) {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run()
		    {
			BrowseFilesPane.this.refreshAction();
		    }
		});
	    }

	    // The old item is updated only if the location actually changed and the old file sat
	    // directly in this folder.
	    if (prevDocURL != null && !prevDocURL.equals(docURL) &&
		getCurrentFolderURL().equals(URLUtil.getParent(prevDocURL))) {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run()
		    {
			BrowseFilesPane.this.updateFileItem(prevDocURL);
		    }
		});
	    }
	}
    }

    public boolean openingDocument(OpenedDocument doc, URL url, 
				   boolean readOnly)
    {
	return true;
    }

    public boolean savingDocument(OpenedDocument doc)
    {
	return true;
    }

    public boolean checkingDocument(OpenedDocument doc)
    {
	return true;
    }

    public Diagnostic[] documentChecked(OpenedDocument doc, HookStatus status,
					Diagnostic[] diagnostics)
    {
	return diagnostics;
    }

    public boolean closingDocument(OpenedDocument doc)
    {
	return true;
    }

    public void documentDisposed(OpenedDocument doc)
    {}

    // ------------------------------------------------------------------------
    // Comparators
    // ------------------------------------------------------------------------

    private static final class CompareByName implements Comparator<FileItem> {
	public final boolean reversed;

	public CompareByName(boolean reversed) 
	{
	    this.reversed = reversed;
	}

	public int compare(FileItem o1, FileItem o2) 
	{
	    String s1 = o1.name;
	    String s2 = o2.name;

	    if (reversed) {
		String tmp = s1;
		s1 = s2;
		s2 = tmp;
	    }

	    if (o1.isDirectory) {
		if (o2.isDirectory) {
		    // Names are compared without regard to case.
		    return s1.compareToIgnoreCase(s2);
		} else {
		    return -1; // Folders first.
		}
	    } else {
		if (o2.isDirectory) {
		    return 1; // Files after folders.
		} else {
		    return s1.compareToIgnoreCase(s2);
		}
	    }
	}
    }

    private static final CompareByName COMPARE_BY_NAME = 
	new CompareByName(false);
    private static final CompareByName COMPARE_BY_NAME_REVERSED = 
	new CompareByName(true);

    /**
     * Folders always come first, sorted by name A to Z even when reversed; files sort by their
     * lowercased extension, with a missing extension counting as "" and so coming first in A to Z
     * order.
     */
    private static final class CompareByExtension 
    implements Comparator<FileItem> {
	public final boolean reversed;

	public CompareByExtension(boolean reversed) 
	{
	    this.reversed = reversed;
	}

	public int compare(FileItem o1, FileItem o2) 
	{
	    if (o1.isDirectory) {
		if (o2.isDirectory) {
		    return o1.name.compareToIgnoreCase(o2.name);
		} else {
		    return -1; // Folders first.
		}
	    } else {
		if (o2.isDirectory) {
		    return 1; // Files after folders.
		} else {
		    String e1, e2;

		    e1 = o1.getExtension();
		    if (e1 == null)	e1 = "";
		    else		e1 = e1.toLowerCase();

		    e2 = o2.getExtension();
		    if (e2 == null)	e2 = "";
		    else		e2 = e2.toLowerCase();

		    if (reversed) {
			String tmp = e1;
			e1 = e2;
			e2 = tmp;
		    }

		    // Equal extensions fall back to name order A to Z, even in reverse mode; for example,
		    // c, b.png, a.xml in A to Z order.
		    if (e1.equals(e2)) {
			return o1.name.compareToIgnoreCase(o2.name);
		    } else {
			return e1.compareTo(e2);
		    }
		}
	    }
	}
    }

    private static final CompareByExtension COMPARE_BY_EXTENSION = 
    	new CompareByExtension(false);
    private static final CompareByExtension COMPARE_BY_EXTENSION_REVERSED = 
	new CompareByExtension(true);

    /**
     * Files with no date are compared as the epoch, so they sort as oldest.
     */
    private static final Date UNKNOWN_DATE = new Date(0L);

    /**
     * Folders first, sorted by name; files by last-modified date, with ties broken by name A to Z
     * in both directions.
     */
    private static final class CompareByDate implements Comparator<FileItem> {
	public final boolean reversed;

	public CompareByDate(boolean reversed) 
	{
	    this.reversed = reversed;
	}

	public int compare(FileItem o1, FileItem o2) 
	{
	    if (o1.isDirectory) {
		if (o2.isDirectory) {
		    return o1.name.compareToIgnoreCase(o2.name);
		} else {
		    return -1; // Folders first.
		}
	    } else {
		if (o2.isDirectory) {
		    return 1; // Files after folders.
		} else {
		    Date d1, d2;

		    d1 = o1.lastModified;
		    if (d1 == null) {
			d1 = UNKNOWN_DATE;
		    }

		    d2 = o2.lastModified;
		    if (d2 == null) {
			d2 = UNKNOWN_DATE;
		    }

		    if (reversed) {
			Date tmp = d1;
			d1 = d2;
			d2 = tmp;
		    }

		    if (d1.equals(d2)) {
			return o1.name.compareToIgnoreCase(o2.name);
		    } else {
			return d1.compareTo(d2);
		    }
		}
	    }
	}
    }

    private static final CompareByDate COMPARE_BY_DATE = 
    	new CompareByDate(false);
    private static final CompareByDate COMPARE_BY_DATE_REVERSED = 
	new CompareByDate(true);

    /**
     * Folders first, sorted by name; files by length, with ties broken by name A to Z in both
     * directions.
     */
    private static final class CompareBySize implements Comparator<FileItem> {
	public final boolean reversed;

	public CompareBySize(boolean reversed) 
	{
	    this.reversed = reversed;
	}

	public int compare(FileItem o1, FileItem o2) 
	{
	    if (o1.isDirectory) {
		if (o2.isDirectory) {
		    return o1.name.compareToIgnoreCase(o2.name);
		} else {
		    return -1; // Folders first.
		}
	    } else {
		if (o2.isDirectory) {
		    return 1; // Files after folders.
		} else {
		    long s1, s2;

		    s1 = o1.length;
		    // Any negative length is normalized to -1, so files of unknown size sort as the
		    // smallest, before empty files.
		    if (s1 < 0) {
			s1 = -1;
		    }

		    s2 = o2.length;
		    if (s2 < 0) {
			s2 = -1;
		    }

		    if (reversed) {
			long tmp = s1;
			s1 = s2;
			s2 = tmp;
		    }

		    if (s1 == s2) {
			return o1.name.compareToIgnoreCase(o2.name);
		    } else {
			// Long.compare is used instead of subtraction, which could overflow an int for large
			// sizes.
			return Long.compare(s1, s2);
		    }
		}
	    }
	}
    }

    private static final CompareBySize COMPARE_BY_SIZE = 
	new CompareBySize(false);
    private static final CompareBySize COMPARE_BY_SIZE_REVERSED = 
	new CompareBySize(true);

    // ------------------------------------------------------------------------
    // FileItem
    // ------------------------------------------------------------------------

    private final class FileItem implements FileInfo {
	public final String name; // Last part of path.

	public final boolean isReadOnly;

	public final boolean isDirectory;

	// -1 if unknown or for a directory.
	public final long length;

	public final String contentType;

	public final Date lastModified;

	public final Lock[] locks;

	public final Icon icon;

	// Combination of XML_DOCUMENT_ITEM, IMAGE_ITEM, DISPLAYABLE_ITEM,
	// ZIP_ARCHIVE_ITEM.
	public final byte kind;

	private Image preview;

	// Placeholder file item.
	public FileItem(String name)
	{
	    this.name = name;
	    this.isReadOnly = false;
	    this.isDirectory = false;
	    this.length = -1;
	    this.lastModified = null;
	    this.contentType = null;
	    this.locks = null;
	    this.icon = fileIcon;
	    this.kind = 0;
	}

	public FileItem(PropertyList props)
	{
	    this.name = PathUtil.getName(props.path);
	    this.isReadOnly = props.isReadOnly();
	    this.isDirectory = props.isDirectory();

	    IconResource icn1;
	    Icon icn2;
	    byte k2;

	    // Folders get no size, type or date and use the directory icon; their kind is 0, so they
	    // never get previews.
	    if (isDirectory) {
		this.length = -1;
		this.contentType = null;
		this.lastModified = null;

		icn1 = directoryIcon;
		icn2 = directoryIcon;

		k2 = 0;
	    } else {
		this.length = props.getLength();

		String mimeType = props.getContentType();
		this.lastModified = props.getLastModifiedDate();

		icn1 = fileIcon;

		k2 = 0;

		// The MIME lookup uses both the drive's type and the name; when the drive reports no type,
		// the looked-up type is stored instead.
		MIMETypes.Info mimeInfo = mimeTypes.get(mimeType, name);
		if (mimeInfo != null) {
		    if (mimeType == null) {
			this.contentType = mimeInfo.mimeType;
		    } else {
			this.contentType = mimeType;
		    }

		    icn2 = mimeInfo.icon; // Can be null.

		    if (mimeInfo.isXMLDocument()) {
			k2 |= XML_DOCUMENT_ITEM;
		    }

		    if (mimeInfo.isImage()) {
			k2 |= IMAGE_ITEM;
		    }

		    // Whether a preview can be built depends on an image toolkit for the file extension,
		    // not on the MIME type.
		    if (ImageToolkits.getToolkitForExtension(name) != null) {
			k2 |= DISPLAYABLE_ITEM;
		    }

		    if (mimeInfo.isZipArchive) {
			k2 |= ZIP_ARCHIVE_ITEM;
		    }
		} else {
		    this.contentType = mimeType;

		    icn2 = null;

		    // Without MIME info, zip archives are still recognized from the reported type and the
		    // name.
		    if (MIMETypes.isZipArchive(contentType, name)) {
			k2 |= ZIP_ARCHIVE_ITEM;
		    }
		}
	    }

	    this.kind = k2;

	    Lock[] thisLocks = props.getLocks();
	    this.locks = thisLocks;

	    // A locked item gets a badged icon: the base is the MIME icon when it is an IconResource,
	    // otherwise the generic file or folder icon, and the badge reflects whether the first lock
	    // is shared.
	    if (locks != null && locks.length != 0) {
		Image base;
		if (icn2 != null && icn2 instanceof IconResource) {
		    base = ((IconResource) icn2).image;
		} else {
		    base = icn1.image;
		}

		Image badge = (locks[0].isShared())? 
		    sharedLockImage : exclusiveLockImage;

		this.icon = new BadgedIcon(base, badge);
	    } else {
		this.icon = (icn2 == null)? icn1 : icn2;
	    }
	}

	public boolean isXMLText()
	{
	    // The XML flag counts only when the item is not also flagged as an image.
	    boolean xml = (((kind & XML_DOCUMENT_ITEM) != 0) &&
			   (kind & IMAGE_ITEM) == 0);

	    // Otherwise the helper applications are consulted, first by MIME type, then by extension;
	    // the item counts as XML only if the internal helper claims that helper's command.
	    if (xml == false && contentType != null) {
		// Is this file handled as XML by the internal helper
		// application?

		String helperRef = HelperApplications.findByMimeType(
		    MIMETypes.toMIMEType(contentType));
		if (helperRef == null) {
		    helperRef = 
			HelperApplications.findByURIExtension(name);
		}

		if (helperRef != null) {
		    InternalHelper internalHelper = 
			HelperApplications.getInternalHelper();
		    if (internalHelper != null) {
			xml = internalHelper.detectCommand(helperRef);
		    }
		}
	    }

	    return xml;
	}

	public boolean isZipArchive()
	{
	    return (kind & ZIP_ARCHIVE_ITEM) != 0;
	}

	/**
	 * Synchronized because the preview thread writes the preview while the event thread reads it
	 * in paint.
	 */
	public synchronized void setPreview(Image preview)
	{
	    this.preview = preview;
	}

	public synchronized Image getPreview()
	{
	    return this.preview;
	}

	public String toString()
	{
	    return name;
	}

	 /**
	 * Returns the full path of this file or folder in its corresponding
	 * drive.
	 */
	public String getPath()
	{
	    // Resolved against the pane's folder at the time of the call, so an item must not outlive
	    // the folder it was listed from; PreviewTask keeps its own folder for this reason.
	    return PathUtil.resolve(currentFolder, name);
	}

	public String getExtension()
	{
	    return PathUtil.getExtension(name);	    
	}

	// Implementation of FileInfo.
	public boolean exists()
	{
	    return true;
	}

	// Implementation of FileInfo.
	public boolean isReadOnly()
	{
	    return isReadOnly;
	}

	// Implementation of FileInfo.
	public boolean isFile()
	{
	    return !isDirectory;
	}

	// Implementation of FileInfo.
	public boolean isDirectory()
	{
	    return isDirectory;
	}

	// Implementation of FileInfo.
	public long getLength()
	{
	    return length;
	}

	// Implementation of FileInfo.
	public String getContentType()
	{
	    return contentType;
	}

	// Implementation of FileInfo.
	public long getLastModified()
	{
	    // Returns -1 when the date is unknown, folders included.
	    return (lastModified == null)? -1 : lastModified.getTime();
	}

	// Implementation of FileInfo.
	public Lock[] getLocks()
	{
	    return locks;
	}
    }

    /**
     * Static, so these are shared by all panes; the first renderer sets them, with
     * ITEM_PREVIEW_SIZE equal to 0 meaning they are not set yet.
     */
    private static int ITEM_PADDING;
    private static int ITEM_NAME_GAP;

    private static int ITEM_PREVIEW_GAP;
    private static int ITEM_PREVIEW_SIZE;

    /**
     * One component is reused for every cell: getListCellRendererComponent stores the item and
     * state and calls relayout to set the preferred size, and paint then draws the icon, the name
     * and the optional preview.
     */
    private final class FileItemRenderer extends Component 
						implements ListCellRenderer<FileItem> {

	private FileItem item;
	private boolean isSelected;
	private boolean cellHasFocus;

	private Font	    normalFont;
	private Font	    italicFont;
	private Font	    boldFont;
	private Color	    textColor;
	private Color	    selectedTextColor;
	private Color	    selectionBackgroundColor;
	private Color	    focusBorderColor;
	private Color	    previewBorderColor;

	private Color	    disabledTextColor;
	private Color	    disabledSelectedTextColor;

	// Computed in relayout().
	private int	    nameX;
	private int	    nameY;
	private int	    previewY;
	private Dimension   layoutSize;

	public FileItemRenderer()
	{
	    if (ITEM_PREVIEW_SIZE == 0) {
		ITEM_PADDING = AWTUtil.px(2);
		ITEM_NAME_GAP = AWTUtil.px(4);
		ITEM_PREVIEW_GAP = AWTUtil.px(4);
		ITEM_PREVIEW_SIZE = AWTUtil.px(128);
	    }

	    normalFont = fileList.getFont();
	    italicFont = AWTUtil.pxDeriveFont(normalFont, Font.ITALIC, 0);
	    boldFont = AWTUtil.pxDeriveFont(normalFont,  Font.BOLD, 0);

	    textColor = fileList.getForeground();
	    selectedTextColor = fileList.getSelectionForeground();
	    selectionBackgroundColor = fileList.getSelectionBackground();
	    focusBorderColor = AWTUtil.editHSB(selectionBackgroundColor,
	    				       -1, 0f, -0.2f, true);
	    // The same gray is used for the preview frames and for the text of cut items.
	    previewBorderColor = disabledTextColor = 
		AWTUtil.convertToGray(fileList.getBackground(), -0.2f, true);
	    disabledSelectedTextColor = 
		AWTUtil.convertToGray(selectionBackgroundColor, -0.2f, true);

	    // A placeholder item lets relayout run in the constructor, before any real cell is
	    // rendered.
	    item = new FileItem("???");
	    setFont(normalFont);
	    relayout();
	}

	// Comply with ListCellRenderer interface.
	public Component getListCellRendererComponent(
		    JList<? extends FileItem> list, FileItem item, 
		    int index, boolean isSelected, boolean cellHasFocus)
	{
	    URI uri = null;

	    if (item != null) {
		this.item = item;

		// The drive is null after destroyApp; the URI is then null and the item is drawn in the
		// normal style.
		if (drive != null) {
		    uri = PathUtil.toURI(this.item.getPath(), this.item.isDirectory, 
				     drive.getRootURI());
		}
	    } else {
		this.item = new FileItem("???");
	    }

	    FileClipboard fileClipboard = FileClipboard.getShared();
	    // Cut items are drawn bold and disabled (gray); copied items are drawn italic.
	    if (uri != null && fileClipboard.isCut(uri)) {
		setFont(boldFont);
		setEnabled(false);
	    } else if (uri != null && fileClipboard.isCopied(uri)) {
		setFont(italicFont);
		setEnabled(true);
	    } else {
		setFont(normalFont);
		setEnabled(true);
	    }

	    this.isSelected = isSelected;
	    this.cellHasFocus = cellHasFocus;

	    // Computes the preferred size of this item.
	    relayout();

	    return this;
	}

	private void relayout()
	{
	    boolean   hasPreview;
	    int	      height;

	    // The preview area is reserved only when the preview button is on and the item can be
	    // displayed as an image.
	    hasPreview = BrowseFilesPane.this.previewButton.isSelected() &&
			 (item.kind & DISPLAYABLE_ITEM) != 0;

	    FontMetrics metrics = getFontMetrics(getFont());

	    // name is displayed on the baseline; preview is displayed 
	    // under the name.

	    int ascent = metrics.getAscent();

	    // The width is the icon width, plus the gap, plus the wider of the name and, when
	    // previewing, the preview size; for example, a 16-pixel icon, gap 4 and preview size 128
	    // give 148 before padding is added.
	    nameX = item.icon.getIconWidth() + ITEM_NAME_GAP;
	    int width = nameX+
		Math.max(metrics.stringWidth(item.name), 
		    (hasPreview)? ITEM_PREVIEW_SIZE : 0);
	    int iconHeight = item.icon.getIconHeight();
	    int textHeight = ascent + metrics.getDescent();
	    // Centers the text block on the icon and puts the baseline at ascent; a 16-pixel icon with
	    // ascent 12 and descent 4 gives nameY 12.
	    nameY = (iconHeight - textHeight) / 2 + ascent;
	    int textAndIconHeight = Math.max(iconHeight, textHeight);

	    if (hasPreview) {
		previewY = textHeight+ITEM_PREVIEW_GAP;
		height =
		    textAndIconHeight+ITEM_PREVIEW_GAP+ITEM_PREVIEW_SIZE;
	    } else {
		previewY = -1;
		height = textAndIconHeight;
	    }

	    // The padding is added on both sides in each direction.
	    layoutSize = new Dimension(width+2*ITEM_PADDING, 
	    			       height+2*ITEM_PADDING);
	}

	public Dimension getPreferredSize()
	{
	    return layoutSize;
	}

	public void paint(Graphics g)
	{
	    AWTUtil.setTextAntialiasing(g);

	    // The renderer paints the selection background itself.
	    if (isSelected) {
		g.setColor(selectionBackgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());
	    }

	    if (cellHasFocus) {
		g.setColor(focusBorderColor);
		g.drawRect(0, 0, getWidth()-1, getHeight()-1);
	    }

	    int x = ITEM_PADDING;
	    int y = ITEM_PADDING;

	    item.icon.paintIcon(this, g, x, y);

	    // item.name.

	    g.setFont(getFont());

	    Color textColor2;
	    // Disabled text, used for cut items, has separate colors for selected and unselected rows.
	    if (isEnabled()) {
		if (isSelected) {
		    textColor2 = selectedTextColor;
		} else {
		    textColor2 = textColor;
		}
	    } else {
		if (isSelected) {
		    textColor2 = disabledSelectedTextColor;
		} else {
		    textColor2 = disabledTextColor;
		}
	    }
	    g.setColor(textColor2);

	    g.drawString(item.name, x+nameX, y+nameY);

	    // item.preview.

	    if (previewY >= 0) {
		Image preview = item.getPreview();

		if (preview != null) {
		    int width = preview.getWidth(null);
		    int height = preview.getHeight(null);

		    // The preview is centered in the square preview area; for example, a 128x64 image in a
		    // 128 area is offset 32 pixels vertically, with a frame one pixel outside it.
		    int previewX =
			x+nameX+(ITEM_PREVIEW_SIZE-width)/2;
		    int previewY2 =
			y+previewY+(ITEM_PREVIEW_SIZE-height)/2;

		    g.drawImage(preview, previewX, previewY2, null);

		    g.setColor(previewBorderColor);
		    g.drawRect(previewX-1, previewY2-1, width+1, height+1);
		} else {
		    // Placeholder frame until the preview image has been 
		    // created.

		    g.setColor(previewBorderColor);
		    g.drawRect(x+nameX, y+previewY, ITEM_PREVIEW_SIZE-1,
	    		       ITEM_PREVIEW_SIZE-1);
		}
	    }
	}
    }

    // ------------------------------------------------------------------------
    //
    // ------------------------------------------------------------------------

    private static void trace(String message)
    {
	// Tracing is disabled.
    }

    /**
     * previewTask is the most recently queued task, the one stopPreview cancels; the queue holds
     * at most one waiting task.
     */
    private PreviewTask previewTask;
    private ArrayBlockingQueue<PreviewTask> previewTasks;
    private PreviewThread previewThread;

    private void stopPreview()
    {
	// Cancelling only stops the current task at the next item; the thread keeps running and waits
	// for the next task.
	if (previewThread != null) {
	    // Cancel the task in progress.
	    previewTask.cancel();
	}
    }

    private void terminatePreview()
    {
	// The thread is asked to stop, waited for up to 3000 ms, and killed if it is still alive.
	if (previewThread != null) {
	    previewThread.requestStop();

	    try {
		previewThread.join(3000);
	    } catch (InterruptedException ignored) {
	    }

	    if (previewThread.isAlive()) {
		trace("Cannot gracefully terminate the preview thread." + 
		      " Killing it...");
		previewThread.kill();
	    }

	    previewThread = null;
	}
    }

    private void startPreview()
    {
	// With previews off, no thread is created and no task is queued.
	if (previewButton.isSelected() == false) {
	    return;
	}

	// A thread that has died is discarded and replaced by a new one.
	if (previewThread != null && previewThread.isAlive() == false) {
	    trace("The preview thread seems to have crashed!");
	    previewThread = null;
	}

	if (previewThread == null) {
	    trace("Creating and starting the preview thread...");
	    previewTask = new PreviewTask("/", new FileItem[0]);
	    previewTasks = new ArrayBlockingQueue<PreviewTask>(1);
	    previewThread = new PreviewThread();
	    previewThread.start();
	}

	// put blocks while an earlier task is still waiting in the one-slot queue; callers cancel the
	// running task first, so the worker is soon free to take the next one.
	previewTask = new PreviewTask(currentFolder, fileItems);
	try {
	    previewTasks.put(previewTask);
	} catch (InterruptedException ignored) {
	}
    }

    /**
     * The task clones the item array, so in-place sorting of fileItems does not reorder what the
     * worker walks; the items themselves are shared, so previews set by the worker appear in the
     * list.
     */
    private static final class PreviewTask {
	public final String currentFolder;
	public final FileItem[] fileItems;

	private final AtomicBoolean canceled;

	public PreviewTask(String currentFolder, FileItem[] fileItems)
	{
	    this.currentFolder = currentFolder;
	    this.fileItems = fileItems.clone();
	    this.canceled = new AtomicBoolean(false);
	}

	public void cancel()
	{
	    canceled.set(true);
	}

	public boolean canceled()
	{
	    return canceled.get();
	}
    }

    /**
     * A daemon thread, so it does not keep the JVM running; its name includes the drive root URI.
     */
    private final class PreviewThread extends StoppableThread {
	public PreviewThread()
	{
	    super("BrowseFilesPane.PreviewThread[" + drive.getRootURI() + "]");
	    setDaemon(true);
	}

	// Overrides StoppableThread. Loop on PreviewTask's...
	public void run()
	{
	    for (;;) {
		// Stop requests are checked both before and after blocking on take, so a stop issued while
		// the thread was waiting ends the loop.
		if (stopRequested()) {
		    trace("Preview thread terminated.");
		    return;
		}

		PreviewTask task = null;

		try {
		    task = previewTasks.take();
		} catch (InterruptedException ignored) {
		}

		if (stopRequested()) {
		    trace("Preview thread terminated.");
		    return;
		}

		if (task != null) {
		    trace("Previewing in '" +
			  PathUtil.toURL(task.currentFolder, true,
					 drive.getRootURI()) + "'...");

		    // Failures are caught per task, so one bad folder does not end the thread.
		    try {
			execute(task);
		    } catch (Exception e) {
			trace("Unexpected error in the preview thread: " +
		    		ThrowableUtil.reason(e));
		    }
		}
	    }
	}

	private void execute(PreviewTask task)
	{
	    String currentFolder = task.currentFolder;
	    FileItem[] fileItems = task.fileItems;

	    URL url;
	    Image image;

	    for (int i = 0, n = fileItems.length; i < n; ++i) {
		FileItem item = fileItems[i];

		if (stopRequested()) {
		    // Stop the previewThread.
		    trace("Terminating preview thread...");
		    return;
		}

		if (task.canceled()) {
		    trace("Preview thread stopped.");
		    return;
		}

		// Items that cannot be displayed, and items that already have a preview, are skipped; a
		// refresh builds new items, so their previews are generated again.
		if ((item.kind & DISPLAYABLE_ITEM) != 0 && 
		    item.getPreview() == null) {

		    url = PathUtil.toURL(PathUtil.resolve(currentFolder, item.name),
		    			drive.getRootURI());
		    image = null;
		    try {
			image = createPreview(url);
		    } catch (Exception e) {
			trace("Cannot create a preview for '" + url + "': " + 
	    			ThrowableUtil.reason(e));
		    }

		    if (image != null) {
			item.setPreview(image);

			// The repaint uses the index in the task's snapshot, which matches the list because
			// every reorder or reload cancels the task first.
			final int finalI = i;
			SwingUtilities.invokeLater(new Runnable() {
			    public void run()
			    {
				Rectangle box = fileList.getCellBounds(finalI, finalI);
				if (box != null) {
				    fileList.repaint(box);
				}
			    }
			});
		    }

		    // Let other threads run.
		    Thread.yield();
		}
	    }
	}

	private Image createPreview(URL url) throws Exception
	{
	    // The image is bounded by ITEM_PREVIEW_SIZE in both dimensions, which is what the
	    // renderer's centering arithmetic expects.
	    return ImageToolkits.createImage(url,
		ITEM_PREVIEW_SIZE, SizeType.MAX,
		ITEM_PREVIEW_SIZE, SizeType.MAX,
		true, true);
	}
    }

    // ------------------------------------------------------------------------
    // JList drag and drop stuff.
    // ------------------------------------------------------------------------

    private final class FileTransferHandler extends TransferHandler {

	/**
	 * A drag can start only when at least one item is selected, and it may copy or move.
	 */
	public int getSourceActions(JComponent c)
	{
	    if (fileList.getSelectedIndex() < 0) {
		return NONE;
	    }

	    return COPY_OR_MOVE;
	}

	protected Transferable createTransferable(JComponent c)
	{
	    // The URIs carry each item's directory flag, so folders get folder URIs.
	    Object[] selectedItems = fileList.getSelectedValues();
	    int n;
	    if (selectedItems == null || (n = selectedItems.length) == 0) {
		return null;
	    }

	    URI rootURI = drive.getRootURI();
	    URI[] selectedURIs = new URI[n];

	    for (int i = 0; i < n; ++i) {
		FileItem item = (FileItem) selectedItems[i];
		selectedURIs[i] = PathUtil.toURI(item.getPath(), item.isDirectory,
						 rootURI);
	    }

	    return new URIListTransferable(selectedURIs);
	}

	protected void exportDone(JComponent source, Transferable data, 
				  int action)
	{
	    // After a move out of this pane, the moved items are gone from the folder, so the pane is
	    // refreshed.
	    if (action == MOVE) {
		// Refresh this pane later in the AWT Event thread.
		SwingUtilities.invokeLater(new Runnable() {
		    public void run()
		    {
			BrowseFilesPane.this.refreshAction();
		    }
		});
	    }
	}

	public boolean canImport(TransferHandler.TransferSupport support)
	{
	    // Only real drops are accepted, not clipboard paste through the transfer handler.
	    if (!support.isDrop()) {
		return false;
	    }

	    return getSourceURIs(support, null) != null;
	}

	private URI[] getSourceURIs(TransferHandler.TransferSupport support, 
				    boolean[] moveFlag)
	{
	    URI[] sourceURIs = null;

	    try {
		// The flavors are tried in order: URI list, then Java file list, then plain string; the
		// first non-null result wins.
		if (support.isDataFlavorSupported(
		    URIListDataFlavor.INSTANCE)) {

		    sourceURIs = fromString(support, URIListDataFlavor.INSTANCE);
		}

		if (sourceURIs == null && 
		    support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {

		    sourceURIs = fromFileList(support);
		}

		if (sourceURIs == null && 
		    support.isDataFlavorSupported(DataFlavor.stringFlavor)) {

		    sourceURIs = fromString(support, DataFlavor.stringFlavor);
		}
	    } catch (Exception ignored) {
	    }

	    if (sourceURIs != null) {
		// A move is possible only when the user did not ask for a
		// copy and all sourceURIs belong to this drive.
		boolean move = (support.getUserDropAction() != COPY);

		if (move) {
		    for (URI sourceURI : sourceURIs) {
			if (Drives.contains(drive, sourceURI) == false) {
			    move = false;
			    break;
			}
		    }
		}

		if (moveFlag != null) {
		    moveFlag[0] = move;
		}

		// This is what the default showDropLocation() wanna see.
		support.setDropAction(move? MOVE : COPY);
	    }

	    return sourceURIs;
	}

	private URI[] fromString(TransferHandler.TransferSupport support, 
				 DataFlavor flavor)
	{
	    URI[] sourceURIs = null;

	    String uriListAsString = null;
	    try {
		uriListAsString = (String)
		    support.getTransferable().getTransferData(flavor);
	    } catch (Exception ignored) {
	    }

	    if (uriListAsString != null) {
		sourceURIs = URIListDataFlavor.uriListFromString(
				 uriListAsString);
	    }

	    // A string that cannot be parsed yields NO_URIS instead of null, so no later flavor is
	    // tried.
	    if (sourceURIs == null) {
		sourceURIs = NO_URIS; // Reject but don't fail.
	    }

	    return sourceURIs;
	}

	@SuppressWarnings("unchecked")
	private URI[] fromFileList(TransferHandler.TransferSupport support)
	{
	    URI[] sourceURIs = null;

	    List<File> fileList = null;
	    try {
		fileList = (List<File>)
		    support.getTransferable().getTransferData(
		    			DataFlavor.javaFileListFlavor);
	    } catch (Exception ignored) {
	    }

	    if (fileList != null) {
		// An empty file list returns null, so the string flavor is tried next; an unreadable list
		// yields NO_URIS.
		if (fileList.size() > 0) {
		    sourceURIs = URIListDataFlavor.uriListFromFileList(
					fileList);
		} else {
		    return null;
		}
	    }

	    if (sourceURIs == null) {
		sourceURIs = NO_URIS; // Reject but don't fail.
	    }

	    return sourceURIs;
	}

	public boolean importData(TransferHandler.TransferSupport support)
	{
	    if (!support.isDrop()) {
		return false;
	    }

	    boolean[] moveFlag = new boolean[1];
	    URI[] sourceURIs = getSourceURIs(support, moveFlag);
	    if (sourceURIs == null || sourceURIs.length == 0) {
		return false;
	    }

	    // The target is the current folder unless the drop lands on, not between, a folder item.
	    String destFolderPath = currentFolder;

	    JList.DropLocation dropLoc = fileList.getDropLocation();
	    if (dropLoc != null) {
		int index = dropLoc.getIndex();
		if (index >= 0 && index < fileItems.length && 
		    fileItems[index].isDirectory() && 
		    !dropLoc.isInsert()) {
		    destFolderPath = fileItems[index].getPath();

		    // Dropping a dragged folder onto itself falls back to the current folder; for example,
		    // dragging "docs" onto "docs" targets the folder being shown.
		    if (ArrayUtil.indexOf(sourceURIs, 
					  PathUtil.toURI(destFolderPath, true, 
							 drive.getRootURI())) >= 0) {
			destFolderPath = currentFolder;
		    }
		}
	    }

	    final String finalDestFolderPath = destFolderPath;
	    final URI[] finalSourceURIs = sourceURIs;

	    // The transfer is queued on the event thread, so importData returns true before any file
	    // manager dialogs open.
	    SwingUtilities.invokeLater(new Runnable() {
		public void run()
		{
		    dropAction(moveFlag[0], finalSourceURIs, 
			       finalDestFolderPath);
		}
	    });

	    return true;
	}
    }

    private void dropAction(boolean move, URI[] sourceURIs, String destFolder)
    {
	FileManager.Op op;

	if (move) {
	    op = FileManager.Op.MOVE;
	} else {
	    op = FileManager.Op.COPY;
	}

	// transfer returns the created URIs, or null when nothing was transferred.
	URI[] targetURIs = fileManager.transfer(op, sourceURIs, 
					        drive, destFolder);

	FileClipboard fileClipboard = FileClipboard.getShared();
	// Drag and drop takes the place of cut-paste.
	fileClipboard.clear();

	// Display either the unaltered folder or folder with dropped URIs
	refreshAction();

	if (targetURIs != null) {
	    String[] names = new String[targetURIs.length];

	    for (int i = 0; i < names.length; ++i) {
		names[i] = FileManager.getName(targetURIs[i], null);
	    }

	    selectShowItems(names);

	    // Other panes are told about the destination folder and, for a move, about the sources
	    // that left their folders.
	    fileClipboard.notifyFolderChanged(this, drive, destFolder);
	    fileClipboard.notifyFileTransfered(this, move, sourceURIs);
	}
    }
}
