package com.obdelio.xmleditapp.desktop;

import com.obdelio.foprocessor.FOProcessor;
import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.guiutil.InitLAF;
import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.guiutil.PaneResizedEvent;
import com.obdelio.guiutil.PaneResizedListener;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.guiutil.Tab;
import com.obdelio.guiutil.TabbedSplitPane;
import com.obdelio.guiutil.TabsEvent;
import com.obdelio.guiutil.TabsListener;
import com.obdelio.guiutil.URIListDataFlavor;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.jhelp.DefaultViewer;
import com.obdelio.jhelp.JHelp;
import com.obdelio.netutil.AuthenticatorModuleImpl;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Log;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.VersionNumber;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.control.Binding;
import com.obdelio.xmledit.control.BindingSpec;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.control.UserInput;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.ContextChangeEvent;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.view.DefaultBindingSpecs;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.base.AppBase;
import com.obdelio.xmleditapp.base.InitErrors;
import com.obdelio.xmleditapp.config.BindingInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.HelpInfo;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.Location;
import com.obdelio.xmleditapp.config.ViewSettings;
import com.obdelio.xmleditapp.docformat.DocumentFormat;
import com.obdelio.xmleditapp.desktop.part.MasterDocumentManager;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.spellchecker.SpellCheckerFactory;
import com.obdelio.xmleditapp.vdrive.DriveFactory;

import java.awt.Component;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;

/**
 * A complete {@code JFrame}-based application having a full-fledged GUI.
 */
public class App extends AppBase 
    implements ShowStatus.StatusWindow
{
    /**
     * Prefix of the values of {@link #reservedUserInput} which are
     * reserved by a command binding.
     */
    public static final String COMMAND_PREFIX = "COMMAND=";

    /**
     * Prefix of the values of {@link #reservedUserInput} which are
     * reserved by a menu item accelerator; followed by the menu item label.
     */
    public static final String MENU_ITEM_PREFIX = "MENU_ITEM=";

    /**
     * The {@link CommandEnv} returned by {@link #getCommandEnv}.
     */
    protected AppCommandEnv commandEnv;

    /**
     * See {@link #getLoadDocumentEnv}.
     */
    protected AppLoadDocumentEnv loadDocumentEnv;

    /**
     * The implementation of {@link EditDocumentService} returned by
     * {@link #getEditDocumentService}.
     */
    protected EditDocumentServiceImpl editDocumentService;

    /**
     * Updates the inclusions of saved documents.
     */
    protected InclusionUpdater inclusionUpdater;

    /**
     * The main application {@code JFrame}. Returned by {@link #getFrameHost}.
     * See also {@link #setFrameHost}.
     */
    protected JFrame frameHost;

    /**
     * The {@link AppFileChooser} set on {@link ChooseFile} and
     * {@link ChooseURL}. Returned by {@link #getFileChooser}.
     * See {@link #initFileChooser}.
     */
    protected AppFileChooser fileChooser;

    /**
     * The {@link ViewPreferences} used by this {@code App}.
     * Also {@link #addOpenedDocumentHook added} as an
     * {@link OpenedDocumentHook}. See {@link #initViewPreferences}.
     */
    protected ViewPreferences viewPreferences;

    /**
     * The {@link CommandEnv} of this {@code App}, which is also its
     * {@link Console}.
     */
    protected class AppCommandEnv extends CommandEnv 
        implements Console
    {
        /**
         * Makes this environment its own console, gives it an empty navigation history, and stores
         * the enclosing App as a property under a key named after AppBase, so that code holding
         * only this environment can reach the App.
         */
        public AppCommandEnv()
        {
            super();

            console = this;
            navigationHistory = new NavigationHistory();

            putProperty("com.obdelio.xmleditapp.base.AppBase.app", App.this);
        }

        /**
         * Returns the enclosing App's Preferences; because initPreferences stores one Preferences
         * object in sharedObjects, every App of the process returns the same object here.
         */
        @Override
        public Preferences getUserPreferences()
        {
            return App.this.preferences;
        }

        @Override
        public Console getConsole() 
        {
            return this;
        }

        /**
         * The component argument is ignored: dialogs are always parented to the main frame, which
         * is null until setFrameHost has run.
         */
        @Override
        public Component getDialogParent(Component component)
        {
            return App.this.frameHost;
        }

        // 
        // com.obdelio.util.Console
        //

        /*
         * Prints the message to standard output or standard error and
         * logs it to the console log.
         */
        @Override
        public void showMessage(String message, Console.MessageType type)
        {
            // The stream is chosen by enum order: any type declared at or after INFO in
            // Console.MessageType goes to standard output, any earlier type to standard error, so
            // reordering that enum changes where messages appear.
            PrintStream out = null;
            
            if (type.ordinal() >= Console.MessageType.INFO.ordinal()) {
                out = System.out;
            } else {
                out = System.err;
            }

            out.print("ObdeLio XML Editor");
            out.print(": ");
            out.print(type);
            out.print(": ");
            out.println(message);

            // Log.Level.valueOf needs a Log.Level constant with exactly the name of every
            // MessageType; a message type without one makes valueOf throw IllegalArgumentException
            // after the text has already been printed.
            App.this.getConsoleLog().log(Log.Level.valueOf(type.name()), message);
        }

        /**
         * The component is ignored and timeout is passed as autoHide, so a true value erases the
         * message after 10 seconds.
         */
        @Override
        public void showStatus(Component component, String message, boolean timeout)
        {
            App.this.showStatus(message, timeout);
        }
    }

    /**
     * An {@link AppCommandEnv} instance returned by {@link #getLoadDocumentEnv}.
     */
    protected class AppLoadDocumentEnv extends AppCommandEnv 
    {
        /**
         * Used while documents are loaded, so that load diagnostics go to the status bar instead
         * of the streams and console log used by the parent class.
         */
        public AppLoadDocumentEnv() 
        {
            super();
        }

        /**
         * ERROR, WARNING and INFO messages are shown in the status bar through showStatus(String),
         * which auto-hides them and logs non-empty text at info level; every other type is
         * dropped.
         */
        @Override
        public void showMessage(String message, Console.MessageType type)
        {
            switch (type) {
            case ERROR:
            case WARNING:
            case INFO:
                App.this.showStatus(message);
                break;
            default:
                break;    
            }
        }
    }

    /**
     * PreferencesSheetInfo
     */
    public static final class PreferencesSheetInfo 
    {
        /**
         * The sheet shown in the preferences dialog and the name of the sheet it is nested under;
         * a null parent name places it at the top level, as addAddOnPreferencesSheet does for the
         * "addon" sheet.
         */
        private PreferencesSheet preferencesSheet;
        private String parentName;

        public PreferencesSheetInfo(PreferencesSheet preferencesSheet,
            String parentName)
        {
            this.preferencesSheet = preferencesSheet;
            this.parentName = parentName;
        }

        public PreferencesSheet getPreferencesSheet()
        {
            return preferencesSheet;
        }

        public String getParentName()
        {
            return parentName;
        }
    }

    /**
     * OpenedDocInfo
     */
    protected static final class OpenedDocInfo 
    {
        /**
         * openedDoc never changes; editors is null until addOpenedDocument (or a tab moved from
         * another window) sets it, and addEditor and removeEditor replace the array rather than
         * modify it; activeEditorIndex indexes editors and is what setActiveOpenedDocument
         * reactivates.
         */
        public final OpenedDocument openedDoc;
        public Editor[] editors;
        public int activeEditorIndex;

        public OpenedDocInfo(OpenedDocument openedDoc)
        {
            this.openedDoc = openedDoc;
        }

        //

        public String toString()
        {
            // Prints the identity hash of the document in base 36 (Character.MAX_RADIX), its
            // location and the editor count; it reads editors.length, so it needs editors to be
            // set.
            StringBuilder sb = new StringBuilder();

            sb.append("OpenedDocInfo[openedDoc#");
            sb.append(Integer.toString(System.identityHashCode(openedDoc), 
                    Character.MAX_RADIX));
            sb.append('=');
            sb.append(openedDoc.getLocation());
            sb.append(", editors[");
            sb.append(editors.length);
            sb.append("]");
            sb.append(", activeEditorIndex=");
            sb.append(activeEditorIndex);
            sb.append(']');

            return sb.toString();
        }
    }

    /**
     * Objects shared by all the {@code App}s of this process, keyed by a
     * name, a class name, a URL or a {@link GUISpecKey}.
     */
    protected static final HashMap<Object, Object> sharedObjects =
        new HashMap<Object, Object>();

    /**
     * See {@link #state}.
     */
    protected enum State
    {
        /**
         * Set by the constructor; initialize does nothing unless the state is still CREATED.
         */
        CREATED,

        /**
         * Set at the end of initialize2, just before the command line is processed.
         */
        INITIALIZED,

        /**
         * Set first thing by dispose, which makes further dispose calls return at once.
         */
        DISPOSED;
    }

    /**
     * The state of this {@code App}.
     */
    protected State state;

    /**
     * The {@link OpenedDocumentHook}s registered in this {@code App}.
     */
    protected OpenedDocumentHook[] openedDocumentHooks;

    /**
     * The parts belonging to this {@code App}, in the form of a {@code Map}
     * string=key => {@link AppPart}=value.
     */
    protected HashMap<String, AppPart> parts;

    /**
     * The sorted values of {@link #parts map}.
     */
    protected AppPart[] allParts;
    /**
     * The parts of allParts whose isEditingContextSensitive is true, in the order initParts gives
     * them; editingContextChanged notifies only these parts, and only for the active document.
     */
    protected AppPart[] editingContextSensitiveParts;

    /**
     * PreferencesSheetInfos
     */
    protected PreferencesSheetInfo[] preferencesSheetInfos;

    protected Log appStatusLog;

    /**
     * Erases the status message after 10 seconds.
     */
    protected Timer statusTimeout;

    /**
     * The part which displays status messages, if any.
     * Used when {@link #getStatusWindow} returns {@code null}.
     */
    protected ShowStatus.StatusWindow statusWindow;

    /**
     * See {@link #getDefaultBindingSpecs}.
     */
    protected BindingSpec[] defaultBindingSpecs;

    /**
     * See {@link #getReservedUserInput}.
     */
    protected HashMap<Binding, String> reservedUserInput;

    /**
     * See {@link #getBinding(String, String)}.
     */
    protected HashMap<String, Binding> commandToUserInput;

    /**
     * The {@link Binding}s built from {@link #defaultBindingSpecs}.
     * Initialized by {@link #initDefaultBindings}.
     *
     * @see #getDefaultBindings
     */
    protected Binding[] defaultBindings;

    /**
     * See {@link #setTitle} and {@link #getTitle}.
     */
    protected String title;

    /**
     * See {@link #getIcon} and {@link #setIcon(Image)}.
     */
    protected Image icon;

    /**
     * Cf. {@link #getDefaultIcon}.
     */
    protected Image defaultIcon;

    /**
     * Built lazily by getCachePreferences with four entries and reused afterwards; clearAllCaches
     * and applyPreferences go through that getter.
     */
    protected CachePreference[] appCachePrefs;

    /**
     * See {@link #getLastContextChangeReason}.
     */
    protected ContextChangeEvent.Reason lastContextChangeReason;

    /**
     * Usage of the command line.
     */
    protected static final String COMMAND_LINE_USAGE = 
"xxe [preferences_option]* [authentication_option]*\n" +
"  -last\n" +
"  | [-read] URL_or_file1 ... [-read] URL_or_fileN\n" +
"  | [-read] URL_or_file1 [-read] URL_or_file2 -compare\n" +
"  | -new save_file\n" +
"\n" +
"Preferences options are:\n" +
"  -putprefs property_file\n" +
"  -putpref key value\n" +
"  -delpref key\n" +
"\n" +
"Authentication options are:\n" +
"  -auth credentials";

    /**
     * The specification of the GUI of this {@code App}.
     */
    protected GUISpecification guiSpec;

    /**
     * Filled by the GUI specification in doRealizeGUISpec; its size, label, icon, work area and
     * side panes are read by frame setup, preference flushing and the tab helpers, so those
     * methods need initGUI to have run.
     */
    protected GUILayout guiLayout;

    /**
     * The tabs containing the opened documents.
     * Built by {@link #createOpenedDocumentTabs}.
     */
    protected TabbedSplitPane openedDocumentTabs;

    /**
     * True while this {@code App} itself changes {@link #openedDocumentTabs};
     * the tab events are then ignored.
     */
    protected boolean changingTabs;

    /**
     * See {@link #addTabPart}.
     */
    protected int addTabCounter;

    /**
     * The {@link OpenedDocInfo}s of opened documents of this {@code App}
     * in the order of their tabs.
     */
    protected OpenedDocInfo[] openedDocInfos;

    /**
     * The active opened document of this {@code App} in the form of an
     * index in array {@link #openedDocInfos}.
     */
    protected int activeOpenedDocIndex;

    /**
     * The active {@link Editor} of this {@code App}. Updated by
     * {@link #updateActiveEditor}.
     */
    protected Editor activeEditor;

    /**
     * Cached result of {@link #getOpenedDocuments}.
     */
    protected OpenedDocument[] allOpenedDocuments;

    /**
     * Set to true when the app has been upgraded to its current version.
     */
    protected boolean freshlyUpgradedApp;

    /**
     * One instance per process, created by forwardToOtherInstance in the first App and shared by
     * later ones through sharedObjects.
     */
    protected SingleInstanceSupport singleInstanceSupport;

    /**
     * The super constructor runs first; the App then sets its two environments and services,
     * starts with no opened document (active index -1), resets its parts and enters the CREATED
     * state.
     */
    public App(Map<String, Object> specs)
    {
        super(specs);

        // The default GUI location is written into the caller's specs map itself, so
        // openNewWindow, which passes getSpecs to the new App, hands on the same location.
        if (!specs.containsKey("guiSpecLocation")) {
            String guiSpecLocation = getDefaultGUISpecLocation();
            if (guiSpecLocation != null) {
                specs.put("guiSpecLocation", guiSpecLocation);
            }
        }

        commandEnv = new AppCommandEnv();
        loadDocumentEnv = new AppLoadDocumentEnv();
        editDocumentService = new EditDocumentServiceImpl(this);
        inclusionUpdater = new InclusionUpdater(this);
        openedDocInfos = new OpenedDocInfo[0];
        activeOpenedDocIndex = -1;
        allOpenedDocuments = null;
        resetParts();

        state = State.CREATED;
    }

    /**
     * The "xxe-gui:" prefix resolves through the rewrite entry that initXMLCatalogs registers,
     * which maps it to the directory of the DesktopApp.xxe_gui resource.
     */
    protected String getDefaultGUISpecLocation()
    {
        return "xxe-gui:DesktopApp.xxe_gui";
    }

    /**
     * Returns the {@link CommandEnv} associated to this {@code App}.
     */
    public CommandEnv getCommandEnv()
    {
        return commandEnv;
    }
    
    /**
     * Same as {@link #getCommandEnv} but an instance which reports
     * messages in the status bar.
     */
    public CommandEnv getLoadDocumentEnv()
    {
        return loadDocumentEnv;
    }

    /**
     * Helper method which returns the {@code App} to which the specified
     * document view belongs.
     */
    public static final App getApp(DocumentView documentView)
    {
        return doGetApp(documentView.getCommandEnv());
    }

    /**
     * Helper method which returns the {@code App} to which the specified
     * document belongs.
     */
    public static final App getApp(Document doc)
    {
        return doGetApp(DocumentView.getCommandEnv(doc, false));
    }
    
    protected static final App doGetApp(CommandEnv env)
    {
        // Returns null when the environment is null, when no App is registered for it, or when the
        // registered AppBase is not an App, such as a different AppBase subclass.
        AppBase app = null;
        if (env != null) {
            app = getApp(env);
            if (app == null || !(app instanceof App)) {
                app = null;
            }
        }
        
        return (App) app;
    }

    public EditDocumentService getEditDocumentService()
    {
        return editDocumentService;
    }

    /**
     * Resets our {@link #parts}.
     */
    protected void resetParts()
    {
        // Detaching first sends destroyApp to the current parts and AppAware sheets before their
        // collections are replaced; from the constructor both fields are still null, so nothing is
        // detached.
        detachParts();

        openedDocumentHooks = new OpenedDocumentHook[0];
        parts = new HashMap<String, AppPart>();
        preferencesSheetInfos = new PreferencesSheetInfo[0];
    }

    /**
     * Send {@link AppAware#destroyApp destroyApp} to all added {@link AppPart}s
     * and PreferencesSheets implementing {@code AppAware}.
     */
    protected void detachParts()
    {
        // Iterates the map values, so every part still registered under an ID, including parts
        // added by addTabPart, receives destroyApp.
        if (parts != null) {
            for (AppPart p : parts.values()) {
                p.destroyApp();
            }
        }

        if (preferencesSheetInfos != null) {
            for (PreferencesSheetInfo info : preferencesSheetInfos) {
                // Includes PreferencesSheet objects whose parent is null.
                if (info.preferencesSheet instanceof AppAware) {
                    ((AppAware) info.preferencesSheet).destroyApp();
                }
            }
        }
    } 
    
    @Override
    public void initialize()
    {
        // A second call, or a call after dispose, returns without doing anything.
        if (state != State.CREATED) {
            return;
        }
        
        // The frame must exist before the phases run, since they install DnD and status reporting
        // on it, lay the GUI out in it and show it.
        setFrameHost(new JFrame());
        
        super.initialize();
    }

    /**
     * Associates a {@code JFrame} to this {@code App}: status window,
     * glass pane and drag-'n-drop. Sets {@link #frameHost}.
     */
    protected void setFrameHost(JFrame frameHost) 
    {
        // Registers this App as the frame's ShowStatus window, so status text shown for components
        // inside the frame is routed to showStatus, and prepares the glass pane used by
        // DialogUtil.
        this.frameHost = frameHost;

        ShowStatus.setStatusWindow(this.frameHost, this);
        DialogUtil.initGlassPane(this.frameHost);

        initDnD(this.frameHost);
    }

    /**
     * Initializes drag-'n-drop in {@code JFrame} containing this {@code App}.
     */
    protected void initDnD(JFrame frameHost) 
    {   
        // The cast needs the content pane to be a JPanel, which the default JFrame content pane
        // is; a frame given a different content pane would throw ClassCastException here.
        JPanel layeredPane = (JPanel) frameHost.getContentPane();

        layeredPane.setTransferHandler(new TransferHandler() {
            @Override
            public boolean canImport(JComponent comp, DataFlavor[] flavors)
            {
                // Accepts the drop when any offered flavor is a URI list, a Java file list or
                // plain text; the content itself is only checked in importData.
                for (DataFlavor flavor : flavors) {
                    if (URIListDataFlavor.INSTANCE.equals(flavor) ||
                        DataFlavor.javaFileListFlavor.equals(flavor) ||
                        DataFlavor.stringFlavor.equals(flavor)) {
                        return true;
                    }
                }
                
                return false;
            }

            @Override
            public boolean importData(JComponent comp, Transferable transferable)
            {
                // Tries the flavors in order and moves to the next only while no location has been
                // found: the first URI of a URI list, then the first file of a file list, then
                // text read as a URL or file name; only one document is opened even when several
                // are dropped.
                URL docLocation = null;

                try {
                    if (transferable.isDataFlavorSupported(
                            URIListDataFlavor.INSTANCE)) {
                        String uriList = (String) transferable.getTransferData(
                            URIListDataFlavor.INSTANCE);
                        URI[] uris = URIListDataFlavor.uriListFromString(uriList);

                        if (uris != null && uris.length > 0) {
                            try {
                                // A URI with no URL protocol handler throws MalformedURLException;
                                // the location stays null and the later flavors are tried.
                                docLocation = uris[0].toURL();
                            } catch (MalformedURLException e) {
                            }
                        }
                    }

                    if (docLocation == null && 
                        transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        @SuppressWarnings("unchecked")
                        List<File> files = (List<File>) transferable.getTransferData(
                            DataFlavor.javaFileListFlavor);

                        if (files.size() > 0) {
                            File file = files.get(0);
                            docLocation = FileUtil.fileToURL(file);
                        }
                    }

                    if (docLocation == null && 
                        transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                        // Whether a browse-files service exists is passed on to URLUtil.urlOrFile,
                        // the same value openDocument passes for command-line arguments.
                        boolean browseFile = (getBrowseFilesService() != null);

                        String urlOrFile = (String) transferable.getTransferData(
                            DataFlavor.stringFlavor);
                        docLocation = URLUtil.urlOrFile(urlOrFile, true, browseFile, null);
                    }
                    
                } catch (Exception e) {
                }
                    
                // Any exception while reading the transfer leaves the location null, so the drop
                // is refused with false rather than reported.
                if (docLocation == null) {
                    return false;
                } else {
                    // A dropped document is opened read-write, or browsed when the browse-files
                    // service accepts its location.
                    return browseFilesOrOpenDocument(docLocation, false);
                }
            }
        });
    }

    /**
     * Returns the main application {@code JFrame} of this {@code App}.
     * 
     * @see #setFrameHost
     * @see #frameHost
     */
    public JFrame getFrameHost()
    {
        return frameHost;
    }

    @Override
    protected void initialize(
        InitErrors startErrors,
        InitErrors configErrors,
        InitErrors guiErrors,
        InitErrors pluginErrors)
    {
        // The four error collectors are captured by the timer's listener, so errors from both
        // phases are reported together by reportInitErrors at the end of initialize2.
        initialize1(startErrors, configErrors, guiErrors, pluginErrors);

        // Let the GUI be painted before the lengthy second phase of the
        // initialization, which is run later in the EDT.
        Timer timer = new Timer(100, new ActionListener() {
                @Override public void actionPerformed(ActionEvent e)
                {
                    // The wait cursor is set on the frame shown by initialize1 and is removed in
                    // the finally block even when initialize2 throws.
                    waitCursor(true);
                    try {
                        initialize2(
                            startErrors, configErrors, guiErrors, pluginErrors);
                    } finally {
                        waitCursor(false);
                    }
                }
            });
        // One-shot: without setRepeats(false) the Swing timer would run initialize2 every 100 ms.
        timer.setRepeats(false);
        timer.start();
    }

    protected void initialize1(
        InitErrors startErrors,
        InitErrors configErrors,
        InitErrors guiErrors,
        InitErrors pluginErrors)
    {
        // The order matters: the preferences directory is created before preferences are read from
        // it; the view preferences and file chooser are built from the loaded preferences; the XML
        // catalogs are set up before help and the GUI specification are resolved through them; the
        // user configurations are loaded before initBindingSpecs reads their "binding" entry; and
        // initGUI comes last because it lays out and shows the frame.
        initSystemProperties();
        initPreferencesDir();
        
        initPreferences();

        forwardToOtherInstance();
        
        initViewPreferences();

        applyGUIPreferences();
        
        initFileChooser();

        initNetworking();
        initXMLCatalogs();
        initLoadDocument();

        initCommands();

        initUserConfigurations(configErrors);
        
        initBindingSpecs();

        initHelp();
        
        initGUI(guiErrors);
    }

    protected void initialize2(
        InitErrors startErrors,
        InitErrors configErrors,
        InitErrors guiErrors,
        InitErrors pluginErrors)
    {
        // initParts must come first: the parts were added while the GUI was laid out, and the
        // binding, preference and activeEditorChanged steps below all iterate allParts.
        initParts();
        initBindings(configErrors);
        initAuthentication();

        initPlugins(pluginErrors);

        initConfigurations(configErrors);
        configureHelp();
        
        applyPreferences();
        
        initServices();
        
        // With no document opened yet, this tells every part and the title that there is no active
        // editor.
        activeEditorChanged();

        // Errors from all phases are reported together; a true result is passed to
        // processCommandLine, which then opens no document.
        boolean error = reportInitErrors(
            startErrors, configErrors, guiErrors, pluginErrors);

        state = State.INITIALIZED;

        // The command line is processed last.
        processCommandLine(error);
    }

    @Override
    protected boolean reportInitErrors(
        InitErrors startErrors,
        InitErrors configErrors, 
        InitErrors guiErrors,
        InitErrors pluginErrors)
    {
        // When any phase reported an error, every cache preference is cleared and the outcome of
        // each is shown in the status bar.
        boolean error = super.reportInitErrors(
            startErrors, configErrors, guiErrors, pluginErrors);

        if (error) {
            clearAllCaches();
        }

        return error;
    }

    /**
     * Clears all caches and reports the outcome in the status bar.
     */
    protected void clearAllCaches()
    {
        // Each cache reports its own message; clear returning false shows the cannot-clear message
        // instead of stopping the loop.
        for (CachePreference p : getCachePreferences()) {
            if (p.clear()) {
                showStatus(p.clearedMessage());
            } else {
                showStatus(p.cannotClearMessage());
            }
        }
    }

    @Override
    protected void initSystemProperties()
    {
        // A marker key in sharedObjects makes this run once per process; Apps created later find
        // the key and skip the call.
        if (!sharedObjects.containsKey("initSystemProperties")) {
            super.initSystemProperties();
            sharedObjects.put("initSystemProperties", Boolean.TRUE);
        }
    }

    protected void initPreferencesDir()
    {
        if (!sharedObjects.containsKey("initPreferencesDir")) {
            doInitPreferencesDir();
            sharedObjects.put("initPreferencesDir", Boolean.TRUE);
        }
    }

    protected void doInitPreferencesDir()
    {
        // With no userPreferencesDirectory in the specs nothing is created and nothing persistent
        // is kept.
        File preferencesDir = (File) appSpecs.get("userPreferencesDirectory");
        if (preferencesDir == null) {
            return;
        }

        // The empty path stands for the preferences directory itself and comes first, so each
        // later subdirectory, such as "cache" before "cache/schema", has its parent already
        // created.
        for (String path : new String[] {
                 "",
                 "addon",
                 "spell",
                 "custom",
                 "cache",
                 "cache/schema",
             }) {
            File dir;

            if (path.length() == 0) {
                dir = preferencesDir;
            } else {
                // Slash-separated paths are converted for the platform, so "cache/schema" becomes
                // "cache\schema" on Windows.
                if (File.separatorChar != '/' && path.indexOf('/') >= 0) {
                    path = path.replace('/', File.separatorChar);
                }
                dir = new File(preferencesDir, path);
            }

            // The first directory that cannot be created stops the loop; by then the failed call
            // has removed the preferences directory from the specs.
            if (!doInitPreferencesDir(dir)) {
                break;
            }
        }

        // The quick-start directory is handled separately: when quick start is preferred,
        // start.ser is written only if it does not exist yet; otherwise the directory's contents
        // are deleted.
        File start = getUserPreferencesFile("cache", "start");
        if (start != null && doInitPreferencesDir(start)) {
            if (preferQuickStart()) {
                File quickStartFile = new File(start, "start.ser");
                if (quickStartFile != null && !quickStartFile.isFile()) {
                    try {
                        QuickScanFiles.saveQuickStartInfo(appSpecs,
                                                          quickStartFile);
                        // Saving errors are logged and do not stop initialization.
                        getStatusLog().info(Msg.msg("quickStartInfoSaved", 
                                                    quickStartFile));
                    } catch (Exception e) {
                        getStatusLog().error(Msg.msg("cannotSaveQuickStartInfo",
                                                     quickStartFile,
                                                     ThrowableUtil.reason(e)));
                    }
                }
            } else {
                if (start != null && start.isDirectory()) {
                    FileUtil.doEmptyDir(start);
                }
            }
        }
    }

    /**
     * A plain file standing where the directory should be is deleted and an empty directory made
     * in its place; an existing directory is left untouched and gives true.
     */
    protected boolean doInitPreferencesDir(File dir)
    {
        boolean result = true;

        if (!dir.isDirectory()) {
            try {
                if (dir.exists()) {
                    // Not a directory.
                    FileUtil.deleteFileOrDir(dir);
                }

                // Create an *empty* directory.
                FileUtil.checkedMkdirs(dir);

            } catch (IOException e) {
                // On failure the error is logged, the preferences directory is removed from the
                // specs and false is returned, which also ends the caller's loop.
                getStatusLog().error(ThrowableUtil.reason(e) + "\n" +
                    "(No persistent user preferences.)");

                appSpecs.remove("userPreferencesDirectory");
                result = false;
            }
        }

        return result;
    }

    /**
     * Runs from initPreferencesDir, before initPreferences, so it reads preferences.properties
     * directly and caches the properties in the specs under "preferenceProperties" for later
     * lookups in this method.
     */
    protected boolean preferQuickStart()
    {
        Properties props = (Properties) appSpecs.get("preferenceProperties");

        if (props == null) {
            File prefFile = getUserPreferencesFile("preferences.properties");
            if (prefFile != null && prefFile.isFile()) {
                Preferences prefs = new Preferences();
                if (prefs.load(prefFile)) {
                    props = prefs.properties;
                }
            }

            if (props != null) {
                appSpecs.put("preferenceProperties", props);
            }
        }

        // No properties at all, such as on a first start, means quick start is not preferred.
        if (props == null) {
            return false;
        }

        // An absent quickStartCache property counts as true; any other value than exactly "true",
        // for example "false" or "yes", gives false.
        String prop = props.getProperty("quickStartCache");
        if (prop != null && !"true".equals(prop)) {
            return false;
        }

        return true;
    }
    
    /**
     * Ensures that there is only once instance of {@link Preferences} shared
     * by all our {@code App}s and that its content has been
     * correctly {@link #setPreferences initialized}.
     */
    protected void initPreferences()
    {
        // The first App of the process loads the preferences and stores them under the Preferences
        // class name; every later App shares that same object.
        String key = Preferences.class.getName();
        Preferences prefs = (Preferences) sharedObjects.get(key);
        
        if (prefs == null) {
            prefs = loadPreferences();
            sharedObjects.put(key, prefs);
        }
        
        this.preferences = prefs;
    }

    @Override
    protected void setPreferences(Preferences prefs)
    {
        // The preferences file counts as absent only when the preferences directory is known and
        // the file is missing; with no directory at all, the version comparison below is run
        // instead.
        boolean preferencesFileAbsent = false;
        {
            File file = getUserPreferencesFile("preferences.properties");
            if (file != null && !file.isFile()) {
                preferencesFileAbsent = true;
            }
        }

        boolean restored = false;
        if (preferencesFileAbsent) {
            // A missing preferences file leads to an attempt to load preferences from a fixed
            // alternate preferences directory.
            restored = restorePreferences(prefs);
        }
        
        // These keys are removed before the preferences are applied by the superclass.
        String[] obsolete = {
            "lastConvertURLForDocument",
        };

        for (String key : obsolete) {
            prefs.remove(key);
        }

        super.setPreferences(prefs);
        
        freshlyUpgradedApp = false;

        // With no preferences file and nothing restored, the demo documents are seeded as the last
        // opened files.
        if (preferencesFileAbsent) {
            if (!restored) {
                initLastOpenedFiles(prefs);
            }
        } else {
            // A missing xxeVersion key falls back to a fixed default, and a stored version lower
            // than the running one sets freshlyUpgradedApp, which doProcessCommandLine passes to
            // autoUpgradeAddons; an unparsable version leaves the flag false.
            VersionNumber version = VersionNumber.fromString(
                prefs.getString("xxeVersion", "3.7"));
            if (version != null && version.compareTo(Edition.getVersionNumber()) < 0) {
                freshlyUpgradedApp = true;
            }
        }
    }

    /**
     * Returns true whenever the alternate file exists, even if loading it fails, since the result
     * of load is not checked.
     */
    protected boolean restorePreferences(Preferences prefs)
    {  
        File preferencesFile = new File(
            SystemUtil.userPreferencesDir("ObdeLio", "XMLEditor10", "xxe10"),
            "preferences.properties");

        if (!preferencesFile.isFile()) {
            return false;
        }

        // The status message is shown before loading, so it appears even when load fails.
        showStatus(Msg.msg("restoringPreferences", preferencesFile));
        prefs.load(preferencesFile);

        // Keys from the restored file that this App does not take over are removed.
        String[] obsolete = {
            "overrideConfiguration",
            "includedDocumentItems",
        };

        for (String key : obsolete) {
            prefs.remove(key);
        }
        
        return true;
    }

    protected void initLastOpenedFiles(Preferences prefs)
    {
        String[][] demoFilesArraysEd = {
            new String[] {
                "dita",       "dita-sample.ditamap",
                "docbook5",   "docbook5-sample.xml",
                "docbook",    "docbook-image.xml", 
                "docbook",    "docbook-table.xml", 
                "docbook",    "docbook-modular-book.xml", 
                "xhtml",      "xhtml5-objects.html",
                "xhtml",      "xhtml-table.xhtml",
                "ebook",      "ebook-sample.ebook",
                "forms",      "form-sampler.xml",
                "forms",      "bugreport.xml",
            },

            new String[] {
                "docbook5",   "docbook5-sample.xml",
                "docbook5",   "docbook5-mathml.xml",
                "docbook",    "docbook-image.xml", 
                "docbook",    "docbook-table.xml", 
                "docbook",    "docbook-modular-book.xml", 
            },

            new String[] {
                "dita",  "dita-sample.ditamap",
                "dita",  "dita-mathml.dita",
                "lwdita",  "sample.ditamap",
            },
        };
        
        // Only the first list is read; each entry is a pair of demo subdirectory and file name.
        String[] demoFiles = demoFilesArraysEd[0];
        URL[] openedFiles = new URL[demoFiles.length];
        int count = 0;
        
        // Steps by two over the pairs, so the list must have even length; the first pair resolves
        // to demo/dita/dita-sample.ditamap under the installation, and pairs whose file is missing
        // are skipped.
        for (int i = 0; i < demoFiles.length; i += 2) {
            String dir = demoFiles[i];
            String file = demoFiles[i + 1];

            File f = getInstallFile("demo", dir, file);
            if (f != null && f.isFile()) {
                openedFiles[count++] = FileUtil.fileToURL(f);
            }
        }
        
        // Nothing is stored when no demo file exists; otherwise the array is trimmed to the files
        // found, for example 7 of 10 gives an array of 7.
        if (count > 0) {
            if (count != openedFiles.length) {
                openedFiles = ArrayUtil.trimToSize(openedFiles, count);
            }

            prefs.putURLs("lastOpenedFiles", openedFiles);
        }
    }

    /**
     * One ViewPreferences per process, built from the shared preferences; it is also added as a
     * document hook of each App, and addOpenedDocumentHook ignores a second addition to the same
     * App.
     */
    protected void initViewPreferences()
    {
        String key = ViewPreferences.class.getName();
        ViewPreferences viewPrefs = (ViewPreferences) sharedObjects.get(key);

        if (viewPrefs == null) {
            viewPrefs = new ViewPreferences(preferences);
            sharedObjects.put(key, viewPrefs);
        }
        
        this.viewPreferences = viewPrefs;
        addOpenedDocumentHook(viewPrefs);
    }

    /**
     * Only the first App creates the single-instance service; it first makes sure an App list
     * exists for this App so the service can be given that list, then hands it the command-line
     * arguments.
     */
    protected void forwardToOtherInstance()
    {
        String key = SingleInstanceSupport.class.getName();
        SingleInstanceSupport service =
            (SingleInstanceSupport) sharedObjects.get(key);
        
        if (service == null) {
            // Makes sure there is a list of App associated to this App.
            AppList.addApp(this, null);
            
            service = new SingleInstanceSupport(AppList.getAppList(this));
            
            service.forwardToOtherInstance((String[]) appSpecs.get("commandLineArguments"), this);

            sharedObjects.put(key, service);
        }
        
        this.singleInstanceSupport = service;
    }

    protected void applyGUIPreferences()
    {
        if (!sharedObjects.containsKey("applyGUIPreferences")) {
            doApplyGUIPreferences();
            sharedObjects.put("applyGUIPreferences", Boolean.TRUE);
        }
    }

    /**
     * Initializes the look and feel from the preferences, reporting to the status log, then
     * applies the feature preferences; through applyGUIPreferences this runs once per process.
     */
    protected void doApplyGUIPreferences()
    {
        InitLAF.init(this.preferences, getStatusLogName());
        applyFeaturesPreferences();
    }

    protected void applyFeaturesPreferences()
    {
        // Every feature of FeatureList.ALL that the user has not unselected gets the system
        // property XXE.Feature.<name> set to "1" on the shared command environment; unselected
        // features get no property at all.
        String[] unselectedFeatures = FeatureList.getUnselectedFeatures(preferences);

        for (String feature : FeatureList.ALL) {
            if (!StringList.contains(unselectedFeatures, feature)) {
                commandEnv.setSystemProperty("XXE.Feature." + feature, "1");
            }
        }

        // The second media hint is switched to the media-player form only when JavaFX is present
        // and the MediaPlayer feature is not unselected; the pair becomes the default handled
        // media of style sheets.
        String[] hints = {
            "obdelio-xml-editor",
            "no-media-player",
        };

        if (SystemUtil.hasJavaFX() &&
            !StringList.contains(unselectedFeatures, "MediaPlayer")) {
            hints[1] = "media-player";
        }

        StyleSheetLoader.setDefaultHandledMedia(hints);
    }

    /**
     * The first App creates the chooser and installs it as the global file and URL chooser; later
     * Apps only keep a reference to the same chooser.
     */
    protected void initFileChooser()
    {
        String key = AppFileChooser.class.getName();
        AppFileChooser fileChooser = (AppFileChooser) sharedObjects.get(key);
        
        if (fileChooser == null) {
            fileChooser = new AppFileChooser(preferences);
            ChooseFile.setFileChooser(fileChooser);
            ChooseURL.setURLChooser(fileChooser);

            sharedObjects.put(key, fileChooser);
        }
        
        this.fileChooser = fileChooser;
    }

    protected void initNetworking()
    {
        if (!sharedObjects.containsKey("initNetworking")) {
            configureNetworking();
            sharedObjects.put("initNetworking", Boolean.TRUE);
        }
    }

    /**
     * After the superclass catalogs, the "xxe-gui:" prefix is registered once per process as a
     * rewrite to the directory of the bundled GUI specification.
     */
    @Override
    protected void initXMLCatalogs()
    {
        super.initXMLCatalogs();
        
        if (!sharedObjects.containsKey("xxe-gui:")) {
            String quickStart = "/gui/DesktopApp.xxe_gui";
            URL url = AppBase.class.getResource(quickStart);
            
            if (url != null) {
                String path = url.toExternalForm();
                // The resource path is 23 characters and its leading "/gui/" is 5, so n is 18, the
                // length of "DesktopApp.xxe_gui"; cutting 18 characters off a URL like
                // ".../gui/DesktopApp.xxe_gui" leaves ".../gui/".
                int n = quickStart.length() - 5;
                path = path.substring(0, path.length() - n);

                XMLCatalogs.addRewriteURIEntry("xxe-gui:", path);
            }

            // The marker is stored even when the resource is not found, so the lookup is not
            // repeated by later Apps.
            sharedObjects.put("xxe-gui:", "xxe-gui:");
        }
    }

    /**
     * Each catalog URL is loaded once per process; the URL itself is the sharedObjects key.
     */
    @Override
    protected void initXMLCatalog(URL catalogURL)
    {
        if (!sharedObjects.containsKey(catalogURL)) {
            super.initXMLCatalog(catalogURL);
            sharedObjects.put(catalogURL, catalogURL);
        }
    }

    protected void initLoadDocument()
    {
        if (!sharedObjects.containsKey("initLoadDocument")) {
            super.initLoadDocument();
            sharedObjects.put("initLoadDocument", Boolean.TRUE);
        }
    }

    /**
     * Registers the commands only once for all our {@code App}s.
     * See also {@link #getMoreCommands}.
     */
    @Override
    protected void initCommands()
    {
        if (!sharedObjects.containsKey("initCommands")) {
            super.initCommands();
            sharedObjects.put("initCommands", Boolean.TRUE);
        }
    }

    @Override
    protected String[] getMoreCommands()
    {
        // Even indexes are command names and odd indexes the classes implementing them; a name and
        // its "{standard}"-prefixed form may map to different classes, as updateInclusions and
        // repeatLastConversion do.
        return new String[] {
            "XXE.edit", 
                "com.obdelio.xmleditapp.desktop.EditDocumentCmd",

            "{standard}updateInclusions", 
                "com.obdelio.xmledit.cmd.include.UpdateInclusions",
            "updateInclusions", 
                "com.obdelio.xmleditapp.desktop.UpdateInclusionsCmd",

            "{standard}selectConvertedFile", 
                "com.obdelio.xmleditapp.cmd.helper.SelectConvertedFile",
            "selectConvertedFile",
                "com.obdelio.xmleditapp.cmd.helper.SelectConvertedFile",

            "{standard}repeatLastConversion", 
                "com.obdelio.xmleditapp.cmd.macro.RepeatLastConversion",
            "repeatLastConversion", 
                "com.obdelio.xmleditapp.desktop.RepeatLastConversionCmd",

            "{contextualMenuItems}inclusionMenuItems",
                "com.obdelio.xmleditapp.desktop.InclusionMenuItems",
        };
    }
    
    protected void initUserConfigurations(InitErrors errors)
    {
        // The merged user configurations are loaded once and shared; the key is a string, so it
        // cannot collide with the configurations stored under their descriptor URLs.
        String key = "customize.xxe";
        Configuration configuration = (Configuration) sharedObjects.get(key);
        
        if (configuration == null) {
            configuration = loadUserConfigurations(errors);
            sharedObjects.put(key, configuration);
        }
        
        this.mergedUserConfigurations = configuration;
    }

    /**
     * Initializes {@link #defaultBindingSpecs} and then
     * {@link #reserveUserInput reserves} the corresponding user input.
     */
    protected void initBindingSpecs()
    {
        initDefaultBindingSpecs();
        reserveUserInput();
    }

    /**
     * Sets {@link #defaultBindingSpecs}.
     */
    protected void initDefaultBindingSpecs()
    {
        // An empty list from the user's binding configuration is treated like no list, so the
        // factory specs are then used unchanged.
        BindingSpec[] bindingSpecs = null;

        BindingInfo bindingInfos = (BindingInfo) getMergedUserConfigurations().get("binding");
        if (bindingInfos != null) {
            bindingSpecs = bindingInfos.getBindingSpecs();
            if (bindingSpecs != null && bindingSpecs.length == 0) {
                bindingSpecs = null;
            }
        }

        BindingSpec[] defaults = getFactoryBindingSpecs();
        if (bindingSpecs != null) {
            // User specs are merged over the factory specs by BindingSpec.merge.
            defaultBindingSpecs = BindingSpec.merge(defaults, bindingSpecs);
        } else {
            defaultBindingSpecs = defaults;
        }
    }

    /**
     * Returns the {@link BindingSpec}s of {@link DefaultBindingSpecs#EDITOR}
     * merged with those of this {@code App}.
     */
    protected BindingSpec[] getFactoryBindingSpecs()
    {
        // The custom specs start with three key specs, are extended by getMoreBindingSpecs and,
        // when enabled, by mouse paste specs, and the whole list is then merged over the editor
        // defaults.
        BindingSpec[] customTypes;

        {
            // Ctrl-L, Cmd-L on Mac.
            customTypes = new BindingSpec[] {
                new BindingSpec(
                    UserInput.get(KeyEvent.VK_L, 
                                  (SystemUtil.IS_MAC_OS) ? InputEvent.META_MASK : 
                                                           InputEvent.CTRL_MASK),
                    "REMOVE_BINDING_SPEC", null),
                // Blocks of the configuration's block list are joined, other text is deleted.
                new BindingSpec(UserInput.get(KeyEvent.VK_BACK_SPACE, 0),
                                "deleteSelectionOrJoinBlockOrDeleteChar", "backwards"),
                new BindingSpec(UserInput.get(KeyEvent.VK_DELETE, 0),
                                "deleteSelectionOrJoinBlockOrDeleteChar", "forwards"),
            };
            
            // The extra specs are appended after the three built-in ones, for example 3 plus the 2
            // drag-and-drop specs gives 5.
            BindingSpec[] myCustomTypes = getMoreBindingSpecs();
            if (myCustomTypes != null && myCustomTypes.length > 0) {
                BindingSpec[] combined = new BindingSpec[customTypes.length + 
                                                         myCustomTypes.length];
                System.arraycopy(customTypes, 0, combined, 0, customTypes.length);
                System.arraycopy(myCustomTypes, 0, 
                                 combined, customTypes.length, myCustomTypes.length);

                customTypes = combined;
            }

            // Adds a middle-button click for pasteSystemSelection at index n, and on Mac OS also
            // an Alt plus first-button click at n + 1; with n = 5 the array grows to 6, or 7 on
            // Mac OS.
            if (preferences.getBoolean("button2PastesSystemSelection", false)) {
                int n = customTypes.length;
                BindingSpec[] combined;

                if (SystemUtil.IS_MAC_OS) {
                    combined = new BindingSpec[n + 2];
                    // The slot at n + 1 is filled before the copy, which only writes indexes 0 to
                    // n - 1, so neither added spec is overwritten.
                    combined[n + 1] = new BindingSpec(
                        UserInput.get(InputEvent.BUTTON1_MASK, InputEvent.ALT_MASK,
                                      MouseEvent.MOUSE_CLICKED),
                        "pasteSystemSelection", null);
                } else {
                    combined = new BindingSpec[n + 1];
                }
            
                System.arraycopy(customTypes, 0, combined, 0, customTypes.length);
                combined[n] = new BindingSpec(
                    UserInput.get(InputEvent.BUTTON2_MASK, 0, MouseEvent.MOUSE_CLICKED),
                    "pasteSystemSelection", null);

                customTypes = combined;
            }
        }

        return BindingSpec.merge(DefaultBindingSpecs.EDITOR, customTypes);
    }

    /**
     * Returns the drag and drop {@link BindingSpec}s; subclasses may
     * override this method.
     *
     * @return the {@link BindingSpec}s.
     */
    protected BindingSpec[] getMoreBindingSpecs()
    {
        // The drop spec passes "%{value}" as its command parameter, while the drag spec has none.
        BindingSpec[] bindingSpecs = {
            new BindingSpec("drag", "drag", null),

            new BindingSpec("drop", "drop", "%{value}"), 
        };

        return bindingSpecs;
    }

    /**
     * Fills {@link #reservedUserInput} and {@link #commandToUserInput}.
     */
    protected void reserveUserInput()
    {
        // Both maps are rebuilt from the current defaultBindingSpecs, so any earlier menu
        // reservations made by getAccelerator are dropped.
        reservedUserInput = new HashMap<Binding, String>();
        commandToUserInput = new HashMap<String, Binding>();

        for (BindingSpec spec : defaultBindingSpecs) {
            UserInput[] inputs = spec.getUserInputs();
            // Specs without user inputs, or whose first input is a mouse event, reserve nothing;
            // only the first input is tested, so the array must not be empty.
            if (inputs == null || inputs[0].getMouseEventId() != UserInput.NOT_A_MOUSE_EVENT) {
                continue;
            }

            // A spec without a command reserves nothing either.
            String command = spec.getCommandName();
            if (command != null) {
                String parameter = spec.getCommandParameter();

                // The key is the command followed by a space and its parameter, for example
                // "deleteSelectionOrJoinBlockOrDeleteChar backwards"; getBinding builds keys the
                // same way, and a later spec with the same key replaces an earlier one.
                StringBuilder commandParam = new StringBuilder(command);
                if (parameter != null) {
                    commandParam.append(' ');
                    commandParam.append(parameter);
                }

                // The binding holds only the user inputs, so both maps find it by its input
                // sequence alone.
                Binding reservedBinding = new Binding(inputs, null, null);

                commandToUserInput.put(commandParam.toString(), reservedBinding);

                // The reserved value gets the command prefix, for example
                // "COMMAND=deleteSelectionOrJoinBlockOrDeleteChar forwards", which
                // isMenuAccelerator tells apart from menu-item values.
                commandParam.insert(0, COMMAND_PREFIX);
                reservedUserInput.put(reservedBinding, commandParam.toString());
            }
        }
    }

    /**
     * Initializes JHelp.
     */
    protected void initHelp()
    {
        if (!sharedObjects.containsKey("initHelp")) {
            doInitHelp();
            sharedObjects.put("initHelp", Boolean.TRUE);
        }
    }

    /**
     * Help is set up only when a home URL can be found and turned into a URI; otherwise JHelp is
     * left uninitialized and doConfigureHelp later finds no help topics.
     */
    protected void doInitHelp()
    {
        URL helpIdMap = null;
        URL homeURL = toDocumentationURL("index.html", this);
        URI helpHomeURI = null;

        if (homeURL != null) {
            helpHomeURI = URLUtil.urlToURI(homeURL);
        }

        if (helpHomeURI != null) {
            JHelp.initialize(null, helpHomeURI, 
                new DefaultViewer() {
                    // Help URIs are opened in the default viewer of the helper applications; the
                    // viewer reads frameHost of the App that ran this setup, which is the first
                    // App of the process.
                    public void open(URI helpURI, Component parent) 
                    {
                        URL url = null;
                        try {
                            url = helpURI.toURL();
                        } catch (MalformedURLException e) {
                        }

                        if (url != null) {
                            HelperApplications.invokeDefaultViewer(url, frameHost);
                        }
                    }
                });
            
            // The context-help ID map is resolved through the XML catalogs and is added as the
            // main map only if the resolved URL exists.
            try {
                helpIdMap = XMLCatalogs.resolveURI("xxe-config:common/cshelp.xml",
                        null);
            } catch (MalformedURLException e) {
            }
            
            if (helpIdMap != null && URLUtil.exists(helpIdMap)) {
                JHelp.addIdMap(helpIdMap).setMainIdMap(true);
            }
        }
    }

    /**
     * Returns the URL of the specified {@code relativePath} found in the
     * {@code doc/} installation directory if this file exists, otherwise
     * the URL of this document on the web.
     *
     * @param app may be {@code null} in which case the web URL is always 
     * returned.
     */
    public static URL toDocumentationURL(String relativePath, App app)
    {
        // A null app, a missing doc directory or a missing file all lead to the web documentation
        // URL built from the relative path; null is returned only if that URL cannot be created.
        File file = null;

        if (app != null) {
            file = app.getInstallFile("doc");

            if (file != null) {
                String path = relativePath;
                // Slashes are turned into the platform separator, so "manual/index.html" becomes
                // "manual\index.html" on Windows.
                if (File.separatorChar != '/') {
                    path = path.replace('/', File.separatorChar);
                }

                file = new File(file, path);
                if (!file.isFile()) {
                    file = null;
                }
            }
        }

        URL url = null;

        if (file == null) {
            try {
                String path = "https://www.obdelio.com/xmleditor/_distrib/doc/";
                path += relativePath;

                url = URLUtil.createURL(path);
            } catch (MalformedURLException e) {
            }
        } else {
            url = FileUtil.fileToURL(file);
        }

        return url;
    }

    protected void initGUI(InitErrors errors)
    {
        // The specification is found or loaded, then laid out in the frame and shown, and only
        // then are the saved layout preferences applied to the realized panes.
        initGUISpec(errors);
        realizeGUISpec(errors);
        applyLayoutPreferences();
    }

    /**
     * See {@link #initGUISpec(InitErrors)}.
     */
    protected static final class GUISpecKey
    {
        /**
         * Key of a GUI specification in sharedObjects: the specification URL followed by its
         * customization URLs.
         */
        public final URL[] urls;

        public GUISpecKey(URL[] urls)
        {
            this.urls = urls;
        }
        
        /**
         * XORs the URL hashes, which does not depend on order; this stays consistent with equals,
         * because equal arrays always give the same XOR.
         */
        public int hashCode()
        {
            int code = 0;
            
            if (urls != null) {
                for (URL url : urls) {
                    code ^= url.hashCode();
                }
            }

            return code;
        }
        
        /**
         * Compares the arrays element by element and in order; createGUISpecKey sorts the
         * customizations so that the order they were given in does not matter.
         */
        public boolean equals(Object other)
        {
            if (other == null || !(other instanceof GUISpecKey)) {
                return false;
            }

            return Arrays.equals(this.urls, ((GUISpecKey) other).urls);
        }
        
        public String toString()
        {
            StringBuilder sb = new StringBuilder();

            sb.append("GUISpecKey[");
            if (urls != null) {
                for (int i = 0; i < urls.length; ++i) {
                    if (i > 0) {
                        sb.append(' ');
                    }
                    sb.append(urls[i]);
                }
            }
            sb.append(']');

            return sb.toString();
        }
    }
    
    /**
     * Returns an object identifying the GUI specification and its
     * customizations, or {@code null} if there is no usable GUI
     * specification location.
     */
    protected static final GUISpecKey createGUISpecKey(Map<String, Object> appSpecs)
    {
        // The location is resolved through the XML catalogs against the current directory; a
        // missing or unresolvable location gives null, and realizeGUISpec then reports the error
        // and uses an empty specification.
        URL guiSpecURL = null;
        
        String guiSpecLocation = (String) appSpecs.get("guiSpecLocation");
        
        if (guiSpecLocation != null) {
            try {
                URL curDir = FileUtil.fileToURL(new File("."));
                guiSpecURL = XMLCatalogs.resolveURI(guiSpecLocation, curDir);
            } catch (MalformedURLException e) {
            }
        }

        if (guiSpecURL == null) {
            return null;
        }

        URL[] guiCustomizationURLs = (URL[]) appSpecs.get("guiCustomizationURLs");

        // clone:
        int n = (guiCustomizationURLs == null) ? 0 : guiCustomizationURLs.length;
        URL[] urls = new URL[1 + n];
        urls[0] = guiSpecURL;

        // The customizations are copied after the specification URL and then sorted, so [spec, b,
        // a] and [spec, a, b] both become [spec, a, b] and share one loaded specification; loading
        // merges them in that sorted order too.
        if (n > 0) {
            System.arraycopy(guiCustomizationURLs, 0, urls, 1, n);
            if (n > 1) {
                Arrays.sort(urls, 1, urls.length, URLUtil.COMPARATOR);
            }
        }

        return new GUISpecKey(urls);
    }

    /**
     * Ensures that there is only one instance of {@link GUISpecification}
     * for a given {@link GUISpecKey}.
     */
    protected void initGUISpec(InitErrors errors)
    {
        // A null key leaves guiSpec null; realizeGUISpec handles that case.
        GUISpecKey key = createGUISpecKey(appSpecs);
        if (key == null) {
            return;
        }

        // Whatever loadGUISpec returns, the empty fallback included, is cached, so later Apps with
        // the same key do not retry a failed load.
        GUISpecification instance = (GUISpecification) sharedObjects.get(key);
        if (instance == null) {
            instance = loadGUISpec(key.urls, errors);
            sharedObjects.put(key, instance);
        }

        this.guiSpec = instance;
    }

    /**
     * Loads the GUI specification described by the specified {@code urls}.
     * Returns an empty specification in case of error.
     *
     * @param urls first element is the GUI specification, others are
     * its customizations.
     */
    protected GUISpecification loadGUISpec(URL[] urls, InitErrors errors)
    {
        // Any throwable from loading is recorded under the specification URL; a failed load, or
        // one that returned null after recording its GUI errors, is replaced by an empty
        // specification.
        GUISpecification instance = null;
        
        try {
            instance = doLoadGUISpec(urls, errors);
        } catch (Throwable e) {
            errors.add(urls[0].toExternalForm(), ThrowableUtil.reason(e));
        }
        
        if (instance == null) {
            instance = newGUISpec();
        }

        return instance;
    }

    /**
     * Loads the specification, then merges each customization in key order; the first step that
     * reports errors records them and returns null, discarding what was loaded so far.
     */
    protected static final GUISpecification doLoadGUISpec(
        URL[] urls,
        InitErrors errors)
    {
        GUISpecification guiSpec = newGUISpec();
        GUIError[] ae;

        ae = guiSpec.load(urls[0]);
        if (ae.length > 0) {
            addGUIErrors(ae, errors);
            return null;
        }
        
        int n = urls.length;
        for (int i = 1; i < n; ++i) {
            ae = guiSpec.merge(urls[i]);
            if (ae.length > 0) {
                addGUIErrors(ae, errors);
                return null;
            }
        }

        return guiSpec;
    }

    /**
     * Creates the specification class by name through its no-argument constructor; any failure is
     * rethrown as the unchecked TypeNotPresentException, which loadGUISpec catches but the direct
     * call in realizeGUISpec does not.
     */
    protected static final GUISpecification newGUISpec() 
        throws TypeNotPresentException
    {
        Object o = null;
        
        {
            final String GUISPEC_CLASS =
                "com.obdelio.xmleditapp.desktop.gui.GUISpec";
            
            try {
                Class<?> klass = Class.forName(GUISPEC_CLASS);
                o = klass.getDeclaredConstructor().newInstance();
                
            } catch (Throwable e) {
                throw new TypeNotPresentException(GUISPEC_CLASS, e);
            }
        }
        
        return (GUISpecification) o;
    }

    protected static final void addGUIErrors(
        GUIError[] localErrors,
        InitErrors errors)
    {
        // Each GUI error is recorded under its own location with a message that includes that
        // location.
        for (GUIError localError : localErrors) {
            String location = localError.location;
            String message = localError.getMessageWithLocation();
            
            errors.add(location, message);
        }
    }

    /**
     * Called by {@link #initGUI}.
     */
    protected void realizeGUISpec(InitErrors errors)
    {
        // Without a specification an error is recorded and an empty one is used, so the window is
        // still built.
        if (guiSpec == null) {
            errors.add(InitErrors.UNKNOWN_ERROR_LOCATION,
                       Msg.msg("noUsableGUISpecLocation"));

            guiSpec = newGUISpec();
        }

        // The document tabs must exist before layout, because the specification places this pane
        // inside the frame.
        openedDocumentTabs = createOpenedDocumentTabs();
        setHelpId(openedDocumentTabs, "openedDocumentTabs");

        doRealizeGUISpec(errors);

        // A label or icon from the layout replaces the App defaults; configureFrame reads them, so
        // it comes after.
        if (guiLayout.label != null) {
            setTitle(guiLayout.label);
        }
        if (guiLayout.icon != null) {
            setIcon(guiLayout.icon);
        }

        configureFrame(frameHost);
        showFrame(frameHost);
    }

    protected void doRealizeGUISpec(InitErrors errors)
    {
        // A new layout is filled each time; errors are recorded but the partial layout is still
        // used.
        guiLayout = new GUILayout();
        GUIError[] ae = guiSpec.layout(frameHost, openedDocumentTabs, this, guiLayout);

        if (ae.length > 0) {
            addGUIErrors(ae, errors);
        }
    }

    /**
     * Called after {@link #realizeGUISpec}.
     */
    protected void applyLayoutPreferences()
    {
        // Needs guiLayout, so it can only run after the GUI specification has been realized.
        guiLayout.applyLayoutPreferences(preferences);
    }
    
    protected TabbedSplitPane createOpenedDocumentTabs()
    {
        TabbedSplitPane tabs = doCreateOpenedDocumentTabs();

        tabs.addItemListener(new ItemListener() {
                @Override public void itemStateChanged(ItemEvent event)
                {
                    // Events caused by the App's own changes to the tabs are ignored, so that
                    // adding, removing or selecting a tab in code does not feed back into
                    // setActiveOpenedDocument.
                    if (changingTabs) {
                        return;
                    }

                    Tab newTab = null;

                    // A selected tab becomes active; on a deselection the one tab still selected
                    // becomes active, and with zero or several selected tabs nothing changes.
                    switch (event.getStateChange()) {
                    case ItemEvent.SELECTED:
                        newTab = (Tab) event.getItem();
                        break;
                    case ItemEvent.DESELECTED:
                        Tab[] activeTabs = openedDocumentTabs.getSelectedTabs();
                        if (activeTabs.length == 1) {
                            newTab = activeTabs[0];
                        }
                        break;
                    }

                    if (newTab != null) {
                        // Tab indexes and openedDocInfos indexes match because both lists are kept
                        // in the same order; the range check skips a tab that has no document
                        // entry.
                        int index = openedDocumentTabs.indexOfTab(newTab);
                        if (index >= 0 && index < openedDocInfos.length) {
                            setActiveOpenedDocument(openedDocInfos[index].openedDoc);
                        }
                    }
                }
            });

        tabs.addTabsListener(new TabsListener() {
                @Override public void tabsChanged(TabsEvent event)
                {
                    if (changingTabs) {
                        return;
                    }

                    // A detach event on a document tab is passed to the tab and ends the handling.
                    if (event.isDetachTabEvent() && 
                        event.oldTab instanceof OpenedDocTab) {
                        ((OpenedDocTab) event.oldTab).detachTab();
                        return; 
                    } else if (event.newTab == null) {
                        // A tab leaving this window: its document entry is removed and stored as
                        // the tab's user data, where the window that receives the tab reads it.
                        if (event.oldTab != null) {
                            OpenedDocInfo docInfo = removeOpenedDocumentInfo(event.oldTabIndex);
                            event.oldTab.setUserData(docInfo);
                        }
                    } else if (event.oldTab == null) {
                        // A tab moved from another window.
                        OpenedDocInfo docInfo = (OpenedDocInfo) event.newTab.getUserData();
                        // The stored entry is taken and cleared; the document and each of its
                        // editors are moved to this App when they belong to another.
                        event.newTab.setUserData(null);

                        if (docInfo.openedDoc.getApp() != App.this) {
                            docInfo.openedDoc.setApp(App.this);
                            for (Editor editor : docInfo.editors) {
                                editor.setApp(App.this);
                            }
                        }

                        final OpenedDocument movingDoc = docInfo.openedDoc;
                        // The lookup runs before the moved document is added, so it finds a copy
                        // with the same location already open in this window.
                        final OpenedDocument curDoc = getOpenedDocument(movingDoc.getLocation());
                        
                        // The moved entry is inserted at the drop index with the drop side; no
                        // editor pane is given, because the tab already exists and
                        // addOpenedDocumentInfo creates a tab only when it gets a pane.
                        OpenedDocSettings settings = new OpenedDocSettings(
                            new TabPosition(event.newTabIndex, event.newTabAtStart),
                            null);
                        addOpenedDocumentInfo(docInfo, null, settings);

                        if (curDoc != null) {
                            final CloseDocumentService cds = getCloseDocumentService();

                            if (cds != null) {
                                // The same document is now opened twice:
                                // close one of the two copies later.
                                SwingUtilities.invokeLater(new Runnable() {
                                        @Override public void run() 
                                        {
                                            // The existing copy is closed only when it has no
                                            // unsaved changes and the moved copy has some;
                                            // otherwise the moved copy is closed, for example both
                                            // modified closes the moved one.
                                            final OpenedDocument toClose;
                                            if (!curDoc.isSaveNeeded() && movingDoc.isSaveNeeded()) {
                                                toClose = curDoc;
                                            } else {
                                                toClose = movingDoc;
                                            }

                                            Alert.showError(
                                                frameHost,
                                                Msg.msg("closingAlreadyOpenedDoc",
                                                        toClose.getLocation()));
                                            // The user is told which copy is being closed, and the
                                            // close service is asked to close it with confirmation
                                            // enabled.
                                            cds.closeDocument(toClose, /*ask=*/true);
                                        }
                                    });
                            }
                        }
                    }
                }
            });
            
        // The split direction comes from the horizontalSplit preference, false by default giving a
        // vertical split, and both split ratios start at one half.
        tabs.setTabPlacement(Tab.Side.TOP);
        tabs.setVerticalSplit(
            !preferences.getBoolean("horizontalSplit", false));
        tabs.setHorizontalRatio(0.5);
        tabs.setVerticalRatio(0.5);
        tabs.setEndTabAtOppositeSide(true);

        tabs.setSeparatorRelief(false);
        tabs.setSeparatorHandle(true);
        
        // Supports moving tabs between app windows.
        tabs.setShowTabFrame(true);
        // Tabs are moved between windows by drag and drop, and only OpenedDocTab tabs are
        // accepted, which the tabs listener relies on when it casts moved tabs and their user
        // data.
        tabs.setDnDAction(TabbedSplitPane.DnDAction.MOVE_TABS);
        tabs.setAllowedTabClasses(OpenedDocTab.class);

        return tabs;
    }

    protected TabbedSplitPane doCreateOpenedDocumentTabs()
    {
        String versionString = null;

        // Beta and alpha builds, and otherwise the personal edition, get a stamped tab pane
        // showing a version string; any other build gets the plain pane.
        switch (Edition.VERSION_LEVEL_TYPE) {
        case BETA:
            versionString = "Beta 0";
            break;
        case ALPHA:
            versionString = "Alpha 0";
            break;
        default:
            if (Edition.IS_PERSONAL_EDITION) {
                versionString = "Personal Edition";
            }
            break;
        }

        TabbedSplitPane tabs;
        if (versionString == null) {
            tabs = new TabbedSplitPane();
        } else {
            tabs = new StampedTabbedSplitPane(versionString);
        }

        return tabs;
    }

    /**
     * Sets misc {@code frame} properties before it is {@code show}ed.
     */
    protected void configureFrame(JFrame frame)
    {
        // The title and icon come from getTitle and getIcon, and the icon is also set on the
        // taskbar or dock.
        frame.setTitle(getTitle());

        Image icon = getIcon();
        frame.setIconImage(icon);
        setTaskbarIcon(icon);

        // Closing is handled by the window listener below.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        
        // Closing the window asks the quit service, with false as its argument; without that
        // service the error is reported, this App is disposed with any exception ignored, and the
        // whole JVM exits, closing every window of the process.
        frame.addWindowListener(new WindowAdapter() {
                @Override public void windowClosing(WindowEvent evt)
                {
                    QuitApplicationService service = getQuitApplicationService();

                    if (service != null) {
                        service.quitApplication(false);
                    } else {
                        commandEnv.reportError("No QuitApplicationService; dispose and exit.");

                        try {
                            dispose();
                        } catch (Throwable e) {
                        }
                        System.exit(0);
                    }
                }
            });

        // The geometry preference follows every move and resize, but only while the frame is in
        // the NORMAL state, so the bounds of a maximized window are not stored.
        frame.addComponentListener(new ComponentAdapter() {
                @Override public void componentResized(ComponentEvent evt)
                {
                    updatePreferences();
                }

                @Override public void componentMoved(ComponentEvent evt)
                {
                    updatePreferences();
                }

                private void updatePreferences()
                {
                    if (frame.getExtendedState() == JFrame.NORMAL) {
                        preferences.putRectangle("geometry", frame.getBounds());
                    }
                }
            });
    }

    /**
     * Sets the taskbar (dock) icon using {@code java.awt.Taskbar},
     * accessed by reflection because it exists only in Java 9+.
     */
    private static void setTaskbarIcon(Image icon) 
    {   
        // On Java 9 and later the taskbar methods are called by reflection; any failure, including
        // a platform without taskbar support whose exception arrives wrapped by invoke, is
        // ignored.
        if (SystemUtil.javaVersionNumber().compareTo(SystemUtil.JAVA_9_0_0) >= 0) {
            try {
                Class<?> taskbarKlass = Class.forName("java.awt.Taskbar");

                // Taskbar taskbar = Taskbar.getTaskbar();
                Method getTaskbar = taskbarKlass.getMethod("getTaskbar");
                Object taskbar = getTaskbar.invoke(null);

                // taskbar.setIconImage(icon);
                Method setIconImage = taskbarKlass.getMethod("setIconImage", Image.class);
                setIconImage.invoke(taskbar, icon);

            } catch (Exception e) {
            }
        }
    }

    /**
     * Bounds are set before the frame is shown and the maximized state after, because
     * applyWindowPreferences changes the extended state of the visible frame.
     */
    protected void showFrame(JFrame frame)
    {
        applyGeometryPreferences(frame);

        frame.setVisible(true);
        
        applyWindowPreferences(frame);
    }

    protected void applyGeometryPreferences(JFrame frame) 
    {
        // A layout with no usable size falls back to 900 by 700 logical pixels, which AWTUtil.px
        // scales for the screen.
        if (guiLayout.width <= 0 || guiLayout.height <= 0) {
            guiLayout.width = 900;
            guiLayout.height = 700;
        }

        Rectangle defaultGeometry = new Rectangle(0, 0, 
                                                  AWTUtil.px(guiLayout.width), 
                                                  AWTUtil.px(guiLayout.height));
        // The stored geometry wins over the default; a zero or negative width or height falls back
        // to the default, and a size larger than the screen is cut to the screen size.
        Rectangle geometry = preferences.getRectangle("geometry", defaultGeometry);
        
        Rectangle screenBounds = 
            frame.getGraphicsConfiguration().getBounds();

        if (geometry.width <= 0) {
            geometry.width = defaultGeometry.width;
        }
        if (geometry.width > screenBounds.width) {
            geometry.width = screenBounds.width;
        }
        if (geometry.height <= 0) {
            geometry.height = defaultGeometry.height;
        }
        if (geometry.height > screenBounds.height) {
            geometry.height = screenBounds.height;
        }

        // A new window is offset from the previous one before the position is clamped, so the
        // clamp below can still pull it back onto the screen.
        setLocationRelativeToPreviousApp(geometry);

        // Keep the frame inside the screen.
        if (geometry.x < screenBounds.x) {
            geometry.x = screenBounds.x;
        } else if (geometry.x + geometry.width > 
                   screenBounds.x + screenBounds.width) {
            geometry.x = screenBounds.x + screenBounds.width - geometry.width;
        }

        if (geometry.y < screenBounds.y) {
            geometry.y = screenBounds.y;
        } else if (geometry.y + geometry.height > 
                   screenBounds.y + screenBounds.height) {
            geometry.y = screenBounds.y + screenBounds.height - geometry.height;
        }

        frame.setBounds(geometry);
        // The adjusted geometry is stored back, so the next start begins from the clamped values.
        preferences.putRectangle("geometry", geometry);
    }

    protected void setLocationRelativeToPreviousApp(Rectangle geometry)
    {
        // Only the newest App of the list is moved; it is placed 10 pixels right of and below the
        // closest earlier App that has a frame, for example (110, 90) after a window at (100, 80).
        List<?> apps = AppList.getAppList(this);
        if (apps == null) {
            return;
        }
        
        int n = apps.size();
        if (n > 1 && this == apps.get(n - 1)) {
            for (int i = n - 2; i >= 0; --i) {
                App app = (App) apps.get(i);
                if (app != null) {
                    JFrame f = app.frameHost;
                    if (f != null) {
                        geometry.x = f.getX() + 10;
                        geometry.y = f.getY() + 10;
                        return;
                    }
                }
            }
        }
    }

    /**
     * The maximized preference is "both", "vertical" or "horizontal", as written by
     * flushWindowPreferences; any other value leaves the frame in its normal state.
     */
    protected void applyWindowPreferences(JFrame frame) 
    {
        String maximized = preferences.getString("maximized", "no");
        int state = JFrame.NORMAL;
        
        if ("both".equals(maximized)) {
            state = JFrame.MAXIMIZED_BOTH;
        } else if ("vertical".equals(maximized)) {
            state = JFrame.MAXIMIZED_VERT;
        } else if ("horizontal".equals(maximized)) {
            state = JFrame.MAXIMIZED_HORIZ;
        }

        if (state != JFrame.NORMAL) {
            frame.setExtendedState(state);
        }
    }

    /**
     * Sorts the parts (actions, then tools, then panes) into
     * {@link #allParts} and collects {@link #editingContextSensitiveParts}.
     */
    protected void initParts()
    {
        // Rebuilt from the parts map, so putPart and removePart can call it again later; the sort
        // puts parts of none of the three kinds first, then actions, tools and panes.
        allParts = new AppPart[parts.size()];
        parts.values().toArray(allParts);
    
        // Arrays.sort on objects is stable, so parts of the same kind keep the HashMap iteration
        // order, not the order they were added in.
        Arrays.sort(allParts, new Comparator<AppPart>() {
                @Override public int compare(AppPart o1, AppPart o2)
                {
                    int n1, n2;

                    if (o1 instanceof AppAction) {
                        n1 = 1;
                    } else if (o1 instanceof AppTool) {
                        n1 = 2;
                    } else if (o1 instanceof AppPane) {
                        n1 = 3;
                    } else {
                        n1 = 0;
                    }

                    if (o2 instanceof AppAction) {
                        n2 = 1;
                    } else if (o2 instanceof AppTool) {
                        n2 = 2;
                    } else if (o2 instanceof AppPane) {
                        n2 = 3;
                    } else {
                        n2 = 0;
                    }

                    return n1 - n2;
                }
            });

        // Sensitive edit actions whose parameter lacks "nto" are each put at the front, which
        // reverses their relative order: A then B gives [B, A, ...]; everything else sensitive is
        // appended.
        ArrayList<AppPart> list = new ArrayList<AppPart>();

        for (AppPart p : allParts) {
            if (p.isEditingContextSensitive()) {
                if (p instanceof EditAction) {
                    // Edit actions whose parameter contains "nto" come last,
                    // the other ones first.
                    String param = ((EditAction) p).getParameter();
                    if (param != null && param.indexOf("nto") >= 0) {
                        list.add(p);
                    } else {
                        list.add(0, p);
                    }
                } else {
                    list.add(p);
                }
            }

            // If several parts are status windows, the last one in sorted order is kept for
            // doShowStatus.
            if (p instanceof ShowStatus.StatusWindow) {
                statusWindow = (ShowStatus.StatusWindow) p;
            } 
        }
        
        editingContextSensitiveParts = new AppPart[list.size()];
        list.toArray(editingContextSensitiveParts);
    }

    /**
     * Fills {@link #defaultBindings} and registers keyboard accelerators.
     */
    protected void initBindings(InitErrors errors)
    {
        initDefaultBindings(errors);
        ensureHasKeyboardAccelerators();
    }

    protected void initDefaultBindings(InitErrors errors)
    {
        // Each spec is turned into a binding against the command registry; specs that cannot be
        // turned into one are reported under "customize.xxe" and dropped.
        defaultBindings = new Binding[defaultBindingSpecs.length];
        int n = 0;

        CommandRegistry commandRegistry = commandEnv.getCommandRegistry();
         
        for (BindingSpec spec : defaultBindingSpecs) {
            Binding binding = spec.toBinding(commandRegistry);

            if (binding != null) {
                defaultBindings[n++] = binding;
            } else {
                errors.add("customize.xxe", 
                    Msg.msg("badBinding", spec.triggerToString()));
            }
        }

        // With no usable binding the field becomes null, so getDefaultBindings may return null;
        // otherwise the array is trimmed, for example 40 specs with 2 bad ones give 38 bindings.
        if (n == 0) {
            defaultBindings = null;
        } else if (n != defaultBindings.length) {
            Binding[] bindings = new Binding[n];
            System.arraycopy(defaultBindings, 0, bindings, 0, n);
            defaultBindings = bindings;
        }
    }

    protected void ensureHasKeyboardAccelerators()
    {
        // With a menu bar nothing is registered here.
        if (frameHost.getJMenuBar() != null) {
            return;
        }

        // Without a menu bar, register the accelerators of the actions
        // on the content pane.
        JComponent contentPane = (JComponent) frameHost.getContentPane();
        
        // Each action with an accelerator is registered on the content pane with
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so its key works while focus is anywhere inside the
        // window.
        for (AppPart p : allParts) {
            if (p instanceof AppAction) {
                AppAction a = (AppAction) p;
                KeyStroke ks = a.getAccelerator();

                if (ks != null) {
                    contentPane.registerKeyboardAction(a, null, 
                        ks, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
                }
            }
        }
    }

    @Override
    protected void initAuthentication()
    {   
        // Authentication is set up once per process.
        if (!sharedObjects.containsKey("initAuthentication")) {
            super.initAuthentication();
            sharedObjects.put("initAuthentication", Boolean.TRUE);
        }
    }

    @Override
    protected SpellCheckerFactory initSpellCheckerPlugin(
        String className,
        InitErrors errors)
    {
        // One spell checker factory per process, keyed by the factory interface name whatever
        // class name is asked for; a failed load returns null, is not cached, and is tried again
        // by the next App.
        String key = SpellCheckerFactory.class.getName();
        
        SpellCheckerFactory speller =
            (SpellCheckerFactory) sharedObjects.get(key);
        
        if (speller == null) {
            speller = super.initSpellCheckerPlugin(className, errors);
            if (speller != null) {
                sharedObjects.put(key, speller);
            }
        }
        
        return speller;
    }

    /**
     * Adds the specified sheet under the "addon" preferences sheet,
     * creating the latter if needed.
     */
    @Override
    protected void addAddOnPreferencesSheet(PreferencesSheet sheet)
    {
        // The "addon" parent sheet is created on first use with a localized title, and each add-on
        // sheet is then nested under it.
        if (getPreferencesSheet("addon") == null) {
            addPreferencesSheet(new PreferencesSheet("addon", Msg.msg("addonOptionsTitle")), null);
        }

        addPreferencesSheet(sheet, "addon");
    }

    @Override
    protected DriveFactory initDrivePlugin(
        String className,
        InitErrors errors)
    {
        // One drive per plugin class name per process; a null result is not cached, so a later App
        // retries.
        DriveFactory drive =
            (DriveFactory) sharedObjects.get(className);
        
        if (drive == null) {
            drive = super.initDrivePlugin(className, errors);
            if (drive != null) {
                sharedObjects.put(className, drive);
            }
        }
        
        return drive;
    }

    @Override
    protected FOProcessor initFOProcessorPlugin(
        String className,
        InitErrors errors)
    {
        // FO processors are shared per class name in the same way; failures are not cached.
        FOProcessor fop =
            (FOProcessor) sharedObjects.get(className);
        
        if (fop == null) {
            fop = super.initFOProcessorPlugin(className, errors);
            if (fop != null) {
                sharedObjects.put(className, fop);
            }
        }
        
        return fop;
    }

    @Override
    protected ImageToolkit initImageToolkitPlugin(
        String className,
        InitErrors errors)
    {
        // Image toolkits are shared per class name; failures are not cached.
        ImageToolkit it =
            (ImageToolkit) sharedObjects.get(className);
        
        if (it == null) {
            it = super.initImageToolkitPlugin(className, errors);
            if (it != null) {
                sharedObjects.put(className, it);
            }
        }
        
        return it;
    }

    @Override
    protected DocumentFormat initDocumentFormatPlugin(
        String className,
        InitErrors errors)
    {
        // Document formats are shared per class name; failures are not cached.
        DocumentFormat format = (DocumentFormat) sharedObjects.get(className);
        if (format == null) {
            format = super.initDocumentFormatPlugin(className, errors);
            if (format != null) {
                sharedObjects.put(className, format);
            }
        }
        return format;
    }

    /**
     * Loads the configurations, first loading the cached detectors
     * and saving them if they could not be loaded.
     */
    protected void initConfigurations(InitErrors errors)
    {
        // Only the first App reads the detector cache; those configurations go into sharedObjects
        // under their URLs, where loadConfiguration then finds them without loading the
        // descriptors again.
        boolean detectorsLoaded = false;

        String key = "loadDetectors";
        if (!sharedObjects.containsKey(key)) {
            detectorsLoaded = loadDetectors();

            sharedObjects.put(key, Boolean.TRUE);
        }
        
        configurations = loadConfigurations(errors);
        
        // The detectors are saved once per process, and only when reading the cache failed; a
        // later App sees detectorsLoaded as false but finds the marker and does not save.
        key = "saveDetectors";
        if (!sharedObjects.containsKey(key)) {
            if (!detectorsLoaded) {
                saveDetectors();
            }

            sharedObjects.put(key, Boolean.TRUE);
        }
    }

    @Override
    protected Configuration loadConfiguration(
        URL descriptor, 
        Loader loader,
        CommandEnv commandEnv,
        InitErrors errors)
    {
        // Configurations are shared per descriptor URL, including those placed there by
        // loadDetectors; a null result is not cached.
        Configuration conf = (Configuration) sharedObjects.get(descriptor);
        
        if (conf == null) {
            conf = super.loadConfiguration(descriptor, loader, commandEnv, errors);
            if (conf != null) {
                sharedObjects.put(descriptor, conf);
            }
        }
        
        return conf;
    }

    @Override
    protected Configuration doLoadConfiguration(
        URL descriptor, 
        Loader loader,
        CommandEnv commandEnv,
        InitErrors errors)
    {
        // Every loaded configuration is wrapped in a CustomizableConfig, which
        // storeCustomizedConfiguration requires in order to save a customization.
        Configuration conf = super.doLoadConfiguration(descriptor, loader,
                                                       commandEnv, errors);
        if (conf != null) {
            conf = new CustomizableConfig(conf);
        }

        return conf;
    }

    protected boolean loadDetectors()
    {
        // No preferences directory gives no cache file and false.
        File file = getDetectorsFile();
        if (file == null) {
            return false;
        }

        // Turning off the quickStartCache preference (on by default) deletes any cache file.
        if (!preferences.getBoolean("quickStartCache", true)) {
            file.delete();
            return false;
        }

        if (!file.isFile()) {
            return false;
        }

        // An unreadable cache is deleted so that the detectors are saved afresh after loading.
        Configuration[] configurations = CustomizableConfig.loadDetectors(this, file);
        if (configurations == null) {
            file.delete();
            return false;
        }

        for (Configuration configuration : configurations) {
            sharedObjects.put(configuration.getURL(), configuration);
        }
        
        return true;
    }

    protected File getDetectorsFile()
    {
        return getUserPreferencesFile("cache", "start", "detect.incl");
    }

    protected boolean saveDetectors()
    {
        // Saving is skipped, and any old file deleted, when there is no preferences directory or
        // the quickStartCache preference is off; a failed save deletes the partly written file.
        File file = getDetectorsFile();
        if (file == null) {
            return false;
        }

        if (!preferences.getBoolean("quickStartCache", true)) {
            file.delete();
            return false;
        }

        if (!CustomizableConfig.saveDetectors(this, configurations, file)) {
            file.delete();
            return false;
        }
        return true;
    }     

    /**
     * Adds the help ID maps of the named configurations to JHelp.
     */
    protected void configureHelp()
    {
        if (!sharedObjects.containsKey("configureHelp")) {
            doConfigureHelp();
            sharedObjects.put("configureHelp", Boolean.TRUE);
        }
    }

    protected void doConfigureHelp()
    {
        // Without help topics, which doInitHelp sets up, no ID map is added.
        if (!JHelp.hasHelpTopics()) {
            return;
        }

        // Unnamed configurations are skipped; for the others, each location of their "help" entry
        // is added as an ID map, and an empty location list adds nothing.
        for (Configuration config : getConfigurations(false)) {
            if (config.getName() == null) {
                continue;
            }

            Location[] locations = null;
            
            HelpInfo helpInfo = (HelpInfo) config.get("help");
            if (helpInfo != null) {
                locations = helpInfo.getLocations();
                if (locations.length == 0) {
                    locations = null;
                }
            }

            if (locations != null) {
                for (Location location : locations) {
                    JHelp.addIdMap(location.url);
                }
            }
        }
    }

    @Override
    protected void applyPreferences()
    {
        // The helper applications and each cache preference read their settings from the shared
        // preferences, then every part applies its own; allParts must already be built.
        super.applyPreferences();
        HelperApplications.loadFromPreferences(preferences);

        for (CachePreference cp : getCachePreferences()) {
            cp.apply(preferences);
        }
        
        for (AppPart part : allParts) {
            part.applyPreferences();
        }
    }

    protected void initServices()
    {
        if (!sharedObjects.containsKey("initServices")) {
            doInitServices();
            sharedObjects.put("initServices", Boolean.TRUE);
        }
    }

    protected void doInitServices()
    {
        // Runs once per process: the Mac OS desktop integration first, then the single-instance
        // service, which is given this App.
        addPlatformDependentSupport();

        singleInstanceSupport.setupService(this);
    }

    protected void addPlatformDependentSupport()
    {
        // The App list is created if missing, since the integration is built on that list; the
        // integration object itself is not kept by the App.
        if (SystemUtil.IS_MAC_OS) {
            // Makes sure there is a list of App associated to this App.
            AppList.addApp(this, null);
            
            new DesktopIntegration(AppList.getAppList(this));
        }
    }

    /**
     * @param initErrors true when initialization of the app generated an error.
     */
    protected void processCommandLine(boolean initErrors)
    {
        // Runs once per process, so windows opened later with openNewWindow do not open the
        // command-line documents again.
        if (!sharedObjects.containsKey("processCommandLine")) {
            doProcessCommandLine(initErrors);
            sharedObjects.put("processCommandLine", Boolean.TRUE);
        }
    }

    protected void doProcessCommandLine(boolean initErrors)
    {
        // When the add-on upgrade is accepted and run, no document is opened.
        if (autoUpgradeAddons(freshlyUpgradedApp)) { 
            return;
        }

        // The saved reopen state is consumed even when initialization failed, so it is used at
        // most once.
        String[] autoReopenState = preferences.getStrings("autoReopenState", null);
        if (autoReopenState != null) {
            preferences.remove("autoReopenState");
        }
        
        if (initErrors) {
            return;
        }
        
        boolean error = false;

        String[] commandLineArguments = (String[]) appSpecs.get("commandLineArguments");
        int i = -1;

        // skipAdvancedOptions gives the index of the first argument left to process; a negative
        // index shows the usage dialog.
        if (commandLineArguments != null && commandLineArguments.length > 0) {
            i = skipAdvancedOptions(commandLineArguments);
            if (i < 0) {
                showUsage(null);
                return;
            }
        }
        
        // With no arguments left, documents are reopened only when the autoReopenDocuments
        // preference is true and a reopen state was saved.
        if (commandLineArguments == null ||
            commandLineArguments.length == 0 ||
            i >= commandLineArguments.length) {
            // No command line arguments.
            
            if (!preferences.getBoolean("autoReopenDocuments", false)) {
                return;
            } else if (autoReopenState == null) {
                // Nothing to reopen.
                return;
            } else {
                autoReopenDocuments(autoReopenState);
                return;
            }
        } else {
            String unknownOption = null;

            // Plain arguments are opened read-write in order, so "a.xml -read b.xml" opens a.xml
            // read-write and b.xml read-only.
            for (int n = commandLineArguments.length; 
                 i < n; ++i) {
                String commandLineArgument = commandLineArguments[i];

                if ("-read".equals(commandLineArgument)) {
                    // An option that needs a value but comes last is an error and shows the usage
                    // dialog.
                    if (i + 1 >= n) {
                        error = true;
                        break;
                    }
                    
                    String urlOrFile = commandLineArguments[++i];
                    openDocument(urlOrFile, /*readonly=*/true);
                } else if ("-last".equals(commandLineArgument)) {
                    URL lastOpenedURL = AppFileChooser.getLastOpenedURL(this);
                    if (lastOpenedURL != null) {
                        String urlOrFile = lastOpenedURL.toExternalForm();
                        openDocument(urlOrFile, /*readonly=*/false);
                    }
                    break;
                } else if ("-new".equals(commandLineArgument)) {
                    if (i + 1 >= n) {
                        error = true;
                        break;
                    }
                    
                    String urlOrFile = commandLineArguments[i + 1];
                    newDocument(urlOrFile);
                    break;
                } else if ("-compare".equals(commandLineArgument)) {
                    // The two last non-option arguments preceding -compare.
                    String revision1 = null;
                    String revision2 = null;

                    // Scans back over the arguments, skipping options, so "old.xml new.xml
                    // -compare" gives revision1 = new.xml and revision2 = old.xml; both must
                    // already have been opened by the loop for the comparison to run.
                    for (int j = i - 1; j >= 0; j--) {
                        String s = commandLineArguments[j];
                        if (!s.startsWith("-")) {
                            if (revision1 == null) {
                                revision1 = s;
                            } else if (revision2 == null) {
                                revision2 = s;
                            } else {
                                break;
                            }
                        }
                    }

                    if (revision1 == null || revision2 == null) {
                        error = true;
                    } else {
                        // The earlier argument is the old revision, the later one the new.
                        compareRevisions(revision2, revision1);
                    }
                    break;
                } else if (commandLineArgument.startsWith("-")) {
                    unknownOption = "\"" + commandLineArgument + 
                        "\", unknown option";
                    break;
                } else {
                    openDocument(commandLineArguments[i], /*readonly=*/false);
                }
            }

            if (error || unknownOption != null) {
                showUsage(unknownOption);
            }
            return;
        }
    }

    protected void showUsage(String reason)
    {
        // The usage text is inserted into a localized message; a reason, when given, is put first
        // and separated by a blank line.
        String usage = Msg.msg("commandLineUsage", COMMAND_LINE_USAGE);
        if (reason != null) {
            usage = reason + "\n\n" + usage;
        }

        Alert.showError(frameHost, usage);
    }

    protected boolean autoUpgradeAddons(boolean freshlyUpgradedApp)
    {
        // An upgrade is offered after a version upgrade or when an earlier offer was postponed;
        // the postponed flag is removed in every case, so it is lost when no upgrade action
        // exists.
        boolean upgrade = freshlyUpgradedApp; 

        // Records that the add-on upgrade has been postponed.
        if (preferences.getBoolean("autoUpgradeAddonsPending", false)) {
            upgrade = true;
        }

        preferences.remove("autoUpgradeAddonsPending");

        if (upgrade) {
            AppAction upgradeAction = getAction("upgradeAddonsAction");

            if (upgradeAction != null) {
                String question = Msg.msg("autoUpgradeAddonsQuestion",
                                          "ObdeLio XML Editor");
                if (freshlyUpgradedApp) {
                    String reason = Msg.msg("autoUpgradeAddonsReason",
                                            "ObdeLio XML Editor",
                                            Edition.getVersionString());
                    question = reason + "\n\n" + question;
                }

                JCheckBox doNotAskMeAgainCheckBox = new JCheckBox(
                    DialogUtil.buttonLabel(Msg.msg("doNotAskMeAgain")));
                doNotAskMeAgainCheckBox.setBorder(DialogUtil.pxEmptyBorder(20, 1, 1, 1));

                String[] labels = {
                    Msg.msg("later"),
                    Msg.msg("ok"),
                };

                // Labels are given as [later, ok] with ok as the default, so answer 1 means ok,
                // while 0 or a closed dialog (-1) means later.
                int answer = JOptionPane.showOptionDialog(
                    frameHost, 
                    new Object[] { question, doNotAskMeAgainCheckBox },
                    Alert.CONFIRM_LABEL,
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    new IconResource(Alert.class, "question.png"),
                    labels,
                    labels[1] // "ok"
                );
        
                // Choosing later keeps the offer pending for the next start unless "do not ask me
                // again" is checked.
                if (answer != 1) {
                    // "later" or dialog closed
                    if (!doNotAskMeAgainCheckBox.isSelected()) {
                        preferences.putBoolean("autoUpgradeAddonsPending", true);
                    }
                } else {
                    // "ok"
                    upgradeAction.doIt();
                    // True tells doProcessCommandLine to open no document after running the
                    // upgrade.
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Reopens the documents described by the specified auto-reopen state.
     * See {@link #flushAutoReopenState}.
     */
    protected void autoReopenDocuments(String[] args) 
    {
        // The state lists blocks of a URL line, where a leading "*" marks the active document, a
        // readOnly or readWrite line, then settings lines up to "---"; a bad URL or mode line
        // stops the whole reopen, opening nothing.
        EditDocumentService eds = getEditDocumentService();
        if (eds == null) {
            return;
        }

        LinkedList<Object[]> optionList = new LinkedList<Object[]>();
        int active = -1;

        URL url = null;
        Boolean readOnly = null;
        StringBuilder settings = new StringBuilder();

        for (String arg : args) {
            String s = arg.trim();

            if (url == null) {
                if (s.startsWith("*")) {
                    // The active index is the position the current block will take in the option
                    // list.
                    active = optionList.size();
                    s = s.substring(1);
                }

                try {
                    url = URLUtil.newURL(s);
                } catch (MalformedURLException e) {
                }
                if (url == null) {
                    return;
                }
            } else if (readOnly == null) {
                if ("readOnly".equals(s)) {
                    readOnly = Boolean.TRUE;
                } else if ("readWrite".equals(s)) {
                    readOnly = Boolean.FALSE;
                } else {
                    return;
                }
            } else if ("---".equals(s)) {
                Object[] option = new Object[] {
                    url, 
                    readOnly,
                    toSettings(settings),
                };

                optionList.add(option);

                url = null;
                readOnly = null;
                settings.setLength(0);
            } else {
                // Settings lines are joined with newlines, the form toSettings hands to the edit
                // service.
                if (settings.length() > 0) {
                    settings.append('\n');
                }
                settings.append(s);
            }
        }

        // A last block without a closing "---" is still kept when its URL and mode were read.
        if (url != null && readOnly != null) {
            Object[] option = new Object[] {
                url, 
                readOnly,
                toSettings(settings),
            };

            optionList.add(option);
        }

        if (optionList.size() > 0) {
            if (active >= 0) {
                // Reopen the active document last so that it becomes active.
                optionList.add(optionList.get(active).clone());
            }
            autoReopenDocuments(eds, optionList);
        }
    }

    private static String toSettings(StringBuilder sb)
    {
        return (sb.length() == 0) ? null : sb.toString();
    }

    /**
     * Opens the first entry now and each later one in its own EDT event, so events queued by one
     * opening run before the next document is opened.
     */
    private static void autoReopenDocuments(
        final EditDocumentService eds, 
        final LinkedList<Object[]> optionList)
    {
        Object[] option = optionList.removeFirst();
        eds.editDocument((URL) option[0], false, (Boolean) option[1], (String) option[2]);

        if (optionList.size() > 0) {
            SwingUtilities.invokeLater(new Runnable() {
                    @Override public void run()
                    {
                        autoReopenDocuments(eds, optionList);
                    }
                });
        }
    }

    protected boolean openDocument(String urlOrFile, boolean readOnly)
    {
        // A location that cannot be read shows the usage dialog with the bad argument and gives
        // false.
        URL documentLocation = URLUtil.urlOrFile(urlOrFile, 
            false, getBrowseFilesService() != null, null);

        if (documentLocation == null) {
            showUsage(Msg.msg("badDocumentLocation", urlOrFile));
            return false;
        } else {
            return browseFilesOrOpenDocument(documentLocation, readOnly);
        }
    }

    protected boolean newDocument(String urlOrFile)
    {
        boolean result = false;

        // Without a new-document service nothing happens and false is returned; success means the
        // service returned a non-null result.
        NewDocumentService newDoc = getNewDocumentService();
        if (newDoc != null) {
            URL saveLocation = saveURLOrFile(urlOrFile, null);
        
            if (saveLocation == null) {
                showUsage(Msg.msg("badDocumentLocation", urlOrFile));
            } else {
                result = (newDoc.newDocument(
                              null,
                              null,
                              saveLocation,
                              false) != null);
            }
        }
        
        return result;
    }

    /**
     * Returns the URL of a document to be saved, specified either as
     * a URL or as a file whose parent directory exists.
     */
    public static final URL saveURLOrFile(String urlOrFile, URL context)
    {
        // The string is tried first as a URL relative to the context; failing that, it is taken as
        // a file that is not a directory and whose absolute parent directory exists, so
        // "out/doc.xml" works only if out exists.
        URL documentLocation = null;

        try {
            documentLocation = URLUtil.createURL(context, urlOrFile);
        } catch (MalformedURLException e) {
        }
        
        if (documentLocation == null) {
            File file = new File(urlOrFile).getAbsoluteFile();

            if (!file.isDirectory()) {
                File dir = file.getParentFile();

                if (dir != null && dir.isDirectory()) {
                    documentLocation = FileUtil.fileToURL(file);
                }
            }
        }
        
        return documentLocation;
    }

    /**
     * Both revisions must name documents already opened in this App; otherwise, or without a
     * compare service, false is returned.
     */
    protected boolean compareRevisions(String oldRevision, String newRevision)
    {
        boolean result = false;

        CompareRevisionsService	compareRevs = getCompareRevisionsService();
        if (compareRevs != null) {
            URL oldDocumentLocation = URLUtil.urlOrFile(oldRevision,
                    false, false, null);
            OpenedDocument oldOpenedDoc;

            if (oldDocumentLocation != null &&
                (oldOpenedDoc = getOpenedDocument(oldDocumentLocation)) != null) {
                URL newDocumentLocation = URLUtil.urlOrFile(newRevision,
                        false, false, null);
                OpenedDocument newOpenedDoc;

                if (newDocumentLocation != null &&
                    (newOpenedDoc = getOpenedDocument(newDocumentLocation)) != null) {
                    result = compareRevs.compareRevisions(oldOpenedDoc, newOpenedDoc,
                            /*ask=*/ true);
                }
            }
        }
        
        return result;
    }

    public AppFileChooser getFileChooser() 
    {
        return fileChooser;
    }

    public ViewPreferences getViewPreferences() 
    {
        return viewPreferences;
    }

    /**
     * The four cache preferences are created on first use and then reused.
     */
    public CachePreference[] getCachePreferences() 
    {
        if (appCachePrefs == null) {
            appCachePrefs = new CachePreference[] {
                new QuickStartCachePref(this),
                new CredentialsCachePref(this),
                new DocumentCachePref(this),
                new SchemaCachePref(this),
            };
        }

        return appCachePrefs;
    }

    public CachePreference getCachePreference(String key)
    {
        // Matches on the key field; an unknown key gives null.
        for (CachePreference cp : getCachePreferences()) {
            if (cp.key.equals(key)) {
                return cp;
            }
        }
        return null;
    }

    public SingleInstanceSupport getSingleInstanceSupport() 
    {
        return this.singleInstanceSupport;
    }
    
    /**
     * Returns the {@link TabbedSplitPane} containing the tabs of the
     * opened documents.
     */
    public TabbedSplitPane getOpenedDocumentTabs()
    {
        return openedDocumentTabs;
    }
    
    public void addPreferencesSheet(PreferencesSheet preferencesSheet, 
                                    String parentName)
    {
        // The sheet is appended to a new array one longer; duplicate names are not checked, and
        // getPreferencesSheet returns the first match.
        PreferencesSheetInfo[] tmp = new PreferencesSheetInfo[preferencesSheetInfos.length + 1];
        
        System.arraycopy(preferencesSheetInfos, 0, 
                         tmp, 0, preferencesSheetInfos.length);
        
        preferencesSheetInfos = tmp;
        
        preferencesSheetInfos[preferencesSheetInfos.length - 1] =
            new PreferencesSheetInfo(preferencesSheet, parentName);

        // AppAware sheets are attached to this App, and detachParts later detaches them; any other
        // sheet named "addon" gets the localized add-on title.
        if (preferencesSheet instanceof AppAware) {
            ((AppAware) preferencesSheet).initApp(this);
        } else if ("addon".equals(preferencesSheet.getName())) {
            preferencesSheet.setLabel(Msg.msg("addonOptionsTitle"));
        }
    }
    
    public PreferencesSheetInfo[] getPreferencesSheetInfo()
    {
        return preferencesSheetInfos;
    }
    
    public PreferencesSheet getPreferencesSheet(String sheetName)
    {
        PreferencesSheet ret = null;
        
        for (int i = 0; i < preferencesSheetInfos.length; ++i) {
            // Every sheet must have a non-null name, since it is compared with equals.
            if (preferencesSheetInfos[i].preferencesSheet.getName().equals(sheetName)) {
                ret = preferencesSheetInfos[i].preferencesSheet;
                break;
            }
        }
        
        return ret;
    }

    //

    /**
     * Does nothing if the hook has already been added.
     * See {@link #initViewPreferences()}.
     */
    public void addOpenedDocumentHook(OpenedDocumentHook hook)
    {
        // Hooks are compared by identity; each change builds a new array, so an array already
        // returned by getOpenedDocumentHooks does not change afterwards.
        if (indexOfHook(hook) >= 0) {
            return;
        }
        
        OpenedDocumentHook[] tmp = 
            new OpenedDocumentHook[openedDocumentHooks.length + 1];

        if (openedDocumentHooks.length > 0) {
            System.arraycopy(
                openedDocumentHooks, 0, 
                tmp, 0, openedDocumentHooks.length);
        }
        
        tmp[openedDocumentHooks.length] = hook;
        
        openedDocumentHooks = tmp;
    }

    protected int indexOfHook(OpenedDocumentHook hook)
    {
        int index = -1;
        int n = openedDocumentHooks.length;

        for (int i = 0; i < n; ++i) {
            if (openedDocumentHooks[i] == hook) {
                index = i;
                break;
            }
        }

        return index;
    }

    public void removeOpenedDocumentHook(OpenedDocumentHook hook)
    {
        int index = indexOfHook(hook);

        if (index < 0) {
            return;
        }

        // Copies the hooks before and after the removed one, for example n = 3 and index 1 copies
        // entries 0 and 2 into a new array of 2.
        int n = openedDocumentHooks.length;
        OpenedDocumentHook[] tmp = 
            new OpenedDocumentHook[n - 1];

        if (index > 0) {
            System.arraycopy(openedDocumentHooks, 0, 
                             tmp, 0, index);
        }

        int t = index + 1;
        int m = n - t;
        if (m > 0) {
            System.arraycopy(openedDocumentHooks, t,
                             tmp, index, m);
        }
        
        openedDocumentHooks = tmp;
    }

    public OpenedDocumentHook[] getOpenedDocumentHooks()
    {
        return openedDocumentHooks;
    }

    //

    public void addPart(AppPart part, String id)
    {
        // Allowed only before initParts has sorted the parts, a rule the assert checks only when
        // assertions are enabled; a part already under the same ID is replaced without receiving
        // destroyApp, unlike putPart.
        assert allParts == null;

        parts.put(id, part);
        part.initApp(this, id);
    }

    /**
     * Adds or replaces the part having the specified ID.
     * Returns the replaced part, if any.
     */
    public AppPart putPart(AppPart part, String id)
    {
        // The replaced part gets destroyApp before the new one is attached, and the sorted lists
        // are rebuilt when initParts has already run.
        AppPart valueBefore = parts.put(id, part);
        if (valueBefore != null) {
            valueBefore.destroyApp();
        }
        part.initApp(this, id);
        
        if (allParts != null) {
            initParts();
        }
        
        return valueBefore;
    }

    public AppPart removePart(String id)
    {
        // A removed part is detached, and the sorted lists are rebuilt if they already exist; an
        // unknown ID returns null.
        AppPart part = parts.remove(id);
        if (part != null) {
            part.destroyApp();

            if (allParts != null) {
                initParts();
            }
        }
        
        return part;
    }

    public AppPart[] getParts()
    {
        return allParts;
    }

    public AppPart getPart(String id) 
    {
        return parts.get(id);
    }

    // Convenience ...........................................................

    /**
     * Convenience method.
     */
    public AppAction getAction(String id)
    {
        // Each of these getters looks a part up by a fixed ID and returns it only when it is of
        // the expected type, otherwise null.
        AppPart part = getPart(id);
        if (part != null && part instanceof AppAction) {
            return (AppAction) part;
        }
        else {
            return null;
        }
    }

    /**
     * Convenience method.
     */
    public NewDocumentService getNewDocumentService()
    {
        AppPart part = getPart("newAction");
        if (part != null && part instanceof NewDocumentService) {
            return (NewDocumentService) part;
        }
        else {
            return null;
        }
    }

    /**
     * Convenience method.
     */
    public OpenDocumentService getOpenDocumentService()
    {
        AppPart part = getPart("openAction");
        if (part != null && part instanceof OpenDocumentService) {
            return (OpenDocumentService) part;
        }
        else {
            return null;
        }
    }

    /**
     * Convenience method.
     */
    public BrowseFilesService getBrowseFilesService()
    {
        AppPart part = getPart("browseFilesAction");
        if (part != null && part instanceof BrowseFilesService) {
            return (BrowseFilesService) part;
        }
        else {
            return null;
        }
    }

    /**
     * Convenience method.
     */
    public boolean browseFilesOrOpenDocument(URL documentLocation, 
                                             boolean readOnly)
    {
        // The browse-files service takes locations it says it can browse; all others go to the
        // open service, and without one the result is false.
        BrowseFilesService browseFiles = getBrowseFilesService();
        if (browseFiles != null && 
            browseFiles.canBrowseFiles(documentLocation)) {
            return browseFiles.browseFiles(documentLocation);
        } else {
            OpenDocumentService open = getOpenDocumentService();
            if (open == null) {
                return false;
            }
            return open.openDocument(documentLocation, readOnly, null);
        }
    }

    /**
     * Convenience method.
     */
    public CompareRevisionsService getCompareRevisionsService()
    {
        AppPart part = getPart("compareAction");
        if (part != null && part instanceof CompareRevisionsService) {
            return (CompareRevisionsService) part;
        }
        else {
            return null;
        }
    }

    /**
     * Convenience method.
     */
    public ValidateDocumentService getValidateDocumentService()
    {
        AppPart part = getPart("checkValidityAction");
        if (part != null && part instanceof ValidateDocumentService) {
            return (ValidateDocumentService) part;
        }
        else {
            return null;
        }
    }

    /**
     * Convenience method.
     */
    public SaveDocumentService getSaveDocumentService()
    {
        AppPart part = getPart("saveAction");
        if (part != null && part instanceof SaveDocumentService) {
            return (SaveDocumentService) part;
        }
        else {
            return null;
        }
    }

    /**
     * Convenience method.
     */
    public CloseDocumentService getCloseDocumentService()
    {
        AppPart part = getPart("closeAction");
        if (part != null && part instanceof CloseDocumentService) {
            return (CloseDocumentService) part;
        }
        else {
            return null;
        }
    }

    /**
     * Convenience method.
     */
    public QuitApplicationService getQuitApplicationService()
    {
        AppPart part = getPart("quitAction");
        if (part != null && part instanceof QuitApplicationService) {
            return (QuitApplicationService) part;
        }
        else {
            return null;
        }
    }

    /**
     * Selects the tab containing the part having the specified ID and
     * expands its pane. Returns this part, if any.
     */
    public AppPart ensurePartIsVisible(String partId)
    {
        AppPart part = getPart(partId);
        if (part != null) {
            ensurePartIsVisible(part);
        }
        return part;
    }

    public void ensurePartIsVisible(AppPart part)
    {
        // A one-element array receives the tab pane holding the part; the tab is selected if
        // needed and that pane is expanded in the work area when there is one.
        TabbedSplitPane[] tabsArray = new TabbedSplitPane[1];

        Tab tab = findTab(part, tabsArray);
        if (tab != null) {
            if (!tab.isSelected()) {
                tabsArray[0].selectTab(tab);
            }

            if (guiLayout.workArea != null) {
                guiLayout.workArea.setCollapsed(tabsArray[0], false);
            }
        }
    }

    /**
     * Returns the tab of the left or right panes containing the specified
     * part; the containing pane is stored in {@code tabsArray[0]}.
     */
    public Tab findTab(AppPart part, TabbedSplitPane[] tabsArray)
    {
        // The left panes are searched before the right ones, and only panes that are
        // TabbedSplitPanes; the part is cast to Component, so it must be one.
        if (guiLayout.leftPanes != null &&
            guiLayout.leftPanes instanceof TabbedSplitPane) {
            TabbedSplitPane leftPane = (TabbedSplitPane) guiLayout.leftPanes;
            Tab tab = leftPane.findTab((Component) part);

            if (tab != null) {
                if (tabsArray != null) {
                    tabsArray[0] = leftPane;
                }

                return tab;
            }
        }

        if (guiLayout.rightPanes != null &&
            guiLayout.rightPanes instanceof TabbedSplitPane) {
            TabbedSplitPane rightPane = (TabbedSplitPane) guiLayout.rightPanes;
            Tab tab = rightPane.findTab((Component) part);

            if (tab != null) {
                if (tabsArray != null) {
                    tabsArray[0] = rightPane;
                }

                return tab;
            }
        }

        // When the part is found in neither pane, the out slot is set to null.
        if (tabsArray != null) {
            tabsArray[0] = null;
        }

        return null;
    }

    public boolean addTab(Tab tab, Tab siblingTab, boolean opposite)
    {
        // The tab's component must be an AppPart with no ID yet; otherwise nothing is added and
        // false is returned.
        if (!addTabPart((AppPart) tab.getComponent())) {
            return false;
        }

        guiLayout.addTab(tab, siblingTab, opposite);
        return true;
    }

    protected boolean addTabPart(AppPart part) 
    {
        // A part that already has an ID is registered already and is refused.
        if (part.getId() != null) {
            return false;
        }

        // The ID is "." plus the simple class name plus a counter, so the first
        // com.example.FooPane gives ".FooPane-1"; the counter is per App and only grows.
        String name = part.getClass().getName();

        int i = name.lastIndexOf('.');
        if (i >= 0 && i < name.length() - 1) {
            name = name.substring(i + 1);
        }

        String id;
        {
            StringBuilder sb = new StringBuilder();
            sb.append('.');
            sb.append(name);
            sb.append('-');
            sb.append(Integer.toString(++addTabCounter));
            id = sb.toString();
        }

        // The part is appended to the sorted lists without sorting them again, so it comes after
        // every part sorted by initParts.
        parts.put(id, part);
        allParts = ArrayUtil.append(allParts, part);

        if (part.isEditingContextSensitive()) {
            editingContextSensitiveParts = 
                ArrayUtil.append(editingContextSensitiveParts, part);
        }

        part.initApp(this, id);
        return true;
    }

    public boolean removeTab(Tab tab)
    {
        // The tab is removed from the layout first; a part with no ID or not registered is not
        // detached, and false is returned.
        guiLayout.removeTab(tab);
        return removeTabPart((AppPart) tab.getComponent());
    }
    
    protected boolean removeTabPart(AppPart part)
    {
        String id = part.getId();
        
        if (id != null) {
            if (parts.remove(id) != null) {
                int i = ArrayUtil.find(allParts, part);
                if (i >= 0) {
                    allParts = ArrayUtil.removeAt(allParts, i);
                }

                if (part.isEditingContextSensitive()) {
                    i = ArrayUtil.find(editingContextSensitiveParts, part);
                    if (i >= 0) {
                        editingContextSensitiveParts =
                            ArrayUtil.removeAt(editingContextSensitiveParts, i);
                    }
                }
                
                part.destroyApp();
                return true;
            }
        }

        return false;
    }

    //

    public OpenedDocument createOpenedDocument()
    {
        // A new document bound to this App; it is not shown until addOpenedDocument is called.
        return new OpenedDocument(this);
    }

    public void addOpenedDocument(OpenedDocument openedDoc)
    {
        addOpenedDocument(openedDoc, null);
    }

    /**
     * @param settings may be {@code null}.
     */
    public void addOpenedDocument(OpenedDocument openedDoc,
                                  Object settings)
    {
        // A document already in the list is ignored.
        if (indexOfOpenedDocument(openedDoc) >= 0) {
            return;
        }
        // Before its views are made: their style sheets may read the set (e.g. its keys).
        MasterDocumentManager.joinDocumentSet(this, openedDoc);

        ViewSettings viewSettings = null;

        // Explicit view settings win over those remembered by the view preferences for this
        // document.
        OpenedDocSettings openedDocSettings = checkOpenedDocSettings(settings,
                                                                     openedDoc);
        if (openedDocSettings != null) {
            viewSettings = openedDocSettings.viewSettings;
        }
        
        ViewPreferences viewPrefs = getViewPreferences();

        if (viewSettings == null) {
            viewSettings = viewPrefs.getSettings(openedDoc);
        }

        OpenedDocInfo docInfo = new OpenedDocInfo(openedDoc);

        // One editor is created per visible pane; the local activeEditorIndex is really the fill
        // position, so after the increment the editor just added is at activeEditorIndex - 1.
        ViewSettings.VisiblePane[] visiblePanes = viewSettings.getVisiblePanes();
        Editor[] editors = new Editor[visiblePanes.length];
        int activeEditorIndex = 0;
        MultiSplitPane editorPane = createMultiEditorPane(viewPrefs);

        for (ViewSettings.VisiblePane visiblePane : visiblePanes) {
            ViewSettings.Pane settings2 = visiblePane.pane;

            Editor editor = createEditor();
            editor.open(openedDoc, settings2);

            editors[activeEditorIndex++] = editor;
        
            // The editor at the center is the active one.
            switch (visiblePane.position) {
            // Positions 1 to 4 put the editor at the top, right, bottom or left with its saved
            // size.
            case 1:
                editorPane.add(
                    editor, 
                    new MultiSplitPane.Constraints(
                        MultiSplitPane.Position.TOP,
                        settings2.size));
                break;

            case 2:
                editorPane.add(
                    editor, 
                    new MultiSplitPane.Constraints(
                        MultiSplitPane.Position.RIGHT,
                        settings2.size));
                break;

            case 3:
                editorPane.add(
                    editor, 
                    new MultiSplitPane.Constraints(
                        MultiSplitPane.Position.BOTTOM,
                        settings2.size));
                break;

            case 4:
                editorPane.add(
                    editor, 
                    new MultiSplitPane.Constraints(
                        MultiSplitPane.Position.LEFT,
                        settings2.size));
                break;

            // Any other position is the center pane, size 1.0, and its editor becomes active; if
            // several are centered the last one wins, and with none the active index stays 0.
            default:
                docInfo.activeEditorIndex = activeEditorIndex - 1;
                editorPane.add(
                    editor, 
                    new MultiSplitPane.Constraints(
                        MultiSplitPane.Position.CENTER,
                        /*size=*/1.0));
                break;
            }
        }
        
        docInfo.editors = editors;

        // The already parsed settings are passed on and checked again there, which returns the
        // same object and pushes the style sheet info into it a second time.
        addOpenedDocumentInfo(docInfo, editorPane, openedDocSettings);
    }

    public int indexOfOpenedDocument(OpenedDocument openedDoc)
    {
        // Documents are compared by identity.
        int n = openedDocInfos.length;

        for (int i = 0; i < n; ++i) {
            OpenedDocInfo l = openedDocInfos[i];

            if (l.openedDoc == openedDoc) {
                return i;
            }
        }
        
        return -1;
    }

    protected OpenedDocSettings checkOpenedDocSettings(Object settings,
                                                       OpenedDocument openedDoc)
    {
        OpenedDocSettings openedDocSettings = null;

        // A string is parsed, an OpenedDocSettings is used as given, and any other type is
        // reported and ignored, giving null.
        if (settings != null) {
            if (settings instanceof String) {
                openedDocSettings = OpenedDocSettings.parse((String) settings, this);
            } else if (settings instanceof OpenedDocSettings) {
                openedDocSettings = (OpenedDocSettings) settings;
            } else {
                commandEnv.reportError(" ignoring opened document settings; do not support " + 
                                       settings.getClass().getName());
            }

            // The document's style sheet info is pushed into the view settings when there is at
            // least one entry.
            if (openedDocSettings != null && 
                openedDocSettings.viewSettings != null &&
                openedDoc != null) {
                StyleSheetInfo[] styleSheetInfo = openedDoc.getStyleSheetInfo();
                if (styleSheetInfo != null && styleSheetInfo.length > 0) {
                    openedDocSettings.viewSettings.initStyleSheetInfo(styleSheetInfo);
                }
            }
        }

        return openedDocSettings;
    }
    
    protected void addOpenedDocumentInfo(OpenedDocInfo docInfo,
                                         MultiSplitPane editorPane,
                                         Object settings)
    {
        TabPosition tabPosition = null;

        OpenedDocSettings openedDocSettings = checkOpenedDocSettings(settings,
                                                                     docInfo.openedDoc);

        if (openedDocSettings != null) {
            tabPosition = openedDocSettings.tabPosition;
        }

        // An out of range index means: append.
        int n = openedDocInfos.length;
        int index;
        boolean atStart;

        // With no tab position the document is appended at the start side.
        if (tabPosition != null) {
            index = tabPosition.index;
            // An index out of range, including exactly n, appends; for example 7 with 3 documents
            // appends.
            if (index < 0 || index > n) {
                index = n;
            }
            atStart = tabPosition.atStart;
        } else {
            index = n;
            atStart = true;
        }

        if (index < n) {
            openedDocInfos = 
                ArrayUtil.insert(openedDocInfos, index, docInfo);
            // Inserting at or before the active document shifts its index so it still points at
            // the same document: active 2 with an insert at 1 becomes 3.
            if (index <= activeOpenedDocIndex) {
                ++activeOpenedDocIndex;
            }
        } else {
            openedDocInfos =
                ArrayUtil.append(openedDocInfos, docInfo);
        }
        // The cached document array is dropped after every change to the list.
        allOpenedDocuments = null;

        // A tab is created only when an editor pane is given; a tab moved from another window
        // already exists, and changingTabs keeps the tab listeners from reacting to the insertion.
        if (editorPane != null) {
            changingTabs = true;

            OpenedDocTab tab = createOpenedDocumentTab(
                docInfo.openedDoc, editorPane, atStart);
            openedDocumentTabs.addTab(tab, index);

            changingTabs = false;
        }

        // The added document becomes active.
        setActiveOpenedDocument(docInfo.openedDoc);
    }

    protected MultiSplitPane createMultiEditorPane(final ViewPreferences viewPrefs)
    {
        MultiSplitPane editorPane = createEditorsPane();

        // Every resize of an editor pane is stored in the view preferences as that editor's new
        // size; each component of the pane must be an Editor.
        editorPane.addPaneResizedListener(new PaneResizedListener() {
                @Override public void paneResized(PaneResizedEvent e) 
                {
                    viewPrefs.setPaneSize((Editor) e.resizedComponent, 
                                          e.resizedConstraints.size);
                }
            });
            
        return editorPane;
    }

    protected MultiSplitPane createEditorsPane()
    {
        MultiSplitPane editorPane = new MultiSplitPane();

        editorPane.setSeparatorRelief(false);
        editorPane.setSeparatorHandle(true);

        return editorPane;
    }

    protected OpenedDocTab createOpenedDocumentTab(OpenedDocument openedDoc,
                                                   MultiSplitPane editorPane,
                                                   boolean atStart)
    {
        return new MovableOpenedDocTab(openedDoc, editorPane, atStart);
    }

    public boolean canOpenNewWindow()
    {
        // True once a frame has been set, which happens in initialize.
        return frameHost != null;
    }

    /**
     * Creates and initializes a new {@code App} having the same specs
     * as this one.
     */
    public App openNewWindow()
    {
        App app = null;

        try {
            // Needs a public constructor taking a Map on the concrete class, since getConstructor
            // finds only public ones; any failure returns null without a report.
            app = (App) getClass().getConstructor(Map.class).newInstance(getSpecs());
        } catch (Exception e) {
        }

        if (app != null) {
            // The new App is put in this App's list before it initializes, because its window
            // placement looks in that list for the previous App; the preferences are flushed into
            // the shared object first so the new window reads current values.
            AppList.addApp(this, app);
            flushPreferences();
            app.initialize();
        }

        return app;
    }

    //

    public Object getOpenedDocumentSettings(OpenedDocument openedDoc)
    {
        // Returns the tab position (null if the document is not opened) and a copy of the view
        // settings, so later changes to the live settings do not affect the returned object.
        TabPosition tabPosition = getTabPosition(openedDoc);
        ViewSettings viewSettings = getViewPreferences().getSettings(openedDoc).copy();
        
        return new OpenedDocSettings(tabPosition, viewSettings);
    }
    
    public TabPosition getTabPosition(OpenedDocument openedDoc)
    {
        int index = indexOfOpenedDocument(openedDoc);
        if (index < 0) {
            return null;
        }

        // Relies on tab indexes matching document indexes.
        Tab tab = openedDocumentTabs.getTab(index);
        return new TabPosition(index, tab.isAtStart());
    }

    /**
     * Does nothing when openedDoc is not opened, otherwise calls
     * {@link #removeOpenedDocument(int,boolean)}.
     */
    public void removeOpenedDocument(OpenedDocument openedDoc)
    {
        int index = indexOfOpenedDocument(openedDoc);
        if (index >= 0) {
            removeOpenedDocument(index, true);
        }
    }

    /**
     * Removes the opened document having the specified index and disposes
     * its editors.
     *
     * @param closeDocument if true, the {@link OpenedDocument} is also
     * closed and disposed.
     */
    public void removeOpenedDocument(int index, boolean closeDocument)
    {
        // Removing the last document goes through removeAllOpenedDocuments, which also clears the
        // tab pane.
        if (openedDocInfos.length == 1) {
            removeAllOpenedDocuments(closeDocument);
            return;
        }

        changingTabs = true;
        openedDocumentTabs.removeTab(index);
        changingTabs = false;

        // The entry is removed before the editors are disposed, so another document is already
        // active when they go.
        OpenedDocInfo openedDoc = removeOpenedDocumentInfo(index);

        Editor[] editors = openedDoc.editors;
        // Editors are disposed last-first, and the document is then closed with a success status
        // and disposed only when asked.
        for (int i = editors.length - 1; i >= 0; --i) {
            editors[i].dispose();
        }
        
        if (closeDocument) {
            openedDoc.openedDoc.closed(HookStatus.SUCCESS);
            openedDoc.openedDoc.dispose();
        }
    }

    protected OpenedDocInfo removeOpenedDocumentInfo(int index)
    {
        // Used both here and by the tab listener when a tab leaves the window.
        OpenedDocInfo openedDoc = openedDocInfos[index];
        int incr = 0;

        openedDocInfos = ArrayUtil.removeAt(openedDocInfos, index);
        allOpenedDocuments = null;

        // With no document left, the active index becomes -1 and the parts are told there is no
        // active editor.
        if (openedDocInfos.length == 0) {
            this.activeOpenedDocIndex = -1;
            updateActiveEditor();
        } else if (index == activeOpenedDocIndex) {
            // Activate the preceding document, if any.
            incr = activeOpenedDocIndex;
            if (incr > 0) {
                --incr;
            }
            setActiveOpenedDocument(openedDocInfos[incr].openedDoc);
        } else if (index < activeOpenedDocIndex) {
            --activeOpenedDocIndex;
        }

        return openedDoc;
    }

    public void removeAllOpenedDocuments()
    {
        removeAllOpenedDocuments(true);
    }

    protected void removeAllOpenedDocuments(boolean closeDocument)
    {
        if (openedDocInfos.length <= 0) {
            return;
        }

        // The state is cleared and the parts told there is no active editor before the tabs are
        // removed and the editors disposed.
        OpenedDocInfo[] openedDocs = openedDocInfos;
        openedDocInfos = new OpenedDocInfo[0];
        activeOpenedDocIndex = -1;
        allOpenedDocuments = null;
        updateActiveEditor();

        changingTabs = true;
        openedDocumentTabs.removeAllTabs();
        changingTabs = false;

        // Documents are disposed last-first, each with its editors last-first, and closed only
        // when asked.
        for (int i = openedDocs.length - 1; i >= 0; --i) {
            OpenedDocInfo openedDoc = openedDocs[i];

            Editor[] editors = openedDoc.editors;
            for (int j = editors.length - 1; j >= 0; --j) {
                editors[j].dispose();
            }
            
            if (closeDocument) {
                openedDoc.openedDoc.closed(HookStatus.SUCCESS);
                openedDoc.openedDoc.dispose();
            }
        }
    }

    public int getOpenedDocumentCount()
    {
        return openedDocInfos.length;
    }

    public OpenedDocument[] getOpenedDocuments()
    {
        // The cache is rebuilt after any change to the list; callers all receive the same array.
        if (allOpenedDocuments == null) {
            int n = openedDocInfos.length;
            allOpenedDocuments = new OpenedDocument[n];

            for (int i = 0; i < n; ++i) {
                allOpenedDocuments[i] = openedDocInfos[i].openedDoc;
            }
        }

        return allOpenedDocuments;
    }

    public OpenedDocument getOpenedDocument(URL docLocation)
    {
        // Matches locations with URL.equals; the first match is returned.
        for (OpenedDocInfo openedDoc : openedDocInfos) {
            if (openedDoc.openedDoc.getLocation().equals(docLocation)) {
                return openedDoc.openedDoc;
            }
        }
        return null;
    }

    public OpenedDocument getOpenedDocument(Document doc)
    {
        // Matches the document object by identity.
        for (OpenedDocument openedDoc : getOpenedDocuments()) {
            if (openedDoc.getDocument() == doc) {
                return openedDoc;
            }
        }
        return null;
    }

    /**
     * Does nothing when {@code openedDoc} is {@code null} or not opened.
     */
    public void setActiveOpenedDocument(OpenedDocument openedDoc)
    {
        if (openedDoc == null) {
            return;
        }

        int docIndex = indexOfOpenedDocument(openedDoc);
        if (docIndex < 0) {
            return;
        }

        // The document's remembered editor is reactivated, which also selects its tab.
        OpenedDocInfo docInfo = openedDocInfos[docIndex];
        Editor previousActive = docInfo.editors[docInfo.activeEditorIndex];
        
        setActiveEditor(previousActive);
    }

    public OpenedDocument getActiveOpenedDocument()
    {
        // Null when no editor is active.
        Editor editor = getActiveEditor();
        return (editor == null) ? null : editor.getOpenedDocument();
    }
    
    public Document getActiveDocument()
    {
        Editor editor = getActiveEditor();
        return (editor == null) ? null : editor.getDocument();
    }
    
    /**
     * Returns the configuration of the active opened document, if any.
     */
    public Configuration getActiveConfiguration()
    {
        OpenedDocument openedDoc = getActiveOpenedDocument();
        return (openedDoc == null) ? null : openedDoc.getConfiguration();
    }

    /**
     * Adds specified {@code editor} to the editors pane of its
     * {@link OpenedDocument} using the specified constraints.
     */
    public void addEditor(Editor editor, Object constraints)
    {
        // Requires the document to be opened and the editor not yet part of it.
        int[] indexes = indexOfEditor(editor);
        if (indexes[0] < 0 || indexes[1] >= 0) {
            return; // doc not exists | editor exists
        }

        OpenedDocTab tab = (OpenedDocTab) openedDocumentTabs.getTab(indexes[0]);
        MultiSplitPane editorsPane = tab.getEditorsPane();

        // A constraint the pane refuses with IllegalArgumentException leaves everything unchanged.
        try {
            editorsPane.add(editor,  constraints);
        } catch (IllegalArgumentException e) {
            return;
        }

        OpenedDocInfo docInfo = openedDocInfos[indexes[0]];
        // The editor is appended to the document's editors and made active.
        docInfo.editors = 
            ArrayUtil.append(docInfo.editors, editor);

        setActiveEditor(editor);
    }

    /**
     * @return <code>int[2]=> [docIndex, editorIndex]</code>, {@code -1} when
     * not found.
     */
    protected int[] indexOfEditor(Editor editor)
    {
        // Returns [docIndex, editorIndex]; a known document without this editor gives [docIndex,
        // -1].
        int[] indexes = { -1, -1 };

        OpenedDocument openedDoc = editor.getOpenedDocument();
        int docCount = openedDocInfos.length;

        for (int i = 0; i < docCount; ++i) {
            OpenedDocInfo docInfo = openedDocInfos[i];

            if (docInfo.openedDoc == openedDoc) {
                indexes[0] = i;

                Editor[] editors = docInfo.editors;
                int n = editors.length;

                for (int j = 0; j < n; ++j) {
                    if (editors[j] == editor) {
                        indexes[1] = j;
                        return indexes;
                    }
                }
            }
        }
        
        return indexes;
    }

    /**
     * Removes specified {@code editor} from the {@link OpenedDocument}
     * to which it belongs. When this {@code OpenedDocument} has
     * no other editor, it is removed.
     */
    public void removeEditor(Editor editor)
    {
        int[] indexes = indexOfEditor(editor);
        // An editor not found in any document is ignored.
        if (indexes[1] < 0) {
            return;
        }

        OpenedDocInfo docInfo = openedDocInfos[indexes[0]];
        // Removing the last editor removes and closes the whole document.
        if (docInfo.editors.length == 1) {
            removeOpenedDocument(indexes[0], true);
            return;
        }

        docInfo.editors = ArrayUtil.removeAt(docInfo.editors, indexes[1]);
        // The document's remembered editor becomes its first remaining one, and that editor is
        // activated when the removed one was active.
        docInfo.activeEditorIndex = 0;

        OpenedDocTab tab = (OpenedDocTab) openedDocumentTabs.getTab(indexes[0]);
        tab.getEditorsPane().remove(editor);

        if (editor == activeEditor) {
            setActiveEditor(docInfo.editors[0]);
        }

        editor.dispose();
    }

    public Editor createEditor()
    {
        // Each editor is a drag-and-drop editor bound to this App.
        return new DnDEditor(this);
    }

    public int getEditorCount()
    {
        int n = 0;
        
        // Counts the editors of every opened document.
        for (OpenedDocInfo openedDoc : openedDocInfos) {
            n += openedDoc.editors.length;
        }
        
        return n;
    }

    public Editor[] getEditors()
    {
        Editor[] editors = new Editor[getEditorCount()];
        
        int index = 0;
        
        // Concatenates the editors document by document, in tab order.
        for (OpenedDocInfo openedDoc : openedDocInfos) {
            System.arraycopy(
                openedDoc.editors, 0,
                editors, index, openedDoc.editors.length);
            index += openedDoc.editors.length;
        }
        
        return editors;
    }

    public int getEditorCount(OpenedDocument openedDoc)
    {
        return getEditors(openedDoc).length;
    }

    public Editor[] getEditors(OpenedDocument openedDoc)
    {
        // Returns the document's own array, or a new empty one when it is not opened; addEditor
        // and removeEditor replace that array rather than changing it.
        int n = indexOfOpenedDocument(openedDoc);
        if (n < 0) {
            return new Editor[0];
        } else {
            return openedDocInfos[n].editors;
        }
    }

    public Editor getLastActiveEditor(OpenedDocument openedDoc)
    {
        int docIndex = indexOfOpenedDocument(openedDoc);
        if (docIndex >= 0) {
            OpenedDocInfo docInfo = openedDocInfos[docIndex];
            // Null when the document is not opened.
            if (docInfo.activeEditorIndex >= 0) {
                return (docInfo.editors[docInfo.activeEditorIndex]);
            }
        }
        
        return null;
    }

    /**
     * Does nothing when {@code editor} is {@code null}, already active or
     * not part of an opened document.
     */
    public void setActiveEditor(final Editor editor) 
    {
        if (!changeActiveEditor(editor)) {
            return;
        }

        // The tab is selected while changingTabs is set, so the tab listener does not act on it.
        changingTabs = true;
        openedDocumentTabs.selectTab(activeOpenedDocIndex);
        changingTabs = false;

        // Focus is requested in a later EDT event, after the tab switch has been processed.
        SwingUtilities.invokeLater(
            new Runnable() {
                @Override public void run() 
                {
                    editor.getDocumentView().requestFocus();
                }
            }
        );
    }

    boolean changeActiveEditor(Editor editor)
    {
        // False for null, for the editor already active and for an editor of no opened document;
        // only a true result leads setActiveEditor to select the tab.
        if (editor == activeEditor || editor == null) {
            return false;
        }

        int[] indexes = indexOfEditor(editor);
        if (indexes[1] < 0) {
            return false;
        }

        activeOpenedDocIndex = indexes[0];
        OpenedDocInfo docInfo = openedDocInfos[activeOpenedDocIndex];

        docInfo.activeEditorIndex = indexes[1];
        updateActiveEditor();

        return true;
    }

    protected void updateActiveEditor()
    {
        // With no active document activeEditor becomes null; otherwise it is the document's
        // remembered editor.
        activeEditor = null;

        if (activeOpenedDocIndex >= 0) {
            OpenedDocInfo docInfo = openedDocInfos[activeOpenedDocIndex];

            Editor[] editors = docInfo.editors;
            int n = editors.length;
            int activeEditorIndex = docInfo.activeEditorIndex;

            activeEditor = editors[activeEditorIndex];

            // The view of the active editor is the master view.
            for (int i = 0; i < n; ++i) {
                DocumentView view = editors[i].getDocumentView();
                view.setMasterView(i == activeEditorIndex);
            }
        }

        // The parts and the window title are notified after every update.
        activeEditorChanged();
    }

    public Editor getActiveEditor() 
    {
        return activeEditor;
    }

    public DocumentView getActiveDocumentView()
    {
        Editor editor = getActiveEditor();
        return (editor == null) ? null : editor.getDocumentView();
    }

    public void activeEditorChanged() 
    {
        // Needs allParts, built by initParts.
        for (AppPart part : allParts) {
            part.activeEditorChanged();
        }

        updateTitle();
    }

    protected void updateTitle()
    {
        String displayTitle;

        Editor activeEditor = getActiveEditor();
        if (activeEditor == null) {
            displayTitle = getTitle();
        } else {
            OpenedDocument openedDoc = activeEditor.getOpenedDocument();
            // The title is the document label, with a localized suffix when it has unsaved
            // changes, for example "report.xml (modified)"; with no active editor it is the
            // application title.
            displayTitle = openedDoc.getLabel();

            if (openedDoc.isSaveNeeded()) {
                StringBuilder sb = new StringBuilder();

                sb.append(displayTitle);
                sb.append(" (");
                sb.append(Msg.msg("modified"));
                sb.append(")");

                displayTitle = sb.toString();
            }
        }

        showTitle(displayTitle);
    }

    /**
     * Returns {@link #getActiveEditor} if {@link Editor#isSourceView} is false.
     */
    public Editor getActiveXMLEditor()
    {
        Editor editor = getActiveEditor();
        // A source-view editor gives null, as does no active editor.
        return (editor == null || editor.isSourceView()) ? null : editor;
    }

    public DocumentView getActiveXMLDocumentView()
    {
        Editor editor = getActiveXMLEditor();
        return (editor == null) ? null : editor.getDocumentView();
    }

    //

    /**
     * Returns the {@link Binding}s built from
     * {@link #getDefaultBindingSpecs}.
     */
    public Binding[] getDefaultBindings()
    {
        return defaultBindings;
    }

    /**
     * Returns the factory {@link BindingSpec}s merged with those of the
     * {@code binding} user configuration.
     */
    public BindingSpec[] getDefaultBindingSpecs()
    {
        return defaultBindingSpecs;
    }

    public boolean isReservedKeyStroke(KeyStroke ks)
    {
        int keyCode = ks.getKeyCode();

        // Keystrokes without a key code, such as typed characters, are never reserved; others are
        // looked up as a single-input binding.
        if (keyCode == KeyEvent.VK_UNDEFINED) {
            return false;
        } else {
            Binding reservedBinding = new Binding(
                UserInput.get(keyCode, ks.getModifiers()), 
                null, null);

            return reservedUserInput.containsKey(reservedBinding);
        }
    }

    public boolean isMenuAccelerator(UserInput[] userInputs)
    {
        // True only when the input sequence is reserved by a menu item, not by a command binding.
        Binding reservedBinding = new Binding(userInputs, null, null);
        String wrappedCommand = reservedUserInput.get(reservedBinding);

        return (wrappedCommand == null) ? false :
            wrappedCommand.startsWith(MENU_ITEM_PREFIX);
    }

    /**
     * Returns the reserved user input: <code>Map=&lt;Binding, String&gt;</code>
     * where the value starts with {@link #COMMAND_PREFIX} or
     * {@link #MENU_ITEM_PREFIX}.
     */
    public Map<Binding, String> getReservedUserInput()
    {
        return reservedUserInput;
    }

    /**
     * Returns the accelerator of the specified action: the key binding of
     * the wrapped command if any, otherwise {@code ks} if not already
     * reserved. The returned accelerator is reserved.
     *
     * @param ks may be {@code null}.
     * @return the accelerator or {@code null}.
     */
    public KeyStroke getAccelerator(AppAction appAction, KeyStroke ks)
    {
        KeyStroke accelerator = null;
        
        // For a command wrapper, the single-key binding of the wrapped command becomes the
        // accelerator, its reservation is relabeled as this menu item, and ks is ignored.
        if (appAction instanceof CommandWrapper) {
            CommandWrapper cw = (CommandWrapper) appAction;
            String wrappedCommand = cw.getWrappedCommandName();
            if (wrappedCommand != null) {
                String wrappedCommandParameter = cw.getWrappedCommandParameter();
                KeyStroke highestKS = null;

                Binding b = getBinding(wrappedCommand, wrappedCommandParameter);
                if (b != null) {
                    highestKS = bindingToKeyStroke(b);
                }

                if (highestKS != null) {
                    accelerator = highestKS;
                    reservedUserInput.put(b, MENU_ITEM_PREFIX + appAction.getLabel());
                    ks = null;
                }
            }
        }

        // Otherwise ks is used only if nobody has reserved it yet, so when two actions ask for the
        // same key, the first one gets it and the second gets null.
        if (ks != null) {
            Binding b = keyStrokeToBinding(ks);
            if (b != null && !reservedUserInput.containsKey(b)) {
                accelerator = ks;
                reservedUserInput.put(b, MENU_ITEM_PREFIX + appAction.getLabel());
            }
        }
        
        return accelerator;
    }

    public Binding getBinding(EditAction editAction)
    {
        String command = editAction.getCommandName();
        String parameter = editAction.getParameter();
        
        return getBinding(command, parameter);
    }

    public Binding getBinding(String command, String parameter)
    {
        String key;

        // Builds the same key as reserveUserInput: "command" without a parameter, "command
        // parameter" with one.
        if (parameter == null) {
            key = command;
        } else {
            StringBuilder sb = new StringBuilder(command);
            sb.append(' ');
            sb.append(parameter);

            key = sb.toString();
        }

        return commandToUserInput.get(key);
    }
    
    public static final KeyStroke bindingToKeyStroke(Binding binding)
    {
        KeyStroke ks = null;
        UserInput[] userInputs = binding.getUserInputs();

        // Only bindings of a single input that has a key code give a keystroke; multi-key
        // sequences and mouse inputs give null.
        if (userInputs != null && userInputs.length == 1) {
            int keyCode = userInputs[0].getKeyCode();
            if (keyCode != KeyEvent.VK_UNDEFINED) {
                ks = KeyStroke.getKeyStroke(
                    keyCode, userInputs[0].getModifiers());
            }
        }

        return ks;
    }

    public static final Binding keyStrokeToBinding(KeyStroke ks)
    {
        int keyCode = ks.getKeyCode();
        // Null for keystrokes without a key code.
        if (keyCode == KeyEvent.VK_UNDEFINED) {
            return null;
        }

        Binding b = new Binding(UserInput.get(keyCode, ks.getModifiers()),
                                null, null);
        return b;
    }

    //

    public void setHelpId(Component component, String idValue)
    {
        JHelp.setHelpTopicId(component, idValue);
    }

    public void waitCursor(boolean enabled)
    {
        // Sets or clears the wait cursor on the main frame.
        DialogUtil.waitCursor(frameHost, enabled);
    }

    // Displayable title /////////////////////////////////////////////////////

    public void setTitle(String str)
    {
        this.title = str;
    }

    public String getTitle()
    {
        // Without a title set, the product's full name is used.
        return (title != null) ? title : Edition.getProductFullName();
    }

    // Icon //////////////////////////////////////////////////////////////////

    public void setIcon(Image icon)
    {
        this.icon = icon;
    }

    /**
     * Returns the icon set using {@link #setIcon(Image)}, otherwise the
     * {@link #getDefaultIcon default icon}.
     */
    public Image getIcon()
    {
        return (icon != null) ? icon : getDefaultIcon();
    }

    protected Image getDefaultIcon()
    {
        // Loaded once and then reused.
        if (defaultIcon == null) {
            defaultIcon = ImageResource.get(App.class, "appIcon.png"); 
        } 
        return defaultIcon;
    }

    // GUI ///////////////////////////////////////////////////////////////////

    protected void showTitle(String title)
    {
        // Changes only the frame title; the title field is left alone.
        frameHost.setTitle(title);
    }

    @Override
    public void showStatus(String message)
    {
        this.showStatus(message, true);
    }
    
    /**
     * @param autoHide if true, the message is erased after 10 seconds.
     */
    @Override
    public void showStatus(final String message, boolean autoHide)
    {
        // A pending erase timer is cancelled first, so an earlier message's timer cannot erase
        // this one.
        if (statusTimeout != null) {
            statusTimeout.stop();
            statusTimeout = null;
        }

        doShowStatus(message);
        
        // A null or empty message clears the status bar without logging or starting a timer.
        if (message != null && message.length() > 0) {
            getStatusLog().info(message);

            if (autoHide) {
                // The one-shot timer fires on the EDT after 10,000 ms and clears the status bar.
                statusTimeout = new Timer(10 * 1000, // 10 seconds
                    new ActionListener() {
                        @Override public void actionPerformed(ActionEvent evt) 
                        {
                            doShowStatus(null);
                        }
                    });
                statusTimeout.setRepeats(false);
                statusTimeout.start();
            }
        }
    }

    protected void doShowStatus(String message)
    {
        // getStatusWindow returns null here, so the status part found by initParts is used; a null
        // message is shown as an empty string, and with no status window the text only reaches the
        // log.
        ShowStatus.StatusWindow sw = getStatusWindow();
        if (sw == null) {
            sw = statusWindow;
        }
            
        if (sw != null) {
            sw.showStatus(message == null ? "" : message);
        }
    }

    protected ShowStatus.StatusWindow getStatusWindow()
    {
        return null;
    }

    public void showInfo(String message)
    {
        // showStatus logs non-empty text at info level, and the text is also logged at the level
        // named by each of these methods.
        showStatus(message);
        getStatusLog().info(message);
    }

    public void showWarning(String message)
    {
        showStatus(message);
        getStatusLog().warning(message);
    }

    public void showError(String message)
    {
        showStatus(message);
        getStatusLog().error(message);
    }

    public void reportError(String message) 
    {
        // Goes through the console, which prints to standard error and writes to the console log.
        getCommandEnv().getConsole().showMessage(message, Console.MessageType.ERROR);
    }

    public void namespacePrefixesChanged(OpenedDocument changedOpenedDoc)
    {
        // A change in a document other than the active one reaches only AppPart2 parts, with the
        // document; a change in the active one reaches every part without an argument.
        if (changedOpenedDoc != getActiveOpenedDocument()) {
            for (AppPart p : allParts) {
                if (p instanceof AppPart2) {
                    ((AppPart2) p).namespacePrefixesChanged(changedOpenedDoc);
                }
            }
        } else {
            for (AppPart p : allParts) {
                p.namespacePrefixesChanged();
            }
        }

        // Refresh all affected document views.
        for (Editor editor : getEditors()) {
            if (editor.getOpenedDocument() == changedOpenedDoc) {
                DocumentView documentView = editor.getDocumentView();
                if (editor.getStyleSheetInfo() == null) {
                    documentView.refresh();
                } else {
                    documentView.rebuildView(documentView.getDocument().getRootElement());
                }
            }
        }
    }

    public void saveStateChanged(OpenedDocument changedOpenedDoc,
                                 boolean wasSaveNeeded, boolean isSaved)
    {
        // Tabs are laid out and repainted for every document, since their labels show the save
        // state.
        if (openedDocumentTabs != null) {
            openedDocumentTabs.doLayout();
            openedDocumentTabs.repaintAllTabs();
        }
        
        // Parts are notified in the same way as for namespace changes, and the title changes only
        // for the active document.
        if (changedOpenedDoc != getActiveOpenedDocument()) {
            for (AppPart p : allParts) {
                if (p instanceof AppPart2) {
                    ((AppPart2) p).saveStateChanged(changedOpenedDoc);
                }
            }
        } else {
            for (AppPart p : allParts) {
                p.saveStateChanged();
            }

            updateTitle();
        }

        // The inclusion update runs only when the document did not need saving before and is now
        // saved.
        if (!wasSaveNeeded && isSaved) {
            updateInclusions(changedOpenedDoc);
        }
    }

    /**
     * Updates later the inclusions of the specified document, unless
     * preference {@code updateInclusionsOnSave} is false.
     */
    protected void updateInclusions(OpenedDocument openedDoc)
    {
        // The updatesInclusionsOnSave preference is true by default; the updater is posted to the
        // EDT only when add returns 1.
        if (preferences.getBoolean("updateInclusionsOnSave", true)) {
            if (inclusionUpdater.add(openedDoc) == 1) {
                SwingUtilities.invokeLater(inclusionUpdater);
            }
        }
    }
    public void validityStateChanged(OpenedDocument updatedOpenedDoc)
    {
        // Validity changes reach AppPart2 parts for a document that is not active, and all parts
        // for the active one.
        if (updatedOpenedDoc != getActiveOpenedDocument()) {
            for (AppPart p : allParts) {
                if (p instanceof AppPart2) {
                    ((AppPart2) p).validityStateChanged(updatedOpenedDoc);
                }
            }
        } else {
            for (AppPart p : allParts) {
                p.validityStateChanged();
            }
        }
    }

    public void undoStateChanged(OpenedDocument undoingOpenedDoc)
    {
        // Undo changes are passed on by the same rule.
        if (undoingOpenedDoc != getActiveOpenedDocument()) {
            for (AppPart p : allParts) {
                if (p instanceof AppPart2) {
                    ((AppPart2) p).undoStateChanged(undoingOpenedDoc);
                }
            }
        } else {
            for (AppPart p : allParts) {
                p.undoStateChanged();
            }
        }
    }

    public void editingContextChanged(OpenedDocument updatedOpenedDoc,
                                      ContextChangeEvent.Reason reason)
    {
        // The reason is recorded even for documents that are not active; for the active one only
        // the editing-context-sensitive parts are notified, in the order set by initParts.
        lastContextChangeReason = reason;

        if (updatedOpenedDoc != getActiveOpenedDocument()) {
            for (AppPart p : allParts) {
                if (p instanceof AppPart2) {
                    ((AppPart2) p).editingContextChanged(updatedOpenedDoc);
                }
            }
        } else {
            for (AppPart p : editingContextSensitiveParts) {
                p.editingContextChanged();
            }
        }
    }

    public ContextChangeEvent.Reason getLastContextChangeReason()
    {
        return this.lastContextChangeReason;
    }

    public void readOnlyStateChanged(OpenedDocument setTo)
    {
        if (openedDocumentTabs != null) {
            // After repainting the tabs, the active view stops editing its element, even if
            // another document changed, and the change is passed on as a marks change.
            openedDocumentTabs.repaint();
        }
        
        DocumentView dv = getActiveDocumentView();
        if (dv != null) {
            dv.getElementEditor().setEditedElement(null);
        }
        
        editingContextChanged(setTo, ContextChangeEvent.Reason.MARKS_CHANGED);
    }

    public File getSchemaCacheDirectory()
    {
        // Lives under the preferences directory, where doInitPreferencesDir creates cache/schema.
        return getUserPreferencesFile("cache", "schema");
    }

    public boolean storeCustomizedConfiguration(Configuration config)
    {
        boolean ok = false;
        
        // Only a CustomizableConfig, which is what doLoadConfiguration produces, can be saved;
        // anything else gives false.
        if (config != null && config instanceof CustomizableConfig) {
            ok = ((CustomizableConfig) config).saveCustomization(this);
        }
        
        return ok;
    }

    //

    public void dispose()
    {
        // DISPOSED is set first, so a nested or repeated call returns at once.
        if (state == State.DISPOSED) {
            return;
        }
        
        state = State.DISPOSED;
        stopSingleInstanceSupport();
        // The reopen state must be written before the documents are removed, because it reads them
        // and their tabs; the preferences are saved after that and the parts detached last.
        flushAutoReopenState();
        
        removeAllOpenedDocuments();
        savePreferences();

        detachParts();
    }

    /**
     * Stops the single instance service when the last {@code App} is
     * removed.
     */
    protected void stopSingleInstanceSupport()
    {
        // The service is stopped once the list has no App left, or no list exists.
        AppList.removeApp(this);
        
        List<?> l = AppList.getAppList(this);
        if (l == null || l.size() == 0) {
            singleInstanceSupport.stopService();
        }
    }

    /**
     * Stores in preference {@code autoReopenState} the location, read-only
     * state, tab position and view settings of each opened document
     * ("---" separated; the location of the active document is prefixed
     * with "*"), if preference {@code autoReopenDocuments} is true.
     */
    protected void flushAutoReopenState()
    {
        StringBuilder openSettings = null;

        // Nothing is recorded unless autoReopenDocuments is true; with no document open the
        // preference is removed.
        if (preferences.getBoolean("autoReopenDocuments", false)) {
            if (getOpenedDocumentCount() > 0) {
                openSettings = new StringBuilder();

                boolean first = true;
                OpenedDocument activeOpenedDoc = getActiveOpenedDocument();

                for (OpenedDocument openedDoc : getOpenedDocuments()) {
                    if (first) {
                        first = false;
                    } else {
                        openSettings.append('\n');
                    }

                    // Each block is the location (with "*" for the active document), readOnly or
                    // readWrite, a tab position, the view settings and a closing "---", which is
                    // the format autoReopenDocuments parses.
                    String urlString = openedDoc.getLocation().toExternalForm();
                    if (openedDoc == activeOpenedDoc) {
                        urlString = "*" + urlString;
                    }
                    openSettings.append(urlString);
                    openSettings.append('\n');

                    openSettings.append(openedDoc.isReadOnly() ? "readOnly\n" : "readWrite\n");

                    openSettings.append("tabPosition\n");
                    TabPosition tabPosition = getTabPosition(openedDoc);
                    // The index is set to -1, which addOpenedDocumentInfo treats as out of range,
                    // so reopened documents are appended in order while each keeps its side;
                    // getTabPosition returns a new object each time, so nothing else changes.
                    tabPosition.index = -1;
                    openSettings.append(tabPosition.toString());
                    openSettings.append('\n');

                    openSettings.append("viewSettings\n");
                    ViewSettings viewSettings = getViewPreferences().getSettings(openedDoc);
                    openSettings.append(viewSettings.toString());
                    openSettings.append('\n');

                    openSettings.append("---");
                }
            }
        }

        if (openSettings == null || openSettings.length() == 0) {
            preferences.remove("autoReopenState");
        } else {
            preferences.putString("autoReopenState", openSettings.toString());
        }
    }

    public void savePreferences()
    {
        // Copies all state into the shared preferences, then writes them to storage.
        flushPreferences();
        writePreferences();
    }

    public void flushPreferences()
    {
        // Writes the running version, which setPreferences compares at the next start to detect an
        // upgrade, plus window, layout, saved passwords, view and part preferences; nothing
        // reaches storage until writePreferences, and guiLayout and allParts must exist.
        FeatureList.flushUnselectedFeatures(preferences);

        preferences.putString("xxeVersion", Edition.getVersionString());

        flushWindowPreferences(frameHost);
        guiLayout.saveLayoutPreferences(preferences);
        
        AuthenticatorModuleImpl authn = getInteractiveAuthenticator();
        if (authn != null) {
            preferences.putString("passwords", authn.getPasswords());
        }

        viewPreferences.flushPreferences(this);
        
        for (AppPart part : allParts) {
            part.flushPreferences();
        }
    }

    protected void flushWindowPreferences(JFrame frame) 
    {
        String maximized = "no";
        
        // MAXIMIZED_BOTH is both bits, so it is written as "both"; one bit gives "horizontal" or
        // "vertical", which applyWindowPreferences reads back.
        int state = frame.getExtendedState();
        
        if ((state & JFrame.MAXIMIZED_HORIZ) != 0) {
            if ((state & JFrame.MAXIMIZED_VERT) != 0) {
                maximized = "both";
            } else {
                maximized = "horizontal";
            }
        } else if ((state & JFrame.MAXIMIZED_VERT) != 0) {
            maximized = "vertical";
        }

        preferences.putString("maximized", maximized);
    }

    public void writePreferences()
    {
        storePreferences(preferences);
    }
}
