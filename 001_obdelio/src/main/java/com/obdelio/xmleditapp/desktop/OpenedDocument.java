/*
 * Keeps one document open in the editor: it loads the document from a URL, a template or an input
 * source, attaches it to the app through setDocument, and follows its edits through listener
 * callbacks to keep a modification count and a three-state need-save flag, which the undo manager
 * can clear. Saving goes through a SavedDocument picked by URL scheme. Each lifecycle step is
 * split in two: a query method (creating, opening, saving, savingAs, checkingValidity, closing)
 * asks the OpenedDocumentHooks in order, and one of them may veto; an action method then does the
 * work and reports a HookStatus to every hook. A hook that throws is reported through the command
 * environment and never stops the loop.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.FileUtil;
import com.obdelio.util.PropertySet;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xml.doc.ElementNameEvent;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.ProcessingInstructionEvent;
import com.obdelio.xml.doc.PropertyEvent;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.validate.DiagnosticUtil;
import com.obdelio.xmledit.cmd.edit.OverwriteModeEvent;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.ContextChangeEvent;
import com.obdelio.xmledit.edit.ContextChangeListener;
import com.obdelio.xmledit.edit.PendingChangesEvent;
import com.obdelio.xmledit.edit.PrefixesChangedEvent;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.edit.UndoManagerEvent;
import com.obdelio.xmledit.edit.UndoManagerListener;
import com.obdelio.xmledit.view.MacroRecorderEvent;
import com.obdelio.xmleditapp.base.AppLoadDocument;
import com.obdelio.xmleditapp.base.FileSavedDocument;
import com.obdelio.xmleditapp.base.LockSavedDocument;
import com.obdelio.xmleditapp.base.SavableDocument;
import com.obdelio.xmleditapp.base.SavedDocument;
import com.obdelio.xmleditapp.cmd.autospell.AutoSpellCheckerControl;
import com.obdelio.xmleditapp.cmd.autospell.AutoSpellCheckerEvent;
import com.obdelio.xmleditapp.cmd.spell.SpellCheckOptions;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.validatehook.Reason;
import com.obdelio.xmleditapp.validatehook.ValidateHook;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.Drives;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import org.xml.sax.InputSource;

/**
 * Extending PropertySet lets the name and label overrides live as properties. The listener
 * interfaces let this object follow edits, context changes and undo changes on its document;
 * AppLoadDocument.readyToEdit receives this object.
 */
public class OpenedDocument extends PropertySet
    implements DocumentListener, ContextChangeListener,
	       UndoManagerListener, SavableDocument
{
    /**
     * Property keys for the three display strings; when a key is unset, its getter derives a value
     * from location instead.
     */
    public static final String NAME_PROPERTY = "NAME";
    public static final String SHORT_LABEL_PROPERTY = "SHORT_LABEL";
    public static final String LABEL_PROPERTY = "LABEL";

    protected App app;
    /**
     * Null until a load succeeds, and null again after dispose.
     */
    protected Document document;
    /**
     * For an unsaved new document this is an untitled URL made by untitledURL, not a file that
     * exists.
     */
    protected URL location;
    protected Configuration configuration;

    /**
     * NO means nothing to save. YES means edits since the last save, which undoing back to the
     * saved state can clear. FORCE comes from pending changes or prefix changes, and undo never
     * clears it.
     */
    protected enum NeedSave {NO, YES, FORCE};
    protected NeedSave needSave;
    /**
     * Undo manager document state recorded at the last save, and 0 after a load; undoManagerChange
     * compares against it.
     */
    protected int savedDocState;

    /**
     * Grows by one per change outside an edit sequence and by one per whole edit sequence that
     * changed something.
     */
    protected int modificationCount; 
    /**
     * Wall-clock milliseconds of the last counted modification, or -1 if there has been none.
     */
    protected long lastModified;

    /**
     * Null when the document cannot be saved in place, so isSaveAsNeeded returns true.
     */
    protected SavedDocument savedDoc;
    /**
     * Modification time of the location file at the last load or save; -1 when unknown or when the
     * location is not a local file.
     */
    protected long lastSaved;

    /**
     * Either null or a non-empty array sorted by DiagnosticImpl.compareDiagnostics; setDiagnostics
     * never stores an empty array.
     */
    protected Diagnostic[] diagnostics;

    public OpenedDocument(App app)
    {
	this.app = app;

	// -1 marks "never" for both timestamps until a load or edit sets them.
	this.lastModified = -1L;
	this.lastSaved = -1L;
    }
    
    /**
     * A null app or the same app is ignored; otherwise hooks that understand raw events get an
     * AppChangedEvent carrying the old and new app.
     */
    public void setApp(App newApp)
    {
	if (newApp != app && newApp != null) {
	    App oldApp = app;
	    app = newApp;
	    
	    notifyOpenedDocumentHook2(new AppChangedEvent(
					  this, oldApp, newApp));
	}
    }

    /**
     * Only hooks that also implement OpenedDocumentHook2 receive the raw document event; an error
     * in one hook is reported and the rest still run.
     */
    protected void notifyOpenedDocumentHook2(DocumentEvent event)
    {
	for (OpenedDocumentHook hook : app.getOpenedDocumentHooks()) {
	    if (hook instanceof OpenedDocumentHook2) {
		OpenedDocumentHook2 hook2 = (OpenedDocumentHook2) hook;
		try {
		    hook2.documentEvent(this, event);
		} catch (Throwable ignored) {
		    reportHookError(hook, ignored);
		}
	    }
	}
    }

    /**
     * The event source is the OpenedDocument, not the XML document, so hooks can tell which opened
     * document changed app.
     */
    public static final class AppChangedEvent extends DocumentEvent
    {
	public final App oldApp;
	public final App newApp;

	public AppChangedEvent(OpenedDocument document, App oldApp, App newApp)
	{
	    super(document, DocumentEvent.Type.DOCUMENT_EVENT);
	    this.oldApp = oldApp;
	    this.newApp = newApp;
	}
    }

    public App getApp() {
	return app;
    }

    public Document getDocument() {
	return document;
    }

    public URL getLocation() {
	return location;
    }

    public void setName(String name)
    {
	if (name == null) {
	    removeProperty(NAME_PROPERTY);
	} else {
	    putProperty(NAME_PROPERTY, name);
	}
    }

    /**
     * Tries the explicit NAME property first, then the base name of location, then an untitled
     * name. That last fallback calls untitledBaseName, which advances the shared counter, so
     * repeated calls can give different names such as a plain untitled name and then one ending in
     * -2.
     */
    public String getName()
    {
	String name = (String) getProperty(NAME_PROPERTY);
	if (name != null) {
	    return name;
	}

	if (location == null) {
	    return null;
	}

	String name2 = URLUtil.getBaseName(location);
	if (name2 != null && name2.length() != 0) {
	    return name2;
	}

	return untitledBaseName(location);
    }

    public void setShortLabel(String shortLabel)
    {
	if (shortLabel == null) {
	    removeProperty(SHORT_LABEL_PROPERTY);
	} else {
	    putProperty(SHORT_LABEL_PROPERTY, shortLabel);
	}
    }

    /**
     * Same fallback order as getName, except there is no untitled case; the location label is
     * asked for at a limit of 40.
     */
    public String getShortLabel()
    {
	String shortLabel = (String) getProperty(SHORT_LABEL_PROPERTY);
	if (shortLabel != null) {
	    return shortLabel;
	}

	if (location == null) {
	    return null;
	}

	return URLUtil.toShortLabel(location, 40);
    }

    public void setLabel(String label)
    {
	if (label == null) {
	    removeProperty(LABEL_PROPERTY);
	} else {
	    putProperty(LABEL_PROPERTY, label);
	}
    }

    public String getLabel()
    {
	String label = (String) getProperty(LABEL_PROPERTY);
	if (label != null) {
	    return label;
	}

	if (location == null) {
	    return null;
	}

	return URLUtil.toLabel(location);
    }

    public String toString()
    {
	return getLabel();
    }
    
    public Configuration getConfiguration() {
	return configuration;
    }

    /**
     * Style sheet info is a property of the loaded document; with no document the result is null
     * rather than an empty array.
     */
    public StyleSheetInfo[] getStyleSheetInfo()
    {
	if (document == null) {
	    return null;
	}

	return (StyleSheetInfo[])
	    document.getProperty(Constants.STYLE_SHEET_INFO_PROPERTY);
    }

    /**
     * Only Boolean.TRUE counts as a preference; a missing property or any other value gives false.
     */
    public boolean prefersNoCSS()
    {
	if (document == null) {
	    return false;
	}

	return (document.getProperty(
		    Constants.PREFERS_NO_CSS_PROPERTY) == Boolean.TRUE);
    }
    
    public int getModificationCount() {
	return modificationCount;
    }

    public long lastModified() {
	return lastModified;
    }

    public long lastSaved() {
	return lastSaved;
    }
    
    public boolean isSaveNeeded() {
	return needSave != NeedSave.NO;
    }

    /**
     * True whenever no SavedDocument is attached, for example after loading from an input source
     * or a template that was not copied.
     */
    public boolean isSaveAsNeeded()
    {
	return savedDoc == null;
    }

    public boolean isLocked()
    {
	return (savedDoc != null && savedDoc.isLocked());
    }

    /**
     * Dereferences document, so a document must be loaded and not yet disposed.
     */
    public boolean isReadOnly()
    {
	return (document.getProperty(com.obdelio.xml.doc.Constants.
			    READ_ONLY_PROPERTY) == Boolean.TRUE);
    }

    /**
     * Asks the hooks in order and stops at the first veto. Hooks 0 to i, the vetoing one included,
     * then get documentCreated(VETOED); later hooks are never asked. With hooks A, B, C where B
     * vetoes, A and B are told, and C gets nothing. A hook that throws leaves accepted at its
     * previous value.
     */
    public boolean creating(URL url)
    {
	boolean accepted = true;

	OpenedDocumentHook[] hooks = app.getOpenedDocumentHooks();
	for (int i = 0; i < hooks.length; ++i) {
	    try {
		accepted = hooks[i].creatingDocument(this, url);
	    } catch (Throwable ignored) {
		reportHookError(hooks[i], ignored);
	    }

	    if (accepted == false) {
		// Notify the hooks consulted so far of the veto.
		for (int j = 0; j <= i; ++j) {
		    try {
			hooks[j].documentCreated(this, HookStatus.VETOED);
		    } catch (Throwable ignored) {
			reportHookError(hooks[j], ignored);
		    }
		}

		break;
	    }
	}

	return accepted;
    }

    /**
     * Builds text such as "Error in openedDocumentHook some.Class: reason", naming validateHook
     * instead when the hook is a ValidateHook.
     */
    protected void reportHookError(Object hook, Throwable throwable)
    {
	StringBuilder buf = new StringBuilder("Error in ");
	buf.append(hook instanceof ValidateHook ?
		   "validateHook" : "openedDocumentHook");
	buf.append(' ');
	buf.append(hook.getClass().getName());
	buf.append(": ");
	buf.append(ThrowableUtil.detailedReason(throwable));

	app.getCommandEnv().reportError(buf.toString());
    }

    public boolean newFromTemplate(URL template)
    {
	return newFromTemplate(template, null, false);
    }

    /**
     * The template is copied when it is a zip, when the copyDocumentTemplate preference is set, or
     * when a copy is forced to a given location. After a copy, both template and newLocation point
     * to the copy, so the document is loaded from the copy and saves back to it. Without a copy
     * there is no SavedDocument, so the first save has to be a Save As.
     */
    public boolean newFromTemplate(URL template, URL newLocation,
				   boolean forceCopy)
    {
	Drives.clearCaches();
	boolean copied = false;

	if ("zip".equalsIgnoreCase(URLUtil.getExtension(template)) ||
	    app.getPreferences().getBoolean("copyDocumentTemplate", false) ||
	    (forceCopy && newLocation != null)) {
	    URL url = copyTemplate(template, newLocation);
	    if (url == null) {
		return created(HookStatus.FAILED);
	    }

	    template = url;
	    newLocation = url;

	    copied = true;
	}

	if (copied) {
	    savedDoc = createSavedDocument(newLocation);
	    // If the SavedDocument refuses to open the copy, it is dropped, and the new document is
	    // left needing Save As.
	    if (savedDoc != null && savedDoc.opening(newLocation) == false) {
		savedDoc = null;
	    }
	} else {
	    savedDoc = null;
	}

	Configuration[] newConfiguration = new Configuration[1];
	Document newDocument = AppLoadDocument.load(template,
					app.getLoadDocumentEnv(),
					newConfiguration);
	// On a failed load, any SavedDocument already made is released before the hooks hear FAILED.
	if (newDocument == null) {
	    disposeSavedDoc();

	    return created(HookStatus.FAILED);
	}

	// The template is passed as url, so setDocument takes the new-document branch and calls
	// created(SUCCESS).
	setDocument(newDocument, template, newLocation, newConfiguration[0]);

	needSave = NeedSave.NO;
	savedDocState = 0;
	updateLastSaved();

	return true;
    }

    protected void disposeSavedDoc()
    {
	if (savedDoc != null) {
	    savedDoc.dispose();
	    savedDoc = null;
	}
    }

    /**
     * Notifies every hook with the status and returns true only for SUCCESS, so the failure paths
     * that return its result return false.
     */
    protected boolean created(HookStatus hookStatus)
    {
	for (OpenedDocumentHook hook : app.getOpenedDocumentHooks()) {
	    try {
		hook.documentCreated(this, hookStatus);
	    } catch (Throwable ignored) {
		reportHookError(hook, ignored);
	    }
	}

	return (hookStatus == HookStatus.SUCCESS);
    }

    /**
     * With no target given, the user picks one in a save chooser. The suggested name comes from
     * untitledURL; a zip template is first renamed to an xml extension, so book.zip suggests an
     * untitled name ending in .xml. Returns null if the user cancels or the copy fails, and
     * records the new URL as last opened otherwise.
     */
    protected URL copyTemplate(URL template, URL newLocation)
    {
	AppFileChooser fileChooser = app.getFileChooser();
	boolean zip = "zip".equalsIgnoreCase(URLUtil.getExtension(template));

	if (newLocation == null) {
	    URL template2;
	    if (zip) {
		template2 = URLUtil.setExtension(template, "xml");
	    } else {
		template2 = template;
	    }

	    newLocation = fileChooser.selectSaveURL(app,
					    untitledURL(template2),
					    AppFileChooser.extensionOrXML(template2));
	    if (newLocation == null) {
		return null;
	    }
	}

	if (CopyTemplate.copy(app, template, zip, newLocation) == false) {
	    return null;
	}

	AppFileChooser.addLastOpenedURL(app, newLocation);

	return newLocation;
    }

    /**
     * Same veto rule as creating, reported through documentOpened.
     */
    public boolean opening(URL url, boolean readOnly)
    {
	boolean accepted = true;

	OpenedDocumentHook[] hooks = app.getOpenedDocumentHooks();
	for (int i = 0; i < hooks.length; ++i) {
	    try {
		accepted = hooks[i].openingDocument(this, url, readOnly);
	    } catch (Throwable ignored) {
		reportHookError(hooks[i], ignored);
	    }

	    if (accepted == false) {
		for (int j = 0; j <= i; ++j) {
		    try {
			hooks[j].documentOpened(this, HookStatus.VETOED);
		    } catch (Throwable ignored) {
			reportHookError(hooks[j], ignored);
		    }
		}

		break;
	    }
	}

	return accepted;
    }

    /**
     * A writable open first tries to attach a SavedDocument; if none can be made, the document
     * stays writable but needs Save As.
     */
    public boolean open(URL url, boolean readOnly)
    {
	Drives.clearCaches();

	if (readOnly == false) {
	    savedDoc = createSavedDocument(url);

	    boolean[] readOnlyParam = new boolean[2];
	    if (savedDoc != null &&
		savedDoc.opening(url, readOnlyParam) == false) {
		// Cannot be saved: open it read-only.
		savedDoc  = null;
		readOnly = true;
	    }
	} else {
	    savedDoc  = null;
	}
	
	Configuration[] newConfiguration = new Configuration[1];
	Document newDocument = AppLoadDocument.load(url,
					app.getLoadDocumentEnv(),
					newConfiguration);
	if (newDocument == null) {
	    disposeSavedDoc();
	    return opened(HookStatus.FAILED);
	}

	// A null url selects the opened branch in setDocument, so opened(SUCCESS) runs there, before
	// the read-only property below is set.
	setDocument(newDocument, null, url, newConfiguration[0]);
	if (readOnly) {
	    newDocument.putProperty(com.obdelio.xml.doc.Constants.
				    READ_ONLY_PROPERTY, Boolean.TRUE);
	}

	needSave = NeedSave.NO;
	savedDocState = 0;
	updateLastSaved();

	return true;
    }

    /**
     * Succeeds only when the loaded document reports a source URL. No SavedDocument is attached,
     * and lastSaved is -1, so the concurrent-modification check never runs for this document.
     */
    public boolean open(InputSource inputSource, boolean readOnly)
    {
	Drives.clearCaches();

	Configuration[] newConfiguration = new Configuration[1];
	Document newDocument = AppLoadDocument.load(inputSource,
					app.getLoadDocumentEnv(),
					newConfiguration);
	if (newDocument != null) {
	    URL url = newDocument.getSourceURL();
	    if (url != null) {
		setDocument(newDocument, null, url, newConfiguration[0]);
		if (readOnly) {
		    newDocument.putProperty(com.obdelio.xml.doc.Constants.
					    READ_ONLY_PROPERTY, Boolean.TRUE);
		}

		needSave = NeedSave.NO;
		savedDocState = 0;

		savedDoc = null;
		lastSaved = -1L;

		return true;
	    }
	}

	// Reached both when loading fails and when the document has no source URL.
	return opened(HookStatus.FAILED);
    }

    protected boolean opened(HookStatus hookStatus)
    {
	for (OpenedDocumentHook hook : app.getOpenedDocumentHooks()) {
	    try {
		hook.documentOpened(this, hookStatus);
	    } catch (Throwable ignored) {
		reportHookError(hook, ignored);
	    }
	}

	return (hookStatus == HookStatus.SUCCESS);
    }

    /**
     * A file URL gets a FileSavedDocument and a registered drive protocol gets a
     * LockSavedDocument; any other scheme shows an info message and returns null, which callers
     * treat as "cannot save here".
     */
    protected SavedDocument createSavedDocument(URL url)
    {
	SavedDocument result = null;
	
	String scheme = url.getProtocol();
	if ("file".equals(scheme)) {
	    result = new FileSavedDocument(this);
	} else {
	    if (DriveFactories.isRegisteredProtocol(scheme) == false) {
		Alert.showInfo(app.getFrameHost(),
			       Msg.msg("saveNotSupported",
				       URLUtil.toLabel(url)));
	    } else {
		result = new LockSavedDocument(this);
	    }
	}

	return result;
    }

    /**
     * Records the location file's modification time only while a SavedDocument exists and the
     * location maps to a local file. File.lastModified gives 0 for a missing file, which later
     * disables the concurrent-modification check.
     */
    protected void updateLastSaved()
    {
	lastSaved = -1L;
	if (savedDoc != null) {
	    File file = URLUtil.urlToFile(location);
	    if (file != null) {
		lastSaved = file.lastModified();
	    }
	}
    }

    /**
     * A non-null url marks a new document made from that template; a null url marks an opened one.
     * location is newLocation when given, otherwise an untitled URL built from url. The steps run
     * in this order: configure, then the hooks (created or opened), then readyToEdit, then
     * automatic spell checking, then the read-only inclusion check.
     */
    protected void setDocument(Document newDocument, URL url,
			       URL newLocation, Configuration newConfiguration)
    {
	document = newDocument;
	if (newLocation != null) {
	    location = newLocation;
	} else {
	    location = untitledURL(url);
	}
	configuration = newConfiguration;

	CommandEnv commandEnv = app.getCommandEnv();
	AppLoadDocument.configure(document, location, configuration,
				  commandEnv);

	if (url != null) { // New document
	    created(HookStatus.SUCCESS);
	} else { // Document opened for editing
	    opened(HookStatus.SUCCESS);
	}

	AppLoadDocument.readyToEdit(document, this, commandEnv);
	
	// The autoSpellCheck preference value "always" forces checking on; "seeConfig", the default,
	// follows the document's spell-check options; any other value leaves it off.
	boolean autoSpellCheck = false;
	
	String autoSpellCheck2 = app.getPreferences().
	    getString("autoSpellCheck", "seeConfig");
	if ("always".equals(autoSpellCheck2)) {
	    autoSpellCheck = true;
	} else if ("seeConfig".equals(autoSpellCheck2)) {
	    SpellCheckOptions spellOptions = (SpellCheckOptions)
		document.getProperty(SpellCheckOptions.
				    SPELL_CHECK_OPTIONS_PROPERTY);
	    if (spellOptions != null) {
		autoSpellCheck = spellOptions.useAutomaticSpellChecker;
	    }
	} 

	if (autoSpellCheck) {
	    AutoSpellCheckerControl.setActive(document, true);
	}
	
	// beforeEdit reports, through the one-slot array, an inclusion that cannot be edited, and the
	// user is told about it.
	Inclusion[] readOnlyInclusions = new Inclusion[1];
	AppLoadDocument.beforeEdit(document, readOnlyInclusions);
	if (readOnlyInclusions[0] != null) {
	    infoAboutReadOnlyInclusions(readOnlyInclusions[0]);
	}
    }

    /**
     * Builds the localized untitled name, a counter suffix from the second use on, and the
     * template's extension, or .xml when there is no template or extension. For a .html template,
     * the first call gives the untitled name plus .html and the next call gives the same name with
     * -2 before .html.
     */
    protected String untitledBaseName(URL template)
    {
	String untitled = Msg.msg("untitled");
	String extension = ".xml";
	if (template != null) {
	    String extension2 = URLUtil.getExtension(template);
	    if (extension2 != null && extension2.length() > 0) {
		extension = "." + extension2;
	    }
	}

	StringBuilder buf = new StringBuilder(untitled);
	int n = getUntitledCounter(extension);
	if (n >= 2) {
	    buf.append('-');
	    buf.append(Integer.toString(n));
	}
	buf.append(extension);

	return buf.toString();
    }

    /**
     * Shared by all instances and keyed by extension including the leading dot, so .xml and .html
     * are counted separately.
     */
    private final static HashMap<String, Integer> suffixToCounter =
	new HashMap<String, Integer>();

    /**
     * Returns 1 on the first use of a suffix, then 2, 3 and so on; the map is locked so that two
     * instances never get the same number.
     */
    protected static int getUntitledCounter(String suffix)
    {
	int n;

	synchronized (suffixToCounter) {
	    Integer n_ = suffixToCounter.get(suffix);
	    if (n_ == null) {
		n = 1;
	    } else {
		n = n_.intValue() + 1;
	    }
	    suffixToCounter.put(suffix, n);
	}

	return n;
    }

    /**
     * Puts the untitled name in the folder of the last opened URL, or of the last opened file URL
     * unless useURLChooser is set, quoting the name as a path. It falls back to the home folder
     * when there is no such URL or the result is malformed.
     */
    protected URL untitledURL(URL template)
    {
	String basename = untitledBaseName(template);

	URL url = null;
	boolean useURLChooser = app.getPreferences().
	    getBoolean("useURLChooser", false);
	URL oldUrl = (useURLChooser ? AppFileChooser.getLastOpenedURL(app) :
		      AppFileChooser.getLastOpenedFileURL(app));

	if (oldUrl != null) {
	    try {
		url = URLUtil.newURL(URLUtil.getParent(oldUrl),
				     URIComponent.quotePath(basename));
	    } catch (MalformedURLException ignored) {}
	}

	if (url == null) {
	    url = FileUtil.fileToURL(new File(SystemUtil.homeDir(), basename));
	}

	return url;
    }

    /**
     * Does nothing once the user has turned this preference off; otherwise the dialog carries a
     * checkbox that can turn it off.
     */
    protected void infoAboutReadOnlyInclusions(Inclusion inclusion)
    {
	boolean enabled = app.getPreferences().
	    getBoolean("infoAboutReadOnlyInclusions", true);
	if (!enabled) {
	    return;
	}

	Object[] message = {
	    Msg.msg("aboutROInclusions",
		    URLUtil.toShortLabel(location, 40), inclusion, "ObdeLio XML Editor"),

	    createToggle("infoAboutReadOnlyInclusions")
	};
	
	JOptionPane.showMessageDialog(app.getFrameHost(),
		message, Alert.INFO_LABEL,
		JOptionPane.INFORMATION_MESSAGE,
		new IconResource(Alert.class, "information.png"));
    }

    /**
     * The preference is written as the inverse of the box, so ticking "do not show again" stores
     * false for it.
     */
    protected JCheckBox createToggle(final String preference)
    {
	final JCheckBox toggle = new JCheckBox(
	    DialogUtil.buttonLabel(Msg.msg("doNotShowThisDialogAgain")));
	toggle.setBorder(DialogUtil.pxEmptyBorder(20, 1, 1, 1));
	
	toggle.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent event) {
		    app.getPreferences().
			putBoolean(preference, !toggle.isSelected());
		}
	    });
	
	return toggle;
    }

    /**
     * Pending edits are committed first; if that fails, no hook is asked and the save is refused.
     * Then the same veto rule as creating applies, reported through documentSaved.
     */
    public boolean saving()
    {
	if (SendDocumentEvent.commitChanges(document) == false) {
	    return false;
	}

	boolean accepted = true;

	OpenedDocumentHook[] hooks = app.getOpenedDocumentHooks();
	for (int i = 0; i < hooks.length; ++i) {
	    try {
		accepted = hooks[i].savingDocument(this);
	    } catch (Throwable ignored) {
		reportHookError(hooks[i], ignored);
	    }

	    if (accepted == false) {
		for (int j = 0; j <= i; ++j) {
		    try {
			hooks[j].documentSaved(this, HookStatus.VETOED);
		    } catch (Throwable ignored) {
			reportHookError(hooks[j], ignored);
		    }
		}

		break;
	    }
	}

	return accepted;
    }

    public boolean save()
    {
	return save(true);
    }

    /**
     * Without a SavedDocument, the user is told to use Save As and the hooks hear CANCELED rather
     * than FAILED.
     */
    public boolean save(boolean interactive)
    {
	Drives.clearCaches();

	if (savedDoc == null) {
	    Alert.showInfo(app.getFrameHost(), Msg.msg("needSaveAs", getLabel()));
	    return saved(HookStatus.CANCELED);
	}
	
	if (checkConcurrentModification(interactive) == false) {
	    return saved(HookStatus.FAILED);
	}

	if (savedDoc.save(interactive)) {
	    // Need-save is cleared before the hooks hear SUCCESS, so they see the document already
	    // marked as saved.
	    unsetSaveNeeded();
	    return saved(HookStatus.SUCCESS);
	} else {
	    return saved(HookStatus.FAILED);
	}
    }

    /**
     * fileSaved is true only on this path. Recording the undo state here is what lets undoing back
     * to this point clear need-save later.
     */
    protected void unsetSaveNeeded()
    {
	setNeedSave(NeedSave.NO, true);
	updateSavedDocState();

	updateLastSaved();
    }

    protected boolean saved(HookStatus hookStatus)
    {
	for (OpenedDocumentHook hook : app.getOpenedDocumentHooks()) {
	    try {
		hook.documentSaved(this, hookStatus);
	    } catch (Throwable ignored) {
		reportHookError(hook, ignored);
	    }
	}

	return (hookStatus == HookStatus.SUCCESS);
    }

    /**
     * Skipped when lastSaved is 0 or below, that is unknown or the file was missing. Otherwise it
     * compares the file's current modification time with the recorded one: with lastSaved 1000 and
     * the file now at 2000, it counts as modified. An interactive save then asks the user; a
     * non-interactive one shows a warning and refuses.
     */
    protected boolean checkConcurrentModification(boolean interactive)
    {
	if (lastSaved <= 0) {
	    return true;
	}
	
	// Has the file been modified by someone else since it was last saved?
	boolean modified = false;

	File file = URLUtil.urlToFile(location);
	if (file != null) {
	    modified = (file.lastModified() > lastSaved);
	}

	if (!modified) {
	    return true;
	}

	String msg = Msg.msg("confirmSaveDespiteConcurrentModification",
			     getLabel());

	if (interactive) {
	    return Alert.confirm(app.getFrameHost(), msg);
	} else {
	    app.showWarning(msg);
	    return false;
	}
    }

    /**
     * Saving to the current location with a SavedDocument is treated as a plain save query;
     * otherwise the rule matches saving, reported through documentSavedAs.
     */
    public boolean savingAs(URL newLocation)
    {
	if (savedDoc != null && location.equals(newLocation)) {
	    return saving();
	}

	if (SendDocumentEvent.commitChanges(document) == false) {
	    return false;
	}

	boolean accepted = true;

	OpenedDocumentHook[] hooks = app.getOpenedDocumentHooks();
	for (int i = 0; i < hooks.length; ++i) {
	    try {
		accepted = hooks[i].savingDocumentAs(this, newLocation);
	    } catch (Throwable ignored) {
		reportHookError(hooks[i], ignored);
	    }
		
	    if (accepted == false) {
		for (int j = 0; j <= i; ++j) {
		    try {
			hooks[j].documentSavedAs(this, HookStatus.VETOED);
		    } catch (Throwable ignored) {
			reportHookError(hooks[j], ignored);
		    }
		}
		
		break;
	    }
	}

	return accepted;
    }

    /**
     * On success, the old SavedDocument is released and the new one adopted. The undo manager is
     * reset before unsetSaveNeeded, so the saved state is read from the reset manager. The
     * read-only flag is removed because the document now has a writable home. On failure, location
     * and the old SavedDocument stay as they were.
     */
    public boolean saveAs(URL newLocation)
    {
	if (savedDoc != null && location.equals(newLocation)) {
	    return save();
	}
	
	Drives.clearCaches();

	SavedDocument savedDoc2 = createSavedDocument(newLocation);
	if (savedDoc2 != null &&
	    savedDoc2.saveAs(document, newLocation)) {
	    location = newLocation;
	    disposeSavedDoc();
	    savedDoc = savedDoc2;
	    resetUndoManager();
	    unsetSaveNeeded();
	    
	    document.removeProperty(com.obdelio.xml.doc.Constants.
				    READ_ONLY_PROPERTY);
	    
	    return savedAs(HookStatus.SUCCESS);
	} else {
	    return savedAs(HookStatus.FAILED);
	}
    }

    protected boolean savedAs(HookStatus hookStatus)
    {
	for (OpenedDocumentHook hook : app.getOpenedDocumentHooks()) {
	    try {
		hook.documentSavedAs(this, hookStatus);
	    } catch (Throwable ignored) {
		reportHookError(hook, ignored);
	    }
	}

	return (hookStatus == HookStatus.SUCCESS);
    }

    public boolean canCheckValidity() {
	return DiagnosticUtil.canCheckDocument(document);
    }

    /**
     * Commits pending edits, then applies the veto rule through documentChecked with a null
     * diagnostic array. Only when every OpenedDocumentHook accepts are the document's validate
     * hooks told, and only they receive reason and url.
     */
    public boolean checkingValidity(Reason reason, URL url)
    {
	if (SendDocumentEvent.commitChanges(document) == false) {
	    return false;
	}
	
	boolean accepted = true;

	OpenedDocumentHook[] hooks = app.getOpenedDocumentHooks();
	for (int i = 0; i < hooks.length; ++i) {
	    try {
		accepted = hooks[i].checkingDocument(this);
	    } catch (Throwable ignored) {
		reportHookError(hooks[i], ignored);
	    }

	    if (accepted == false) {
		for (int j = 0; j <= i; ++j) {
		    try {
			hooks[j].documentChecked(this, HookStatus.VETOED, null);
		    } catch (Throwable ignored) {
			reportHookError(hooks[j], ignored);
		    }
		}

		break;
	    }
	}

	if (accepted) {
	    // Notify the document's validate hooks.
	    ValidateHook[] validateHooks = (ValidateHook[]) document.
		    getProperty(com.obdelio.xmleditapp.validatehook.Constants.
				VALIDATE_HOOKS_PROPERTY);
	    
	    if (validateHooks != null) {
		for (ValidateHook hook : validateHooks) {
		    try {
			hook.checkingDocument(document, reason, url);
		    } catch (Throwable ignored) {
			reportHookError(hook, ignored);
		    }
		}
	    }
	}

	return accepted;
    }

    /**
     * Runs the check, filtering duplicate IDs unless that preference is off, then lets the hooks
     * rewrite the result and stores it. The returned array is the same sorted array that
     * setDiagnostics stored, or null when nothing was found.
     */
    public Diagnostic[] checkValidity(Reason reason, URL url)
    {
	app.showStatus(Msg.msg("checkingDocument", getLabel()), false);
	
	boolean filterDuplicateIDs = app.getPreferences().
				     getBoolean("filterDuplicateIDs", true);
	Diagnostic[] diagnostics =
	    DiagnosticUtil.checkDocument(document, filterDuplicateIDs);
	diagnostics = validityChecked(HookStatus.SUCCESS, diagnostics);
	setDiagnostics(diagnostics);

	if (diagnostics == null || diagnostics.length == 0) {
	    app.showStatus(Msg.msg("documentChecked", getLabel()), true);
	    return null;
	} else {
	    app.showStatus(Msg.msg("documentNotChecked", getLabel()), true);
	    return diagnostics;
	}
    }

    /**
     * The hooks form a chain: each receives the previous hook's result, first the
     * OpenedDocumentHooks and then the document's validate hooks. The validate hooks get true as
     * their flag whenever the status is not SUCCESS. A hook that throws leaves the array as it
     * was.
     */
    protected Diagnostic[] validityChecked(HookStatus hookStatus,
					   Diagnostic[] diagnostics)
    {
	for (OpenedDocumentHook hook : app.getOpenedDocumentHooks()) {
	    try {
		diagnostics = hook.documentChecked(this, hookStatus, diagnostics);
	    } catch (Throwable ignored) {
		reportHookError(hook, ignored);
	    }
	}

	ValidateHook[] validateHooks = (ValidateHook[])
		    document.getProperty(com.obdelio.xmleditapp.validatehook.Constants.
					 VALIDATE_HOOKS_PROPERTY);
	if (validateHooks != null) {
	    for (ValidateHook hook : validateHooks) {
		try {
		    diagnostics = hook.documentChecked(document,
					(hookStatus != HookStatus.SUCCESS),
					diagnostics);
		} catch (Throwable ignored) {
		    reportHookError(hook, ignored);
		}
	    }
	}

	return diagnostics;
    }

    /**
     * An empty array becomes null; two or more entries are sorted in place, so the caller's array
     * is reordered. The app is notified even if nothing changed.
     */
    public void setDiagnostics(Diagnostic[] newDiagnostics)
    {
	if (newDiagnostics != null) {
	    if (newDiagnostics.length == 0) {
		newDiagnostics = null;
	    } else if (newDiagnostics.length > 1) {
		Arrays.sort(newDiagnostics, DiagnosticImpl.compareDiagnostics);
	    }
	}

	diagnostics = newDiagnostics;
	app.validityStateChanged(this);
    }

    public Diagnostic[] getDiagnostics() {
	return diagnostics;
    }

    /**
     * No diagnostics means NONE; otherwise the severity is derived from the stored array.
     */
    public Diagnostic.Severity getDiagnosticSeverity()
    {
	if (diagnostics == null) {
	    return Diagnostic.Severity.NONE;
	} else {
	    return DiagnosticUtil.getDiagnosticSeverity(diagnostics);
	}
    }

    /**
     * Same veto rule as creating, reported through documentClosed.
     */
    public boolean closing()
    {
	boolean accepted = true;

	OpenedDocumentHook[] hooks = app.getOpenedDocumentHooks();
	for (int i = 0; i < hooks.length; ++i) {
	    try {
		accepted = hooks[i].closingDocument(this);
	    } catch (Throwable ignored) {
		reportHookError(hooks[i], ignored);
	    }

	    if (accepted == false) {
		for (int j = 0; j <= i; ++j) {
		    try {
			hooks[j].documentClosed(this, HookStatus.VETOED);
		    } catch (Throwable ignored) {
			reportHookError(hooks[j], ignored);
		    }
		}

		break;
	    }
	}

	return accepted;
    }

    /**
     * Only removes this document from the app; it does not call dispose here.
     */
    public void close()
    {
	Drives.clearCaches();

	app.removeOpenedDocument(this);
    }

    /**
     * The SavedDocument is released and the document is told it is closing before the fields are
     * cleared; every field returns to its initial value, and then the hooks hear documentDisposed.
     * Afterwards document is null, so methods that dereference it, such as isReadOnly, must not be
     * called.
     */
    public void dispose()
    {
	Drives.clearCaches();

	disposeSavedDoc();
	SendDocumentEvent.closingDocument(document);
	document = null;

	location = null;
	configuration = null;

	needSave = NeedSave.NO;
	savedDocState = 0;
	modificationCount = 0;
	lastSaved = -1L;
	lastModified = -1L;

	diagnostics = null;

	edited = false;
	editSequence = false;

	for (OpenedDocumentHook hook : app.getOpenedDocumentHooks()) {
	    try {
		hook.documentDisposed(this);
	    } catch (Throwable ignored) {
		reportHookError(hook, ignored);
	    }
	}
    }

    /**
     * Public, so the closing side can report the final status to every hook.
     */
    public boolean closed(HookStatus hookStatus)
    {
	for (OpenedDocumentHook hook : app.getOpenedDocumentHooks()) {
	    try {
		hook.documentClosed(this, hookStatus);
	    } catch (Throwable ignored) {
		reportHookError(hook, ignored);
	    }
	}

	return (hookStatus == HookStatus.SUCCESS);
    }

    /**
     * True between editStarted and editCompleted; edited records whether any change arrived in
     * between, so an edit that changes three attributes counts as one modification.
     */
    protected boolean editSequence;
    protected boolean edited;

    public void editStarted(EditEvent event, int index) {
	editSequence = true;
	edited = false;
    }

    /**
     * A sequence that changed nothing leaves the count, the timestamp and need-save untouched.
     * Need-save is only raised from NO, so FORCE is never lowered to YES.
     */
    public void editCompleted(EditEvent event, int index)
    {
	editSequence = false;
	if (!edited) {
	    return;
	}
	edited = false;

	++modificationCount;
	lastModified = System.currentTimeMillis();
	if (needSave == NeedSave.NO) {
	    setNeedSave(NeedSave.YES, false);
	}
    }

    /**
     * Notifies the app on every call, even when the value did not change.
     */
    protected void setNeedSave(NeedSave needSave, boolean fileSaved)
    {
	this.needSave = needSave;
	app.saveStateChanged(this, needSave != NeedSave.NO, fileSaved);
    }

    /**
     * Inside an edit sequence the change is only flagged; outside one it is counted at once, with
     * the same rules as editCompleted.
     */
    public void textChanged(TextEvent event, int index)
    {
	if (editSequence) {
	    edited = true;
	} else {
	    ++modificationCount;
	    lastModified = System.currentTimeMillis();
	    if (needSave == NeedSave.NO) {
		setNeedSave(NeedSave.YES, false);
	    }
	}
    }

    /**
     * Counted the same way as a text change.
     */
    public void attributeChanged(AttributeEvent event, int index)
    {
	if (editSequence) {
	    edited = true;
	} else {
	    ++modificationCount;
	    lastModified = System.currentTimeMillis();
	    if (needSave == NeedSave.NO) {
		setNeedSave(NeedSave.YES, false);
	    }
	}
    }

    /**
     * Inclusion updates are not counted as modifications and do not raise need-save.
     */
    public void inclusionUpdated(InclusionUpdatedEvent event, int index) {}

    /**
     * Counted the same way as a text change.
     */
    public void treeChanged(TreeEvent event, int index)
    {
	if (editSequence) {
	    edited = true;
	} else {
	    ++modificationCount;
	    lastModified = System.currentTimeMillis();
	    if (needSave == NeedSave.NO) {
		setNeedSave(NeedSave.YES, false);
	    }
	}
    }

    /**
     * Counted the same way as a text change.
     */
    public void elementNameChanged(ElementNameEvent event, int index)
    {
	if (editSequence) {
	    edited = true;
	} else {
	    ++modificationCount;
	    lastModified = System.currentTimeMillis();
	    if (needSave == NeedSave.NO) {
		setNeedSave(NeedSave.YES, false);
	    }
	}
    }

    /**
     * Counted the same way as a text change.
     */
    public void processingInstructionChanged(ProcessingInstructionEvent event, int index)
    {
	if (editSequence) {
	    edited = true;
	} else {
	    ++modificationCount;
	    lastModified = System.currentTimeMillis();
	    if (needSave == NeedSave.NO) {
		setNeedSave(NeedSave.YES, false);
	    }
	}
    }

    /**
     * Pending changes force a save without touching the modification count; overwrite, macro and
     * auto spell events refresh only the matching edit action. Prefix changes count as a
     * modification and also force a save. A read-only property change reaches the app only when it
     * is on this document and the value actually changed. Every event, whatever its type, is then
     * passed to the OpenedDocumentHook2 hooks.
     */
    public void eventHappened(DocumentEvent event, int index)
    {
	if (event instanceof PendingChangesEvent) {
	    if (needSave != NeedSave.FORCE) {
		setNeedSave(NeedSave.FORCE, false);
	    }
	} else if (event instanceof OverwriteModeEvent) {
	    updateEditActions("overwriteMode");
	} else if (event instanceof MacroRecorderEvent) {
	    updateEditActions("recordMacro");
	} else if (event instanceof AutoSpellCheckerEvent) {
	    updateEditActions("autoSpellChecker");
	} else if (event instanceof PrefixesChangedEvent) {
	    ++modificationCount;
	    lastModified = System.currentTimeMillis();
	    
	    app.namespacePrefixesChanged(this);
	    if (needSave != NeedSave.FORCE) {
		setNeedSave(NeedSave.FORCE, false);
	    }
	} else if (event instanceof PropertyEvent) {
	    PropertyEvent e = (PropertyEvent) event;
	    if (e.getName() == com.obdelio.xml.doc.Constants.READ_ONLY_PROPERTY &&
		e.getNodeSource() == document &&
		e.getOldValue() != e.getNewValue()) {
		app.readOnlyStateChanged(this);
	    }
	}

	notifyOpenedDocumentHook2(event);
    }

    /**
     * Acts only for the active document; every EditAction part whose command name matches
     * re-evaluates whether it is enabled.
     */
    public void updateEditActions(String commandName)
    {
	if (this == app.getActiveOpenedDocument()) {
	    for (AppPart part : app.getParts()) {
		if (part instanceof EditAction) {
		    EditAction action = (EditAction) part;
		    if (action.getCommandName().equals(commandName)) {
			action.updateEnabled();
		    }
		}
	    }
	}
    }

    public void contextChanged(ContextChangeEvent event) {
	app.editingContextChanged(this, event.getReason());
    }

    /**
     * Only YES can be cleared by undo, FORCE stays. If the save happened at undo state 5, an edit
     * moves to 6 and sets YES, and undoing back to 5 sets it to NO.
     */
    public void undoManagerChange(UndoManagerEvent event)
    {
	app.undoStateChanged(this);

	// Undoing back to the saved state means there is nothing to save.
	if (needSave == NeedSave.YES &&
	    event.getUndoManager().getDocumentState() == savedDocState) {
	    setNeedSave(NeedSave.NO, false);
	}
    }

    /**
     * With no undo manager, the previous savedDocState is kept.
     */
    private void updateSavedDocState()
    {
	UndoManager undoManager = (UndoManager)
	    document.getProperty(Constants.UNDO_MANAGER_PROPERTY);
	if (undoManager != null) {
	    savedDocState = undoManager.getDocumentState();
	}
    }

    /**
     * Clears the undo history, so the undo states recorded before a Save As cannot match the new
     * saved state.
     */
    private void resetUndoManager()
    {
	UndoManager undoManager = (UndoManager)
	    document.getProperty(Constants.UNDO_MANAGER_PROPERTY);
	if (undoManager != null) {
	    undoManager.reset();
	}
    }

    public CommandEnv getCommandEnv() {
	return app.getCommandEnv();
    }
}
