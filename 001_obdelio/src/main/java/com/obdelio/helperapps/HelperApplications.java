/*
 * Keeps a process-wide, ordered registry of helper applications, each pairing a FileType with a
 * command template that holds exactly one of the placeholders %F (local path) or %U (URL), and
 * resolves a MIME type, extension, URI, leading bytes or XML root name to a command. Lookups scan
 * the static entries array front to back, so the first matching entry wins, and the int-option
 * variants open FindHelperAppDialog when nothing is found. Templates may contain helper(spec) path
 * invocations, which expandCommand rewrites into concrete commands before doInvokeCommand passes
 * them to the internal helper or the system shell. The default viewer and the containing-folder
 * capability level are kept in static fields shared by all callers, and the registry and default
 * viewer round-trip through Preferences.
 */
package com.obdelio.helperapps;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Base16;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.xml.XMLConstants;

public final class HelperApplications {
    /**
     * One registry row; the constructor rejects any command that checkCommand refuses, so every
     * Entry ever built holds a template with exactly one kind of placeholder.
     */
    public static final class Entry {
	public final FileType fileType;
	public final String command;

	public Entry(FileType fileType, String command)
		throws IllegalArgumentException {
	    if (!checkCommand(command)) {
		throw new IllegalArgumentException("'" + command +
						   "', invalid command template");
	    }

	    this.fileType = fileType;
	    this.command = command;
	}

	// Convenience methods for loading/saving an entry from/to a
	// Preferences object:

	public String toString() {
	    StringBuilder buf = new StringBuilder();
	    toString(buf);
	    return buf.toString();
	}

	/**
	 * Serialized form is the FileType's own text, a colon, then the escaped command, which
	 * Entry.fromString splits at the last colon and unescapes.
	 */
	public void toString(StringBuilder buf) {
	    fileType.toString(buf);
	    buf.append(':');
	    buf.append(FileType.escapeField(command));
	}

	/**
	 * Returns null instead of throwing for every malformed input: no colon, a colon as the first
	 * or last character, an unparsable file type, or a command that fails checkCommand after
	 * unescaping.
	 */
	public static Entry fromString(String s) {
	    int colon = s.lastIndexOf(':');

	    // Example: ":cmd" gives colon 0 and "txt:" gives colon equal to length - 1, so both are
	    // rejected before any parsing.
	    if (colon <= 0 || colon >= s.length() - 1) {
		return null;
	    }

	    String cmd = s.substring(colon + 1);

	    FileType ft = FileType.fromString(s.substring(0, colon));

	    if (ft == null) {
		return null;
	    }

	    cmd = FileType.unescapeField(cmd);

	    try {
		return new Entry(ft, cmd);
	    } catch (IllegalArgumentException e) {
	    }

	    return null;
	}
    }

    /**
     * Accepts a template only if it is non-null, not blank after trimming, and contains %F or %U
     * but not both; for example "gedit \"%F\"" passes, while "x %F %U" and "x" fail.
     */
    public static boolean checkCommand(String command) {
	if (command == null) {
	    return false;
	}

	String s = command.trim();

	if (s.length() == 0) {
	    return false;
	}

	int pos1 = s.indexOf("%F");
	int pos2 = s.indexOf("%U");

	if (pos1 < 0 && pos2 < 0) {
	    return false;
	}

	// Both placeholders at once is refused because the substitution code replaces only one of
	// them, chosen by whether %U is present.
	if (pos1 >= 0 && pos2 >= 0) {
	    return false;
	}

	return true;
    }

    /**
     * Caches the PATH probe result on Unix-like systems so the browser search runs at most once
     * per process.
     */
    private static String defaultViewerOnUnix = null;

    public static String defaultViewer() {
	String cmd = null;

	// Windows and macOS templates use %U, so the file-based invokeDefaultViewer passes these
	// launchers a URL rather than a path.
	switch (SystemUtil.PLATFORM) {
	case WINDOWS:
	    cmd = "start \"\" \"%U\"";
	    break;

	case MAC_OS:
	    cmd = "open \"%U\"";
	    break;

	default:
	    if (defaultViewerOnUnix == null) {
		defaultViewerOnUnix = findBrowserOnUnix();
	    }
	    cmd = defaultViewerOnUnix;
	    break;
	}

	return cmd;
    }

    private static String findBrowserOnUnix() {
	// Try to find some Web browser.

	String[] browsers = {
	    "google-chrome", "google-chrome \"%U\"",
	    "firefox", "firefox \"%U\"",
    	    "opera", "opera -newpage \"%U\"",
	    "brave-browser", "brave-browser \"%U\""
	};

	// The browsers array holds pairs, with the executable name at even indexes and its command
	// template at the following odd index; the first executable found on the PATH decides the
	// result, so array order is the preference order.
	for (int i = 0, n = browsers.length; i < n; i += 2) {
	    String browser = browsers[i + 0];
	    String command = browsers[i + 1];

	    if (SystemUtil.findAppInPath(browser) != null) {
		return command;
	    }
	}

	// Returned when no listed browser is found on the PATH, so this method never returns null.
	return "firefox \"%U\""; // Punt.
    }

    private static String defaultTextEditorOnUnix = null;

    public static String defaultTextEditor() {
	String cmd = null;

	switch (SystemUtil.PLATFORM) {
	case WINDOWS:
	    cmd = "notepad \"%F\"";
	    break;

	case MAC_OS:
	    cmd = "open -t \"%F\"";
	    break;

	default:
	    if (defaultTextEditorOnUnix == null) {
		defaultTextEditorOnUnix = findTextEditorOnUnix();
	    }
	    cmd = defaultTextEditorOnUnix;
	    break;
	}

	return cmd;
    }

    private static String findTextEditorOnUnix() {
	// Same pair layout as the browser list: even index is the executable searched for, odd index
	// is the template returned, and every template uses %F because editors take local paths.
	String[] editors = {
	    "kate", "kate \"%F\"",
	    "kwrite", "kwrite \"%F\"",
	    "gedit", "gedit \"%F\"",
	    "emacs", "emacs \"%F\"",
	    "subl", "subl \"%F\"",
	    "geany", "geany \"%F\"",
	    "gvim", "gvim \"%F\""
	};

	for (int i = 0, n = editors.length; i < n; i += 2) {
	    String textEditor = editors[i + 0];
	    String command = editors[i + 1];

	    if (SystemUtil.findAppInPath(textEditor) != null) {
		return command;
	    }
	}

	// Fallback when no listed editor is on the PATH; it still contains %F, so the Entry built from
	// it passes checkCommand.
	return "xterm -e vi \"%F\""; // Punt.
    }

    /**
     * Built during class initialization, after defaultTextEditorOnUnix has been set to null, so
     * the Unix probe runs here on first class load; a template failing checkCommand would make
     * class initialization fail.
     */
    private static final Entry DEFAULT_TEXT_EDITOR_ENTRY =
	new Entry(new FileType("text/plain", "txt"), defaultTextEditor());

    /**
     * Replaced wholesale by add, remove and loadFromPreferences rather than edited in place; array
     * order is lookup priority.
     */
    private static Entry[] entries = {
	DEFAULT_TEXT_EDITOR_ENTRY
    };

    public static void add(Entry entry) {
	add(entries.length, entry);
    }

    /**
     * Index 0 gives the new entry precedence over all existing ones, because each find method
     * returns the first match.
     */
    public static void add(int index, Entry entry) {
	entries = ArrayUtil.insert(entries, index, entry);
    }

    /**
     * Reads the entry before removal so it can be returned; an out-of-range index fails on the
     * array read.
     */
    public static Entry remove(int index) {
	Entry entry = entries[index];
	entries = ArrayUtil.removeAt(entries, index);
	return entry;
    }

    public static Entry get(int index) {
	return entries[index];
    }

    public static int size() {
	return entries.length;
    }

    /**
     * Returns the live registry array, not a copy.
     */
    public static Entry[] getAll() {
	return entries; // Don't modify.
    }

    public static String findByMimeType(String mimeType) {
	return findByMimeType(mimeType, false);
    }

    public static String findByMimeType(String mimeType,
					boolean withInternalViewer) {
	mimeType = mimeType.trim().toLowerCase();

	boolean hasWildcard = false;

	for (int i = 0; i < entries.length; ++i) {
	    FileType fileType = entries[i].fileType;

	    String[] mimeTypes = fileType.mimeTypes;

	    if (mimeTypes != null) {
		for (int j = 0; j < mimeTypes.length; ++j) {
		    String mt = mimeTypes[j];

		    // A pattern ending in '*' is only noted here and matched in the second pass.
		    if (mt.endsWith("*")) {
			hasWildcard = true;
			continue;
		    }

		    if (mt.equals(mimeType)) {
			return entries[i].command;
		    }
		}
	    }
	}

	if (hasWildcard) {
	    // Get slow.
	    for (int i = 0; i < entries.length; ++i) {
		FileType fileType = entries[i].fileType;

		String[] mimeTypes = fileType.mimeTypes;

		if (mimeTypes != null) {
		    for (int j = 0; j < mimeTypes.length; ++j) {
			String mt = mimeTypes[j];

			if (mt.endsWith("*")) {
			    mt = mt.substring(0, mt.length() - 1);
			    if (mimeType.startsWith(mt)) {
				return entries[i].command;
			    }
			}
		    }
		}
	    }
	}

	// Only after the registry fails does the default viewer cover the fixed MIME list, and only if
	// the caller asked for it.
	if (withInternalViewer &&
	    StringList.contains(DEFAULT_VIEWER_MIME_TYPES, mimeType)) {
	    return defaultViewer;
	}

	return null;
    }

    public static String findByURIExtension(String uri) {
	return findByURIExtension(uri, false);
    }

    /**
     * With the default viewer allowed, a URI ending in '/' goes to the default viewer before any
     * extension is looked at.
     */
    public static String findByURIExtension(String uri,
					    boolean withInternalViewer) {
	if (withInternalViewer) {
	    if (uri.endsWith("/")) {
		return defaultViewer;
	    }
	}

	String ext = URIComponent.getExtension(uri);

	// A URI without an extension can only match through the fixed scheme prefixes below; otherwise
	// it has no helper.
	if (ext == null || ext.length() == 0) {
	    if (withInternalViewer) {
		for (int i = 0; i < DEFAULT_VIEWER_URI_PREFIXES.length; ++i) {
		    String prefix = DEFAULT_VIEWER_URI_PREFIXES[i];

		    if (uri.startsWith(prefix)) {
			return defaultViewer;
		    }
		}
	    }
	    return null;
	}

	return findByExtension(ext, withInternalViewer);
    }

    public static String findByExtension(String extension) {
	return findByExtension(extension, false);
    }

    /**
     * Normalizes the query to lowercase with at most one leading dot removed, so ".HTML", "html"
     * and " html " all look up "html"; stored extensions must already be in that form to match.
     */
    public static String findByExtension(String extension,
					 boolean withInternalViewer) {
	extension = extension.trim().toLowerCase();

	if (extension.startsWith(".")) {
	    extension = extension.substring(1); // No leading dot.
	}

	for (int i = 0; i < entries.length; ++i) {
	    FileType fileType = entries[i].fileType;

	    String[] extensions = fileType.extensions;

	    if (extensions != null) {
		for (int j = 0; j < extensions.length; ++j) {
		    if (extensions[j].equals(extension)) {
			return entries[i].command;
		    }
		}
	    }
	}

	if (withInternalViewer &&
	    StringList.contains(DEFAULT_VIEWER_EXTENSIONS, extension)) {
	    return defaultViewer;
	}

	return null;
    }

    /**
     * Matches when a registered byte pattern is a prefix of the supplied bytes; for example
     * pattern {1,2} matches input {1,2,3} but not {1}. An empty registered pattern matches any
     * input.
     */
    public static String findByMagicString(byte[] magicString) {
	for (int i = 0; i < entries.length; ++i) {
	    FileType fileType = entries[i].fileType;

	    byte[][] magicStrings = fileType.magicStrings;

	    if (magicStrings != null) {
		for (int j = 0; j < magicStrings.length; ++j) {
		    byte[] ms = magicStrings[j];
		    // Starts false when the input is shorter than the pattern, so a partial overlap alone
		    // never counts as a match.
		    boolean match = (magicString.length >= ms.length);
		    for (int k = 0, n = Math.min(ms.length, magicString.length);
			 k < n; ++k) {
			if (ms[k] != magicString[k]) {
			    match = false;
			    break;
			}
		    }

		    if (match) {
			return entries[i].command;
		    }
		}
	    }
	}

	return null;
    }

    /**
     * A null namespace is treated as the empty namespace, and each stored pattern is a pair
     * {namespaceURI, localPart} where either part may be "*" to match anything.
     */
    public static String findByXMLName(String namespaceURI, String localPart) {
	if (namespaceURI == null) {
	    namespaceURI = "";
	}

	for (int i = 0; i < entries.length; ++i) {
	    FileType fileType = entries[i].fileType;

	    String[][] xmlNamePatterns = fileType.xmlNamePatterns;

	    if (xmlNamePatterns != null) {
		for (int j = 0; j < xmlNamePatterns.length; ++j) {
		    String[] pattern = xmlNamePatterns[j];

		    String uri = pattern[0];
		    String name = pattern[1];

		    if ((namespaceURI.equals(uri) || "*".equals(uri)) &&
			(localPart.equals(name) || "*".equals(name))) {
			return entries[i].command;
		    }
		}
	    }
	}

	return null;
    }

    /**
     * Reports whether the template contains "helper(" followed somewhere later by ')'; the
     * argument after the parenthesis is not checked, so expandCommand may still leave the text
     * unchanged.
     */
    public static boolean canExpandCommand(String template) {
	int helperStart = template.indexOf("helper(");

	if (helperStart < 0) {
	    return false;
	}

	// Searching from helperStart + 7 skips the seven characters of "helper(", so the closing
	// parenthesis must come after the spec.
	int helperEnd = template.indexOf(')', helperStart + 7);

	if (helperEnd <= 0) {
	    return false;
	}

	return true;
    }

    public static final class ExpandCommandException extends Exception {
	public ExpandCommandException(String msg) {
	    super(msg);
	}
    }

    /**
     * Rewrites each "helper(spec) path" occurrence left to right, copying the text between
     * occurrences unchanged. The path is either a single quoted token, with its quotes removed, or
     * a run of non-whitespace. Example: helper(.txt) "a b.txt" with .txt registered as gedit "%F"
     * becomes gedit "a b.txt".
     */
    public static String expandCommand(String template)
	throws ExpandCommandException {
	StringBuilder buf = new StringBuilder();

	for (int i = 0, n = template.length(); i < n;) {
	    int helperStart = template.indexOf("helper(", i);
	    int helperEnd = -1;

	    if (helperStart >= 0) {
		helperEnd = template.indexOf(')', helperStart + 7);
	    }

	    // With no further complete "helper(...)" the rest of the template is copied verbatim and
	    // scanning stops.
	    if (helperStart < 0 || helperEnd < 0) {
		buf.append(template.substring(i)); // as-is
		break;
	    }

	    // Syntax of helper invocation:
	    // helper([mimeType|.extension|defaultViewer]) localPath

	    String mimeTypeOrExt = template.substring(helperStart + 7, helperEnd);

	    // Skips whitespace after ')' to reach the path; for helper(defaultViewer) "x", ')' is at
	    // index 20, so the opening quote at 22 is reached.
	    int ptr = helperEnd + 1;

	    while (ptr < n && Character.isWhitespace(template.charAt(ptr))) {
		ptr++;
	    }

	    // An invocation with no path, or later an unterminated quote, is not expanded; the
	    // remaining text is copied as it stands.
	    if (ptr == n) {
		buf.append(template.substring(i)); // as-is
		break;
	    }

	    // Either abc or "abc efg" or 'abc efg'.

	    String localPath = null;

	    int quote = template.charAt(ptr);

	    // The quote character that opened the path must also close it, so 'a "b' is one path; ptr
	    // is then moved past the closing quote.
	    if (quote == '\'' || quote == '"') {
		++ptr;

		int start = ptr;

		while (ptr < n && template.charAt(ptr) != quote) {
		    ptr++;
		}

		if (ptr == n) {
		    buf.append(template.substring(i)); // as-is
		    break;
		}

		localPath = template.substring(start, ptr);
		++ptr;
	    } else {
		int start = ptr;

		while (ptr < n && !Character.isWhitespace(template.charAt(ptr))) {
		    ptr++;
		}

		localPath = template.substring(start, ptr);
	    }

	    // Text between the previous invocation and this one is copied before the expansion,
	    // keeping the original order.
	    buf.append(template.substring(i, helperStart));
	    expandCommand(mimeTypeOrExt, localPath, buf);
	    i = ptr;
	}

	return buf.toString();
    }

    /**
     * Resolves one spec to a template and substitutes the path. An empty spec is guessed from the
     * path's extension: "notes.txt" gives ".txt", while ".bashrc" (dot at 0) and "name." (dot
     * last) give no guess and raise ExpandCommandException.
     */
    private static void expandCommand(String mimeTypeOrExt, String localPath,
				      StringBuilder buf)
	throws ExpandCommandException {
	if (mimeTypeOrExt.length() == 0) {
	    // Try to guess mimeTypeOrExt.

	    int dot = localPath.lastIndexOf('.');

	    if (dot > 0 && dot < localPath.length() - 1) {
		mimeTypeOrExt = "." + localPath.substring(dot + 1);
	    }
	}

	if (mimeTypeOrExt.length() == 0) {
	    throw new ExpandCommandException(Msg.msg("HA.dontFindHelperForPath",
						     localPath) +
					     "\n\n" +
					     Msg.msg("HA.registerHelperApplication"));
	}

	String command = null;

	// "defaultViewer" selects the configured default viewer; a spec that starts with '.' or has no
	// '/' is treated as an extension, and anything else as a MIME type.
	if ("defaultViewer".equals(mimeTypeOrExt)) {
	    command = defaultViewer;
	} else if (mimeTypeOrExt.startsWith(".") ||
		   mimeTypeOrExt.indexOf('/') < 0) {
	    // .html, html, txt, png,...
	    command = findByExtension(mimeTypeOrExt, false);
	    if (command == null) {
		throw new ExpandCommandException(Msg.msg("HA.dontFindHelperForExtension",
							 mimeTypeOrExt) +
						 "\n\n" +
						 Msg.msg("HA.registerHelperApplication"));
	    }
	} else {
	    // text/html, image/png,...
	    command = findByMimeType(mimeTypeOrExt, false);

	    // Only text/plain has a fallback, the platform's default editor, when no registry entry
	    // matches it.
	    if (command == null) {
		if ("text/plain".equals(mimeTypeOrExt)) {
		    command = defaultTextEditor();
		}

		if (command == null) {
		    throw new ExpandCommandException(Msg.msg("HA.dontFindHelperForMimeType",
							     mimeTypeOrExt) +
						     "\n\n" +
						     Msg.msg("HA.registerHelperApplication"));
		}
	    }
	}

	// The resolved template may itself contain helper() invocations, which are expanded
	// recursively before the path is substituted.
	if (canExpandCommand(command)) {
	    // Here we allow nested helper() invocations.
	    command = expandCommand(command);
	    if (command == null) {
		throw new ExpandCommandException(Msg.msg("HA.dontFindHelperForPath",
							 localPath) +
						 "\n\n" +
						 Msg.msg("HA.registerHelperApplication"));
	    }
	}

	// Picks the placeholder by presence of %U, mirroring checkCommand's one-kind rule; the path is
	// inserted as given, and surrounding quotes come from the template.
	if (command.indexOf("%U") < 0) {
	    command = StringUtil.replaceAll(command, "%F", localPath);
	} else {
	    command = StringUtil.replaceAll(command, "%U", localPath);
	}

	buf.append(command);
    }

    /**
     * Optional in-process handler, shared by doInvokeCommand, processHelper and the dialog; null
     * means every command goes to the shell.
     */
    private static InternalHelper internalHelper = null;

    public static void setInternalHelper(InternalHelper helper) {
	internalHelper = helper;
    }

    public static InternalHelper getInternalHelper() {
	return internalHelper;
    }

    /**
     * Initialized after defaultViewerOnUnix, so defaultViewer() can use its cache during class
     * initialization; shares its name with the defaultViewer() method, and bare references in this
     * class read this field.
     */
    private static String defaultViewer = defaultViewer();

    public static void setDefaultViewer(String viewer)
	throws IllegalArgumentException {
	if (!checkCommand(viewer)) {
	    throw new IllegalArgumentException("'" + viewer +
					       "', invalid command template");
	}

	defaultViewer = viewer;
    }

    public static String getDefaultViewer() {
	return defaultViewer;
    }

    /**
     * When the viewer expects %U the file is converted to a URL string; if the viewer uses %F, or
     * the conversion yields null, the plain path is used.
     */
    public static boolean invokeDefaultViewer(File file, Component parent) {
	String arg = null;

	if (defaultViewer.indexOf("%U") >= 0) {
	    URL url = FileUtil.fileToURL(file);
	    if (url != null) {
		arg = url.toExternalForm();
	    }
	}

	if (arg == null) {
	    arg = file.getPath();
	}

	// The argument is wrapped in double quotes so that expandCommand treats a path containing
	// spaces as one token.
	return invokeCommand("helper(defaultViewer) \"" + arg + "\"", parent);
    }

    /**
     * Reverse of the File variant: a %F viewer receives a local path when the URL maps to a file,
     * and otherwise the URL text.
     */
    public static boolean invokeDefaultViewer(URL url, Component parent) {
	String arg = null;

	// If defaultViewer contains %F, try to turn the java.net.URL into a
	// java.io.File.

	if (defaultViewer.indexOf("%F") >= 0) {
	    File file = URLUtil.urlToFile(url);
	    if (file != null) {
		arg = file.getPath();
	    }
	}

	if (arg == null) {
	    arg = url.toExternalForm();
	}

	return invokeCommand("helper(defaultViewer) \"" + arg + "\"", parent);
    }

    /**
     * Expansion errors are shown to the user and reported as false; nothing is started in that
     * case.
     */
    public static boolean invokeCommand(String command, Component parent) {
	try {
	    command = expandCommand(command);
	} catch (ExpandCommandException e) {
	    Alert.showError(parent, e.getMessage());
	    return false;
	}

	return doInvokeCommand(command, parent);
    }

    public static boolean doInvokeCommand(String command, Component parent) {
	ShowStatus.showStatus(parent, Msg.msg("HA.invokingCommand", command));

	boolean success = false;

	try {
	    // The internal helper gets first refusal; only commands it does not recognize go to the
	    // system shell.
	    if (internalHelper != null && internalHelper.detectCommand(command)) {
		internalHelper.executeCommand(command);
	    } else {
		SystemUtil.shellStart(command);
	    }

	    success = true;
	} catch (Exception e) {
	    // Any exception from either launcher becomes an error dialog and a false result instead of
	    // propagating to the caller.
	    Alert.showError(parent,
			    Msg.msg("HA.cannotInvokeCommand", command,
				    ThrowableUtil.reason(e)));
	}

	return success;
    }

    public static boolean canOpenContainingFolder(URL url) {
	if (url != null) {
	    File file = URLUtil.urlToFile(url);
	    if (file != null) {
		return canOpenContainingFolder(file);
	    }
	}
	return false;
    }

    public static boolean openContainingFolder(URL url, Component parent) {
	if (url != null) {
	    File file = URLUtil.urlToFile(url);
	    if (file != null) {
		return openContainingFolder(file, parent);
	    }
	}
	return false;
    }

    // 3 = Desktop supports BROWSE_FILE_DIR.
    // 2 = Desktop supports OPEN (opens the parent directory).
    // 1 = "start" (Windows) or "open -R" (macOS) command.

    private static int hasOpenContainingFolder = 0; // 1, 2, 3 or 0 = no

    /**
     * Requires the absolute file's parent to be an existing directory, then determines the
     * capability level once; the level is cached only when positive, so a result of 0 is
     * recomputed on each call.
     */
    public static boolean canOpenContainingFolder(File file) {
	if (file != null) {
	    file = file.getAbsoluteFile();

	    File dir = file.getParentFile();
	    if (dir == null || !dir.isDirectory()) {
		return false;
	    }

	    // Level 3 is preferred, found by looking up BROWSE_FILE_DIR by name so that a runtime
	    // lacking that constant only throws into the empty catch.
	    if (hasOpenContainingFolder <= 0) {
		if (Desktop.isDesktopSupported()) {
		    try {
			// BROWSE_FILE_DIR may be absent from the running JDK.
			Desktop.Action action =
			    Desktop.Action.valueOf("BROWSE_FILE_DIR");

			if (Desktop.getDesktop().isSupported(action)) {
			    hasOpenContainingFolder = 3;
			}
		    } catch (Exception e) {
		    }

		    // Without BROWSE_FILE_DIR, Windows and macOS use the shell command (level 1), and
		    // other platforms fall back to Desktop OPEN on the parent (level 2) if supported.
		    if (hasOpenContainingFolder <= 0) {
			switch (SystemUtil.PLATFORM) {
			case WINDOWS:
			    hasOpenContainingFolder = 1;
			    break;

			case MAC_OS:
			    hasOpenContainingFolder = 1;
			    break;

			default:
			    if (Desktop.isDesktopSupported() &&
				Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
				hasOpenContainingFolder = 2;
			    }
			    break;
			}
		    }
		} else {
		    // With no Desktop support at all, only Windows and macOS get a level; other platforms
		    // stay at 0 and the method returns false.
		    switch (SystemUtil.PLATFORM) {
		    case WINDOWS:
			hasOpenContainingFolder = 1;
			break;

		    case MAC_OS:
			hasOpenContainingFolder = 1;
			break;

		    default:
			break;
		    }
		}
	    }

	    return (hasOpenContainingFolder > 0);
	}

	return false;
    }

    public static boolean openContainingFolder(File file, Component parent) {
	if (!canOpenContainingFolder(file)) {
	    return false;
	}

	file = file.getAbsoluteFile();

	// Levels 2 and 3 go through the Desktop API and report failures themselves; level 1 falls
	// through to the shell commands below.
	if (hasOpenContainingFolder >= 2) {
	    ShowStatus.showStatus(parent,
				  Msg.msg("HA.openingContainingFolder", file));

	    boolean success = false;

	    try {
		if (hasOpenContainingFolder == 3) {
		    // Called through reflection so the method is looked up only at run time, matching the
		    // by-name lookup used when the level was chosen.
		    Method browseFileDirectory =
			Desktop.class.getMethod("browseFileDirectory",
						File.class);
		    browseFileDirectory.invoke(Desktop.getDesktop(), file);
		} else {
		    Desktop.getDesktop().open(file.getParentFile());
		}

		success = true;
	    } catch (Exception e) {
		Alert.showError(parent,
				Msg.msg("HA.cannotOpenContainingFolder",
					file, ThrowableUtil.reason(e)));
	    }

	    return success;
	}

	// Level 1 substitutes the parent directory's path for %F in the platform command and bypasses
	// helper() expansion by calling doInvokeCommand directly.
	String cmd = null;

	switch (SystemUtil.PLATFORM) {
	case WINDOWS:
	    cmd = "start \"\" \"%F\"";
	    break;

	case MAC_OS:
	    cmd = "open -R \"%F\"";
	    break;

	default:
	    break;
	}

	if (cmd == null) {
	    return false;
	}

	return doInvokeCommand(StringUtil.replaceAll(cmd, "%F",
						     file.getParentFile().getPath()),
			       parent);
    }

    // Options of the find methods which may ask the user to choose a helper.

    public static final int OPTION_CONSIDER_DEFAULT_VIEWER = 1;
    public static final int OPTION_SUGGEST_DEFAULT_VIEWER = 2;
    public static final int OPTION_RECOMMEND_DEFAULT_VIEWER = 4;
    public static final int OPTION_SUGGEST_TEXT_EDITOR = 8;
    public static final int OPTION_RECOMMEND_TEXT_EDITOR = 16;
    public static final int OPTION_IGNORE_INTERNAL_HELPER = 32;

    /**
     * Options are bit flags combined with '|', for example OPTION_CONSIDER_DEFAULT_VIEWER |
     * OPTION_RECOMMEND_TEXT_EDITOR is 17. Only the consider flag affects the registry lookup; all
     * other flags shape the dialog shown when it fails.
     */
    public static String findByMimeType(String mimeType, int options,
					Component parent) {
	// processHelper can turn a found command back into null (an ignored internal helper or a
	// failed expansion), which also leads to the dialog.
	String command =
	    processHelper(findByMimeType(mimeType,
			      (options & OPTION_CONSIDER_DEFAULT_VIEWER) != 0),
			  options);
	if (command == null) {
	    command = createFindHelperAppDialog(parent).getCommandForMimeType(
		mimeType, options);
	}
	return command;
    }

    private static FindHelperAppDialog createFindHelperAppDialog(
	Component parent) {
	return new FindHelperAppDialog(parent);
    }

    public static String findByExtension(String extension, int options,
					 Component parent) {
	String command =
	    processHelper(findByExtension(extension,
			      (options & OPTION_CONSIDER_DEFAULT_VIEWER) != 0),
			  options);
	if (command == null) {
	    command = createFindHelperAppDialog(parent).getCommandForExtension(
		extension, options);
	}
	return command;
    }

    public static String findByURIExtension(String uri, int options,
					    Component parent) {
	String command =
	    processHelper(findByURIExtension(uri,
			      (options & OPTION_CONSIDER_DEFAULT_VIEWER) != 0),
			  options);
	if (command == null) {
	    command = createFindHelperAppDialog(parent).getCommandForURIExtension(
		uri, options);
	}
	return command;
    }

    public static String findByURIExtension(File file, int options,
					    Component parent) {
	// The file is looked up through its URL text, and the returned template receives the file path
	// for %F or the URL for %U.
	String uri = FileUtil.fileToURL(file).toExternalForm();

	String command = findByURIExtension(uri, options, parent);
	if (command == null) {
	    return null;
	}

	if (command.indexOf("%F") >= 0) {
	    command = StringUtil.replaceAll(command, "%F", file.getPath());
	} else {
	    command = StringUtil.replaceAll(command, "%U", uri);
	}

	return command;
    }

    public static String findByURIExtension(URL url, int options,
					    Component parent) {
	String uri = url.toExternalForm();

	String command = findByURIExtension(uri, options, parent);
	if (command == null) {
	    return null;
	}

	// A %F helper needs a local file; a URL with no file equivalent produces an error dialog and
	// null instead of a command.
	if (command.indexOf("%F") >= 0) {
	    File file = URLUtil.urlToFile(url);
	    if (file == null) {
		Alert.showError(parent,
				Msg.msg("HA.helperCannotOpenURLs", command,
					URLUtil.toDisplayForm(url)));
		return null;
	    }

	    command = StringUtil.replaceAll(command, "%F", file.getPath());
	} else {
	    command = StringUtil.replaceAll(command, "%U", uri);
	}

	return command;
    }

    public static String findByMagicString(byte[] magicString, int options,
					   Component parent) {
	// Byte-prefix lookup has no default-viewer variant, so OPTION_CONSIDER_DEFAULT_VIEWER only
	// enables the dialog's viewer choice here.
	String command = processHelper(findByMagicString(magicString), options);
	if (command == null) {
	    command = createFindHelperAppDialog(parent).getCommandForMagicString(
		magicString, options);
	}
	return command;
    }

    public static String findByXMLName(String namespaceURI, String localPart,
				       int options, Component parent) {
	String command =
	    processHelper(findByXMLName(namespaceURI, localPart), options);
	if (command == null) {
	    command = createFindHelperAppDialog(parent).getCommandForXMLName(
		namespaceURI, localPart, options);
	}
	return command;
    }

    // Returns null if the command cannot be used with the given options
    // or if its helper() invocations cannot be expanded.

    private static String processHelper(String command, int options) {
	// Internal-helper commands are returned as they are, or null when the options ask to ignore
	// the internal helper; other commands have their helper() parts expanded, and an expansion
	// error yields null.
	if (command != null) {
	    if (internalHelper != null && internalHelper.detectCommand(command)) {
		return ((options & OPTION_IGNORE_INTERNAL_HELPER) != 0)?
		    null : command;
	    }

	    if (canExpandCommand(command)) {
		try {
		    command = expandCommand(command);
		} catch (ExpandCommandException e) {
		    command = null;
		}
	    }
	}

	return command;
    }

    /**
     * Asks the user for a helper when no registry entry matched. Each getCommandFor method fills
     * fileType and the message, applies the options and shows the dialog; ok stores the chosen
     * command and may register it, while cancel leaves command null.
     */
    public static class FindHelperAppDialog extends DialogBase {
	private MultiLineJLabel message;
	private ButtonGroup helperGroup;
	private JRadioButton applicationToggle;
	private JRadioButton defaultViewerToggle;
	private JRadioButton textEditorToggle;
	private JRadioButton internalHelperToggle;
	private JButton chooseApplicationButton;
	private JTextField applicationField;
	private JCheckBox alwaysUseToggle;

	private FileType fileType;
	private String command;

	private static File lastChosenHelper = null;

	public FindHelperAppDialog(Component dialogAnchor) {
	    super(dialogAnchor, Msg.msg("HA.helperNotFound"), 27);
	}

	/**
	 * Builds a two-column grid: message row, application radio with browse button, indented
	 * command field, hint, a horizontal box of alternative radios, then the always-use checkbox.
	 */
	protected Component createForm() {
	    JPanel p = new JPanel(new GridBagLayout());

	    GridBagConstraints c = new GridBagConstraints();

	    c.insets.top = 5;
	    c.insets.left = 5;
	    c.insets.right = 5;

	    c.anchor = GridBagConstraints.WEST;

	    // Initial text is 40 characters long; every getCommandFor method replaces it before the
	    // dialog is shown.
	    message = new MultiLineJLabel("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
	    c.gridx = 0;
	    c.gridy = 0;
	    c.gridwidth = 2;
	    p.add(message, DialogUtil.px(c));

	    // -----------------------------------------------------------

	    helperGroup = new ButtonGroup();

	    String lbl = Msg.msg("helper.editor.application");
	    applicationToggle = new JRadioButton(DialogUtil.buttonLabel(lbl));
	    DialogUtil.setMnemonic(applicationToggle, lbl);
	    // The action command strings match the names of this class's helperSelected and
	    // chooseApplication methods.
	    applicationToggle.addActionListener(this);
	    applicationToggle.setActionCommand("helperSelected");

	    c.gridy++;
	    c.gridwidth = 1;

	    p.add(applicationToggle, DialogUtil.px(c));
	    helperGroup.add(applicationToggle);

	    IconResource chooseImage =
		new IconResource(FindHelperAppDialog.class, "browse.png");

	    chooseApplicationButton = new JButton(chooseImage);
	    chooseApplicationButton.setDisabledIcon(chooseImage);
	    DialogUtil.setIconic(chooseApplicationButton);

	    chooseApplicationButton.setToolTipText(Msg.msg("helper.chooseApplication"));
	    chooseApplicationButton.setActionCommand("chooseApplication");
	    chooseApplicationButton.addActionListener(this);

	    c.gridx++;
	    c.anchor = GridBagConstraints.EAST;
	    p.add(chooseApplicationButton, DialogUtil.px(c));

	    // -----------------------------------------------------------

	    applicationField = new JTextField(40);

	    c.gridx = 0;
	    c.gridy++;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.weightx = 1.0;
	    c.gridwidth = 2;
	    c.anchor = GridBagConstraints.WEST;
	    c.insets.top = 2;
	    // A 25-pixel left inset places the field under the application radio's label, marking it
	    // as that choice's input.
	    c.insets.left = 25;
	    c.insets.right = 5;
	    p.add(applicationField, DialogUtil.px(c));

	    // -----------------------------------------------------------

	    HintLabel hint = new HintLabel(HelperApplicationsOptions.commandHint());

	    c.gridy++;
	    c.fill = GridBagConstraints.NONE;
	    c.weightx = 0.0;

	    p.add(hint, DialogUtil.px(c));

	    // -----------------------------------------------------------

	    Box togglesGroup = Box.createHorizontalBox();

	    c.gridy++;
	    c.insets.top = 5;
	    c.insets.left = 5;
	    p.add(togglesGroup, DialogUtil.px(c));

	    // -----------------------------------------------------------

	    lbl = Msg.msg("HA.alwaysUse");
	    alwaysUseToggle = new JCheckBox(DialogUtil.buttonLabel(lbl));
	    DialogUtil.setMnemonic(alwaysUseToggle, lbl);

	    c.gridy++;
	    c.insets.top = 20;
	    c.insets.bottom = 5;
	    p.add(alwaysUseToggle, DialogUtil.px(c));

	    // -----------------------------------------------------------

	    lbl = Msg.msg("helper.editor.defaultViewer");
	    defaultViewerToggle = new JRadioButton(DialogUtil.buttonLabel(lbl));
	    DialogUtil.setMnemonic(defaultViewerToggle, lbl);
	    defaultViewerToggle.setActionCommand("helperSelected");
	    defaultViewerToggle.addActionListener(this);

	    // All radios share helperGroup, so selecting one deselects the others, including the
	    // application radio on the row above.
	    togglesGroup.add(defaultViewerToggle);
	    helperGroup.add(defaultViewerToggle);

	    int px = AWTUtil.px(5);

	    togglesGroup.add(Box.createHorizontalStrut(px));

	    // -----------------------------------------------------------

	    lbl = Msg.msg("helper.editor.textEditor");
	    textEditorToggle = new JRadioButton(DialogUtil.buttonLabel(lbl));
	    DialogUtil.setMnemonic(textEditorToggle, lbl);
	    textEditorToggle.setActionCommand("helperSelected");
	    textEditorToggle.addActionListener(this);

	    togglesGroup.add(textEditorToggle);
	    helperGroup.add(textEditorToggle);

	    // -----------------------------------------------------------

	    InternalHelper helper = HelperApplications.getInternalHelper();
	    // The internal-helper radio exists only if a helper was registered when the form was
	    // built; otherwise internalHelperToggle stays null.
	    if (helper != null) {
		togglesGroup.add(Box.createHorizontalStrut(px));

		lbl = Msg.msg("helper.editor.internalHelper", helper.getLabel());
		internalHelperToggle = new JRadioButton(DialogUtil.buttonLabel(lbl));
		DialogUtil.setMnemonic(internalHelperToggle, lbl);
		internalHelperToggle.setActionCommand("helperSelected");
		internalHelperToggle.addActionListener(this);

		togglesGroup.add(internalHelperToggle);
		helperGroup.add(internalHelperToggle);
	    }

	    return p;
	}

	/**
	 * Keeps the browse button and the command field enabled only while the application radio is
	 * selected.
	 */
	public void helperSelected() {
	    boolean enable = applicationToggle.isSelected();

	    chooseApplicationButton.setEnabled(enable);
	    applicationField.setEnabled(enable);
	}

	/**
	 * A null result from the chooser leaves the field's current text unchanged.
	 */
	public void chooseApplication() {
	    String cmd = HelperApplicationsOptions.chooseCommand(this);
	    if (cmd != null) {
		applicationField.setText(cmd);
	    }
	}

	/**
	 * Chooses the template from the selected radio in a fixed priority: internal helper, text
	 * editor, default viewer, then the typed command. The editor and viewer choices produce
	 * helper() templates that are resolved at expansion time.
	 */
	public void ok() {
	    command = null;

	    String cmd = null;

	    InternalHelper helper = HelperApplications.getInternalHelper();
	    if (helper != null && internalHelperToggle.isSelected()) {
		cmd = helper.getCommandTemplate();
	    } else if (textEditorToggle.isSelected()) {
		cmd = "helper(text/plain) \"%F\"";
	    } else if (defaultViewerToggle.isSelected()) {
		cmd = "helper(defaultViewer) \"%U\"";
	    } else {
		cmd = HelperApplicationsOptions.checkCommand(applicationField.getText().trim(), this);
	    }

	    // A null template can only come from the typed command failing validation, so the field is
	    // flagged and the dialog stays open.
	    if (cmd == null) {
		DialogUtil.badField(applicationField);
		return;
	    }

	    // Inserting at index 0 makes the new entry win over any existing entry for the same file
	    // type on later lookups; with no fileType nothing is stored.
	    if (alwaysUseToggle.isSelected() && fileType != null) {
		HelperApplications.add(0, new Entry(fileType, cmd));
	    }

	    // Returns the expanded command when expansion works; otherwise it falls back to the
	    // unexpanded template.
	    command = HelperApplications.processHelper(cmd, 0);
	    if (command == null) {
		command = cmd;
	    }

	    setVisible(false);
	    this.dispose();
	}

	public void cancel() {
	    command = null;

	    setVisible(false);
	    this.dispose();
	}

	/**
	 * The FileType is built with only the MIME-type slot filled, so an always-use entry matches
	 * exactly this MIME type.
	 */
	public String getCommandForMimeType(String mimeType, int options) {
	    fileType = new FileType(null,
				    new String[] { mimeType },
				    null, null, null);

	    message.setText(Msg.msg("HA.dontFindHelperForMimeType", mimeType));

	    applyOptions(options);
	    showDialog();
	    return command;
	}

	public String getCommandForExtension(String extension, int options) {
	    fileType = new FileType(null,
				    null,
				    new String[] { extension },
				    null, null);

	    message.setText(Msg.msg("HA.dontFindHelperForExtension", extension));

	    applyOptions(options);
	    showDialog();
	    return command;
	}

	public String getCommandForURIExtension(String uri, int options) {
	    String ext = null;

	    // data: URIs are only shortened to 40 characters for display, and their extension is never
	    // taken, so they always follow the no-extension path.
	    if (uri.startsWith("data:")) {
		uri = StringUtil.shortenText(uri, 40);
	    } else {
		ext = URIComponent.getExtension(uri);
	    }

	    if (ext == null || ext.length() == 0) {
		fileType = null;

		message.setText(Msg.msg("HA.dontFindHelperForURI", uri));
	    } else {
		fileType = new FileType(null,
					null,
					new String[] { ext },
					null, null);

		message.setText(Msg.msg("HA.dontFindHelperForExtension", ext));
	    }

	    applyOptions(options);

	    // Without a file type there is nothing to register under, so always-use is disabled after
	    // applyOptions has turned it on.
	    if (fileType == null) {
		alwaysUseToggle.setSelected(false);
		alwaysUseToggle.setEnabled(false);
	    }

	    showDialog();
	    return command;
	}

	public String getCommandForMagicString(byte[] magicString, int options) {
	    fileType = new FileType(null,
				    null,
				    null,
				    new byte[][] { magicString },
				    null);

	    message.setText(Msg.msg("HA.dontFindHelperForMagicString",
				    formatMagicString(magicString)));

	    applyOptions(options);
	    // Always-use is unchecked by default here but still enabled, so the user must opt in to
	    // registering a byte pattern.
	    alwaysUseToggle.setSelected(false);
	    showDialog();
	    return command;
	}

	public String getCommandForXMLName(String namespaceURI, String localPart,
					   int options) {
	    if (namespaceURI == null) {
		namespaceURI = "";
	    }

	    fileType = new FileType(null,
				    null,
				    null, null,
				    new String[][] { new String[] {
					namespaceURI, localPart } });

	    // Formats the name for the message: bare local name, "xml:" prefix for the XML namespace,
	    // or {namespace}local otherwise.
	    StringBuilder buf = new StringBuilder();
	    if (namespaceURI.length() == 0) {
		buf.append(localPart);
	    } else if (XMLConstants.XML_NS_URI.equals(namespaceURI)) {
		buf.append(XMLConstants.XML_NS_PREFIX + ":" + localPart);
	    } else {
		buf.append('{');
		buf.append(namespaceURI);
		buf.append('}');
		buf.append(localPart);
	    }

	    message.setText(Msg.msg("HA.dontFindHelperForXMLName",
				    buf.toString()));

	    applyOptions(options);
	    showDialog();
	    return command;
	}

	/**
	 * Resets the dialog for each use: the application radio and an empty field first, then
	 * recommended choices override that selection, since only one radio in the group can stay
	 * selected.
	 */
	private void applyOptions(int options) {
	    applicationToggle.setEnabled(true);
	    applicationToggle.setSelected(true);

	    applicationField.setEnabled(true);
	    applicationField.setText("");

	    // Recommend enables and selects the choice, while suggest or consider only enable it;
	    // without either flag the choice is greyed out.
	    if ((options & HelperApplications.OPTION_RECOMMEND_DEFAULT_VIEWER) != 0) {
		defaultViewerToggle.setEnabled(true);
		defaultViewerToggle.setSelected(true);
	    } else if ((options & HelperApplications.OPTION_SUGGEST_DEFAULT_VIEWER) != 0 ||
		       (options & HelperApplications.OPTION_CONSIDER_DEFAULT_VIEWER) != 0) {
		defaultViewerToggle.setEnabled(true);
	    } else {
		defaultViewerToggle.setEnabled(false);
	    }

	    // Applied after the viewer block, so if both recommend flags are set the text editor ends
	    // up selected.
	    if ((options & HelperApplications.OPTION_RECOMMEND_TEXT_EDITOR) != 0) {
		textEditorToggle.setEnabled(true);
		textEditorToggle.setSelected(true);
	    } else if ((options & HelperApplications.OPTION_SUGGEST_TEXT_EDITOR) != 0) {
		textEditorToggle.setEnabled(true);
	    } else {
		textEditorToggle.setEnabled(false);
	    }

	    if (HelperApplications.getInternalHelper() != null) {
		internalHelperToggle.setEnabled((options & HelperApplications.OPTION_IGNORE_INTERNAL_HELPER) == 0);
	    }

	    // Runs after the radio selection is settled so the field's enabled state matches the final
	    // choice.
	    helperSelected();

	    alwaysUseToggle.setEnabled(true);
	    alwaysUseToggle.setSelected(true);
	}

	private void showDialog() {
	    // Makes the first dialog button react to Enter, and sets focus on the command field only
	    // when typing a command is the selected choice.
	    getRootPane().setDefaultButton(dialogButtons[0]);

	    setLocationRelativeTo(dialogAnchor);
	    pack();

	    if (applicationToggle.isSelected()) {
		applicationField.requestFocus();
	    } else {
		dialogButtons[0].requestFocus();
	    }

	    setVisible(true);
	}
    }

    /**
     * Shows the bytes as a quoted ASCII string when every byte lies in '!'..'~' and none is '"';
     * otherwise it uses Base16. Bytes of 0x80 and above are negative as Java bytes, so they fail
     * the range test. An empty array gives a pair of quotes.
     */
    private static final String formatMagicString(byte[] bytes) {
	StringBuilder buf = new StringBuilder();

	boolean translatable = true;
	for (int i = 0; i < bytes.length; ++i) {
	    if (bytes[i] < '!' || bytes[i] > '~' || bytes[i] == '"') {
		translatable = false;
		break;
	    }
	}

	if (translatable) {
	    try {
		String s = new String(bytes, "US-ASCII"); // could fail
		buf.append('"');
		buf.append(s);
		buf.append('"');
	    } catch (UnsupportedEncodingException e) {
		translatable = false;
	    }
	}

	if (!translatable) {
	    buf.append(Base16.encode(bytes));
	}

	return buf.toString();
    }

    /**
     * Default for loadFromPreferences: the single built-in text editor entry, in the same
     * serialized form that saveToPreferences writes.
     */
    private static final String[] DEFAULT_PREFERENCES = {
	DEFAULT_TEXT_EDITOR_ENTRY.toString()
    };

    /**
     * Unparsable strings are dropped one by one. If none parses, the current registry is kept,
     * while an empty stored list clears it. The default viewer is replaced only when the stored
     * value passes checkCommand.
     */
    public static void loadFromPreferences(Preferences prefs) {
	String[] strs = prefs.getStrings("helperApplications.entries",
					 DEFAULT_PREFERENCES);
	if (strs != null && strs.length != 0) {
	    Entry[] myEntries = new Entry[strs.length];
	    int count = 0;

	    for (int i = 0; i < strs.length; ++i) {
		Entry entry = Entry.fromString(strs[i]);
		if (entry != null) {
		    myEntries[count] = entry;
		    count++;
		}
	    }

	    // trimToSize is given the array and the count of entries filled in, so only the parsed
	    // entries remain.
	    if (count > 0) {
		entries = ArrayUtil.trimToSize(myEntries, count);
	    }
	} else {
	    entries = new Entry[0];
	}

	String viewer = prefs.getString("helperApplications.defaultViewer", null);
	if (checkCommand(viewer)) {
	    defaultViewer = viewer;
	}
    }

    /**
     * Writes each entry through Entry.toString so that loadFromPreferences can rebuild it with
     * Entry.fromString, plus the current default viewer.
     */
    public static void saveToPreferences(Preferences prefs) {
	String[] strs = new String[entries.length];

	for (int i = 0; i < entries.length; ++i) {
	    strs[i] = entries[i].toString();
	}

	prefs.putStrings("helperApplications.entries", strs);
	prefs.putString("helperApplications.defaultViewer", defaultViewer);
    }

    /**
     * Consulted by findByMimeType only after it has lowercased the query, so entries must be
     * lowercase.
     */
    private static final String[] DEFAULT_VIEWER_MIME_TYPES = {
	"text/html",
	"text/plain",
	"image/gif",
	"image/jpeg",
	"image/png",
	"image/svg+xml",
	"image/webp"
    };

    /**
     * Compared against the normalized extension without a dot, so entries are lowercase and
     * undotted.
     */
    private static final String[] DEFAULT_VIEWER_EXTENSIONS = {
	"html",
	"htm",
	"shtml",
	"xhtml",
	"php",
	"jsp",
	"aspx",
	"asp",
	"txt",
	"gif",
	"jpg",
	"jpeg",
	"png",
	"svg",
	"svgz",
	"webp"
    };

    private static final String[] DEFAULT_VIEWER_URI_PREFIXES = {
	"http://",
	"https://",
	"mailto:"
    };
}
