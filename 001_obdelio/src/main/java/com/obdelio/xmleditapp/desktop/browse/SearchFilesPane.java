/*
 * Walks a folder tree on a drive in a background thread and lists the paths of matching files.
 * toggleSearch, run on the event thread, builds the name and content patterns and starts a daemon
 * thread running search, which recurses through searchFolder and tests file contents with
 * contains. Each match and the final status are handed back to the event thread with invokeLater.
 * The volatile searchThread field ties the two sides: clearing it, from toggleSearch or
 * destroyApp, makes the worker stop at its next check and turns its pending updates into no-ops.
 */
package com.obdelio.xmleditapp.desktop.browse;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppPane;
import com.obdelio.xmleditapp.desktop.EditDocumentService;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.Property;
import com.obdelio.xmleditapp.vdrive.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Searches the files of a folder and of its subfolders: the files whose name matches a pattern
 * and, optionally, whose content contains a text or matches a regular expression. Double-clicking
 * a file found opens it.
 */
final class SearchFilesPane extends JPanel implements AppPane
{
    private final Drive drive;
    private final String currentFolder;
    private final Icon icon;

    /**
     * Set by initApp; openSelected does nothing while it is null.
     */
    private App app;
    private String id;

    private final JTextField namePattern;
    private final JTextField contentText;
    private final JCheckBox regexp;
    private final JButton searchButton;
    private final JLabel status;
    private final DefaultListModel<String> found;
    private final JList<String> foundList;

    // The search in progress, if any. A search stops as soon as it is no longer the current one.
    private volatile Thread searchThread;

    public SearchFilesPane(Drive drive, String currentFolder) throws IOException
    {
	super(DialogUtil.pxBorderLayout(5, 5));
	// Fails before any component is built when the path is not a folder.
	if (!drive.isDirectory(currentFolder)) {
	    throw new IOException(Msg.msg("SFP.notAFolder", currentFolder));
	}
	this.drive = drive;
	this.currentFolder = currentFolder;
	icon = new IconResource(SearchFilesPane.class, "searchFiles.png");

	JPanel form = new JPanel(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();
	c.insets.top = c.insets.bottom = c.insets.left = c.insets.right = 2;
	c.anchor = GridBagConstraints.WEST;

	namePattern = new JTextField("*.xml", 15);
	contentText = new JTextField(15);
	regexp = new JCheckBox(Msg.msg("SFP.regexp"));
	addRow(form, c, 0, "SFP.fileName", namePattern);
	addRow(form, c, 1, "SFP.containing", contentText);
	// addRow left c at horizontal fill, which the check box reuses; fill is reset to NONE for the
	// button below.
	c.gridx = 1;
	c.gridy = 2;
	form.add(regexp, DialogUtil.px(c));

	searchButton = new JButton(Msg.msg("SFP.search"));
	searchButton.addActionListener(e -> toggleSearch());
	c.gridy = 3;
	c.fill = GridBagConstraints.NONE;
	form.add(searchButton, DialogUtil.px(c));
	// Pressing Enter in either text field acts like the button, so it starts a search or stops the
	// running one.
	contentText.addActionListener(e -> toggleSearch());
	namePattern.addActionListener(e -> toggleSearch());
	add(form, BorderLayout.NORTH);

	found = new DefaultListModel<String>();
	foundList = new JList<String>(found);
	foundList.addMouseListener(new MouseAdapter() {
	    public void mouseClicked(MouseEvent e) {
		// Only a double click opens a file; a single click just selects it.
		if (e.getClickCount() == 2)
		    openSelected();
	    }
	});
	add(new JScrollPane(foundList), BorderLayout.CENTER);

	status = new JLabel(" ");
	add(status, BorderLayout.SOUTH);
    }

    private static void addRow(JPanel form, GridBagConstraints c, int row, String key,
			       JTextField field)
    {
	// Each call sets every constraint it relies on, so a row does not inherit the fill or weight
	// of the previous one.
	c.gridy = row;
	c.gridx = 0;
	c.weightx = 0;
	c.fill = GridBagConstraints.NONE;
	form.add(new JLabel(Msg.msg(key)), DialogUtil.px(c));
	c.gridx = 1;
	c.weightx = 1;
	c.fill = GridBagConstraints.HORIZONTAL;
	form.add(field, DialogUtil.px(c));
    }

    /**
     * Returns the label of a pane showing folder: its name, or the URI of the drive for its root.
     */
    public static String folderPathToLabel(Drive drive, String folder)
    {
	String name = PathUtil.getName(folder);
	// The root folder has no name, so its label comes from the drive's root URI instead.
	if (name == null || name.length() == 0)
	    return URLUtil.toLabel(PathUtil.toURL("/", true, drive.getRootURI()));
	return name;
    }

    public Drive getDrive()
    {
	return drive;
    }

    public String getCurrentFolder()
    {
	return currentFolder;
    }

    public String getToolTip()
    {
	return Msg.msg("SFP.toolTip",
	    URLUtil.toLabel(PathUtil.toURL(currentFolder, true, drive.getRootURI())));
    }

    public void focusPane()
    {
	contentText.requestFocus();
    }

    // Search ------------------------------------------------------------

    private void toggleSearch()
    {
	// A running search is stopped only by clearing the field; the worker notices at its next
	// check, and the blocks it has queued do nothing because searchThread no longer equals their
	// thread.
	if (searchThread != null) {
	    searchThread = null;
	    searchButton.setText(Msg.msg("SFP.search"));
	    status.setText(" ");
	    return;
	}

	// The name pattern is trimmed but the content text is not, so leading or trailing spaces in it
	// are searched for.
	Pattern name = globToPattern(namePattern.getText().trim());
	Pattern content = null;
	String text = contentText.getText();
	if (text.length() > 0) {
	    try {
		// Without the check box the text is quoted and matched literally, so a.b matches only
		// those three characters.
		content = regexp.isSelected() ? Pattern.compile(text) :
		    Pattern.compile(Pattern.quote(text));
	    } catch (PatternSyntaxException e) {
		// An invalid expression is reported and nothing starts; the previous results stay listed
		// because found is cleared only after this check.
		status.setText(Msg.msg("SFP.badRegexp", e.getDescription()));
		return;
	    }
	}

	found.clear();
	searchButton.setText(Msg.msg("SFP.stop"));
	status.setText(Msg.msg("SFP.searching"));

	final Pattern finalContent = content;
	Thread thread = new Thread(() -> search(name, finalContent), "SearchFiles");
	// A daemon thread does not keep the JVM running if the application exits during a search.
	thread.setDaemon(true);
	// Set before start, so the worker's first check already sees itself as current.
	searchThread = thread;
	thread.start();
    }

    /**
     * "*" matches any sequence of characters, "?" any character; an empty pattern matches all.
     */
    static Pattern globToPattern(String glob)
    {
	StringBuilder regex = new StringBuilder();
	StringBuilder literal = new StringBuilder();
	for (int i = 0; i < glob.length(); ++i) {
	    char ch = glob.charAt(i);
	    // Literal runs are quoted as whole blocks so characters such as the dot lose their regex
	    // meaning: *.xml becomes .* followed by the quoted .xml. Names are tested with matches(),
	    // so the pattern must cover the whole name, case ignored: a.XML matches, a.xml.bak does
	    // not.
	    if (ch == '*' || ch == '?') {
		if (literal.length() > 0)
		    regex.append(Pattern.quote(literal.toString()));
		literal.setLength(0);
		regex.append(ch == '*' ? ".*" : ".");
	    } else {
		literal.append(ch);
	    }
	}
	if (literal.length() > 0)
	    regex.append(Pattern.quote(literal.toString()));
	// An empty glob yields no regex text, so .* is used to match every name.
	return Pattern.compile(regex.length() == 0 ? ".*" : regex.toString(),
			       Pattern.CASE_INSENSITIVE);
    }

    private void search(Pattern name, Pattern content)
    {
	// The worker keeps its own Thread to compare with searchThread, which the event thread may
	// clear at any time.
	Thread self = Thread.currentThread();
	String message = null;
	try {
	    searchFolder(currentFolder, name, content, self);
	} catch (IOException e) {
	    // Any IOException ends the whole search, including folders and files not yet visited.
	    message = Msg.msg("SFP.error", ThrowableUtil.reason(e));
	}

	final String finalMessage = message;
	SwingUtilities.invokeLater(() -> {
	    // Only the search still current resets the button and status; a stopped search leaves them
	    // as toggleSearch set them.
	    if (searchThread == self) {
		searchThread = null;
		searchButton.setText(Msg.msg("SFP.search"));
		// The files found are counted once all of them have been added.
		status.setText(finalMessage != null ? finalMessage :
			       Msg.msg("SFP.done", found.size()));
	    }
	});
    }

    private void searchFolder(String folder, Pattern name, Pattern content, Thread self)
	throws IOException
    {
	PropertyList[] children = drive.getProperties(folder, Property.LONG_LISTING, true);
	// Entry 0 is the folder itself.
	for (int i = 1; i < children.length && searchThread == self; ++i) {
	    PropertyList child = children[i];
	    String path = child.getPath();

	    // Subfolders are searched depth first, before the remaining entries of this folder.
	    if (child.isDirectory()) {
		searchFolder(path, name, content, self);
	    } else if (name.matcher(PathUtil.getName(path)).matches() &&
		       (content == null || contains(path, child.getLength(), content))) {
		// The content is read only for files whose name, not full path, matched.
		final String foundPath = path;
		// The list model is changed only on the event thread, and an add queued by a stopped or
		// replaced search is dropped.
		SwingUtilities.invokeLater(() -> {
		    if (searchThread == self)
			found.addElement(foundPath);
		});
	    }
	}
    }

    private boolean contains(String path, long length, Pattern content)
	throws IOException
    {
	// The buffer starts at the byte length, which UTF-8 text never needs more chars than; an
	// unknown or too large length starts it at 65536 chars.
	char[] chars = new char[(length > 0 && length < Integer.MAX_VALUE) ?
				(int) length : 65536];
	int count = 0;

	try (InputStream in = drive.openInputStream(path);
	     Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
	    int read;
	    while ((read = reader.read(chars, count, chars.length - count)) >= 0) {
		count += read;
		// Growing as soon as the buffer is full keeps the requested length above zero; a
		// zero-length read returns 0, not -1, and the loop would never end.
		if (count == chars.length) {
		    char[] more = new char[2 * chars.length];
		    System.arraycopy(chars, 0, more, 0, count);
		    chars = more;
		}
	    }
	}

	Matcher matcher = content.matcher(new CharArray(chars, 0, count));
	// find looks for the pattern anywhere in the text, whereas the name pattern must match whole
	// names.
	return matcher.find();
    }

    private void openSelected()
    {
	String path = foundList.getSelectedValue();
	// Nothing opens before initApp has supplied the application, or when it has no edit service.
	EditDocumentService service = (app == null) ? null : app.getEditDocumentService();
	if (path != null && service != null)
	    service.editDocument(PathUtil.toURL(path, drive.getRootURI()), false, false, null);
    }

    // AppPane -----------------------------------------------------------

    public void setLabel(String label) {}

    public String getLabel()
    {
	// The label is always derived from the folder; setLabel, setIcon and setHelpId are ignored.
	return Msg.msg("SFP.label", folderPathToLabel(drive, currentFolder));
    }

    public void setIcon(Icon icon) {}

    public Icon getIcon()
    {
	return icon;
    }

    public void setHelpId(String helpId) {}

    public String getHelpId()
    {
	return "searchFilesPane";
    }

    public void initApp(App app, String id)
    {
	this.app = app;
	this.id = id;
    }

    public App getApp()
    {
	return app;
    }

    public String getId()
    {
	return id;
    }

    public void applyPreferences() {}
    public void flushPreferences() {}
    public void namespacePrefixesChanged() {}
    public void saveStateChanged() {}
    public void validityStateChanged() {}
    public void undoStateChanged() {}
    public void editingContextChanged() {}

    public boolean isEditingContextSensitive()
    {
	return false;
    }

    public void activeEditorChanged() {}

    /**
     * Stops the search in progress, if any.
     */
    public void destroyApp()
    {
	searchThread = null;
    }
}
