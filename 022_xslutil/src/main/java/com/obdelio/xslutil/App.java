/*
 * Runs an XSL conversion utility in one of two modes: a one-shot command-line tool when run()
 * receives arguments, or a Swing window when it receives none. Both modes share the same
 * initialization. First the user preferences directory and the Preferences are set up
 * (initialize1). Then FO processor plugins, XML catalogs and the stock and user conversion sets
 * are loaded (initialize2), with each problem added to an error list rather than thrown. The
 * command-line mode runs one ConvertTask synchronously and exits with its status, while the window
 * mode starts each ConvertTask on its own thread and acts as its ProgressMonitor. That monitor
 * pushes UI updates onto the event dispatch thread and returns false to the task once Cancel is
 * pressed.
 */
package com.obdelio.xslutil;

import com.obdelio.foprocessor.FOProcessor;
import com.obdelio.foprocessor.FOProcessors;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.guiutil.PreferencesChangeEvent;
import com.obdelio.guiutil.PreferencesChangeListener;
import com.obdelio.guiutil.PreferencesEditor;
import com.obdelio.guiutil.PreferencesEditorDialog;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.helperapps.HelperApplicationsOptions;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Segment;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.xml.sax.SAXParseException;

public final class App
    implements ItemListener, ActionListener, ProgressMonitor
{
    private URL[] xmlCatalogURLs;
    private File[] specificationFiles;
    private String[] foProcessorPluginClassNames;
    private File installDirectory;
    /**
     * May be null from the start, or set to null in initUserDir when the directory cannot be
     * created; null means no preferences file, no user conversion file and no saving of
     * conversions on quit.
     */
    private File userPreferencesDirectory;
    private String[] commandLineArguments;
    private String[] startErrors;

    private Preferences preferences;
    /**
     * Conversions exactly as read from the specification files, kept apart from the merged set so
     * quit() and restoreStockConversions can pass them along.
     */
    private ConversionSet stockConversions;
    /**
     * Stock conversions merged with the user's own; exec() looks names up here, initUI fills the
     * combo from it and quit() saves it.
     */
    private ConversionSet editedConversions;
    private String appTitle;

    private JFrame frame;
    private HelpBroker helpBroker;
    private JTextField inputField;
    private JButton chooseInputButton;
    private ConversionCombo conversionCombo;
    private JButton addConversionButton;
    private JButton editConversionButton;
    private JButton removeConversionButton;
    private JTextField outputField;
    private JButton chooseOutputButton;
    /**
     * Text styles indexed by Console.MessageType ordinal; consecutive messages alternate between
     * the even and the odd set, so adjacent lines get two shades of the same background.
     */
    private SimpleAttributeSet[] evenStyles;
    private SimpleAttributeSet[] oddStyles;
    private JTextPane console;
    private JProgressBar progressBar;
    /**
     * Label and icon pairs that enableUI swaps onto convertButton, so the same button starts a
     * conversion and, while one runs, cancels it.
     */
    private String convertText;
    private ImageIcon convertIcon;
    private String cancelText;
    private ImageIcon cancelIcon;
    private JButton convertButton;
    private JButton editPrefsButton;
    private JButton quitButton;
    private ConversionEditor conversionEditor;
    /**
     * Preference sheets supplied by FO processor plugins, gathered only in windowed mode and
     * handed to the preferences editor when it is first built, after which the list is set to
     * null.
     */
    private ArrayList<PreferencesSheet> foProcessorPrefSheets;
    private PreferencesEditorDialog preferencesEditor;
    /**
     * Last choices made in the file dialogs, used as the dialog's starting point when the matching
     * text field is empty; the output directory and the output file are remembered separately.
     */
    private File lastInputFile;
    private File lastOutputFile;
    private File lastOutputDir;
    /**
     * Upper bound on messages kept in the console; appendMessage drops the oldest ones once it is
     * reached.
     */
    private static final int MESSAGE_MAX_COUNT = 1000;
    /**
     * Step total announced by the running task through stepCount(); zero or negative means
     * progress is indeterminate and step() leaves the bar alone.
     */
    private int stepCount;
    /**
     * messageCount tracks the messages currently in the console and shrinks when old ones are
     * trimmed; totalMessageCount only grows until clearMessages and picks the even or odd stripe.
     */
    private int messageCount;
    private int totalMessageCount;
    /**
     * Both are non-null exactly while a windowed conversion runs; convert() uses convertThread to
     * tell a start request from a cancel request, and quit() refuses to exit while it is set.
     */
    private ConvertTask convertTask;
    private Thread convertThread;
    /**
     * Set by a Cancel click and seen by the task as a false return from message, stepCount and
     * step; reset when a conversion begins or ends.
     */
    private boolean canceled;

    /**
     * Reads startup settings from the map by key; run() reads the lengths of startErrors and
     * commandLineArguments, so those two entries must be arrays, possibly empty, rather than
     * absent.
     */
    public App(Map<String,Object> parameters)
    {
        xmlCatalogURLs = (URL[]) parameters.get("xmlCatalogURLs");
        specificationFiles = (File[]) parameters.get("specificationFiles");
        foProcessorPluginClassNames = (String[])
            parameters.get("foProcessorPluginClassNames");

        installDirectory = (File) parameters.get("installDirectory");
        userPreferencesDirectory = 
            (File) parameters.get("userPreferencesDirectory");

        commandLineArguments = (String[]) parameters.get("commandLineArguments");

        startErrors = (String[]) parameters.get("startErrors");
    }

    /**
     * Any command-line argument selects the headless one-shot conversion; none selects the window.
     * Start errors are copied into a mutable list because initialization appends its own problems
     * to the same list.
     */
    public void run()
    {
        ArrayList<String> errorList = new ArrayList<String>();
        for (int i = 0; i < startErrors.length; ++i)
            errorList.add(startErrors[i]);

        if (commandLineArguments.length > 0)
            exec(commandLineArguments, errorList);
        else
            start(errorList);
    }

    /**
     * Headless conversion taking exactly a conversion name, an input file and an output path.
     * usage() exits the JVM, so each failed check ends the run with status 1 instead of falling
     * through to the next step.
     */
    private void exec(String[] arguments, List<String> errorList)
    {
        if (arguments.length != 3)
            usage(null);

        String conversionName = arguments[0];
        File inputFile = new File(arguments[1]);
        if (!inputFile.isFile())
            usage(Msg.msg("notAFile", inputFile));

        URL inputURL = FileUtil.fileToURL(inputFile);
        // The output argument may contain variables expanded from the input URL, letting one
        // pattern name the output after the input; only the input URL is supplied, the other four
        // values are null.
        String outputName = ConvertTask.substituteVars(
            arguments[2], inputURL, null, null, null, null);
        File outputFile = new File(outputName);

        // Time to actually do something.

        initialize(errorList);

        // Initialization problems are reported on standard error but are not fatal: the conversion
        // is still attempted with whatever plugins and conversions did load.
        int errorCount = errorList.size();
        if (errorCount > 0)
        {
            System.err.println(Msg.msg("initializationErrors"));
            for (int i = 0; i < errorCount; ++i)
            {
                System.err.print("- ");
                System.err.println(errorList.get(i));
            }
            System.err.println();
        }

        // The name is looked up in the merged set, so a user conversion sharing a stock
        // conversion's name is the one run; an unknown name prints every available name and exits.
        Conversion conversion = editedConversions.get(conversionName);
        if (conversion == null)
        {
            usage(Msg.msg("noSuchConversion", conversionName,
                    StringUtil.join('\n', editedConversions.getNames())));
        }

        boolean cacheStyleSheet = preferences.getBoolean("cacheStyleSheet", true);

        // Runs on the calling thread with a SimpleProgressMonitor instead of this App, because no
        // window exists; the task's status becomes the process exit code.
        ConvertTask task = new ConvertTask(conversion, cacheStyleSheet,
        	inputURL, outputFile, new SimpleProgressMonitor());

        task.run();
        System.exit(task.getStatus().toExitCode());
    }

    /**
     * Prints the optional specific message, then the generic usage text, and terminates with exit
     * status 1, so callers never continue past it.
     */
    private static void usage(String message)
    {
        if (message != null)
            System.err.println(message);

        System.err.println(Msg.msg("usage"));

        System.exit(1);
    }

    /**
     * Full initialization for the command-line mode; the windowed mode calls the two halves
     * separately so the window can appear between them.
     */
    private void initialize(List<String> errorList)
    {
        initialize1();
        initialize2(errorList);
    }

    /**
     * The preferences directory must be prepared before loadPreferences builds a file path inside
     * it.
     */
    private void initialize1()
    {
        initUserDir();
        preferences = loadPreferences();
    }

    /**
     * Registers the directory with SystemUtil and makes sure it and its subdirectories exist. If
     * the path exists but is not a directory, for example a plain file, it is deleted and
     * recreated. If creation fails, the field becomes null, so loadPreferences then uses no file,
     * user conversions are skipped and nothing is saved.
     */
    protected void initUserDir()
    {
        if (userPreferencesDirectory == null)
            return;

        SystemUtil.setUserPreferencesDir(userPreferencesDirectory);

        if (!userPreferencesDirectory.isDirectory())
        {
            // Create or re-create the directory.

            FileUtil.doDeleteFileOrDir(userPreferencesDirectory);
            if (!userPreferencesDirectory.mkdirs())
            {
                userPreferencesDirectory = null;
                return;
            }
        }

        // Subdirectories.

        String[] subdirs = {
            "addon",
        };

        for (int i = 0; i < subdirs.length; ++i)
        {
            // Each subdirectory gets the same treatment as its parent: anything at that path that
            // is not a directory is deleted and replaced with an empty directory.
            File subdir = new File(userPreferencesDirectory, subdirs[i]);
            if (!subdir.isDirectory())
            {
                // Create or re-create the subdirectory.

                FileUtil.doDeleteFileOrDir(subdir);
                subdir.mkdir();
            }
        }
    }

    /**
     * Never null.
     */
    private Preferences loadPreferences()
    {
        // Without a preferences directory the Preferences object is built with a null file.
        File preferencesFile = null;
        if (userPreferencesDirectory != null)
        {
            preferencesFile = new File(userPreferencesDirectory,
                "xslutil.properties");
        }

        Preferences prefs = new Preferences(preferencesFile,
            Product.getLongName());

        // Helper application settings are read out of the preferences at once; flushPreferences
        // writes them back before saving or editing.
        HelperApplications.loadFromPreferences(prefs);
        return prefs;
    }

    /**
     * Second half of initialization; plugins are registered before conversions are loaded, and
     * every failure is appended to errorList rather than thrown.
     */
    private void initialize2(List<String> errorList)
    {
        registerFOProcessorPlugins(errorList);
        initXMLCatalogs();
        loadConversions(errorList);
    }

    /**
     * Instantiates each plugin class by name through its no-argument constructor, registers it
     * with FOProcessors and gives it the shared preferences. Catching Throwable turns a missing
     * class, a failing constructor or a class that is not an FOProcessor into one error entry, and
     * the loop moves on to the next name.
     */
    private void registerFOProcessorPlugins(List<String> errorList)
    {
        for (int i = 0; i < foProcessorPluginClassNames.length; ++i)
        {
            String className = foProcessorPluginClassNames[i];
            showInitMessage(Msg.msg("registeringFOProcessor", className));

            try
            {
                FOProcessor foProcessor = (FOProcessor)
                    Class.forName(className).newInstance();

                FOProcessors.register(foProcessor);
                foProcessor.setPreferences(preferences);

                // frame is non-null only in windowed mode, where createUI runs before initialize2;
                // on the command line no preference sheets are collected.
                if (frame != null)
                {
                    PreferencesSheet foProcessorSheet = 
                        foProcessor.getPreferencesSheet();
                    
                    if (foProcessorSheet != null)
                    {
                        if (foProcessorPrefSheets == null) 
                            foProcessorPrefSheets = new ArrayList<PreferencesSheet>();

                        foProcessorPrefSheets.add(foProcessorSheet);
                    }
                }
            }
            catch (Throwable t)
            {
                errorList.add(Msg.msg("cannotCreateFOProcessorPlugin", className,
                        ThrowableUtil.reason(t)));
            }
        }
    }

    private void showInitMessage(String message)
    {
        // There is no console when running from the command line.

        if (console != null) 
            appendMessage(message, Console.MessageType.INFO);
    }

    /**
     * An empty URL array leaves XMLCatalogs untouched instead of setting an empty catalog list.
     */
    private void initXMLCatalogs()
    {
        if (xmlCatalogURLs.length > 0)
            XMLCatalogs.set(xmlCatalogURLs);
    }

    /**
     * Stock conversions come from the specification files and user ones from the preferences
     * directory; the merge becomes editedConversions, while stockConversions stays as loaded.
     */
    private void loadConversions(List<String> errorList)
    {
        stockConversions = new ConversionSet();
        loadStockConversions(stockConversions, errorList);
        ConversionSet userConversions = new ConversionSet();
        loadUserConversions(userConversions, errorList);
        editedConversions = ConversionSet.mergeUserConversions(userConversions,
            stockConversions);
    }

    private void loadStockConversions(ConversionSet conversionSet,
        List<String> errorList)
    {
        ConversionLoader loader = new ConversionLoader();
        
        // Reverse order: merging the conversion definitions contained
        // in the specification files implies redefinitions of conversions; in
        // such case, we want the first specification file to take
        // precedence.

        for (int i = specificationFiles.length-1; i >= 0; --i)
        {
            File file = specificationFiles[i];
            showInitMessage(Msg.msg("loadingConversions", file));

            try
            {
                // A file that fails to load is reported and skipped, and the other files'
                // definitions stay in the set. Example with files A and B: B is loaded first, then
                // A, so a conversion defined in both ends up with A's definition.
                loader.load(file, 0, conversionSet);
            }
            catch (Exception ex)
            {
                addLoadConversionError(errorList, file, ex);
            }
        }
    }

    /**
     * Reads the user's conversion file only when the preferences directory exists and the file is
     * present; a missing file is the normal first-run case and is not an error.
     */
    private void loadUserConversions(ConversionSet conversionSet,
        List<String> errorList)
    {
        if (userPreferencesDirectory != null)
        {
            File file = new File(userPreferencesDirectory, "xslutil.conversions");
            if (file.isFile())
            {
                ConversionLoader loader = new ConversionLoader();
                showInitMessage(Msg.msg("loadingConversions", file));

                try
                {
                    loader.load(file, 0, conversionSet);
                }
                catch (Exception ex)
                {
                    addLoadConversionError(errorList, file, ex);
                }
            }
        }
    }

    /**
     * SAX parse errors are formatted by ConversionLoader so the message can carry the parse
     * location; any other failure uses the generic reason text.
     */
    private static void addLoadConversionError(List<String> errorList,
        File specificationFile, Throwable t)
    {
        String message;
        if (t instanceof SAXParseException)
            message = ConversionLoader.format((SAXParseException) t); 
        else 
            message = ThrowableUtil.reason(t);

        errorList.add(Msg.msg("cannotLoadConversion", specificationFile, message));
    }

    /**
     * Windowed startup. Preferences load before the window is built because showUI reads the saved
     * window position. The slower plugin and conversion loading waits on a one-shot 250 ms Timer,
     * whose action runs on the event dispatch thread after the window is shown, so its progress
     * messages appear in the console.
     */
    private void start(final List<String> errorList)
    {
        initialize1();
        createUI();
        showUI();

        // App remains responsive to user events while the remaining of
        // initialization is performed.

        Timer timer = new Timer(250,
                new ActionListener() {
                    public void actionPerformed(ActionEvent event)
                    {
                        // Must run before initUI, which fills the conversion combo from the
                        // editedConversions built here.
                        initialize2(errorList);
                        addPlatformDependentSupport();

                        showInitMessage(Msg.msg("initializationCompleted",
                                getAppTitle()));

                        // All initialization errors, including those passed in at startup, become
                        // one multi-line ERROR message; appendMessage's no-break-space terminator
                        // keeps the inner line breaks from being taken as message ends.
                        int errorCount = errorList.size();
                        if (errorCount > 0)
                        {
                            StringBuilder buf = new StringBuilder();
                            buf.append(Msg.msg("initializationErrors"));
                            buf.append('\n');
                            for (int i = 0; i < errorCount; ++i)
                            {
                                buf.append("- ");
                                buf.append(errorList.get(i));
                                buf.append('\n');
                            }
                            appendMessage(buf.toString(), 
                                Console.MessageType.ERROR);
                        }

                        initUI();
                    }
                });
        // Without this the Timer would run the whole initialization again every 250 ms.
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Computed once and cached. A non-default preferences directory is appended in brackets: a
     * directory /tmp/p gives the long product name followed by " [/tmp/p]", so windows using
     * different profiles can be told apart.
     */
    private String getAppTitle()
    {
        if (appTitle == null)
        {
            if (userPreferencesDirectory != null && 
                !userPreferencesDirectory.equals(SystemUtil.defaultUserPreferencesDir()))
            {
                StringBuilder buf = new StringBuilder(Product.getLongName());
                buf.append(" [");
                buf.append(userPreferencesDirectory.getPath());
                buf.append(']');
                appTitle = buf.toString();
            }
            else
            {
                appTitle = Product.getLongName();
            }
        }

        return appTitle;
    }

    /**
     * Builds the main window as one column of grid-bag rows: input, conversion, output, progress
     * with Convert, the console and a separator, followed by a bottom row of three buttons. The
     * console row is the only one that takes extra height. Closing the window is routed to quit(),
     * so it gets the same guard and saving as the Quit button.
     */
    private void createUI()
    {
        initLookAndFeel();

        frame = new JFrame(getAppTitle());
        frame.setIconImage(ImageResource.get(App.class, "app.png"));
        // With DO_NOTHING_ON_CLOSE, quit() can refuse to close while a conversion runs.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(
                new WindowAdapter() {
                    public void windowClosing(WindowEvent e)
                    {
                        quit();
                    }
                });
        
        initHelp();
        
        JPanel content = (JPanel) frame.getContentPane();
        content.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        // A gridwidth of 3 makes each full-width row span the three columns used by the bottom
        // button row.
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;

        JPanel inputPane = createInputPane();
        gbc.gridx = 0; gbc.gridy = 0;
        content.add(inputPane, gbc);
        
        JPanel conversionPane = createConversionPane();
        ++gbc.gridy;
        content.add(conversionPane, gbc);
        
        JPanel outputPane = createOutputPane();
        ++gbc.gridy;
        content.add(outputPane, gbc);

        JPanel convertPane = createConvertPane();
        ++gbc.gridy;
        gbc.insets.top = 20;
        content.add(convertPane, gbc);
        
        console = createConsole(15, 80);
        JScrollPane consolePane = createConsolePane(console, 15, 80);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1.0;
        ++gbc.gridy;
        gbc.insets.top = 2;
        content.add(consolePane, gbc);
        
        JSeparator separator = new JSeparator();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weighty = 0.0;
        ++gbc.gridy;
        gbc.insets.top = 5;
        gbc.insets.left = 0;
        gbc.insets.right = 0;
        content.add(separator, gbc);
        
        String s = Msg.msg("editPreferences");
        editPrefsButton = new JButton(DialogUtil.buttonLabel(s),
                                      new ImageIcon(App.class.getResource("preferences.png")));
        DialogUtil.setMnemonic(editPrefsButton, s);
        editPrefsButton.addActionListener(this);
        editPrefsButton.setActionCommand("editPreferences");
        ++gbc.gridy;
        // The bottom row switches to one cell per button: Preferences on the left, Help centered
        // in the column that takes spare width, Quit on the right.
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.insets.bottom = 5;
        content.add(editPrefsButton, gbc);
        
        JButton helpButton = new JButton(
                new ImageIcon(App.class.getResource("help.png")));
        DialogUtil.setHelpText(helpButton);
        DialogUtil.setHelpButton(helpButton, "converting");
        ++gbc.gridx;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.weightx = 1.0;
        content.add(helpButton, gbc);
        
        s = Msg.msg("quit");
        quitButton = new JButton(DialogUtil.buttonLabel(s),
                                 new ImageIcon(App.class.getResource("quit.png")));
        DialogUtil.setMnemonic(quitButton, s);
        quitButton.addActionListener(this);
        quitButton.setActionCommand("quit");
        ++gbc.gridx;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.weightx = 0.0;
        content.add(quitButton, gbc);
        
        // pack() fixes the frame size that showUI then fits onto the screen, and must precede it.
        frame.pack();
        
        initDnD();
    }

    /**
     * Picks the cross-platform look and feel on generic Unix and the system one elsewhere, falling
     * back to the system look and feel if the first choice fails. A second failure is ignored,
     * leaving whatever look and feel UIManager already had.
     */
    private static void initLookAndFeel()
    {
        if (!SystemUtil.IS_MAC_OS)
            System.setProperty("swing.aatext", "true");

        String lf;
        if (SystemUtil.IS_GENERIC_UNIX)
            lf = UIManager.getCrossPlatformLookAndFeelClassName();
        else
            lf = UIManager.getSystemLookAndFeelClassName();

        boolean setLF = false;
        try
        {
            UIManager.setLookAndFeel(lf);
            setLF = true;
        }
        catch (Exception e)
        {
            System.err.println("*** Error *** cannot set Look&Feel to '" + lf + "': " +
                               ThrowableUtil.reason(e));
        }

        if (!setLF)
        {
            lf = UIManager.getSystemLookAndFeelClassName();
            try
            {
                UIManager.setLookAndFeel(lf);
            }
            catch (Exception ee)
            {
            }
        }

        // When a non-system look and feel ends up selected, its defaults receive this class's
        // class loader under the ClassLoader key, which Swing uses to load the UI classes named in
        // those defaults.
        if (!lf.equals(UIManager.getSystemLookAndFeelClassName()))
        {
            UIManager.getLookAndFeelDefaults().put(
                    "ClassLoader", App.class.getClassLoader());
        }
    }

    /**
     * Looks for a help set for the default locale's language, for example
     * "/xslutil_help_fr/jhelpset.hs" for French, and then for the generic one. If neither exists
     * or the help set cannot be read, helpBroker stays null and no broker is installed.
     */
    private void initHelp()
    {
        URL url = null;
        String path;
        String lang = Locale.getDefault().getLanguage();

        path = "/xslutil_help_" + lang + "/jhelpset.hs";
        url = App.class.getResource(path);

        if (url == null)
        {
            path = "/xslutil_help/jhelpset.hs";
            url = App.class.getResource(path);
        }

        if (url == null)
            return;

        try
        {
            HelpSet helpSet = new HelpSet(null, url);
            helpBroker = helpSet.createHelpBroker();
        }
        catch (HelpSetException ignored)
        {
        }
            
        if (helpBroker != null)
        {
            DialogUtil.setHelpBroker(helpBroker);

            // Setting the size may be unsupported.
            try
            {
                helpBroker.setSize(new Dimension(800, 600));
            }
            catch (javax.help.UnsupportedOperationException ignored)
            {
            }
        }
    }

    /**
     * Builds the titled input row: a text field that takes all extra width, next to an icon-only
     * browse button bound to the chooseInputFile command.
     */
    private JPanel createInputPane()
    {
        JPanel pane = new JPanel(new GridBagLayout());
        pane.setBorder(BorderFactory.createTitledBorder(Msg.msg("inputFile")));
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.bottom = 5;
        gbc.insets.left = 5;
        gbc.anchor = GridBagConstraints.WEST;
        
        inputField = new JTextField(47);
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        pane.add(inputField, gbc);
        
        chooseInputButton = new JButton(
                new ImageIcon(App.class.getResource("browse.png")));
        DialogUtil.setIconic(chooseInputButton);
        chooseInputButton.setToolTipText(Msg.msg("chooseInputFile"));
        chooseInputButton.addActionListener(this);
        chooseInputButton.setActionCommand("chooseInputFile");
        ++gbc.gridx;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.insets.left = 2;
        gbc.insets.right = 5;
        pane.add(chooseInputButton, gbc);
        
        return pane;
    }
    
    /**
     * The combo spans all three columns of the first row; Add, Edit and Remove share the second
     * row, with Edit centered in the stretching middle column.
     */
    private JPanel createConversionPane()
    {
        JPanel pane = new JPanel(new GridBagLayout());
        pane.setBorder(BorderFactory.createTitledBorder(Msg.msg("conversionSpec")));
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.anchor = GridBagConstraints.WEST;

        conversionCombo = new ConversionCombo();
        conversionCombo.addItemListener(this);
        gbc.gridwidth = 3;
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        pane.add(conversionCombo, gbc);
        
        String s = Msg.msg("add");
        addConversionButton = new JButton(DialogUtil.buttonLabel(s),
            new ImageIcon(App.class.getResource("add.png")));
        DialogUtil.setMnemonic(addConversionButton, s);
        addConversionButton.addActionListener(this);
        addConversionButton.setActionCommand("addConversion");
        ++gbc.gridy;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.insets.bottom = 5;
        pane.add(addConversionButton, gbc);
        
        s = Msg.msg("edit");
        editConversionButton = new JButton(DialogUtil.buttonLabel(s),
            new ImageIcon(App.class.getResource("edit.png")));
        DialogUtil.setMnemonic(editConversionButton, s);
        editConversionButton.addActionListener(this);
        editConversionButton.setActionCommand("editConversion");
        ++gbc.gridx;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.weightx = 1.0;
        pane.add(editConversionButton, gbc);
        
        s = Msg.msg("remove");
        removeConversionButton = new JButton(DialogUtil.buttonLabel(s),
            new ImageIcon(App.class.getResource("remove.png")));
        DialogUtil.setMnemonic(removeConversionButton, s);
        removeConversionButton.addActionListener(this);
        removeConversionButton.setActionCommand("removeConversion");
        ++gbc.gridx;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.weightx = 0.0;
        pane.add(removeConversionButton, gbc);
        
        return pane;
    }
    
    /**
     * Same layout as the input pane, with the browse button bound to the chooseOutputFile command
     * instead.
     */
    private JPanel createOutputPane()
    {
        JPanel pane = new JPanel(new GridBagLayout());
        pane.setBorder(BorderFactory.createTitledBorder(Msg.msg("outputFile")));
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.bottom = 5;
        gbc.anchor = GridBagConstraints.WEST;
        
        outputField = new JTextField(47);
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        pane.add(outputField, gbc);
        
        chooseOutputButton = new JButton(
                new ImageIcon(App.class.getResource("browse.png")));
        DialogUtil.setIconic(chooseOutputButton);
        chooseOutputButton.setToolTipText(Msg.msg("chooseOutputFile"));
        chooseOutputButton.addActionListener(this);
        chooseOutputButton.setActionCommand("chooseOutputFile");
        ++gbc.gridx;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.insets.left = 2;
        gbc.insets.right = 5;
        pane.add(chooseOutputButton, gbc);

        return pane;
    }

    /**
     * The progress bar runs from 0 to 100 so setProgress can store percentages. The Convert and
     * Cancel labels and icons are created here once for enableUI to swap.
     */
    private JPanel createConvertPane()
    {
        JPanel pane = new JPanel(new GridBagLayout());
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.bottom = 5;
        
        progressBar = new JProgressBar(0, 100);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.gridx = 0; gbc.gridy = 0;
        pane.add(progressBar, gbc);
        
        convertText = Msg.msg("convert");
        convertIcon = new ImageIcon(App.class.getResource("convert.png"));
        cancelText = Msg.msg("cancel");
        cancelIcon = new ImageIcon(App.class.getResource("cancel.png"));
        convertButton = new JButton(DialogUtil.buttonLabel(convertText),
            convertIcon);
        DialogUtil.setMnemonic(convertButton, convertText);
        convertButton.addActionListener(this);
        convertButton.setActionCommand("convert");
        ++gbc.gridx;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.insets.right = 5;
        pane.add(convertButton, gbc);
        
        return pane;
    }
    
    /**
     * @param console_rows preferred height.
     * @param console_cols preferred width.
     */
    protected JScrollPane createConsolePane(
        JTextPane console, int console_rows, int console_cols)
    {
        JScrollPane consolePane = new JScrollPane(console);
        
        FontMetrics fm = console.getFontMetrics(console.getFont());
        
        // Sizes the pane from the console font with one extra column and row of margin. A 7-pixel
        // 'x' with 80 columns gives 7*81 = 567 pixels wide, and 15-pixel lines with 15 rows give
        // 15*16 = 240 pixels high.
        Dimension size = new Dimension();
        size.width = fm.charWidth('x') * (console_cols+1);
        size.height = fm.getHeight()*(console_rows+1);
        consolePane.setPreferredSize(size);
        
        return consolePane;
    }
    
    /**
     * Uses a SansSerif font two points below the default size but never under 10: 12 becomes 10,
     * and 11 also becomes 10. The console is read-only, and only appendMessage changes its
     * content.
     */
    private JTextPane createConsole(int console_rows, int console_cols)
    {
        JTextPane console = new JTextPane();

        Font f = console.getFont();
        f = new Font("SansSerif", Font.PLAIN, Math.max(10, f.getSize()-2));
        console.setFont(f);
        
        console.setEditable(false);
        
        // Arrays cover ordinals up to DEBUG's. Every type gets black text and two background
        // shades, the odd one lighter, for alternating lines.
        int count = Console.MessageType.DEBUG.ordinal() + 1;
        
        evenStyles = new SimpleAttributeSet[count];
        oddStyles  = new SimpleAttributeSet[count];
        
        for (int i = 0; i < count; ++i)
        {
            evenStyles[i] = new SimpleAttributeSet();
            StyleConstants.setForeground(evenStyles[i], Color.black);
            
            oddStyles[i] = new SimpleAttributeSet();
            StyleConstants.setForeground(oddStyles[i], Color.black);
        }
        
        int i = Console.MessageType.ERROR.ordinal();
        StyleConstants.setBackground(evenStyles[i], new Color(255, 160, 160));
        StyleConstants.setBackground(oddStyles[i], new Color(255, 192, 192));
        
        i = Console.MessageType.WARNING.ordinal();
        StyleConstants.setBackground(evenStyles[i], new Color(255, 224, 160));
        StyleConstants.setBackground(oddStyles[i], new Color(255, 224, 192));
        
        i = Console.MessageType.INFO.ordinal();
        StyleConstants.setBackground(evenStyles[i], new Color(255, 255, 160));
        StyleConstants.setBackground(oddStyles[i], new Color(255, 255, 192));
        
        i = Console.MessageType.VERBOSE.ordinal();
        StyleConstants.setBackground(evenStyles[i], new Color(192, 192, 255));
        StyleConstants.setBackground(oddStyles[i], new Color(224, 224, 255));
        
        i = Console.MessageType.DEBUG.ordinal();
        StyleConstants.setBackground(evenStyles[i], new Color(160, 160, 160));
        StyleConstants.setBackground(oddStyles[i], new Color(192, 192, 192));
        
        return console;
    }
    
    /**
     * Installs a transfer handler on the whole content pane so a file can be dropped anywhere in
     * the window. File lists and plain strings are accepted; only the first file of a list is
     * used, and a string is turned into a file through URLUtil. Any failure while reading the
     * dropped data is swallowed and the drop is refused.
     */
    private void initDnD()
    {
        JPanel content = (JPanel) frame.getContentPane();
        content.setTransferHandler(
            new TransferHandler() {
                public boolean canImport(JComponent c, DataFlavor[] flavors)
                    {
                        for (DataFlavor f : flavors)
                        {
                            if (DataFlavor.javaFileListFlavor.equals(f) ||
                                DataFlavor.stringFlavor.equals(f))
                                return true;
                        }
                        return false;
                    }

                public boolean importData(JComponent c, Transferable t)
                    {
                        File file = null;
                        try
                        {
                            if (t.isDataFlavorSupported(
                                    DataFlavor.javaFileListFlavor))
                            {
                                List fileList = (List) t.getTransferData(
                                        DataFlavor.javaFileListFlavor);
                                file = (File) fileList.get(0);
                            }
                            else if (t.isDataFlavorSupported(
                                         DataFlavor.stringFlavor))
                            {
                                String url = (String) t.getTransferData(
                                        DataFlavor.stringFlavor);
                                URL fileOrHttpURL = URLUtil.urlOrFile(url);
                                if (fileOrHttpURL != null)
                                    file = URLUtil.urlToFile(fileOrHttpURL);
                            }
                        }
                        catch (Exception ignored)
                        {
                        }

                        if (file == null) 
                            return false;
                        
                        // A successful drop replaces the input path and calls convert(false) right
                        // away; if a conversion is already running, that call takes the cancel
                        // path instead of starting a new one.
                        inputField.setText(file.getPath());
                        convert(false);
                        return true;
                    }
            });
    }
    
    /**
     * Restores the saved window position, defaulting to the screen's top-left corner, and keeps
     * the window on the current screen. The size used is capped at the screen size, and the origin
     * is pulled back until the window fits. Example: bounds from 0 and 1920 wide, saved x 1800 and
     * frame width 400 give 2200 > 1920, so x becomes 1920-400 = 1520.
     */
    private void showUI()
    {
        Rectangle bounds = frame.getGraphicsConfiguration().getBounds();
        
        int x = preferences.getInt("windowX", bounds.x);
        int y = preferences.getInt("windowY", bounds.y);
        
        int w = frame.getWidth();
        if (w > bounds.width) 
            w = bounds.width;
        
        int h = frame.getHeight();
        if (h > bounds.height) 
            h = bounds.height;
        
        if (x < bounds.x)
        {
            x = bounds.x;
        }
        else if ((x+w) > (bounds.x+bounds.width))
        {
            x = (bounds.x+bounds.width) - w;
        }
        if (y < bounds.y)
        {
            y = bounds.y;
        }
        else if ((y+h) > (bounds.y+bounds.height))
        {
            y = (bounds.y+bounds.height) - h;
        }
        
        frame.setLocation(x, y);
        frame.setVisible(true);
    }

    private void addPlatformDependentSupport()
    {
        if (SystemUtil.IS_MAC_OS)
            new MacApplicationListener(this);
    }

    /**
     * Restores the last input path, conversion and output path from preferences. Blank values are
     * ignored, and a saved conversion name that no longer exists gives a null selection. The combo
     * is filled here rather than in createUI because conversions are loaded only in initialize2.
     */
    private void initUI()
    {
        String s = preferences.getString("inputFile", null);
        if (s != null)
        {
            s = s.trim();
            if (s.length() > 0)
                inputField.setText(s);
        }
        
        Conversion selectedConversion = null;

        s = preferences.getString("conversion", null);
        if (s != null)
        {
            s = s.trim();
            if (s.length() > 0) 
                selectedConversion = editedConversions.get(s);
        }
        
        conversionCombo.initConversionSet(editedConversions, selectedConversion);
        
        s = preferences.getString("outputFile", null);
        if (s != null)
        {
            s = s.trim();
            if (s.length() > 0)
                outputField.setText(s);
        }
        
        // Input path gets focus and is selected so typing replaces it.
        inputField.requestFocus();
        inputField.selectAll();
    }
    
    // ItemListener:
    
    public void itemStateChanged(ItemEvent event)
    {
        // Keeps the window title and output extension in step with the selection. With a
        // conversion selected, the title becomes its name, a dash and the app title. ext is its
        // output extension only when it writes a single file, so directory outputs and conversions
        // without an extension pass null. An empty output field is left untouched.
        Conversion conversion = conversionCombo.getSelected();
        
        String appTitle;
        String ext;
        if (conversion == null) 
        {
            appTitle = getAppTitle();
            ext = null;
        }
        else
        {
            StringBuilder buf = new StringBuilder(conversion.name);
            buf.append(" - ");
            buf.append(getAppTitle());
            appTitle = buf.toString();
            
            ext = null;
            if (conversion.outputExtension != null && !conversion.outputIsDir)
                ext = conversion.outputExtension;
        }
        
        frame.setTitle(appTitle);
        
        String s = outputField.getText().trim();
        if (s.length() > 0)
        {
            s = FileUtil.setExtension(s, ext);
            outputField.setText(s);
        }
    }
    
    // ActionListener:
    
    public void actionPerformed(ActionEvent event)
    {
        // Dispatches on the action command string set on each button.
        String command = event.getActionCommand();
        if (command.equals("chooseInputFile"))
        {
            chooseInputFile();
        }
        else if (command.equals("addConversion"))
        {
            addConversion();
        }
        else if (command.equals("editConversion"))
        {
            editConversion();
        }
        else if (command.equals("removeConversion"))
        {
            removeConversion();
        }
        else if (command.equals("chooseOutputFile"))
        {
            chooseOutputFile();
        }
        else if (command.equals("convert"))
        {
            // Holding Shift while pressing the Convert/Cancel button passes stop=true; during a
            // conversion this kills the worker thread instead of asking it to cancel.
            convert(((event.getModifiers() & ActionEvent.SHIFT_MASK) != 0));
        }
        else if (command.equals("editPreferences"))
        {
            editPreferences();
        }
        else if (command.equals("about"))
        {
            about();
        }
        else if (command.equals("quit"))
        {
            quit();
        }
    }
    
    // Choose file:
    
    private void chooseInputFile()
    {
        // The text field's current path wins over the last dialog choice as the starting point; a
        // cancelled dialog changes nothing.
        File initialFile = null;
        
        String s = inputField.getText().trim();
        if (s.length() > 0)
            initialFile = new File(s);
        
        if (initialFile == null)
            initialFile = lastInputFile;
        
        File file = ChooseFile.chooseOpenFile(frame, initialFile, null);
        if (file == null)
            return;
        
        lastInputFile = file;
        
        s = file.getAbsolutePath();
        inputField.setText(s);
    }
    
    // Edit conversions:
    
    private void addConversion()
    {
        // The editor dialog is created on first use and reused; edit(null) starts a blank
        // conversion, and a null result means the user cancelled.
        if (conversionEditor == null)
            conversionEditor = new ConversionEditor(frame);
        
        Conversion newConversion = conversionEditor.edit(null);
        if (newConversion == null)
            return;
        
        addOrReplaceConversion(newConversion);
    }
    
    private void editConversion()
    {
        Conversion conversion = conversionCombo.getSelected();
        if (conversion == null)
            return;
        
        if (conversionEditor == null)
            conversionEditor = new ConversionEditor(frame);
        
        Conversion editedConversion = conversionEditor.edit(conversion);
        if (editedConversion == null)
            return;
        
        addOrReplaceConversion(editedConversion);
    }
    
    /**
     * Whether the message says added or replaced is decided from editedConversions before the
     * combo is updated.
     */
    private void addOrReplaceConversion(Conversion conversion)
    {
        String msg;
        if (editedConversions.contains(conversion.name))
            msg = Msg.msg("replacedConversion", conversion.name);
        else
            msg = Msg.msg("addedConversion", conversion.name);
        
        conversionCombo.addOrReplaceConversion(conversion);
        appendMessage(msg, Console.MessageType.INFO);
    }
    
    /**
     * With nothing selected this does nothing; otherwise removal needs explicit confirmation.
     */
    private void removeConversion()
    {
        Conversion conversion = conversionCombo.getSelected();
        if (conversion == null)
            return;

        if (!Alert.approve(frame,
                Msg.msg("confirmRemoveConversion", conversion.name)))
            return;
        
        conversionCombo.removeConversion(conversion);
    }

    /**
     * After confirmation in a dialog parented to comp, the combo is reset from the stock set
     * loaded at startup and the restore is logged.
     */
    void restoreStockConversions(Component comp)
    {
        if (!Alert.approve(comp, Msg.msg("confirmRestoreStockConversions"))) 
            return;
        
        conversionCombo.restoreStockConversions(stockConversions);
        appendMessage(Msg.msg("restoredStockConversions"),
            Console.MessageType.INFO);
    }

    // Choose output.

    private void chooseOutputFile()
    {
        // The selected conversion decides between a directory chooser and a file chooser; the
        // remembered starting point and the stored result follow the same split.
        boolean isDir = false;

        Conversion conversion = conversionCombo.getSelected();
        if (conversion != null)
            isDir = conversion.outputIsDir;
        
        File initialFile = null;
        
        String s = outputField.getText().trim();
        if (s.length() > 0)
            initialFile = new File(s);
        
        if (initialFile == null)
            initialFile = isDir ? lastOutputDir : lastOutputFile;
        
        File file;
        if (isDir)
            file = ChooseFile.chooseSaveDirectory(frame, initialFile, null);
        else
            file = ChooseFile.chooseSaveFile(frame, initialFile, null);
        if (file == null)
            return;
        
        if (isDir)
            lastOutputDir = file;
        else
            lastOutputFile = file;
        
        s = file.getAbsolutePath();
        outputField.setText(s);
    }
    
    /**
     * Convert button handler with two roles. While a conversion thread exists it records a cancel
     * request, or with stop it kills the thread, waits for it and resets the UI itself. Otherwise
     * it checks the input file, the selected conversion and the output path, checks an existing
     * output against the file or directory kind the conversion writes, and starts a ConvertTask on
     * a new thread.
     */
    private void convert(boolean stop)
    {
        if (convertThread != null)
        {
            // User wants to:
            //
            //   - either cancel the current convert task ('Cancel') and
            //     wait for it to terminate
            //
            //   - or 'shift' click on the 'Cancel' button to stop the
            //     task's thread (this marks the end of the current
            //     convert task).
            
            boolean wasPending = canceled;
            // Only a request: the task sees it as a false return from its next monitor callback
            // and is expected to call stop(), which resets the UI. A second Cancel click while a
            // request is pending also shows the tip about stopping.
            canceled = true;
            
            if (stop)
            {
                appendMessage(Msg.msg("stoppingConversion"), 
                    Console.MessageType.VERBOSE);
                
                convertThread.stop();
                try
                {
                    convertThread.join();
                }
                catch (InterruptedException ex)
                {
                }
                
                appendMessage(Msg.msg("conversionStopped"), 
                    Console.MessageType.VERBOSE);
                
                // A stopped thread gets no chance to call stop() on its monitor, so the UI is
                // reset here once join returns.
                endConversion();
            }
            else
            {
                appendMessage(Msg.msg("cancelingConversion"),
                    Console.MessageType.VERBOSE);
                
                if (wasPending)
                {
                    appendMessage(Msg.msg("stopConversionTip"), 
                        Console.MessageType.VERBOSE);
                }
            }
        }
        else
        {
            String s = inputField.getText().trim();
            if (s.length() == 0)
            {
                DialogUtil.badField(inputField);
                return;
            }
            
            File inputFile = new File(s);
            if (!inputFile.isFile())
            {
                Alert.showError(frame, Msg.msg("notAFile", inputFile));
                DialogUtil.badField(inputField);
                return;
            }
            
            URL inputURL = FileUtil.fileToURL(inputFile);
            
            Conversion conversion = conversionCombo.getSelected();
            if (conversion == null)
            {
                // With no conversion selected, the toolkit beeps and focus moves to the Add
                // button.
                frame.getToolkit().beep();
                addConversionButton.requestFocus();
                return;
            }
            
            s = outputField.getText().trim();
            if (s.length() == 0)
            {
                DialogUtil.badField(outputField);
                return;
            }
            
            // We need a File for testing.
            s = ConvertTask.substituteVars(s, inputURL, null, null, null, null);
            
            // Variables are expanded from the input URL only, as in exec(), giving the concrete
            // path to test.
            File outputDirOrFile = new File(s);
            if (outputDirOrFile.exists())
            {
                String msg = null;
                
                if (outputDirOrFile.isFile() && conversion.outputIsDir)
                {
                    msg = Msg.msg("expectedOutputDir", outputDirOrFile, 
                                  conversion.name);
                }
                else if (outputDirOrFile.isDirectory() && !conversion.outputIsDir)
                {
                    msg = Msg.msg("expectedOutputFile", outputDirOrFile, 
                                  conversion.name);
                }
                
                if (msg != null)
                {
                    Alert.showError(frame, msg);
                    DialogUtil.badField(outputField);
                    return;
                }
                
                // An existing output of the right kind is accepted: a non-empty directory is
                // confirmed here, and a file is left to checkPreview.
                if (conversion.outputIsDir && 
                    !confirmClearOutputDir(outputDirOrFile))
                    return;
            }
            
            if (!checkPreview(conversion, outputDirOrFile))
                return;
            
            boolean cacheStyleSheet = 
                preferences.getBoolean("cacheStyleSheet", true);
            
            // cacheStyleSheet defaults to true when the preference was never set.
            convertTask = new ConvertTask(conversion, cacheStyleSheet,
                                          inputURL, outputDirOrFile, this);
            
            convertThread = new Thread(convertTask, 
                "conversion." + conversion.name);
            
            // The UI is put into its running state before the thread starts, so the task's stop()
            // cannot run ahead of beginConversion and leave the UI disabled.
            beginConversion();
            convertThread.start();
        }
    }
    
    // Confirm:
    
    private boolean confirmClearOutputDir(File outputDir)
    {
        // Returns true, meaning go ahead, without asking when the warning is switched off, the
        // path is not a directory or the directory is empty; otherwise the answer comes from a
        // Yes/No dialog with a don't-ask-again box.
        if (!preferences.getBoolean("warnAboutNonEmpyOutputDir", true) ||
            !outputDir.isDirectory()                                   ||
            isEmptyDirectory(outputDir))
            return true;
        
        Object[] messages = new Object[2];
        messages[0] = Msg.msg("confirmClearOutputDir", outputDir);
        messages[1] = createDoNotAskAgainToggle();
        
        int choice = JOptionPane.showConfirmDialog(frame,
                                                   messages, 
                                                   Msg.msg("confirm"), 
                                                   JOptionPane.YES_NO_OPTION,
                                                   JOptionPane.QUESTION_MESSAGE);
        return choice == JOptionPane.YES_OPTION;
    }
    
    /**
     * list() returns null on an I/O error, which counts as not empty here, so the confirmation is
     * still shown.
     */
    private static final boolean isEmptyDirectory(File dir)
    {
        String[] files = dir.list();
        return (files != null && files.length == 0);
    }

    /**
     * The preference is written as soon as the box is toggled, whether the dialog is then answered
     * Yes or No; a checked box stores false, so confirmClearOutputDir stops asking.
     */
    private JCheckBox createDoNotAskAgainToggle()
    {
        final JCheckBox toggle = new JCheckBox(DialogUtil.buttonLabel(
            Msg.msg("doNotShowThisDialogAgain")));
        toggle.setBorder(BorderFactory.createEmptyBorder(20, 1, 1, 1));
        toggle.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent event)
                {
                    preferences.putBoolean(
                        "warnAboutNonEmpyOutputDir", !toggle.isSelected());
                }
            });

        return toggle;
    }

    /**
     * On Windows only, and only for an existing file, tries to open the output for reading and
     * writing and closes it again at once. If opening fails, the reason is shown and the user
     * decides whether to go on; in every other case the conversion proceeds.
     */
    private boolean checkPreview(Conversion conversion, File outputFile)
    {
	if (!SystemUtil.IS_WINDOWS || !outputFile.isFile())
	    return true;
	
	String why = null;
	RandomAccessFile raf = null;
	try 
        { 
            raf = new RandomAccessFile(outputFile, "rw"); 
        }
	catch (IOException ex) 
        { 
            why = ThrowableUtil.reason(ex); 
        }
	
	if (raf != null)
	    try { raf.close(); } catch (IOException ignored) {}

	if (why != null)
            return Alert.confirm(frame, Msg.msg("confirmOverwritePreview", 
                    outputFile, why));

	return true;
    }
    
    // UI state:
    
    private void beginConversion()
    {
        // Clearing the console here means a new task's messages start on an empty log with even
        // striping.
        canceled = false;
        clearMessages();
        enableUI(false);
    }
    
    /**
     * Runs on the event dispatch thread, either from stop() through invokeAndWait or directly
     * after a forced stop; clearing convertThread lets the next Convert click start a task and
     * lets quit() exit.
     */
    private void endConversion()
    {
        convertThread = null;
        convertTask = null;
        canceled = false;
        enableUI(true);
    }
    
    /**
     * Disables every input while a task runs but leaves convertButton enabled, relabelled as
     * Cancel. In both directions the progress bar is reset to zero and made determinate.
     */
    private void enableUI(boolean enable)
    {
        JComponent[] widgets = new JComponent[] {
            inputField, 
            chooseInputButton,
            conversionCombo, 
            addConversionButton, 
            editConversionButton, 
            removeConversionButton, 
            outputField, 
            chooseOutputButton,
            editPrefsButton, 
            quitButton
        };
        
        for (JComponent widget : widgets)
            widget.setEnabled(enable);
        
        progressBar.setIndeterminate(false);
        progressBar.setValue(0);
        
        if (enable)
        {
            convertButton.setText(DialogUtil.buttonLabel(convertText));
            DialogUtil.setMnemonic(convertButton, convertText);
            convertButton.setIcon(convertIcon);
        }
        else
        {
            convertButton.setText(DialogUtil.buttonLabel(cancelText));
            DialogUtil.setMnemonic(convertButton, cancelText);
            convertButton.setIcon(cancelIcon);
        }
    }
    
    // Preferences:
    
    void editPreferences()
    {
        // Builds the preferences dialog on first use and reuses it. Its sheets are General, Helper
        // Applications and, when plugins supplied any, an FO processor parent sheet with one child
        // per plugin, sorted by label. Window state is flushed into the preferences before each
        // edit so the editor starts from current values.
        if (preferencesEditor == null)
        {
            String title = DialogUtil.buttonLabel(Msg.msg("editPreferences"));
            // The dialog title drops the trailing ellipsis of the button label, so
            // "Preferences..." becomes "Preferences".
            if (title.endsWith("..."))          
                title = title.substring(0, title.length()-3);
            
            preferencesEditor = new PreferencesEditorDialog(frame, title, true);

            final PreferencesEditor editor = preferencesEditor.getPreferencesEditor();
            editor.addPreferencesChangeListener(
                new PreferencesChangeListener() {
                    public void preferencesChange(PreferencesChangeEvent event)
                    {
                        // Changes are merged first; each changed sheet then applies the edited
                        // preferences later on the event queue, after this listener call has
                        // returned.
                        event.mergeChanges();

                        final Preferences prefs = event.getEditedPreferences();
                        final PreferencesChangeEvent.Change[] changes = event.getChanges();

                        // Apply changes a bit later.

                        SwingUtilities.invokeLater(
                                new Runnable() {
                                    public void run()
                                    {
                                        for (int i = 0; i < changes.length; ++i)
                                        {
                                            PreferencesChangeEvent.Change change = changes[i];
                                            PreferencesSheet sheet = editor.
                                                    getSheet(change.sheetName);
                                            sheet.applyPreferences(prefs);
                                        }
                                    }
                                });
                    }
                });

            Container contentPane = preferencesEditor.getContentPane();
            FontMetrics fm = contentPane.getFontMetrics(contentPane.getFont());
            int charWidth = fm.charWidth('x');
            int lineHeight = fm.getHeight();
            
            // About 90 characters by 30 lines, capped at 700 by 500 pixels: a 7-pixel 'x' and
            // 16-pixel lines give min(700, 630) = 630 by min(500, 480) = 480.
            editor.setPreferredSize(new Dimension(
                    Math.min(700, 90*charWidth), Math.min(500, 30*lineHeight)));

            editor.addSheet(new GeneralOptions(this), null);
            editor.addSheet(new HelperApplicationsOptions(), null);
            if (foProcessorPrefSheets != null)
            {
                editor.addSheet(new PreferencesSheet("foProcessor",
                        Msg.msg("foProcessor")), null);

                int count = foProcessorPrefSheets.size();

                // Sort alphabetically.

                if (count > 1)
                {
                    Collections.sort(foProcessorPrefSheets, 
                        new Comparator<PreferencesSheet>() {
                            public int compare(PreferencesSheet s1, 
                                               PreferencesSheet s2)
                            {
                                return s1.getLabel().compareTo(s2.getLabel());
                            }
                        });
                }

                for (int i = 0; i < count; ++i)
                    editor.addSheet(foProcessorPrefSheets.get(i), "foProcessor");
            
                // Cleared after use because the dialog is built only once and keeps its sheets.
                foProcessorPrefSheets = null;
            }
        }
        
        flushPreferences();
        preferencesEditor.edit(preferences);
    }
    
    // About:
    
    void about()
    {
        // Shows the long product name and build year next to the logo; reached through the about
        // action command.
        ImageIcon logo = new ImageIcon(App.class.getResource("logo.png"));
        
        JOptionPane.showMessageDialog(
            frame, 
            Msg.msg("about.message", 
                    Product.getLongName(), Integer.toString(Product.BUILD_YEAR)),
            Msg.msg("about.title"),
            JOptionPane.PLAIN_MESSAGE, 
            logo);
    }
    
    // Quit:
    
    void quit()
    {
        // Does nothing while a conversion thread exists, so closing the window or pressing Quit
        // mid-conversion has no effect. Otherwise it saves the preferences. When a preferences
        // directory exists, it writes the edited conversions to xslutil.conversions together with
        // the stock set. It then exits with status 0, even if saving the conversions failed.
        if (convertThread != null)
            return;
        
        savePreferences();
        
        if (userPreferencesDirectory != null)
        {
            File file = new File(userPreferencesDirectory, "xslutil.conversions");
            
            try
            {
                ConversionSet.saveUserConversions(
                    editedConversions, stockConversions, file);
            }
            catch (IOException ex)
            {
                System.err.println(Msg.msg("cannotSaveFile", file,
                        ThrowableUtil.reason(ex)));
            }
        }
        
        System.exit(0);
    }
    
    /**
     * Copies UI state into the in-memory preferences without writing the file. Blank fields and an
     * empty selection remove their keys, so initUI finds nothing instead of an empty string.
     * getLocationOnScreen needs the frame to be showing.
     */
    private void flushPreferences()
    {
        HelperApplications.saveToPreferences(preferences);
        
        Point p = frame.getLocationOnScreen();
        preferences.putInt("windowX", p.x);
        preferences.putInt("windowY", p.y);
        
        String s = inputField.getText().trim();
        if (s.length() > 0)
            preferences.putString("inputFile", s);
        else
            preferences.remove("inputFile");
        
        Conversion conversion = conversionCombo.getSelected();
        if (conversion != null) 
            preferences.putString("conversion", conversion.name);
        else
            preferences.remove("conversion");
        
        s = outputField.getText().trim();
        if (s.length() > 0)
            preferences.putString("outputFile", s);
        else
            preferences.remove("outputFile");
    }
    
    /**
     * The only place the preferences are written to disk, always after the latest UI state is
     * flushed into them.
     */
    private void savePreferences()
    {
        flushPreferences();
        preferences.save();
    }
    
    // ProgressMonitor:
    
    public void start()
    {
    }

    /**
     * Called by the task, normally from the worker thread. The message is appended on the event
     * dispatch thread, and the call waits for it, so messages appear in order. The return value
     * carries cancellation to the task: it is false once Cancel was pressed.
     */
    public boolean message(final String line, final Console.MessageType type)
    {
        // message() may be called from the event dispatch thread.

        invokeAndWait(
            new Runnable() {
                public void run() 
                {
                    appendMessage(line, type);
                }
            });
        
        return !canceled;
    }
    
    /**
     * Stores the total that step() scales against; a count of zero or less switches the bar to
     * indeterminate mode.
     */
    public boolean stepCount(final int count)
    {
        stepCount = count;
        final boolean indeterminate = (stepCount <= 0);
        
        invokeAndWait(
            new Runnable() {
                public void run() 
                {
                    progressBar.setIndeterminate(indeterminate);
                }
            });

        return !canceled;
    }
    
    /**
     * count is the number of steps done so far, turned into a percentage by setProgress; with an
     * indeterminate total the call only reports cancellation.
     */
    public boolean step(final int count)
    {
        if (stepCount > 0)
        {
            invokeAndWait(
                new Runnable() {
                    public void run() 
                    {
                        setProgress(count, stepCount);
                    }
                });
        }
        
        return !canceled;
    }
    
    /**
     * Called by the task when it finishes or gives up; resets the running state on the event
     * dispatch thread.
     */
    public void stop()
    {
        invokeAndWait(
            new Runnable() {
                public void run() 
                {
                    endConversion();
                }
            });
    }
    
    /**
     * Integer percentage: 3 of 8 steps gives 300/8 = 37. The bar is only updated when the value
     * changes.
     */
    private void setProgress(int value, int max) 
    {
        // Precondition: max > 0
        
        int percent = (value*100) / max;
        if (progressBar.getValue() != percent)
            progressBar.setValue(percent);
    }
    
    /**
     * Replaces the whole document instead of deleting its text, and resets both counters so
     * striping restarts on the even style.
     */
    private void clearMessages()
    {
        Document doc = console.getEditorKit().createDefaultDocument();
        console.setDocument(doc);
        
        totalMessageCount = 0;
        messageCount = 0;
    }
    
    /**
     * Appends one message in its type's style, first trimming the oldest messages so at most
     * MESSAGE_MAX_COUNT remain. Example: with 1000 messages present, one is removed, leaving 999,
     * and the new one brings the count back to 1000. If no message end can be found, trimming
     * stops and the limit is exceeded.
     */
    private void appendMessage(String line, Console.MessageType type) 
    {
        if (messageCount >= MESSAGE_MAX_COUNT)
        {
            // Remove older messages.
            
            Document doc = console.getDocument();
            Segment seg = new Segment();
            seg.setPartialReturn(true);
            
            while (messageCount >= MESSAGE_MAX_COUNT)
            {
                int end = findEndOfMessage(doc, seg);
                if (end < 0)
                    break;
                
                try
                {
                    doc.remove(0, end);
                    --messageCount;
                }
                catch (BadLocationException ex)
                {
                    ex.printStackTrace();
                    break;
                }
            }
        }
        
        if (type == null)
            type = Console.MessageType.INFO;
        
        int i = type.ordinal();
        SimpleAttributeSet attrs;
        // The stripe follows the running total rather than messageCount, so trimming at the top
        // never changes the shade of a new line relative to the line above it.
        if ((totalMessageCount%2) == 0)
            attrs = evenStyles[i];
        else
            attrs = oddStyles[i];
        
        Document doc = console.getDocument();
        try
        {
            // Message starts at column 0 and ends just before a
            // no-break-space.
            
            doc.insertString(doc.getLength(), line + '\u00A0' + '\n', attrs);
            // Counters advance only when the insert succeeded; a failed insert is dropped
            // silently.
            ++messageCount;
            ++totalMessageCount;
        }
        catch (BadLocationException ex)
        {
        }
    }

    private static final int findEndOfMessage(Document doc, Segment seg)
    {
        int start = 0;
        int remaining = doc.getLength();
        
        while (remaining > 0)
        {
            try
            {
                doc.getText(start, remaining, seg);
            }
            catch (BadLocationException ex)
            {
                ex.printStackTrace();
                return -1;
            }
            
            int count = seg.count;
            char[] text = seg.array;
            
            char prev_ch = 0;
            for (int i = seg.offset; i < seg.offset + count; ++i)
            {
                char ch = text[i];
                if (ch == '\n' && prev_ch == '\u00A0')
                    return start + (i-seg.offset) + 1;
                else
                    prev_ch = ch;
            }

            start += count;
            remaining -= count;
        }
        
        return -1;
    }
    
    /**
     * Runs the task synchronously on the event dispatch thread: directly when already on it,
     * because SwingUtilities.invokeAndWait throws an Error when called from that thread, and
     * otherwise by waiting for the queued run. Exceptions from the wait or from run are printed,
     * not propagated.
     */
    private static final void invokeAndWait(Runnable run)
    {
        try
        {
            if (SwingUtilities.isEventDispatchThread())
                run.run();
            else
                SwingUtilities.invokeAndWait(run);
        }
        catch (Exception e)
        {
            // should never occur
            System.err.println("Internal error: " + ThrowableUtil.detailedReason(e));
        }
    }
}
