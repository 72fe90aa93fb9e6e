/*
 * Creates new documents from configured templates, either through a modal template chooser or by
 * looking a template up from a category, a name or the extension of a copy URL. Template entries
 * from every configuration that has a "template" setting are merged, deduplicated and sorted, then
 * shown as a tree whose branches are category path components and whose leaves are templates. The
 * chosen template URL and an optional copy URL flow into doExec, which builds an OpenedDocument,
 * registers it with the app and validates it when allowed. The fields inURL, copyURL,
 * selectCopyURL and createOnly hold the pending request between init (or NewCmd's setup) and exec.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.TemplateInfo;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppFileChooser;
import com.obdelio.xmleditapp.desktop.LengthyAction;
import com.obdelio.xmleditapp.desktop.NewDocumentService;
import com.obdelio.xmleditapp.desktop.OpenedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

@SuppressWarnings("serial")
public class NewAction extends LengthyAction implements NewDocumentService {
    /**
     * Pending request: the template URL, an optional copy URL passed to newFromTemplate, whether
     * that copy URL is to be asked for with a save chooser, and whether the created document is
     * disposed instead of being added to the app.
     */
    protected URL inURL;
    protected URL copyURL;
    protected boolean selectCopyURL;
    protected boolean createOnly;

    /**
     * Shared by every chooser and renderer, and loaded only by the first ChooserPane constructor,
     * so they stay null until a ChooserPane has been built.
     */
    protected static IconResource newIcon;
    protected static IconResource expandedIcon;
    protected static IconResource collapsedIcon;
    protected static IconResource documentIcon;

    public NewAction() {
    }

    /**
     * Clears whatever a previous request left, then shows the chooser; false, when the user
     * cancels or no configurations exist, tells the caller not to run exec. This path never sets a
     * copy URL.
     */
    protected boolean init() {
	copyURL = null;

	inURL = null;
	selectCopyURL = false;
	createOnly = false;

	URL[] urls = promptUser(null, null, false);

	if (urls == null) {
	    return false;
	} else {
	    inURL = urls[0];
	    return true;
	}
    }

    protected void exec() {
	// Uses the fields prepared by init or by NewCmd and always copies the template.
	doExec(inURL, copyURL, true, createOnly);
    }

    /**
     * Returns CommandResult.FAILED if creating refuses the template or newFromTemplate fails;
     * otherwise returns done with the Document, which is read before any dispose so a createOnly
     * result still carries it.
     */
    protected CommandResult doExec(URL templateURL, URL copyURL,
		boolean copyTemplate, boolean createOnly) {
	OpenedDocument doc = app.createOpenedDocument();

	if (doc.creating(templateURL)) {
	    if (doc.newFromTemplate(templateURL, copyURL, copyTemplate)) {
		Document document = doc.getDocument();

		if (createOnly) {
		    doc.dispose();
		} else {
		    app.addOpenedDocument(doc);

		    // Validation with Reason.NEW runs only when the document supports it and
		    // checkingValidity agrees; a createOnly document skips it because it has already been
		    // disposed.
		    if (doc.canCheckValidity()) {
			if (doc.checkingValidity(Reason.NEW, null)) {
			    doc.checkValidity(Reason.NEW, null);
			}
		    }
		}

		return CommandResult.done(document);
	    }
	}

	return CommandResult.FAILED;
    }

    public void updateEnabled() {
	// Nothing: OK
    }

    /**
     * Returns {templateURL, copyURL}, or null when no configurations exist or the user cancels any
     * step. A non-null templateURL skips the chooser; a category preselects its first template;
     * copyURL is asked for only when selectCopyURL is set, using AppFileChooser.extensionOrXML of
     * the template URL, and is null in the result otherwise.
     */
    protected URL[] promptUser(URL templateURL,
		String category, boolean selectCopyURL) {
	if (templateURL == null) {
	    Configuration[] configs = app.getConfigurations();

	    if (configs == null) {
		return null;
	    } else {
		ChooserPane chooser = createChooserPane(configs);

		if (category != null) {
		    chooser.showFirstTemplate(category);
		}

		TemplateInfo.Entry template = selectTemplate(app,
						getDialogTitle(), chooser);
		if (template == null) {
		    return null;
		} else {
		    templateURL = template.location.url;
		}
	    }
	}

	URL copyURL = null;

	if (selectCopyURL) {
	    copyURL = app.getFileChooser().selectSaveURL(app,
	       null, AppFileChooser.extensionOrXML(templateURL));
	    if (copyURL == null) {
		return null;
	    }
	}
	
	return new URL[]{templateURL, copyURL};
    }

    protected ChooserPane createChooserPane(Configuration[] configs) {
	return new ChooserPane(configs);
    }

    /**
     * Always builds a plain ChooserPane with no preselection and returns only the template URL, or
     * null on cancel or when no configurations exist.
     */
    public static URL selectTemplate(App app, String title) {
	Configuration[] configs = app.getConfigurations();

	if (configs == null) {
	    return null;
	} else {
	    ChooserPane chooser = new ChooserPane(configs);
	    TemplateInfo.Entry template = selectTemplate(app, title, chooser);

	    if (template == null) {
		return null;
	    } else {
		return template.location.url;
	    }
	}
    }
    
    /**
     * The JOptionPane dialog is modal, so setVisible blocks until OK, Cancel, closing or a
     * double-click sets the value; the queued toFront runs while the dialog is showing. Only an
     * Integer 0 (OK_OPTION) counts as acceptance, and even then the result is null if a branch
     * rather than a template is selected.
     */
    private static TemplateInfo.Entry selectTemplate(App app, 
		String title, ChooserPane chooser) {
	JDialog dialog = chooser.createDialog(app.getFrameHost(), title);

	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		dialog.toFront();
	    }
	});

	dialog.setVisible(true);

	Object value = chooser.getValue();

	if (value instanceof Integer && ((Integer)value).intValue() == 0) {
	    return chooser.getSelectedTemplate();
	} else {
	    return null;
	}
    }

    /**
     * Option pane whose message is a panel holding a labelled, scrollable TemplateTree; OK and
     * Cancel set the pane value that selectTemplate reads.
     */
    protected static class ChooserPane extends JOptionPane {
	protected JPanel panel;
	protected TemplateTree tree;

	public ChooserPane(Configuration[] configs) {
	    super(new JPanel(DialogUtil.pxBorderLayout(1, 1)),
				JOptionPane.PLAIN_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION);

	    // The icons must exist before the tree is created, because TemplateTree's constructor
	    // reads expandedIcon and documentIcon for its row height.
	    if (newIcon == null) {
		newIcon = new IconResource(NewAction.class, "new.png");
		expandedIcon = new IconResource(NewAction.class,
								"branch_opened.png");
		collapsedIcon = new IconResource(NewAction.class,
								"branch_closed.png");
		documentIcon = new IconResource(NewAction.class, "leaf.png");
	    }

	    setIcon(newIcon);

	    // message is the JPanel passed to super, so components added to panel appear in the dialog
	    // body.
	    panel = (JPanel)message;

	    String label = Msg.msg("documentTemplates");

	    JLabel listLabel = new JLabel(DialogUtil.buttonLabel(label));
	    DialogUtil.setDisplayedMnemonic(listLabel, label);

	    panel.add(listLabel, BorderLayout.NORTH);

	    DefaultMutableTreeNode root = new DefaultMutableTreeNode();
	    populateTree(configs, root);
	    tree = new TemplateTree(root);
	    // The tree starts fully expanded; this then folds the categories fed only by alternate
	    // configurations.
	    collapseAlternateCategories(configs, tree);

	    listLabel.setLabelFor(tree);

	    JScrollPane scroll = DialogUtil.createScrollPane(tree);
	    // Square scroll area, 450 by 450 scaled through AWTUtil.px.
	    int dimension = AWTUtil.px(450);
	    scroll.setPreferredSize(new Dimension(dimension, dimension));

	    panel.add(scroll, BorderLayout.CENTER);

	    tree.addMouseListener(new MouseAdapter() {
		public void mouseClicked(MouseEvent event) {
		    // A double-click commits like OK, but only on a template leaf; on a branch it sets no
		    // value.
		    if (event.getClickCount() == 2) {
			if (getSelectedTemplate() != null) {
			    ChooserPane.this.setValue(
					Integer.valueOf(JOptionPane.OK_OPTION));
			}
		    }
		}
	    });
	}

	/**
	 * Entries arrive sorted and always with a non-null category. A branch is looked up only when
	 * the category differs from the previous entry's, so a run sharing one category reuses the
	 * node; addBranch also merges non-adjacent repeats. Example: {"XHTML","Strict"} gives root >
	 * XHTML > Strict with the template as a leaf.
	 */
	protected static void populateTree(Configuration[] configs,
			DefaultMutableTreeNode root) {
	    ArrayList<TemplateInfo.Entry> entries = new ArrayList();
	    NewAction.getAllTemplateEntries(configs, entries);

	    DefaultMutableTreeNode last = root;
	    String[] lastCategory = null;

	    for (TemplateInfo.Entry entry : entries) {
		DefaultMutableTreeNode tnode =
					new DefaultMutableTreeNode(entry);

		if (!Arrays.equals(entry.category, lastCategory)) {
		    last = addBranch(entry.category, 0, entry.category.length, root);
		    lastCategory = entry.category;
		}
		
		last.add(tnode);
	    }
	}

	/**
	 * Walks category[depth..depthLimit-1] down from parent, reusing a child whose String user
	 * object equals the current component exactly (case-sensitive) and creating one otherwise, and
	 * returns the node for the last component. Leaves hold Entry objects, so they never match.
	 * Example: adding {"A","C"} when A > B exists reuses A and creates C beside B.
	 */
	protected static DefaultMutableTreeNode addBranch(String[] category,
		    int depth, int depthLimit, DefaultMutableTreeNode parent) {
	    int children = parent.getChildCount();
	    for (int child = 0; child < children; ++child) {
		DefaultMutableTreeNode son =
			(DefaultMutableTreeNode)parent.getChildAt(child);
		Object o = son.getUserObject();
		if (o != null && o instanceof String &&
			((String)o).equals(category[depth])) {
		    ++depth;
		    if (depth == depthLimit) {
			return son;
		    } else {
			return addBranch(category, depth, depthLimit, son);
		    }
		}
	    }

	    DefaultMutableTreeNode son = new DefaultMutableTreeNode(
							category[depth]);
	    parent.add(son);
	    ++depth;
	    if (depth == depthLimit) {
		return son;
	    } else {
		return addBranch(category, depth, depthLimit, son);
	    }
	}

	/**
	 * Counts, per full category path joined with '/', the entries that come from non-alternate
	 * configurations; an uncategorized entry counts under its configuration name, matching
	 * getAllTemplateEntries. A branch whose count stays 0 is collapsed. Only an entry's full path
	 * is a key, so an intermediate branch such as XHTML in XHTML/Strict has no count and stays
	 * open unless some entry has exactly that category.
	 */
	protected static void collapseAlternateCategories(
		    Configuration[] configs, TemplateTree tree) {
	    HashMap<String, int[]> categories = new HashMap();

	    for (Configuration config : configs) {
		String configName = config.getName();
		boolean alternate = config.isAlternate();
		TemplateInfo info = (TemplateInfo)
				config.get("template");
		if (info == null) {
		    continue;
		}

		for (TemplateInfo.Entry entry : info.getEntries()) {
		    String category;

		    if (entry.category == null) {
			category = config.getName();
		    } else {
			category = StringUtil.join('/', entry.category);
		    }

		    int[] count = categories.get(category);
		    if (count == null) {
			count = new int[1];
			categories.put(category, count);
		    }

		    if (!alternate) {
			++count[0];
		    }
		}
	    }
	    
	    // Bottom-up order matters: collapsing a row removes only rows below it, so the indexes
	    // still to be visited stay valid.
	    for (int row = tree.getRowCount() - 1; row >= 0; --row) {
		TreePath path = tree.getPathForRow(row);
		DefaultMutableTreeNode tnode =
			(DefaultMutableTreeNode)path.getLastPathComponent();
		if (tnode.getUserObject() instanceof String) {
		    String categoryName = pathToCategoryName(path);
		    int[] count = categories.get(categoryName);
		    if (count != null && count[0] == 0) {
			tree.collapseRow(row);
		    }
		}
	    }
	}
	
	/**
	 * Joins the non-null user objects along the path with '/', skipping the root's null object;
	 * root > XHTML > Strict gives "XHTML/Strict".
	 */
	protected static String pathToCategoryName(TreePath path) {
	    StringBuilder buf = new StringBuilder();
	    int len = path.getPathCount();
	    for (int i = 0; i < len; ++i) {
		DefaultMutableTreeNode tnode =
			(DefaultMutableTreeNode)path.getPathComponent(i);
		Object o = tnode.getUserObject();
		if (o != null) {
		    if (buf.length() > 0) {
			buf.append('/');
		    }
		    buf.append(o);
		}
	    }
	    return buf.toString();
	}

	public JPanel getPanel() {
	    return panel;
	}

	public TemplateTree getTree() {
	    return tree;
	}
	
	/**
	 * Finds the first template in tree order whose category equals the '/'-split path exactly
	 * (case-sensitive). If it is the only template in its branch, it is selected so OK accepts it
	 * at once; otherwise the branch is selected and the user must pick a leaf. Returns false and
	 * selects nothing when no template matches.
	 */
	public boolean showFirstTemplate(String category) {
	    DefaultMutableTreeNode root = (DefaultMutableTreeNode)
					tree.getModel().getRoot();

	    String[] cat = StringUtil.split(category, '/');
	    TreePath path = findFirstTemplate(root, cat);

	    if (path != null) {
		TreePath parent = path.getParentPath();
		DefaultMutableTreeNode tnode = (DefaultMutableTreeNode)
				    parent.getLastPathComponent();
		
		if (tnode.getChildCount() == 1) {
		    tree.setSelectionPath(path);
		    tree.scrollPathToVisible(path);
		} else {
		    tree.setSelectionPath(parent);
		    tree.scrollPathToVisible(parent);
		}
		
		return true;
	    } else {
		return false;
	    }
	}

	/**
	 * Depth-first with children in order: the root and branches (no Entry) are searched, and Entry
	 * leaves are compared by their whole category array.
	 */
	protected static TreePath findFirstTemplate(
			DefaultMutableTreeNode tnode, String[] category) {
	    Object o = tnode.getUserObject();
	    if (o == null || !(o instanceof TemplateInfo.Entry))  {
		int children = tnode.getChildCount();
		for (int i = 0; i < children; ++i) {
		    DefaultMutableTreeNode son = (DefaultMutableTreeNode)
					tnode.getChildAt(i);
		    TreePath path = findFirstTemplate(son, category);
		    if (path != null) {
			return path;
		    }
		}
		return null;
	    } else {
		TemplateInfo.Entry template = (TemplateInfo.Entry)o;
		if (Arrays.equals(category, template.category)) {
		    return new TreePath(tnode.getPath());
		} else {
		    return null;
		}
	    }
	}
	
	/**
	 * Null when nothing or a branch is selected, which callers treat as no choice.
	 */
	public TemplateInfo.Entry getSelectedTemplate() {
	    TreePath path = tree.getSelectionPath();
	    
	    if (path == null) {
		return null;
	    } else {
		DefaultMutableTreeNode tnode = (DefaultMutableTreeNode)
				    path.getLastPathComponent();
		Object o = tnode.getUserObject();
		if (o == null || !(o instanceof TemplateInfo.Entry)) {
		    return null;
		} else {
		    return (TemplateInfo.Entry)o;
		}
	    }
	}
    }

    protected static TemplateInfo.Entry[] getAllTemplateEntries(
		    Configuration[] configs) {
	ArrayList<TemplateInfo.Entry> entries = new ArrayList();
	getAllTemplateEntries(configs, entries);

	TemplateInfo.Entry[] ret = new TemplateInfo.Entry[entries.size()];
	entries.toArray(ret);
	return ret;
    }

    /**
     * Gives each uncategorized entry a one-element category holding its configuration name.
     * Entries equal by Entry.equals are kept once, the later configuration's value replacing the
     * earlier one, and the result is sorted by Entry's natural order. The caller's list is
     * appended to, not cleared.
     */
    protected static void getAllTemplateEntries(
		    Configuration[] configs, 
		    List<TemplateInfo.Entry> entries) {
	HashMap<TemplateInfo.Entry, TemplateInfo.Entry> map = 
				new HashMap();
	
	for (Configuration config : configs) {
	    String configName = config.getName();
	    TemplateInfo info = (TemplateInfo)
			    config.get("template");
	    if (info == null) {
		continue;
	    }

	    TemplateInfo.Entry[] configEntries = info.getEntries();
	    for (TemplateInfo.Entry entry : configEntries) {
		if (entry.category == null) {
		    entry = new TemplateInfo.Entry(entry.name,
			entry.location, new String[]{configName}, entry.order);
		}
		map.put(entry, entry);
	    }
	}
	
	entries.addAll(map.values());
	Collections.sort(entries);
    }

    /**
     * Read-only tree with a hidden root, single selection and branches that toggle on a single
     * click.
     */
    protected static class TemplateTree extends JTree {
	public TemplateTree(TreeNode root) {
	    super(root);

	    setEditable(false);
	    setRootVisible(false);
	    setShowsRootHandles(false);

	    DialogUtil.adjustRowHeight(this, 
		Math.max(expandedIcon.getIconHeight(), 
			 documentIcon.getIconHeight()));

	    setToggleClickCount(1);
	    getSelectionModel().setSelectionMode(
		TreeSelectionModel.SINGLE_TREE_SELECTION);

	    setCellRenderer(new TemplateRenderer());

	    expandAll();	    
	}

	/**
	 * getRowCount is read again on each pass, so rows revealed by an expansion are reached later
	 * in the same loop and every nested level ends up expanded.
	 */
	private void expandAll() {
	    for (int i = 0; i < getRowCount(); ++i) {
		expandRow(i);
	    }
	}
	
	/**
	 * Template leaves show the entry name; branches fall back to the default text of their String
	 * category component.
	 */
	public String convertValueToText(Object value, boolean selected,
		    boolean expanded, boolean isLeaf, int row, boolean focused) {
	    if (value != null && value instanceof DefaultMutableTreeNode) {
		Object o = ((DefaultMutableTreeNode)value).getUserObject();
		if (o != null && o instanceof TemplateInfo.Entry) {
		    return ((TemplateInfo.Entry)o).name;
		}
	    }

	    return super.convertValueToText(
				value, selected, expanded, isLeaf, row, focused);
	}
    }

    /**
     * Draws branches in bold and leaves in the normal font, with the shared branch and leaf icons.
     */
    protected static class TemplateRenderer extends DefaultTreeCellRenderer {
	private Font boldFont;
	private Font normalFont;

	public TemplateRenderer() {
	    setOpenIcon(NewAction.expandedIcon);
	    setClosedIcon(NewAction.collapsedIcon);
	    setLeafIcon(NewAction.documentIcon);
	}

	public Component getTreeCellRendererComponent(JTree tree,
		    Object value, boolean selected, boolean expanded,
		    boolean isLeaf, int row, boolean hasFocus) {
	    Component ret = super.getTreeCellRendererComponent(
		    tree, value, selected, expanded, isLeaf, row, hasFocus);

	    // Both fonts are derived once, from the component font at the first render, and then
	    // cached.
	    if (boldFont == null) {
		normalFont = ret.getFont();
		boldFont = AWTUtil.pxDeriveFont(normalFont, Font.BOLD, 0);
	    }

	    ret.setFont(isLeaf ? normalFont : boldFont);

	    return ret;
	}
    }

    // NewDocumentService: BEGIN

    public URL newDocument(String category,
		String name, URL copyURL, boolean copyTemplate) {
	// When neither category nor copyURL is given, the lookup below finds nothing and returns null
	// without showing an error.
	URL templateURL = null;

	// With no category but a copy URL, the template is inferred silently from the copy URL's
	// extension, falling back to the chooser; cancelling the chooser returns null.
	if (category == null) {
	    if (copyURL != null) {
		templateURL = findTemplate(null, null, copyURL, false);
		if (templateURL == null) {
		    URL[] urls = promptUser(null, null, false);
		    if (urls == null) {
			return null;
		    } else {
			templateURL = urls[0];
		    }
		}
	    }
	}

	if (templateURL == null) {
	    // Otherwise the category and optional name lookup reports any failure to the user.
	    templateURL = findTemplate(category, name, copyURL, true);
	    if (templateURL == null) {
		return null;
	    }
	}

	return newDocument(templateURL, copyURL, copyTemplate); 
    }

    /**
     * Returns the template URL, or null with an alert shown only when showErrorMsg is set. With a
     * category, the first entry in sorted order that matches the category and, if given, the
     * display name (ignoring case) wins. Without a category, exactly one template must share the
     * copy URL's extension.
     */
    protected URL findTemplate(String category, String name,
		    URL copyURL, boolean showErrorMsg) {
	Configuration[] configs = app.getConfigurations();
	if (configs == null) {
	    if (showErrorMsg) {
		Alert.showError(app.getFrameHost(), 
				Msg.msg("noConfigs"));
	    }
	    return null;
	}
	
	String errorMsg = null;

	TemplateInfo.Entry[] allEntries = getAllTemplateEntries(configs);

	if (category != null) {
	    for (TemplateInfo.Entry entry : allEntries) {
		if (name == null) {
		    if (hasCategory(entry, category)) {
			return entry.location.url;
		    }
		} else {
		    if (name.equalsIgnoreCase(entry.name) &&
			    hasCategory(entry, category)) {
			return entry.location.url;
		    }
		}
	    }

	    URL templateURL = null;

	    // A second pass lets name be a file name: "report" or "report.xml" matches a template
	    // whose system id ends in report.xml; a second hit in the category aborts with an
	    // ambiguity message instead of picking one.
	    if (name != null) {
		for (TemplateInfo.Entry entry : allEntries) {
		    String bname = URIComponent.getBaseName(entry.location.systemId);
		    String bnameNoExt = URIComponent.setExtension(bname, null);

		    if (name.equalsIgnoreCase(bname) ||
			    name.equalsIgnoreCase(bnameNoExt)) {
			if (hasCategory(entry, category)) {
			    if (templateURL != null) {
				templateURL = null;
				errorMsg = Msg.msg("documentTemplateNotFound3", name);
				break;
			    } else {
				templateURL = entry.location.url;
			    }
			}
		    }
		}
	    }

	    if (templateURL != null) {
		return templateURL;
	    }

	    if (errorMsg == null) {
		if (name == null) {
		    // Names the missing template in the message when only a category was requested.
		    name = "(" + Msg.msg("firstDocumentTemplate") + ")";
		}

		errorMsg = Msg.msg("documentTemplateNotFound", name, category);
	    }
	} else if (copyURL != null) {
	    String extension = URLUtil.getExtension(copyURL);

	    // A missing extension on either side counts as empty, so extensionless URLs match only
	    // each other.
	    if (extension == null) {
		extension = "";
	    }

	    URL templateURL = null;

	    for (TemplateInfo.Entry entry : allEntries) {
		String templateExtension = URLUtil.getExtension(entry.location.url);
		if (templateExtension == null) {
		    templateExtension = "";
		}

		// Comparison ignores case; a second match clears the result and records an ambiguity
		// message.
		if (extension.equalsIgnoreCase(templateExtension)) {
		    if (templateURL != null) {
			templateURL = null;
			errorMsg = Msg.msg("documentTemplateNotFound4",
						    extension);
			break;
		    } else {
			templateURL = entry.location.url;
		    }
		}
	    }

	    if (templateURL != null) {
		return templateURL;
	    }

	    if (errorMsg == null) {
		errorMsg = Msg.msg("documentTemplateNotFound2", extension);
	    }
	}

	if (errorMsg != null) {
	    if (showErrorMsg) {
		Alert.showError(app.getFrameHost(), errorMsg);
	    }
	}

	return null;
    }

    /**
     * Compares a '/'-joined category string with the entry's category path, ignoring case; the
     * first-component prefix test filters entries before joining. Example: "xhtml/strict" matches
     * {"XHTML","Strict"} but not {"XHTML"}. The entry's category must be non-null and non-empty.
     */
    protected static final boolean hasCategory(TemplateInfo.Entry entry,
			String category) {
	String[] entryCategory = entry.category;
	String first = entryCategory[0];

	if (category.regionMatches(true, 0, first, 0, first.length())) {
	    return category.equalsIgnoreCase(StringUtil.join('/',
							entryCategory));
	} else {
	    return false;
	}
    }

    /**
     * The wait cursor is reset in finally, so it is restored even if doExec throws. On success
     * this returns the created document's SOURCE_URL_PROPERTY, otherwise null.
     */
    public URL newDocument(URL templateURL, URL copyURL, boolean copyTemplate) {
	app.waitCursor(true);

	CommandResult result;
	 
	try {
	    result = doExec(templateURL, copyURL, copyTemplate, false);
	} finally {
	    app.waitCursor(false);
	}

	if (CommandResult.isDone(result)) {
	    assert(result.value instanceof Document);

	    return (URL)
		((Document)result.value).getProperty(Constants.SOURCE_URL_PROPERTY);
	} else {
	    return null;
	}
    }

    // NewDocumentService: END
}
