/*
 * Holds one XML document open in the server-side editor and manages its lifecycle: creating it
 * from a template, opening it, checking its validity, saving it and closing it. newDoc and openDoc
 * load through AppLoadDocument and then call setDocument, which prepares the document for editing
 * and copies settings compiled from its Configuration into fields; that compiled data is cached on
 * the Configuration and shared. Callbacks from the document, the editing context and the undo
 * manager update the needSave flag and forward notifications to the XMLEditorPeer. A SavedDocument
 * chosen by URL protocol does the actual saving, and its absence means Save As is required. The
 * undo state recorded at each save lets undoing back to that state clear needSave.
 */
package com.obdelio.xmleditsrv.server;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xml.doc.ElementNameEvent;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.ProcessingInstructionEvent;
import com.obdelio.xml.doc.PropertyEvent;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.validate.DiagnosticUtil;
import com.obdelio.xmledit.control.BindingSpec;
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
import com.obdelio.xmleditapp.base.AppLoadDocument;
import com.obdelio.xmleditapp.base.FileSavedDocument;
import com.obdelio.xmleditapp.base.LockSavedDocument;
import com.obdelio.xmleditapp.base.SavableDocument;
import com.obdelio.xmleditapp.base.SavedDocument;
import com.obdelio.xmleditapp.config.BindingInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.MenuInfo;
import com.obdelio.xmleditapp.config.NewElementContentInfo;
import com.obdelio.xmleditapp.config.ToolBarInfo;
import com.obdelio.xmleditapp.validatehook.Reason;
import com.obdelio.xmleditapp.validatehook.ValidateHook;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.Drives;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.InputSource;

/**
 * Acts as the listener for document, context and undo events, and passes itself as the
 * SavableDocument to each SavedDocument implementation it constructs.
 */
final class EditedDocument
    implements DocumentListener, ContextChangeListener, UndoManagerListener,
        com.obdelio.xmleditapp.base.SavableDocument {

    /**
     * Receives every state notification (save, undo, context, prefixes, read-only) and supplies
     * the CommandEnv used for messages and user preferences.
     */
    public final XMLEditorPeer xmlEditor;

    /**
     * Null until newDoc or openDoc succeeds, and null again after close.
     */
    private Document document;
    /**
     * For a new document this is the template location; for an opened document it is the opened
     * URL; a successful saveAs replaces it.
     */
    private URL location;
    private String label;
    private Configuration configuration;
    /**
     * Reset to 29 by setDocument and overwritten only when a Configuration is present.
     */
    private int createInstanceOptions;
    /**
     * This field and the next three come from the compiled configuration and stay null when the
     * configuration has no matching entry.
     */
    private Bindings bindings;
    private ToolSetItem[] toolSets;
    private String[] contextualCommands;
    private String[] extensionModules;
    
    private boolean needSave;
    /**
     * Set to 0 by newDoc and openDoc; otherwise it takes the undo manager's document state at the
     * last successful save.
     */
    private int savedDocState; // For undo manager state -> isSaveNeeded().
    // New document: null.  Opened document: non-null
    private SavedDocument savedDoc;
    /**
     * Either null or a non-empty array sorted by position (see setDiagnostics).
     */
    private Diagnostic[] diagnostics;

    /**
     * True between editStarted and editCompleted, so change events inside a sequence are merged
     * into one save-state update.
     */
    private boolean editSequence;
    /**
     * Records whether any change event arrived during the current edit sequence.
     */
    private boolean edited;

    // ------------------------------------------------------------------------

    public EditedDocument(XMLEditorPeer xmlEditor) {
        this.xmlEditor = xmlEditor;
    }

    // ------------------------------------------------------------------------

    public Document getDocument() {
        return document;
    }
    
    public URL getLocation() {
        return location;
    }
    
    public boolean inMemoryDocument() {
        // The csri protocol marks documents kept in memory, which createSavedDocument saves with a
        // MemorySavedDocument.
        return (location != null && "csri".equals(location.getProtocol()));
    }

    public String getLabel() {
        return label;
    }
    
    public Configuration getConfiguration() {
        return configuration;
    }

    public int getCreateInstanceOptions() {
        return createInstanceOptions;
    }

    public Bindings getBindings() {
        return bindings;
    }
    
    public ToolSetItem[] getToolSets() {
        return toolSets;
    }
    
    public String[] getContextualCommands() {
        return contextualCommands;
    }
    
    public String[] getExtensionModules() {
        return extensionModules;
    }

    /**
     * Returns null when there is no document, or when the property is absent.
     */
    public StyleSheetInfo[] getStyleSheetInfo() {
        if (document == null) {
            return null;
        } else {
            return (StyleSheetInfo[])
                document.getProperty(Constants.STYLE_SHEET_INFO_PROPERTY);
        }
    }
    
    public boolean prefersNoCSS() {
        if (document == null) {
            return false;
        } else {
            // The test is by reference, so only the Boolean.TRUE instance counts as true.
            return (document.getProperty(Constants.PREFERS_NO_CSS_PROPERTY) == 
                    Boolean.TRUE);
        }
    }
    
    // ------------------------------------------------------------------------
    
    public boolean isSaveNeeded() {
        return needSave;
    }

    public boolean isSaveAsNeeded() {
        // True for a document made by newDoc, and for one opened read-only or whose protocol has
        // no SavedDocument.
        return (savedDoc == null);
    }
    
    public boolean isReadOnly() {
        return document.getProperty(com.obdelio.xml.doc.Constants.READ_ONLY_PROPERTY) ==
            Boolean.TRUE;
    }
    
    // ------------------------------------------------------------------------
    
    public boolean newDoc(InputSource source_input, URL location,
                          URL template_location) {
        // A zip template is rejected with an error before anything is loaded, and no field is
        // changed.
        if (location != null && "zip".equalsIgnoreCase(URLUtil.getExtension(location))) {
            // Composite (zip) templates are not supported.
            xmlEditor.getCommandEnv().showError(
                Msg.msg("compositeTemplatesNotSupported", URLUtil.toLabel(location)), 
                null);
            return false;
        }
        
        // Drive caches are cleared before each load or save, as in openDoc, save, saveAs and
        // close.
        Drives.clearCaches();
        
        // A one-element array serves as an out parameter that load fills with the document's
        // Configuration.
        Configuration[] configRef = new Configuration[1];
        Document document = null;

        // When both are given, the InputSource is used and location is ignored for loading.
        if (source_input != null) {
            document = AppLoadDocument.load(source_input, xmlEditor.getCommandEnv(),
                                            configRef);
        } else {
            document = AppLoadDocument.load(location, xmlEditor.getCommandEnv(),
                                            configRef);
        }

        if (document != null) {
            // A new document has no SavedDocument, so its first save must go through saveAs;
            // template_location becomes its location.
            savedDoc = null;
            needSave = false;
            savedDocState = 0;
            setDocument(document, template_location, configRef[0]);
            return true;
        } else {
            return false;
        }
    }
    
    public boolean openDoc(InputSource source_input, URL location,
                           boolean readOnly) {
        Drives.clearCaches();

        // A writable open creates a SavedDocument first; if opening() refuses, the document falls
        // back to read-only and needs Save As.
        if (!readOnly) {
            savedDoc = createSavedDocument(location);
            boolean[] opening_flags = new boolean[2];
            setSaveDocumentEnv();
            // When no SavedDocument exists for the protocol, readOnly stays false: the document is
            // editable but isSaveAsNeeded returns true.
            if (savedDoc != null && !savedDoc.opening(location, opening_flags)) {
                savedDoc = null; // Ignore savedDoc.
                readOnly = true;
            }
        } else {
            savedDoc = null; // Ignore savedDoc.
        }

        Configuration[] configRef = new Configuration[1];
        Document document = null;

        if (source_input != null) {
            document = AppLoadDocument.load(source_input, xmlEditor.getCommandEnv(),
                                            configRef);
        } else { 
            document = AppLoadDocument.load(location, xmlEditor.getCommandEnv(),
                                            configRef);
        }

        if (document != null) {
            // The read-only property is put on the document before setDocument, so it is already
            // present when configure and readyToEdit run.
            if (readOnly) {
                document.putProperty(com.obdelio.xml.doc.Constants.READ_ONLY_PROPERTY, 
                                     Boolean.TRUE);
            }

            needSave = false;
            savedDocState = 0;
            setDocument(document, location, configRef[0]);
            return true;
        } else {
            // A failed load releases the SavedDocument whose opening() was already called.
            disposeSavedDoc();
            return false;
        }
    }

    // Called by both openDoc() and saveAs().
    private SavedDocument createSavedDocument(URL location) {
        // Chooses by protocol: csri gives a memory saver, file a file saver, and a protocol
        // registered with DriveFactories a lock-based saver. Any other protocol shows an
        // information message and returns null.
        SavedDocument savedDoc = null;
        setSaveDocumentEnv();
        
        String protocol = location.getProtocol();
        if ("csri".equals(protocol)) { // see CsriURLStreamHandler
            savedDoc = new MemorySavedDocument(this);
        } else if ("file".equals(protocol)) {
            savedDoc = new FileSavedDocument(this);
        } else if (DriveFactories.isRegisteredProtocol(protocol)) {
            savedDoc = new LockSavedDocument(this);
        } else {
            xmlEditor.getCommandEnv().showInfo(
                Msg.msg("saveNotSupported", URLUtil.toLabel(location)), 
                null);
        }
        
        return savedDoc;
    }

    private void disposeSavedDoc() {
        if (savedDoc != null) {
            setSaveDocumentEnv();
            savedDoc.dispose();
            savedDoc = null;
        }
    }

    /**
     * Replaces all per-document state, then runs configure, readyToEdit and beforeEdit in that
     * order, and applies the compiled configuration last.
     */
    private void setDocument(Document document, URL location, Configuration configuration) {
        // Data members initialized.
        this.document = document;
        this.location = location;
        // The label is always derived from the location, so saveAs recomputes it the same way.
        label = CsriURLStreamHandler.urlToIdentifier(this.location);

        this.configuration = configuration;
        // These defaults remain in effect when configuration is null, because compileConfig is
        // then skipped.
        this.createInstanceOptions = 29;
        bindings = null;
        toolSets = null;
        contextualCommands = null;
        // extensionModules: N/A.

        CommandEnv env = xmlEditor.getCommandEnv();
        
        AppLoadDocument.configure(this.document, this.location, this.configuration, env);
        AppLoadDocument.readyToEdit(this.document, this, env);
        AppLoadDocument.beforeEdit(this.document, null);
        
        if (configuration != null) {
            compileConfig(configuration);
        }
    }

    /**
     * Key under which the compiled array is cached in the Configuration's properties.
     */
    private static final String CONFIG_COMPILED_INFO =
        "CONFIG_COMPILED_INFO";

    /**
     * Locking on the Configuration makes the first document using it build the five-slot array;
     * later documents reuse the cached array. The order of the slots is fixed: options, bindings,
     * tool sets, contextual commands, extension modules.
     */
    private void compileConfig(Configuration configuration) {
        synchronized (configuration) {
            Object[] compiled = 
                (Object[]) configuration.getProperty(CONFIG_COMPILED_INFO);

            if (compiled == null) {
                final int length = 5;
                compiled = new Object[length];

                // Compile createInstanceOptions.
                //
                compiled[0] = getCreateInstanceOptions(configuration); // Integer.

                // Compile bindings.
                //
                compiled[1] = compileBindings(configuration); // Bindings.

                // Compile tool bar and main menu.
                //
                ArrayList<String> strList = new ArrayList<String>();
                // The tool bar and the menu compilers both append to strList, and its contents
                // become contextualCommands.
                ToolSetItem[] toolBar = compileToolBar(configuration, strList);
                ToolSetItem mainMenu = compileMenu(configuration, strList);
                // Example: tool bar [a, b] with menu m gives [a, b, m]; no tool bar with menu m
                // gives [m]; neither leaves slot 2 null.
                if (toolBar == null) {
                    if (mainMenu != null) {
                        compiled[2] = new ToolSetItem[] { mainMenu };
                    }
                } else {
                    if (mainMenu != null) {
                        toolBar = ArrayUtil.append(toolBar, mainMenu);
                    }
                    compiled[2] = toolBar; // ToolSetItem[].
                }
                // An empty list leaves slot 3 null instead of storing an empty array.
                if (strList.size() > 0) {
                    compiled[3] = strList.toArray(StringList.EMPTY_LIST);
                }

                // Compile extension modules.
                //
                compiled[4] = getExtensionModules(configuration); // String[].

                // compiled[] recorded and shared by all instances of
                // EditedDocument.
                //
                configuration.putProperty(CONFIG_COMPILED_INFO, compiled);
            }

            // The fields reference the cached objects, so every document sharing this
            // Configuration holds the same arrays.
            createInstanceOptions = ((Integer) compiled[0]).intValue();
            bindings = (Bindings) compiled[1];
            toolSets = (ToolSetItem[]) compiled[2];
            contextualCommands = (String[]) compiled[3];
            extensionModules = (String[]) compiled[4];
        }
    }

    private Integer getCreateInstanceOptions(Configuration configuration) {
        // 29 is used when the configuration has no newElementContent entry.
        int options = 29;

        NewElementContentInfo info =
            (NewElementContentInfo) configuration.get("newElementContent");

        if (info != null) {
            options = info.getCreateInstanceOptions();
        }

        return Integer.valueOf(options);
    }

    /**
     * Returns null both when there is no binding entry and when it has zero specs.
     */
    private Bindings compileBindings(Configuration configuration) {
        Bindings bindings = null;

        BindingInfo info =
            (BindingInfo) configuration.get("binding");

        if (info != null) {
            BindingSpec[] bindingSpecs = info.getBindingSpecs();
            if (bindingSpecs.length > 0) {
                bindings = Bindings.compile(bindingSpecs);
            }
        }

        return bindings;
    }

    private ToolSetItem[] compileToolBar(Configuration configuration, 
                                         List<String> strList) {
        ToolSetItem[] toolSet = null;

        ToolBarInfo info =
            (ToolBarInfo) configuration.get("toolBar");

        if (info != null) {
            ToolBarInfo.Entry[] entries = info.getEntries();
            
            // Only the first tool bar entry is compiled; any others are ignored.
            if (entries.length > 0) {
                toolSet = ToolSetItem.compileToolBar(entries[0].toolBarSpec, strList);
            }
        }
            
        return toolSet;
    }

    private ToolSetItem compileMenu(Configuration configuration, List<String> strList) {
        ToolSetItem mainMenu = null;
            
        MenuInfo info =
            (MenuInfo) configuration.get("menu");
        
        if (info != null) {
            MenuInfo.Entry[] entries = info.getEntries();
            
            // As with the tool bar, only the first menu entry is compiled.
            if (entries.length > 0) {
                mainMenu = ToolSetItem.compileMenu(entries[0].menuSpec, strList);
            }
        }
            
        return mainMenu;
    }

    private String[] getExtensionModules(Configuration configuration) {
        String[] moduleLocations = null;

        ExtensionModuleInfo info =
            (ExtensionModuleInfo) configuration.get(ExtensionModuleInfo.class.getName());

        if (info != null) {
            moduleLocations = info.getModuleLocations();
            // An empty list is turned into null, so callers need only test for null.
            if (moduleLocations.length == 0) {
                moduleLocations = null;
            }
        }

        return moduleLocations;
    }

    // ------------------------------------------------------------------------

    public boolean canCheckValidity() {
        return DiagnosticUtil.canCheckDocument(document);
    }

    /**
     * Runs the hooks' checkingDocument, then the checker, then passes the result through each
     * hook's documentChecked, and stores it normalized. A null result means no problems and shows
     * the "documentChecked" status; any diagnostics show "documentNotChecked".
     */
    public Diagnostic[] checkValidity(Reason reason, URL targetUrl) {
        CommandEnv env = xmlEditor.getCommandEnv();
        env.showStatus(null, Msg.msg("checkingDocument", getLabel()), false);
        
        checkingDocument(reason, targetUrl);
        
        // The preference defaults to true when the user has not set it.
        boolean filterDuplicateIDs = env.getUserPreferences().getBoolean(
                "filterDuplicateIDs", true);
        Diagnostic[] diagnostics = DiagnosticUtil.checkDocument(document, filterDuplicateIDs);
        diagnostics = documentChecked(diagnostics);
        
        diagnostics = setDiagnostics(diagnostics);
        if (diagnostics == null) {
            env.showStatus(null,
                           Msg.msg("documentChecked", getLabel()), true);
        } else {
            env.showStatus(null,
                           Msg.msg("documentNotChecked", getLabel()), true);
        }
        
        return diagnostics;
    }

    private void checkingDocument(Reason reason, URL targetUrl) {
        ValidateHook[] validateHooks = (ValidateHook[])
            document.getProperty(com.obdelio.xmleditapp.validatehook.Constants.VALIDATE_HOOKS_PROPERTY);

        if (validateHooks != null) {
            // Each hook is called in its own try block, so an exception in one hook neither skips
            // the others nor stops validation.
            for (ValidateHook validateHook : validateHooks) {
                try {
                    validateHook.checkingDocument(document, reason, targetUrl);
                } catch (Exception ex) { // Happily ignored.
                }
            }
        }
    }

    private Diagnostic[] documentChecked(Diagnostic[] issues) {
        ValidateHook[] validateHooks = (ValidateHook[])
            document.getProperty(com.obdelio.xmleditapp.validatehook.Constants.VALIDATE_HOOKS_PROPERTY);

        if (validateHooks != null) {
            for (ValidateHook validateHook : validateHooks) {
                try {
                    // Hooks are chained: each receives the previous hook's output, and a hook that
                    // throws leaves issues as they were.
                    issues = validateHook.documentChecked(document, false, issues);
                } catch (Exception ex) { // Happily ignored.
                }
            }
        }

        return issues;
    }

    // Called by checkValidity().
    private Diagnostic[] setDiagnostics(Diagnostic[] diagnostics) {
        // An empty array becomes null; two or more entries are sorted with
        // DiagnosticImpl.compareDiagnostics; a single entry is kept as is.
        if (diagnostics != null) {
            if (diagnostics.length == 0) {
                diagnostics = null;
            } else {
                // Sort diagnostics by position.
                if (diagnostics.length > 1) {
                    Arrays.sort(diagnostics, DiagnosticImpl.compareDiagnostics);
                }
            }
        }
        
        this.diagnostics = diagnostics;
        return this.diagnostics;
    }
    
    public Diagnostic[] getDiagnostics() {
        return diagnostics;
    }
    
    // ------------------------------------------------------------------------
    
    public boolean save() {
        Drives.clearCaches();
        
        // Without a SavedDocument the user is told to use Save As, and false is returned without
        // saving.
        if (savedDoc == null) {
            xmlEditor.getCommandEnv().showInfo(Msg.msg("needSaveAs",
                                                       getLabel()),
                                       null);
            return false;
        }
        
        setSaveDocumentEnv();
        // Only a successful save clears needSave and records the undo state.
        if (savedDoc.save(true)) {
            unsetSaveNeeded();
            return true;
        }

        return false;
    }

    // Called by save() and saveAs().
    private void unsetSaveNeeded() {
        // Clears the flag and notifies the peer first, then records the undo state that
        // undoManagerChange compares against.
        setNeedSave(false);
        updateSavedDocState();
    }

    public boolean saveAs(URL location) {
        // Saving an already-saved document to its own location is the same as save().
        if (savedDoc != null && this.location.equals(location)) {
            return save();
        }
        
        Drives.clearCaches();
        
        // The new saver is built for the target while the old one is kept; the old one is disposed
        // only after saveAs succeeds.
        SavedDocument saved_document = createSavedDocument(location);
        setSaveDocumentEnv();

        if (saved_document != null && saved_document.saveAs(document, location)) {
            this.location = location;
            label = CsriURLStreamHandler.urlToIdentifier(this.location);

            disposeSavedDoc();
            savedDoc = saved_document; // Save done.
            // The undo manager is reset before unsetSaveNeeded, so savedDocState records the state
            // after the reset.
            resetUndoManager();
            unsetSaveNeeded();

            // Finally, let's make sure that the opened document is
            // considered as modifiable.
            document.removeProperty(com.obdelio.xml.doc.Constants.READ_ONLY_PROPERTY);

            return true;
        }
        
        return false;
    }
    
    // ------------------------------------------------------------------------
    
    public void close() {
        // Closing twice, or closing with no document loaded, does nothing.
        if (document == null) {
            return;
        }

        Drives.clearCaches();

        // The SavedDocument is disposed before listeners receive the closing event.
        disposeSavedDoc();
        SendDocumentEvent.closingDocument(document);

        document = null;
        location = null;
        label = null;
        configuration = null;
        // extensionModules: not reset.
        needSave = false;
        savedDocState = 0;
        diagnostics = null;
        
        edited = false;
        editSequence = false;
    }
    
    // ------------------------------------------------------------------------
    
    public void editStarted(EditEvent event, int index) {
        // Starting a sequence clears any edited flag left from earlier events.
        editSequence = true;
        edited = false;
    }

    /**
     * When a sequence ends, needSave is set only if a change happened inside it. Example: three
     * text edits in one sequence cause a single setNeedSave(true).
     */
    public void editCompleted(EditEvent event, int index) {
        editSequence = false;
        if (edited) {
            edited = false;

            if (!needSave) {
                // Edit sequence is done. Definitely changes have been
                // made. Set save state.
                setNeedSave(true);
            }
        }
    }

    /**
     * Every call notifies the peer, including calls that leave the value unchanged, such as from
     * unsetSaveNeeded.
     */
    private void setNeedSave(boolean needSave) {
        this.needSave = needSave;

        saveStateChanged();
    }

    // Called by setNeedSave().
    private void saveStateChanged() {
        xmlEditor.saveStateChanged();
    }

    // ------------------------------------------------------------------------

    // DocumentListener.
    // -----------------
    
    public void textChanged(TextEvent event, int index) {
        // The same rule applies to each change callback: inside a sequence only edited is marked;
        // outside one, needSave is set at once, and only if it was false.
        if (editSequence) {
            edited = true;
        } else {
            if (!needSave) {
                // Not in an edit sequence and not yet done.
                setNeedSave(true);
             }
        }
    }
    
    public void attributeChanged(AttributeEvent event, int index) {
        if (editSequence) {
            edited = true;
        } else {
            if (!needSave) {
                setNeedSave(true);
            }
        }
    }
    
    /**
     * Inclusion updates do not affect the save state.
     */
    public void inclusionUpdated(InclusionUpdatedEvent event, int index) {        
    }
    
    public void treeChanged(TreeEvent event, int index) {
        if (editSequence) {
            edited = true;
        } else {
            if (!needSave) {
                setNeedSave(true);
            }
        }
    }
    
    public void elementNameChanged(ElementNameEvent event, int index) {
        if (editSequence) {
            edited = true;
        } else {
            if (!needSave) {
                setNeedSave(true);
            }
        }
    }
    
    public void processingInstructionChanged(ProcessingInstructionEvent event, 
                                             int index) {
        if (editSequence) {
            edited = true;
        } else {
            if (!needSave) {
                setNeedSave(true);
            }
        }
    }

    public void eventHappened(DocumentEvent event, int index) {
        // Accepting or rejecting pending changes counts as a modification even outside an edit
        // sequence.
        if (event instanceof PendingChangesEvent) {
            // Maybe pending changes have been accepted or rejected. 
            if (!needSave) {
                setNeedSave(true);
            }
        } else if (event instanceof PrefixesChangedEvent) {
            // The peer is told about the new prefixes before the document is marked as modified.
            namespacePrefixesChanged();
            if (!needSave) {
                setNeedSave(true);
            }
        } else if (event instanceof PropertyEvent) {
            PropertyEvent propEvent = (PropertyEvent) event;

            // The name and values are compared by reference. Only a real change of the read-only
            // property on the document node itself notifies the peer.
            if (propEvent.getName() == com.obdelio.xml.doc.Constants.READ_ONLY_PROPERTY) {
                if (propEvent.getNodeSource() == document &&
                    propEvent.getOldValue() != propEvent.getNewValue()) {
                    readOnlyStateChanged();
                }
            }
        }
    }
    
    // ------------------------------------------------------------------------
    
    // Called by eventHappened().
    private void namespacePrefixesChanged() {
        xmlEditor.namespacePrefixesChanged();
    }

    // Called by eventHappened().
    private void readOnlyStateChanged() {
        xmlEditor.readOnlyStateChanged();
    }

    // ------------------------------------------------------------------------

    // ContextChangeListener.
    // ----------------------
    
    public void contextChanged(ContextChangeEvent event) {
        editingContextChanged();
    }
    
    // ------------------------------------------------------------------------

    // Called from contextChanged().
    private void editingContextChanged() {
        xmlEditor.editingContextChanged();
    }

    // ------------------------------------------------------------------------
    
    // UndoManagerListener.
    // --------------------
    
    public void undoManagerChange(UndoManagerEvent event) {
        // The peer is always told about the undo change; then needSave is cleared when the current
        // undo state equals the state saved last. Example: a save records state 5, an edit moves
        // it to 6 and sets needSave, and undo back to 5 clears it.
        undoStateChanged();
        
        if (needSave && event.getUndoManager().getDocumentState() == savedDocState) {
            setNeedSave(false);
        }
    }

    // ------------------------------------------------------------------------
    
    // Called by undoManagerChange().
    private void undoStateChanged() {
        xmlEditor.undoStateChanged();
    }

    // Called by unsetSaveNeeded().
    private void updateSavedDocState() {
        UndoManager undoManager = (UndoManager)
            document.getProperty(Constants.UNDO_MANAGER_PROPERTY);

        // Without an undo manager, savedDocState keeps its previous value.
        if (undoManager != null) {
            savedDocState = undoManager.getDocumentState();
        }
    }
    
    // Called by saveAs().
    private void resetUndoManager() {
        UndoManager undoManager = (UndoManager)
            document.getProperty(Constants.UNDO_MANAGER_PROPERTY);

        if (undoManager != null) {
            undoManager.reset();
        }
    }

    // ------------------------------------------------------------------------

    // Command environment used to report errors and information messages
    // during open and save operations: see xmlEditor.getCommandEnv().
    private CommandEnv saveDocumentEnv;
    
    /**
     * Called before each open, save or dispose step, so getCommandEnv returns the environment that
     * was current at that step.
     */
    private void setSaveDocumentEnv() {
        saveDocumentEnv = xmlEditor.getCommandEnv();
    }
    
    /**
     * Returns null until some open, save or dispose step has captured an environment.
     */
    public CommandEnv getCommandEnv() {
        return saveDocumentEnv;
    }
}
