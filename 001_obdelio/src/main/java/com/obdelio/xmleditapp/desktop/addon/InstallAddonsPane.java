/*
 * Shows add-ons in a single-selection table above a read-only HTML pane, either as installed
 * add-ons to mark for removal or as available ones to mark for installation, depending on the
 * isRemovePane flag given at construction. Callers fill the table with setAddons and read back the
 * same Addon objects with getAddons. Clicking the first column or pressing space flips FLAG_REMOVE
 * or FLAG_ADD directly in that Addon's flags, which is how the user's choices reach the caller.
 * Selecting a row renders the add-on's XHTML description below; in the removal view,
 * sample-document paths become links that hyperlinkUpdate opens in the editor.
 */
package com.obdelio.xmleditapp.desktop.addon;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.EditDocumentService;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.html.HTMLEditorKit;

/**
 * The <code>InstallAddonsPane</code> is used for browsing installed
 * add-ons or for browsing available add-ons.
 */
final class InstallAddonsPane extends JSplitPane
    implements ListSelectionListener, HyperlinkListener, 
	       MouseListener, KeyListener
{

    // true = installed add-ons.
    // false = available add-ons.
    private final boolean isRemovePane;

    /**
     * May be null; the install-directory links and opening documents in the editor are then
     * skipped.
     */
    private final App app;

    private AddonTableModel addonTableModel;
    private JTable addonTable;
    private JEditorPane htmlPane;

    /**
     * Shared by every instance and loaded once by the first constructor call; the renderer and the
     * hint row under the install table both use it.
     */
    private static IconResource userContributedIcon;

    public InstallAddonsPane(boolean isRemovePane, App app)
    {
	// Table on top, description below; the true argument keeps the layout continuous while the
	// divider is dragged.
	super(JSplitPane.VERTICAL_SPLIT, true);

	// A weight of 0.5 gives extra height equally to the table and the description pane.
	setResizeWeight(0.5);
	setOneTouchExpandable(true);
	setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));

	this.isRemovePane = isRemovePane;
	this.app = app;

	if (userContributedIcon == null) {
	    userContributedIcon = new IconResource(
		InstallAddonsPane.class, "user_contributed.png");
	}

	// JTable must be within a JScrollPane.

        addonTableModel = new AddonTableModel();
	addonTable = new JTable(addonTableModel);
	addonTable.setRowSelectionAllowed(true);
	addonTable.setColumnSelectionAllowed(false);
	addonTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	addonTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
	addonTable.setShowGrid(true);
	// Row height is adjusted to the table font with no extra margin.
	DialogUtil.adjustRowHeight(addonTable, /* margin */ 0);

	// Registering on the selection model means arrow-key navigation also refreshes the description
	// pane, not only clicks.
	addonTable.getSelectionModel().addListSelectionListener(this);
	addonTable.addMouseListener(this);
	addonTable.addKeyListener(this);

	TableColumnModel columnModel = addonTable.getColumnModel();
	FontMetrics fontMetrics = addonTable.getFontMetrics(
	    addonTable.getFont());
	
	String[] columnHeaders = {
	    DialogUtil.buttonLabel(Msg.msg(isRemovePane ? "uninstall" : "install")),
	    Msg.msg("addon.category"),
	    Msg.msg("addon.name"),
	    Msg.msg("addon.version"),
	    Msg.msg("addon.xxeVersion")
	};
	// Expressed in xxxx characters as opposed to pixels.
	// Negative values are interpreted as pixel counts.
	int[] prefWidths = {
	    -29, 15, 50, 8, 9
	};
	// butWidth accumulates the final column widths so the scroll pane can be sized to show every
	// column.
	int colWidth, butWidth = 0;
	// One renderer serves all columns; it must be created after addonTable is assigned because its
	// constructor reads the table font.
	AddonRenderer renderer = new AddonRenderer();

        final int cellPadding = AWTUtil.px(5);

	for (int i = 0; i < columnHeaders.length; ++i) {
	    TableColumn column = columnModel.getColumn(i);
	    column.setHeaderValue(columnHeaders[i]);
	    
	    colWidth = prefWidths[i];
	    // Each column gets the larger of its header width plus padding and its preferred width.
	    // For example, column 2 asks for 50 'x' widths, so with a 7-pixel 'x' it gets 350 pixels
	    // unless the header is wider; column 0 uses -29, meaning AWTUtil.px(29) pixels.
	    colWidth = Math.max(
		fontMetrics.stringWidth(columnHeaders[i]) + cellPadding,
		colWidth <= 0 ? AWTUtil.px(-colWidth) 
		              : colWidth * fontMetrics.charWidth('x'));

	    column.setPreferredWidth(colWidth);
	    // Only the first column, which holds the toggle icon, is fixed in width.
	    column.setResizable(i > 0);

	    column.setCellRenderer(renderer);
	    butWidth += colWidth;
	}

	JScrollPane topScrollPane = DialogUtil.createScrollPane(addonTable);

	int px2 = AWTUtil.px(2);

	// Width is the column total plus 6 units of AWTUtil.px(2) for borders; height is room for 10
	// rows. If px(2) is 2 and the font height is 16, the height is 2 + 10*18 = 182 pixels.
	topScrollPane.setPreferredSize(
	    new Dimension(
		px2 + butWidth + 5*px2,
		px2 +
		// 10 rows.
		10*(fontMetrics.getHeight() + px2)));

	// The removal view has no user-contributed legend, since its renderer never shows that icon.
	if (isRemovePane) {
	    setTopComponent(topScrollPane);
	} else {
	    // JLabel + HintLabel under the JTable.

	    JPanel panel = new JPanel(new GridBagLayout());
	    // The table spans both columns of row 0 and takes all extra space; the icon and its hint
	    // share row 1 at natural size.
	    GridBagConstraints c = new GridBagConstraints();	    
	    c.anchor = GridBagConstraints.NORTHWEST;
	    c.insets.top = 2;
	    c.insets.left = 2;

	    c.gridx = 0;
	    c.gridy = 0;
	    c.gridwidth = 2;
	    c.fill = GridBagConstraints.BOTH;
	    c.weightx = 1.0;
	    c.weighty = 1.0;
	    panel.add(topScrollPane, DialogUtil.px(c));

	    JLabel userContributedLabel = new JLabel(userContributedIcon);
	    // The disabled icon is the same image so the icon is not grayed out when the label is
	    // disabled.
	    userContributedLabel.setDisabledIcon(userContributedIcon);
	    c.gridy++;
	    c.gridwidth = 1;
	    c.fill = GridBagConstraints.NONE;
	    c.weightx = 0.0;
	    c.weighty = 0.0;
	    panel.add(userContributedLabel, DialogUtil.px(c));

	    HintLabel userContributedHint = new HintLabel(
		Msg.msg("userContributedAddon"));
	    c.gridx++;
	    c.insets.bottom = 5;
	    panel.add(userContributedHint, DialogUtil.px(c));

	    setTopComponent(panel);
	}
	
	// JEditorPane must be within a JScrollPane.

	htmlPane = new JEditorPane();
	// Installing the HTML kit explicitly makes the pane parse the text given to read() as HTML
	// rather than plain text.
	HTMLEditorKit kit = (HTMLEditorKit)htmlPane.getEditorKitForContentType("text/html");
	htmlPane.setEditorKit(kit);

	htmlPane.setEditable(false);
	htmlPane.addHyperlinkListener(this);

	JScrollPane bottomScrollPane = DialogUtil.createScrollPane(htmlPane);
	
	fontMetrics = htmlPane.getFontMetrics(htmlPane.getFont());
	int charWidth = fontMetrics.charWidth('x');
	int rowHeight = fontMetrics.getHeight();

	// Sized for about 60 'x' characters by 15 lines of the pane's own font.
	bottomScrollPane.setPreferredSize(new Dimension(60*charWidth,
						      15*rowHeight));
	setBottomComponent(bottomScrollPane);
    }

    //--------------------------------------------------------------------
    // ListSelectionListener
    //--------------------------------------------------------------------

    public void valueChanged(ListSelectionEvent e)
    {
	// Only the final event of a selection change is handled, so the HTML is not rebuilt repeatedly
	// during a drag.
	if (e.getValueIsAdjusting()) {
	    return;
	}

	// Returns -1 when the selection is cleared, for example by setAddons; the old description then
	// stays until setAddons blanks it.
	int selectedRow = addonTable.getSelectedRow();
	if (selectedRow < 0) {
	    return;
	}

	Addon addon = addonTableModel.getAddon(selectedRow);
	if (addon == null) {
	    return; // Cannot happen.
	}
	
	// The busy cursor shows only when the pane sits in an InstallAddonsDialog; otherwise dialog is
	// null and both cursor calls do nothing.
	InstallAddonsDialog dialog = waitCursorOn();
	
	String xhtml = addon.toXHTML();
	
	if (isRemovePane) {
	    // The HTML text of an add-on when it is installed contains
	    // a <tt> element denoting an non-clickable path. Make this path
	    // clickable.

	    String hint = "<small style='color: "+ 
		AWTUtil.toHexString(HintLabel.getHintForeground()) +";'>(<b>Click link to open the document in "+ 
		XMLText.escapeXML("ObdeLio XML Editor") +"</b>)</small>";
	    
	    String spec;
	    
	    // The add-on location must be a file URL ending in "/" so that appending the captured
	    // relative path gives a path inside that directory.
	    if (addon.location != null && URLUtil.isFileURL(addon.location) &&
		(spec = addon.location.toExternalForm()).endsWith("/")) {

		// The URL is XML-escaped because it is inserted into markup, then quoted so that any '$'
		// or '\' in it is copied literally rather than read as a group reference.
		spec = XMLText.escapeXML(spec);
		spec = Matcher.quoteReplacement(spec);

		// For example, with spec "file:/a/b/", "<tt><i>addon_install_dir</i>/doc/sample.xml</tt>"
		// becomes a link to "file:/a/b/doc/sample.xml?open-sample-document" followed by the hint;
		// the query marks the link for hyperlinkUpdate.
		xhtml = xhtml.replaceAll(
		    "<tt><i>.*addon_install_dir</i>/([^<]+)</tt>",
		    "<a href=\""+ spec +
		    "$1?open-sample-document\"><tt>"+ spec +
		    "$1</tt></a> "+ hint);
	    }
	    
	    File installFile;
	    if (app != null &&
		(installFile = app.getInstallFile()) != null &&
		installFile.isDirectory()) {
		
		// Same rewrite for paths relative to the application's install directory, which must exist
		// as a directory.
		spec = XMLText.escapeXML(FileUtil.fileToURL(installFile).toExternalForm());
		spec = Matcher.quoteReplacement(spec);

		xhtml = xhtml.replaceAll(
		    "<tt><i>XXE_install_dir</i>/([^<]+)</tt>",
		    "<a href=\""+ spec +
		    "$1?open-sample-document\"><tt>"+ spec +
		    "$1</tt></a> "+ hint);
	    }
	}

	// Turn XHTML empty-element tags into plain HTML tags.
	if (xhtml.indexOf("/>") >= 0) {
	    // Swing's HTML kit parses HTML rather than XHTML; the replacement applies to every "/>" in
	    // the string.
	    xhtml = StringUtil.replaceAll(xhtml, "/>", ">");
	}

	try {
	    try {
		// A failed read is ignored, leaving whatever text was loaded in the pane.
		htmlPane.read(new StringReader(xhtml), /* desc */ null);
	    } catch (IOException ignored) {
	    }

	    // Scrolls back to the top so each newly selected add-on's description starts at its
	    // beginning.
	    htmlPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));

	} finally {
	    // The finally block restores the cursor even if reading or scrolling throws.
	    waitCursorOff(dialog);	    
	}
    }

    private InstallAddonsDialog waitCursorOn()
    {
	InstallAddonsDialog dialog = null;
	
	Window dialogOwner = DialogUtil.getDialogOwner(this);
	if (dialogOwner != null && (dialogOwner instanceof InstallAddonsDialog)) {
	    dialog = (InstallAddonsDialog)dialogOwner;
	}
	
	if (dialog != null) {
	    dialog.waitCursor(true);
	}
	
	return dialog;
    }

    private void waitCursorOff(InstallAddonsDialog dialog)
    {
	if (dialog != null) {
	    dialog.waitCursor(false);
	}
    }
    
    //--------------------------------------------------------------------
    // HyperlinkListener
    //--------------------------------------------------------------------

    public void hyperlinkUpdate(HyperlinkEvent e)
    {
	if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
	    return;
	}

	// Links whose description starts with "#" are in-page anchors; a bare "#" is ignored, and
	// neither kind reaches the external viewer.
	String notes = e.getDescription();
	if (notes != null && notes.startsWith("#")) {
	    if (notes.length() > 1) {
		htmlPane.scrollToReference(notes.substring(1));
	    }
	    return;
	}

	URL url = e.getURL();
	if (url != null) {
	    // Only links built by valueChanged carry this query; the query is stripped to recover the
	    // plain file URL.
	    if ("open-sample-document".equals(url.getQuery())) {
		// Click link to open the document in XXE inserted by
		// valueChanged.

		String externalForm = url.toExternalForm();
		externalForm = externalForm.substring(0, 
		    externalForm.lastIndexOf('?'));
		try {
		    // If the stripped form cannot be parsed, url keeps its query and is used as is below.
		    url = URLUtil.newURL(externalForm);
		} catch (MalformedURLException ignored) {
		}

		EditDocumentService editDoc;
		if (app != null &&
		    (editDoc = app.getEditDocumentService()) != null) {

		    // The document is opened in the editor only when the URL maps to an existing regular
		    // file; otherwise control falls through to the default viewer.
		    File file = URLUtil.urlToFile(url);
		    if (file != null && file.isFile()) {			
			final URL finalURL = url;
			// Opening is deferred until after the hyperlink event has been fully handled on the
			// event thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
				    editDoc.editDocument(finalURL, true, false, null);
				}
			    });
			return;
		    }
		}
	    }
	    
	    // Reached for ordinary links and for sample links that could not be opened in the editor.
	    HelperApplications.invokeDefaultViewer(url, this);
	}
    }

    //--------------------------------------------------------------------
    // MouseListener
    //--------------------------------------------------------------------

    public void mouseClicked(MouseEvent e)
    {
	// An exact modifier match means only a plain left single click counts; shift- or
	// control-clicks and double clicks are ignored.
	if (e.getModifiers() != InputEvent.BUTTON1_MASK ||
	    e.getClickCount() != 1) {
	    
	    return;
	}
	
	Point point = e.getPoint();
	
	// Converted to the model index so the toggle still works if the user reorders columns.
	int col = addonTable.convertColumnIndexToModel(
	    addonTable.columnAtPoint(point));
	if (col != 0) {
	    return;
	}
	
	int row = addonTable.rowAtPoint(point);
	if (row >= 0) {
	    toggleAddonAction(row);
	    // Selecting the clicked row shows its description; the check avoids refiring selection
	    // events for a row already selected.
	    if (addonTable.getSelectedRow() != row) {
		addonTable.changeSelection(row, 0, /* toggle */ false, 
	            /* extend */ false);
	    }
	}
    }

    public void mousePressed(MouseEvent e)
    {
    }
    
    public void mouseReleased(MouseEvent e)
    {
    }
    
    public void mouseEntered(MouseEvent e)
    {
    }
    
    public void mouseExited(MouseEvent e)
    {
    }

    //--------------------------------------------------------------------

    private void toggleAddonAction(int row)
    {
	// Flags are changed on the shared Addon object itself, so the array returned by getAddons
	// reflects every toggle.
	Addon addon = addonTableModel.getAddon(row);
	if (addon == null) {
	    return; // Cannot happen.
	}

	if (isRemovePane) {
	    // Add-ons flagged FLAG_CANNOT_REMOVE cannot be toggled.
	    if ((addon.flags & Addon.FLAG_CANNOT_REMOVE) == 0) {
		if ((addon.flags & Addon.FLAG_REMOVE) != 0) {
		    addon.flags &= ~Addon.FLAG_REMOVE;
		} else {
		    addon.flags |= Addon.FLAG_REMOVE;
		}
		
		// Repaints only this row so the renderer redraws its toggle icon from the new flags.
		addonTableModel.fireTableRowsUpdated(row, row);
	    }
	    
	} else {
	    // In the install view every row can be toggled; FLAG_CANNOT_UPGRADE only affects how the
	    // row is drawn.
	    if ((addon.flags & Addon.FLAG_ADD) != 0) {
		addon.flags &= ~Addon.FLAG_ADD;
	    } else {
		addon.flags |= Addon.FLAG_ADD;
	    }
	    
	    addonTableModel.fireTableRowsUpdated(row, row);
	}
    }

    //--------------------------------------------------------------------
    // KeyListener
    //--------------------------------------------------------------------

    public void keyPressed(KeyEvent e)
    {
	// Space toggles the selected row, so the choice can be made from the keyboard.
	if (e.getKeyCode() == KeyEvent.VK_SPACE) {
	    int selected = addonTable.getSelectedRow();
	    if (selected >= 0) {
		toggleAddonAction(selected);
	    }
	}
    }

    public void keyReleased(KeyEvent e)
    {
    }

    public void keyTyped(KeyEvent e)
    {
    }

    //--------------------------------------------------------------------

    public void focusPane()
    {
	addonTable.requestFocus();
    }

    public void setAddons(Addon[] addons)
    {
	addonTableModel.setAddons(addons);
	// Clearing the selection, scrolling to the top and installing an empty document reset the pane
	// for the new list.
	addonTable.clearSelection();
	
	addonTable.scrollRectToVisible(new Rectangle(0, 0, 10, 10));

	htmlPane.setDocument(htmlPane.getEditorKit().createDefaultDocument());
    }

    // Returns the add-ons shown by this pane.
    public Addon[] getAddons()
    {
	return addonTableModel.getAddons();
    }

    //--------------------------------------------------------------------
    // TableModel
    //--------------------------------------------------------------------

    private final static class AddonTableModel extends AbstractTableModel
    {
	/**
	 * Never null: setAddons substitutes an empty array for null, so row counts and lookups need no
	 * null checks.
	 */
	private Addon[] addons =  new Addon[0];

	public AddonTableModel()
	{
	}

	public void setAddons(Addon[] addons)
	{
	    if (addons == null) {
		this.addons = new Addon[0];
	    } else {
		if (addons.length > 1) {
		    // Arrays.sort orders the caller's own array in place by the add-ons' natural order;
		    // that array is then kept, not copied.
		    Arrays.sort(addons);
		}
		this.addons = addons;
	    }

	    fireTableDataChanged();
	}

	public Addon[] getAddons()
	{
	    return addons;
	}

	public Addon getAddon(int row)
	{
	    // Out-of-range rows, including -1 for no selection, give null instead of throwing.
	    return (row >= 0 && row < addons.length) ?
		addons[row] : null;
	}
	
	//----------------------------------------------------------------
	// AbstractTableModel
	//----------------------------------------------------------------
	
	public int getColumnCount()
	{
	    return 5;
	}

	public int getRowCount()
	{
	    return addons.length;
	}

	public Object getValueAt(int row, int column)
	{
	    Addon addon = addons[row];

	    switch (column) {
	    case 0:
		// Column 0 exposes the flags as an Integer; the renderer draws an icon from the Addon
		// itself and clears the text.
		return addon.flags;

	    case 1:
		return addon.category;

	    case 2:
		return addon.name;

	    case 3:
		return addon.version;
		
	    // Every column index above 3 maps to the version requirement, matching the 5 columns
	    // reported.
	    default:
		return addon.xxeVersion;
	    }
	}
    }

    //--------------------------------------------------------------------
    // TableCellRenderer
    //--------------------------------------------------------------------

    public final class AddonRenderer extends DefaultTableCellRenderer
    {
	/**
	 * Created per renderer; the upgrade icons are loaded only for the install view.
	 */
	private IconResource doItIcon, dontDoItIcon;
	private IconResource upgradeIcon, dontUpgradeIcon;

	private Color selectedColor;
	private Color userInstallColor, systemInstallColor;

	private Font normalFont, symlinkFont;

	public AddonRenderer()
	{
	    setIconTextGap(AWTUtil.px(2));
	    setHorizontalTextPosition(SwingConstants.RIGHT);
	    setForeground(Color.black);
	    
	    // A fixed light blue replaces the look-and-feel selection color, since the superclass is
	    // always asked to draw unselected.
	    selectedColor = new Color(211, 228, 250);
	    
	    doItIcon = new IconResource(InstallAddonsPane.class,
		"doit.png");
	    dontDoItIcon = new IconResource(InstallAddonsPane.class,
		"dont_doit.png");
	    
	    if (isRemovePane) {
		userInstallColor = new Color(0xFF, 0xFF, 0xEB);
		systemInstallColor = new Color(0xEB, 0xFF, 0xFF);
	    } else {
		upgradeIcon = new IconResource(InstallAddonsPane.class,
		    "upgrade.png");
		dontUpgradeIcon = new IconResource(InstallAddonsPane.class,
		    "dont_upgrade.png");
	    }

	    normalFont = addonTable.getFont();
	    // Italic variant of the table font, used for add-ons flagged FLAG_IS_SYMLINK.
	    symlinkFont = AWTUtil.pxDeriveFont(normalFont, Font.ITALIC, 0);
	}

	//----------------------------------------------------------------
	// TableCellRenderer
	//----------------------------------------------------------------

	public Component getTableCellRendererComponent(
            JTable table, Object value, 
	    boolean isSelected, boolean hasFocus,
            int row, int column)
	{
	    // Passing false for selected makes the superclass set the text from value without
	    // selection colors; cases below only override where needed.
	    super.getTableCellRendererComponent(table, value, /* selected */ 
		false, hasFocus, row, column);

	    Addon addon = addonTableModel.getAddon(row);
	    if (addon == null) {
		return this; // Cannot happen.
	    }

	    switch (table.convertColumnIndexToModel(column)) {
	    case 0:
		// A row marked for action shows a "do it" icon, or the upgrade variant when
		// FLAG_IS_UPGRADE is set; otherwise the matching "don't" icon.
		if ((addon.flags & Addon.FLAG_ADD) != 0||
		    (addon.flags & Addon.FLAG_REMOVE) != 0) {
		    if ((addon.flags & Addon.FLAG_IS_UPGRADE) != 0) {
			setIcon(upgradeIcon);
			setDisabledIcon(upgradeIcon);
		    } else {
			setIcon(doItIcon);
			setDisabledIcon(doItIcon);
		    }
		} else {
		    if ((addon.flags & Addon.FLAG_IS_UPGRADE) != 0) {
			setIcon(dontUpgradeIcon);
			setDisabledIcon(dontUpgradeIcon);
		    } else {
			setIcon(dontDoItIcon);
			setDisabledIcon(dontDoItIcon);
		    }
		}
		
		setText(null);
		break;

	    case 1:
		setText(addon.category.toString());
		setIcon(null);
		setDisabledIcon(null);
		break;

	    case 2:
		if (isRemovePane) {
		    setIcon(null);
		    setDisabledIcon(null);
		} else if (addon.isUserContributed()) {
		    setIcon(userContributedIcon);
		    setDisabledIcon(userContributedIcon);
		} else {
		    setIcon(null);
		    setDisabledIcon(null);
		}
		
		// The name is wrapped in a message when the add-on is not allowed, obsolete or duplicate,
		// checked in that order so only the first applies; otherwise the plain name from value
		// stays.
		if ((addon.flags & Addon.FLAG_NOT_ALLOWED) != 0) {
		    setText(Msg.msg("addonNotAllowed", addon.name));

		} else if ((addon.flags & Addon.FLAG_IS_OBSOLETE) != 0) {
		    setText(Msg.msg("obsoleteAddon", addon.name));

		} else if ((addon.flags & Addon.FLAG_IS_DUPLICATE) != 0) {
		    setText(Msg.msg("duplicateAddon", addon.name));
		}
		break;

	    case 3:
		setIcon(null);
		setDisabledIcon(null);
		break;
		
	    default:
		// A missing version shows "-" and a version with xxeVersionPlus gets a trailing "+";
		// otherwise the superclass text is kept.
		if (addon.xxeVersion == null) {
		    setText("-");
		} else if (addon.xxeVersionPlus) {
		    setText(addon.xxeVersion.toString() +"+");
		}

		setIcon(null);
		setDisabledIcon(null);
		break;
	    }

	    // Add-ons with FLAG_CANNOT_REMOVE or FLAG_CANNOT_UPGRADE set are drawn disabled. The
	    // disabled icons are set to the normal icons so they are not grayed out.
	    setEnabled((addon.flags & (Addon.FLAG_CANNOT_REMOVE | Addon.FLAG_CANNOT_UPGRADE)) == 0);
		
	    // Selection wins over the install-type colors; in the removal view, system and user
	    // installs get different tints.
	    if (isSelected) {
		setBackground(selectedColor);
	    } else if (isRemovePane) {
		if ((addon.flags & Addon.FLAG_SYSTEM_INSTALL) != 0) {
		    setBackground(systemInstallColor);
		} else {
		    setBackground(userInstallColor);
		}
	    } else {
		setBackground(Color.white);
	    }

	    // The font must be set on every call because this one component is reused for all cells.
	    if ((addon.flags & Addon.FLAG_IS_SYMLINK) != 0) {
		setFont(symlinkFont);
	    } else {
		setFont(normalFont);
	    }

	    return this;
	}
    }

    //--------------------------------------------------------------------
}
