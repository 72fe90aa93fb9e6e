/*
 * Starts an editor application from a map of startup specs. initialize() runs a fixed sequence:
 * system properties, preferences, networking and authentication, XML catalogs, document-loading
 * hooks, commands, the user configuration, plug-ins, and finally the main configurations. Problems
 * are collected into four InitErrors groups, which are shown before the subclass processes the
 * command line. Every step reads the shared spec map, preferences field and configuration fields,
 * so the order matters: plug-ins get the preferences loaded earlier, and configurations load only
 * after plug-ins register. Subclasses supply the CommandEnv and command-line handling and can
 * override the protected hooks.
 */
package com.obdelio.xmleditapp.base;

import com.obdelio.foprocessor.FOProcessor;
import com.obdelio.foprocessor.FOProcessors;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.netutil.AuthenticatorList;
import com.obdelio.netutil.AuthenticatorModule;
import com.obdelio.netutil.AuthenticatorModuleImpl;
import com.obdelio.netutil.DataURLStreamHandlerFactory;
import com.obdelio.netutil.NetDefaults;
import com.obdelio.netutil.SimpleAuthenticatorModule;
import com.obdelio.netutil.URLStreamHandlerFactoryList;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Log;
import com.obdelio.util.Preferences;
import com.obdelio.util.PropertySet;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.BuiltInSubDocumentType;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.rng.validate.RNGSchemaForRNGSchema;
import com.obdelio.xml.schematron.SchematronForSchematron;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.wxs.validate.WXSchemaForWXSchema;
import com.obdelio.xml.xpointer.XPointer;
import com.obdelio.xmledit.cmd.edit.EditMenuItems;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmleditapp.cmd.AllCommands;
import com.obdelio.xmleditapp.cmd.diff.DiffSupport;
import com.obdelio.xmleditapp.cmd.spell.SpellCheckEnv;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ImageToolkitInfo;
import com.obdelio.xmleditapp.config.LoadContext;
import com.obdelio.xmleditapp.config.LoadError;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.ParameterGroupInfo;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditapp.docformat.DocumentFormat;
import com.obdelio.xmleditapp.docformat.DocumentFormats;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.linktype.LinkXPointerScheme;
import com.obdelio.xmleditapp.spellchecker.SpellCheckerFactory;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.DriveFactory;
import com.obdelio.xmleditapp.vdrive.URLStreamHandlerFactoryImpl;

import java.io.File;
import java.net.Authenticator;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.SAXParseException;

/**
 * Operations common to all applications supported by this framework.
 */
public abstract class AppBase extends PropertySet implements AppSpecKeys {
    /**
     * Keeps the caller's spec map as given rather than a copy, so later reads and the removal of
     * "startErrors" act on the caller's own map. It also makes this class's loader the context
     * class loader of the constructing thread.
     */
    protected AppBase(Map<String, Object> appSpecs) {
        this.appSpecs = appSpecs;

        // Make the classes of this library visible to code relying on the
        // context class loader.
        Thread.currentThread().setContextClassLoader(
            AppBase.class.getClassLoader());
    }

    /**
     * Returns the live map, so any change made through it is seen by getSpec and by every
     * initialization step.
     */
    public Map<String, Object> getSpecs() {
        return appSpecs;
    }

    public Object getSpec(String name) {
        return appSpecs.get(name);
    }

    public abstract CommandEnv getCommandEnv();

    /**
     * Reads the application back from the command environment property APP_PROPERTY_NAME. That
     * property must already hold this kind of object; any other non-null value makes the cast
     * throw ClassCastException.
     */
    public static final AppBase getApp(CommandEnv commandEnv) {
        return (AppBase) commandEnv.getProperty(APP_PROPERTY_NAME);
    }

    /**
     * Wraps the plain start-up error strings in the first group under an unknown location, because
     * they carry no URL or class name. It then runs the full start-up with three empty groups.
     */
    public void initialize() {
        InitErrors startErrors = new InitErrors(
            InitErrors.sectionTitle("startErrors"));

        // Uses remove rather than get, so the start errors leave the spec map once they have been
        // moved into startErrors.
        String[] errors = (String[]) appSpecs.remove("startErrors");

        if (errors != null) {
            for (String error : errors) {
                startErrors.add(InitErrors.UNKNOWN_ERROR_LOCATION, error);
            }
        }

        initialize(startErrors,
                   new InitErrors(InitErrors.sectionTitle("configErrors")),
                   new InitErrors(InitErrors.sectionTitle("guiErrors")),
                   new InitErrors(InitErrors.sectionTitle("pluginErrors")));
    }

    protected void initialize(InitErrors startErrors, InitErrors configErrors,
            InitErrors guiErrors, InitErrors pluginErrors) {
        // System properties come first so that every later step runs after they are set.
        initSystemProperties();

        // The preferences field must be set here, before configureNetworking (which reads the
        // "passwords" preference) and before initPlugins (which passes it to each plug-in).
        preferences = loadPreferences();
        configureNetworking();
        initXMLCatalogs();
        initLoadDocument();
        initCommands();

        // The user configuration can register commands, system properties, parameter groups and
        // image toolkits, so it is loaded before plug-ins and before the main configurations.
        mergedUserConfigurations = loadUserConfigurations(configErrors);

        // Runs after commands and the user configuration are in place and takes a dialog parent
        // from the command environment.
        initAuthentication();
        initPlugins(pluginErrors);

        // Plug-ins have been registered; now load the configurations.
        // --------------------------------------------------------------------

        configurations = loadConfigurations(configErrors);
        // Preferences are applied last, after every plug-in and configuration has been loaded.
        applyPreferences();

        // errors is true only when at least one group holds an entry; processCommandLine receives
        // that flag.
        boolean errors =
            reportInitErrors(startErrors, configErrors, guiErrors, pluginErrors);

        processCommandLine(errors);
    }


    /**
     * Returns false and shows nothing when all four groups are empty. Otherwise it passes all four
     * groups, empty ones included, to showInitErrors and returns true.
     */
    protected boolean reportInitErrors(
            InitErrors startErrors, InitErrors configErrors,
            InitErrors guiErrors, InitErrors pluginErrors) {
        if (startErrors.isEmpty() && configErrors.isEmpty() &&
            guiErrors.isEmpty() && pluginErrors.isEmpty()) {
            return false;
        }

        showInitErrors(startErrors, configErrors, guiErrors, pluginErrors);
        return true;
    }

    protected void showInitErrors(InitErrors... errors) {
        InitErrors.showAll(getCommandEnv(), errors);
    }

    /**
     * Each entry of the "systemProperties" spec is cast to String on both sides, so a Properties
     * object holding a non-String key or value throws ClassCastException here.
     */
    protected void initSystemProperties() {
        Properties systemProps = (Properties)
            appSpecs.get("systemProperties");

        if (systemProps != null) {
            CommandEnv commandEnv = getCommandEnv();

            for (Map.Entry e : systemProps.entrySet()) {
                commandEnv.setSystemProperty(
                    (String) e.getKey(), (String) e.getValue());
            }
        }
    }

    /**
     * Sets the order of precedence: the stored or spec-supplied preferences come first,
     * command-line edits apply on top, the locale is taken from the merged result, and only then
     * are the preferences published.
     */
    protected Preferences loadPreferences() {
        Preferences prefs = createPreferences();

        mergeCommandLinePreferences(prefs);
        applyLocalePreferences(prefs);
        setPreferences(prefs);

        return prefs;
    }

    /**
     * A "preferenceProperties" spec replaces the user's preferences.properties completely; the
     * file is read only when that spec is absent.
     */
    protected Preferences createPreferences() {
        Properties preferenceProperties = (Properties)
            appSpecs.get("preferenceProperties");

        Preferences prefs = null;

        if (preferenceProperties != null) {
            prefs = new Preferences(preferenceProperties);
        } else {
            prefs = new Preferences();
            loadPreferences(prefs);
        }

        return prefs;
    }

    // Handles only the advanced command-line options -putpref, -putprefs and
    // -delpref.
    protected void mergeCommandLinePreferences(Preferences prefs) {
        // Returns at once when there are no arguments, so a command line without advanced options
        // costs one scan at most.
        String[] args = (String[]) appSpecs.get("commandLineArguments");
        if (args == null || args.length == 0) {
            return;
        }

        int len = args.length;
        int i;

        // Skip the simple options as quickly as possible.
        for (i = 0; i < len; ++i) {
            boolean advancedOption = "-putpref".equals(args[i]) ||
                                     "-putprefs".equals(args[i]) ||
                                     "-delpref".equals(args[i]);
            if (advancedOption) {
                break;
            }
        }

        if (i == len) {
            // No advanced options found.
            return;
        }

        // i stopped on the first advanced option that was found.
        for (; i < len; ++i) {
            // From that point, consecutive advanced options are applied in command-line order. The
            // loop stops at the first other argument or at an option missing its operands; for the
            // example above it stops at "doc.xml" (i=4).
            String arg = args[i];

            if ("-putpref".equals(arg)) {
                // -putpref key value
                // -putpref key <?xml?>value
                if (i+2 >= len) {
                    // Invalid command line.
                    break;
                }

                String value = args[i+2];
                // Values prefixed with "<?xml?>" (7 characters) lose the prefix, and the rest is
                // passed through XMLText.unescapeXML. This lets a value be given in escaped XML
                // form.
                if (value.startsWith("<?xml?>")) {
                    value = value.substring(7);
                    value = XMLText.unescapeXML(value);
                }
                prefs.putString(args[i+1], value);
                // Skips the key and the value; the loop's ++i then moves past them to the next
                // option.
                i += 2;
            } else if ("-putprefs".equals(arg)) {
                if (i+1 >= len) {
                    break;
                }

                // Accepts either a URL or a file name. A null result logs an error and stops
                // processing all remaining advanced options.
                URL url = URLUtil.urlOrFile(args[i+1], false, false, null);

                if (url == null) {
                    getStatusLog().error(
                        "\"" + args[i+1] + "\", not an URL or a filename");
                    break;
                }

                prefs.load(url);
                i += 1;
            } else if ("-delpref".equals(arg)) {
                if (i+1 >= len) {
                    break;
                }
                prefs.remove(args[i+1]);
                i += 1;
            } else {
                break; // This is a simple option.
            }
        }
    }

    /**
     * The value must equal Locale.toString() of an available locale exactly, for example "fr_FR".
     * A value such as "fr-FR" matches nothing and leaves the default locale unchanged, as does a
     * missing key, which yields "-".
     */
    protected void applyLocalePreferences(Preferences prefs) {
        String localeStr = prefs.getString("locale", "-");

        if ("-".equals(localeStr)) {
            // locale=- means keep the default locale.
            return;
        }

        Locale locale = null;

        for (Locale l : Locale.getAvailableLocales()) {
            if (l.toString().equals(localeStr)) {
                locale = l;
                break;
            }
        }

        if (locale != null) {
            setDefaultLocale(locale);
        }
    }

    protected void setDefaultLocale(Locale locale) {
        // Does nothing for null or for the locale already in force, so Msg.reset() runs only when
        // the default actually changes.
        if (locale != null && !locale.equals(Locale.getDefault())) {
            Locale.setDefault(locale);
            Msg.reset();
        }
    }

    /**
     * Publishes the preferences as the global user preferences and passes them to the "file" drive
     * factory if one is already registered. Drive plug-ins loaded later get them in
     * initDrivePlugin.
     */
    protected void setPreferences(Preferences prefs) {
        Preferences.setUserPreferences(prefs);

        DriveFactory driveFactory = DriveFactories.get("file");
        if (driveFactory != null) {
            driveFactory.setPreferences(prefs);
        }
    }

    /**
     * NetDefaults is initialized before anything is registered with it. The handler list is
     * installed as the global URL stream handler factory, and the authenticator list then gets the
     * interactive module before any -auth modules from the command line.
     */
    protected void configureNetworking() {
        NetDefaults.initialize();

        URLStreamHandlerFactoryList streamHandlerFactoryList =
            new URLStreamHandlerFactoryList();

        registerURLSchemes(streamHandlerFactoryList);
        NetDefaults.setURLStreamHandlerFactory(streamHandlerFactoryList);

        AuthenticatorList authenticatorList = initAuthenticatorList();

        addInteractiveAuthenticator(authenticatorList);

        addCommandLineAuthorizations(authenticatorList);
    }

    /**
     * The data: URL factory is added before the application's own factory. A subclass can override
     * this to add more schemes to the same list.
     */
    protected void registerURLSchemes(
            URLStreamHandlerFactoryList streamHandlerFactoryList) {
        streamHandlerFactoryList.add(new DataURLStreamHandlerFactory());
        streamHandlerFactoryList.add(new URLStreamHandlerFactoryImpl());
    }

    /**
     * Reuses the AuthenticatorList already installed in NetDefaults. A new one is created and
     * installed only when the current authenticator is absent or of another type, and in that case
     * it takes that authenticator's place.
     */
    protected AuthenticatorList initAuthenticatorList() {
        AuthenticatorList authenticatorList = getAuthenticatorList();

        if (authenticatorList == null) {
            authenticatorList = new AuthenticatorList();
            NetDefaults.setAuthenticator(authenticatorList);
        }

        return authenticatorList;
    }

    /**
     * Returns null when no authenticator is installed or when the installed one is not an
     * AuthenticatorList.
     */
    protected static final AuthenticatorList getAuthenticatorList() {
        AuthenticatorList authenticatorList = null;

        Authenticator authenticator = NetDefaults.getAuthenticator();
        if (authenticator != null && authenticator instanceof AuthenticatorList) {
            authenticatorList = (AuthenticatorList) authenticator;
        }

        return authenticatorList;
    }

    /**
     * The saved passwords come from the "passwords" preference. This works only because
     * loadPreferences has already set the preferences field.
     */
    protected void addInteractiveAuthenticator(
            AuthenticatorList authenticatorList) {
        AuthenticatorModuleImpl authenticator = new AuthenticatorModuleImpl();
        authenticator.setPasswords(preferences.getString("passwords", null));

        authenticatorList.add(authenticator);
    }

    /**
     * Reads only the run of consecutive -auth pairs that begins at the first "-auth". For
     * {"-auth","a","-auth","b","doc.xml"}, modules for a and b are added and the loop stops at
     * "doc.xml".
     */
    protected void addCommandLineAuthorizations(
            AuthenticatorList authenticatorList) {
        String[] args = (String[]) appSpecs.get("commandLineArguments");
        if (args == null) {
            return;
        }

        int index = StringList.indexOf(args, "-auth");
        if (index < 0) {
            return;
        }

        int len = args.length;

        for (int i = index; i < len; ) {
            // Stops at a non-"-auth" argument or at a trailing "-auth" with no operand.
            if (!"-auth".equals(args[i]) || i+1 >= len) {
                break;
            }

            // A malformed spec makes the SimpleAuthenticatorModule constructor throw
            // IllegalArgumentException. Modules added before it stay in the list.
            try {
                authenticatorList.add(
                    new SimpleAuthenticatorModule(args[i+1]));
            } catch (IllegalArgumentException e) {
                // Stop at the first malformed option.
                break;
            }

            i += 2;  // Jump to next authorization option.
        }
    }

    /**
     * Unlike the command-line path, a malformed spec's IllegalArgumentException reaches the caller
     * here. The list is created and installed first if it is missing.
     */
    public void addAuthorization(String spec) throws IllegalArgumentException {
        AuthenticatorList authenticatorList = initAuthenticatorList();

        authenticatorList.add(new SimpleAuthenticatorModule(spec));
    }

    /**
     * Adds credentials from explicit fields rather than a spec string, creating the authenticator
     * list first if needed.
     */
    public void addAuthorization(
            String host, int port, String protocol, String realm,
            String userName, char[] password) {
        AuthenticatorList authenticatorList = initAuthenticatorList();

        authenticatorList.add(
            new SimpleAuthenticatorModule(
                host, port, protocol, realm, userName, password));
    }

    /**
     * Appends each "xmlCatalogURLs" entry in spec order to whatever catalog list is already set
     * globally.
     */
    protected void initXMLCatalogs() {
        URL[] urls = (URL[]) appSpecs.get("xmlCatalogURLs");
        if (urls != null) {
            for (URL url : urls) {
                initXMLCatalog(url);
            }
        }
    }

    /**
     * Builds a new array instead of changing the current one. For example, existing [a, b] plus c
     * becomes [a, b, c], which is then set back.
     */
    protected void initXMLCatalog(URL url) {
        URL[] newList;

        URL[] list = XMLCatalogs.get();
        if (list == null) {
            newList = new URL[] {url};
        } else {
            newList = ArrayUtil.append(list, url);
        }

        XMLCatalogs.set(newList);
    }

    protected void initLoadDocument() {
        // Registers the link XPointer scheme first, then the shared schema grammars, the document
        // type detector and the diff load/save support.
        registerLinkXPointerScheme();

        {
            registerBuiltInSubDocumentTypes(true);
        }

        LoadDocument.setDocumentTypeDetector(new AppDocumentTypeDetector());

        DiffSupport.installCustomLoadSaveDocument();
    }

    protected void registerLinkXPointerScheme() {
        // Register the scheme only if not already registered.
        if (XPointer.getScheme(LinkXPointerScheme.SCHEME_NAME1) == null) {
            XPointer.registerScheme(new LinkXPointerScheme());
        }
    }

    /**
     * Registers the grammars for the W3C XML Schema, RELAX NG and Schematron namespaces. Each
     * anonymous class captures shared: true selects getInstance or getGrammar, false selects
     * doGetInstance or doGetGrammar. The grammar is fetched each time getSubDocumentType is
     * called, not at registration.
     */
    protected void registerBuiltInSubDocumentTypes(final boolean shared) {
        LoadDocument.addBuiltInSubDocumentType(
            new BuiltInSubDocumentType() {
                public Namespace getTargetNamespace() {
                    return Namespace.XSD;
                }
                public SubDocumentType getSubDocumentType() {
                    return shared ?
                        WXSchemaForWXSchema.getInstance() :
                        WXSchemaForWXSchema.doGetInstance();
                }
            }
        );
        LoadDocument.addBuiltInSubDocumentType(
            new BuiltInSubDocumentType() {
                public Namespace getTargetNamespace() {
                    return Namespace.RNG;
                }
                public SubDocumentType getSubDocumentType() {
                    return shared ?
                        RNGSchemaForRNGSchema.getInstance() :
                        RNGSchemaForRNGSchema.doGetInstance();
                }
            }
        );
        LoadDocument.addBuiltInSubDocumentType(
            new BuiltInSubDocumentType() {
                public Namespace getTargetNamespace() {
                    return Namespace.SCHEMATRON;
                }
                public SubDocumentType getSubDocumentType() {
                    return shared ?
                        SchematronForSchematron.getGrammar() :
                        SchematronForSchematron.doGetGrammar();

                }
            }
        );
    }

    /**
     * Built-in commands are registered first, then the fixed edit menu item, then subclass
     * additions, and removals come last. Because of this order, getLessCommands can unregister any
     * of the earlier ones.
     */
    protected void initCommands() {
        CommandRegistry registry = getCommandEnv().getCommandRegistry();

        AllCommands.registerWith(registry);

        registry.register("{contextualMenuItems}xxeEditMenuItems",
                          new EditMenuItems(false, false));

        String[] keys = getMoreCommands();

        int n;
        // getMoreCommands must return a flat array of name and value pairs:
        // {"a","specA","b","specB"} registers two commands. An odd length throws
        // ArrayIndexOutOfBoundsException on the last name.
        if (keys != null && (n = keys.length) > 0) {
            for (int i = 0; i < n; i += 2) {
                registry.register(keys[i], keys[i+1]);
            }
        }

        keys = getLessCommands();

        if (keys != null && (n = keys.length) > 0) {
            for (int i = 0; i < n; ++i) {
                registry.unregister(keys[i]);
            }
        }
    }

    /**
     * Hook returning the extra commands as name and value pairs; null means none.
     */
    protected String[] getMoreCommands() {
        return null;
    }

    /**
     * Hook returning the names of commands to unregister; null means none.
     */
    protected String[] getLessCommands() {
        return null;
    }

    /**
     * Always returns a Configuration, an empty one when there is no "customize.xxe" URL. When one
     * is found, it is translated, and its property, command, parameterGroup and imageToolkit
     * sections are applied in that order.
     */
    protected Configuration loadUserConfigurations(InitErrors configErrors) {
        Configuration userConfigurations = null;

        CommandEnv commandEnv = getCommandEnv();

        URL[] urls = (URL[]) appSpecs.get("configurationURLs");
        if (urls != null) {
            userConfigurations = loadUserConfigurations(
                urls, commandEnv, configErrors);
        }

        if (userConfigurations == null) {
            userConfigurations = new Configuration();
        } else {
            userConfigurations.translate();

            PropertyInfo propertyInfo = (PropertyInfo)
                userConfigurations.get("property");
            if (propertyInfo != null) {
                propertyInfo.setSystemProperties(commandEnv);
            }

            CommandInfo commandInfo = (CommandInfo)
                userConfigurations.get("command");
            if (commandInfo != null) {
                // Command registration errors carry no URL, so they are filed under the name
                // "customize.xxe".
                ArrayList<String> errors = new ArrayList<String>();
                commandInfo.registerCommands(commandEnv.getCommandRegistry(),
                                             errors);
                for (String error : errors) {
                    configErrors.add(USER_CONFIGURATION_NAME, error);
                }
            }

            ParameterGroupInfo parameterGroupInfo = (ParameterGroupInfo)
                userConfigurations.get("parameterGroup");
            if (parameterGroupInfo != null) {
                parameterGroupInfo.registerGroups();
            }

            ImageToolkitInfo imageToolkitInfo = (ImageToolkitInfo)
                userConfigurations.get("imageToolkit");
            if (imageToolkitInfo != null) {
                imageToolkitInfo.registerToolkits();
            }
        } // end if !null

        return userConfigurations;
    }

    /**
     * Walks the URLs from last to first and keeps only those whose base name is "customize.xxe".
     * All such files are loaded into one Configuration. Returns null when no URL matches.
     */
    protected Configuration loadUserConfigurations(
            URL[] urls, CommandEnv commandEnv, InitErrors configErrors) {
        Configuration userConfigurations = null;
        LoadContext loadContext = null;
        ArrayList<LoadError> loadErrors = null;
        DocumentLoader loader = null;

        // Search path = last to first.
        for (int i = urls.length-1; i >= 0; --i) {
            URL url = urls[i];

            if (!USER_CONFIGURATION_NAME.equals(URLUtil.getBaseName(url))) {
                // Not "customize.xxe"
                continue;
            }

            commandEnv.showStatus(null, 
                Msg.msg("loadingConfig", URLUtil.toLabel(url)), false);

            // The configuration, document loader, load context and error list are created on the
            // first match only and reused for every later file, so each file adds to the same
            // Configuration.
            if (userConfigurations == null) {
                userConfigurations = new Configuration();

                // Share these objects across configuration.load() invocations.
                loader = Loader.createDocumentLoader();
                loadContext = new LoadContext(
                    userConfigurations, getSkippedConfigElementNames(), null);
                loadErrors = new ArrayList<LoadError>();
            }

            try {
                Document doc = loader.load(url, true);

                // The error list is cleared before each file so that errors are reported against
                // the URL that caused them.
                loadErrors.clear();
                userConfigurations.load(doc, loadContext, loadErrors);
            } catch (Exception e) {
                String msg;

                if (e instanceof SAXParseException) {
                    msg = DocumentLoader.format((SAXParseException) e);
                } else {
                    msg = ThrowableUtil.reason(e);
                }

                // A file that cannot be loaded is reported, and the next URL is tried.
                configErrors.add(url,
                    Msg.msg("cannotLoadConfig", URLUtil.toLabel(url), msg));
                continue;
            }

            for (LoadError error : loadErrors) {
                configErrors.add(url, error.getMessageWithLocation());
            }
        }

        // The status is cleared whether or not any file matched.
        commandEnv.showStatus(null, "", true);  // Clear status.

        return userConfigurations;
    }

    /**
     * Hook naming configuration elements to skip; null skips none. Both the user and the main
     * configuration loaders use it.
     */
    protected Name[] getSkippedConfigElementNames() {
        return null;
    }

    protected void initAuthentication() {
        // Acts only when an interactive module is installed. It gives that module a dialog parent
        // and then allows user interaction on all URL connections by default.
        AuthenticatorModuleImpl authenticator = getInteractiveAuthenticator();

        if (authenticator != null) {
            authenticator.setDialogParent(
                getCommandEnv().getDialogParent(null));

            URLConnection.setDefaultAllowUserInteraction(true);
        }
    }

    /**
     * Returns the first AuthenticatorModuleImpl in the installed list, or null if there is no list
     * or no such module.
     */
    protected static final AuthenticatorModuleImpl getInteractiveAuthenticator() {
        AuthenticatorModuleImpl authenticator = null;

        AuthenticatorList authenticatorList = getAuthenticatorList();
        if (authenticatorList != null) {
            AuthenticatorModule[] modules = authenticatorList.getAll();
            if (modules != null) {
                for (AuthenticatorModule module : modules) {
                    if (module instanceof AuthenticatorModuleImpl) {
                        authenticator = (AuthenticatorModuleImpl) module;
                        break;
                    }
                }
            }
        }

        return authenticator;
    }

    /**
     * Plug-ins are registered in this fixed order of kinds. Each kind reads its own array of class
     * names from the specs.
     */
    protected void initPlugins(InitErrors pluginErrors) {
        initSpellCheckerPlugins(pluginErrors);
        initDrivePlugins(pluginErrors);
        initFOProcessorPlugins(pluginErrors);
        initImageToolkitPlugins(pluginErrors);
        initDocumentFormatPlugins(pluginErrors);
    }

    protected void initSpellCheckerPlugins(InitErrors pluginErrors) {
        String[] spellCheckerPluginClassNames =
            (String[]) appSpecs.get("spellCheckerPluginClassNames");

        if (spellCheckerPluginClassNames != null) {
            // Sorts the spec array in place: the XSCFactory class goes last and the others are
            // ordered alphabetically. For example, {"z.X", XSCFactory, "a.Y"} becomes {"a.Y",
            // "z.X", XSCFactory}.
            if (spellCheckerPluginClassNames.length > 1) {
                // Sort "com.obdelio.xmleditext.xsc_spellchecker.XSCFactory"
                // last, so that it is tried only after all the other
                // plug-ins.
                Arrays.sort(spellCheckerPluginClassNames,
                    new Comparator<String>() {
                        public int compare(String name1, String name2) {
                            if ("com.obdelio.xmleditext.xsc_spellchecker.XSCFactory"
                                .equals(name1)) {
                                return +1;
                            } else
                            if ("com.obdelio.xmleditext.xsc_spellchecker.XSCFactory"
                                .equals(name2)) {
                                return -1;
                            }

                            return name1.compareTo(name2);
                        }
                    }
                );
            }

            for (String className : spellCheckerPluginClassNames) {
                SpellCheckerFactory factory =
                    initSpellCheckerPlugin(className, pluginErrors);

                if (factory != null) {
                    PreferencesSheet pSheet = factory.getPreferencesSheet();
                    if (pSheet != null) {
                        addAddOnPreferencesSheet(pSheet);
                    }
                    // The first plug-in that is created successfully wins; later class names are
                    // never instantiated.
                    break; // Use just one spell checker plug-in.
                }
            }

            getCommandEnv().showStatus(null, "", true);  // Clear status.
        }
    }

    /**
     * Creates the plug-in through its no-argument constructor. Any Throwable, such as a missing
     * class, a wrong type or a failing constructor, is recorded under the class name, and null is
     * returned.
     */
    protected SpellCheckerFactory initSpellCheckerPlugin(
            String className, InitErrors pluginErrors) {
        getCommandEnv().showStatus(null, 
            Msg.msg("registeringSpellCheckerPlugin", className), false);

        SpellCheckerFactory factory = null;

        try {
            Class<?> c = Class.forName(className);
            factory = (SpellCheckerFactory) c.getDeclaredConstructor().newInstance();

            setPersonalDictionaryPath(factory);

            factory.setPreferences(preferences);

            // The factory is installed only after its dictionary path and preferences have been
            // set without error.
            SpellCheckEnv.setSpellCheckerFactory(factory);
        } catch (Throwable th) {
            pluginErrors.add(className,
                Msg.msg("cannotCreateSpellCheckerPlugin",
                    className, ThrowableUtil.reason(th)));
            factory = null;
        }

        return factory;
    }

    /**
     * Uses the "spell" directory only if it exists and can be both read and written. Otherwise
     * setPersonalDictionaryPath is never called.
     */
    protected void setPersonalDictionaryPath(SpellCheckerFactory factory) {
        File dir = getPersonalDictionariesDirectory();
        if (dir != null) {
            if (!dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
                dir = null;
            }
        }

        if (dir != null) {
            // Explicit dictionaries full paths.
            String path = dir.getPath() + File.separatorChar + "dict_%L%.txt";
            factory.setPersonalDictionaryPath(path);
        }
    }

    /**
     * Returns null when the "userPreferencesDirectory" spec is missing.
     */
    public File getPersonalDictionariesDirectory() {
        return getUserPreferencesFile("spell");
    }

    /**
     * Hook for collecting the preference sheets that plug-ins provide.
     */
    protected void addAddOnPreferencesSheet(PreferencesSheet sheet) {
    	// Nothing by default.
    }

    /**
     * Unlike spell checkers, every drive plug-in that loads is kept, and each one's preference
     * sheet is offered.
     */
    protected void initDrivePlugins(InitErrors pluginErrors) {
        String[] drivePluginClassNames =
            (String[]) appSpecs.get("drivePluginClassNames");

        if (drivePluginClassNames != null) {
            for (String className : drivePluginClassNames) {
                DriveFactory factory =
                    initDrivePlugin(className, pluginErrors);

                if (factory != null) {
                    PreferencesSheet pSheet = factory.getPreferencesSheet();
                    if (pSheet != null) {
                        addAddOnPreferencesSheet(pSheet);
                    }
                }
            }

            getCommandEnv().showStatus(null, "", true);  // Clear status.
        }
    }

    /**
     * Records any failure under the class name and returns null; successful factories are
     * registered with DriveFactories.
     */
    protected DriveFactory initDrivePlugin(
            String className, InitErrors pluginErrors) {
        getCommandEnv().showStatus(null, 
            Msg.msg("registeringDrivePlugin", className), false);

        DriveFactory factory = null;

        try {
            Class<?> c = Class.forName(className);
            factory = (DriveFactory) c.getDeclaredConstructor().newInstance();

            DriveFactories.register(factory);

            factory.setPreferences(preferences);
        } catch (Throwable th) {
            pluginErrors.add(className,
                Msg.msg("cannotCreateDrivePlugin",
                    className, ThrowableUtil.reason(th)));
            factory = null;
        }

        return factory;
    }

    /**
     * Every FO processor that loads is kept, and each one's preference sheet is offered.
     */
    protected void initFOProcessorPlugins(InitErrors pluginErrors) {
        String[] foProcessorPluginClassNames =
            (String[]) appSpecs.get("foProcessorPluginClassNames");

        if (foProcessorPluginClassNames != null) {
            for (String className : foProcessorPluginClassNames) {
                FOProcessor processor =
                    initFOProcessorPlugin(className, pluginErrors);

                if (processor != null) {
                    PreferencesSheet pSheet = processor.getPreferencesSheet();
                    if (pSheet != null) {
                        addAddOnPreferencesSheet(pSheet);
                    }
                }
            }

            getCommandEnv().showStatus(null, "", true);  // Clear status.
        }
    }

    /**
     * The processor is registered before it receives the preferences.
     */
    protected FOProcessor initFOProcessorPlugin(
            String className, InitErrors pluginErrors) {
        getCommandEnv().showStatus(null, 
            Msg.msg("registeringFOProcessorPlugin", className), false);

        FOProcessor processor = null;

        try {
            Class<?> c = Class.forName(className);
            processor = (FOProcessor) c.getDeclaredConstructor().newInstance();

            FOProcessors.register(processor);

            processor.setPreferences(preferences);
        } catch (Throwable th) {
            pluginErrors.add(className,
                Msg.msg("cannotCreateFOProcessorPlugin",
                    className, ThrowableUtil.reason(th)));
            processor = null;
        }

        return processor;
    }

    /**
     * Image toolkits get no preferences and offer no preference sheet here; they are only
     * registered.
     */
    protected void initImageToolkitPlugins(InitErrors pluginErrors) {
        String[] imageToolkitPluginClassNames =
            (String[]) appSpecs.get("imageToolkitPluginClassNames");

        if (imageToolkitPluginClassNames != null) {
            for (String className : imageToolkitPluginClassNames) {
                initImageToolkitPlugin(className, pluginErrors);
            }

            getCommandEnv().showStatus(null, "", true);  // Clear status.
        }
    }

    protected ImageToolkit initImageToolkitPlugin(
            String className, InitErrors pluginErrors) {
        getCommandEnv().showStatus(null, 
            Msg.msg("registeringImageToolkitPlugin", className), false);

        ImageToolkit toolkit = null;

        try {
            Class<?> c = Class.forName(className);
            toolkit = (ImageToolkit) c.getDeclaredConstructor().newInstance();

            ImageToolkits.register(toolkit);
        } catch (Throwable th) {
            pluginErrors.add(className,
                Msg.msg("cannotCreateImageToolkitPlugin",
                    className, ThrowableUtil.reason(th)));
            toolkit = null;
        }

        return toolkit;
    }

    /**
     * Every document format that loads is kept, and each one's preference sheet is offered.
     */
    protected void initDocumentFormatPlugins(InitErrors pluginErrors) {
        String[] documentFormatPluginClassNames =
            (String[]) appSpecs.get("documentFormatPluginClassNames");

        if (documentFormatPluginClassNames != null) {
            for (String className : documentFormatPluginClassNames) {
                DocumentFormat format =
                    initDocumentFormatPlugin(className, pluginErrors);

                if (format != null) {
                    PreferencesSheet pSheet = format.getPreferencesSheet();
                    if (pSheet != null) {
                        addAddOnPreferencesSheet(pSheet);
                    }
                }
            }

            getCommandEnv().showStatus(null, "", true);  // Clear status.
        }
    }

    /**
     * The format is registered before it receives the preferences.
     */
    protected DocumentFormat initDocumentFormatPlugin(
            String className, InitErrors pluginErrors) {
        getCommandEnv().showStatus(null, 
            Msg.msg("registeringDocumentFormatPlugin", className), false);

        DocumentFormat format = null;

        try {
            Class<?> c = Class.forName(className);
            format = (DocumentFormat) c.getDeclaredConstructor().newInstance();

            DocumentFormats.register(format);

            format.setPreferences(preferences);
        } catch (Throwable th) {
            pluginErrors.add(className,
                Msg.msg("cannotCreateDocumentFormatPlugin",
                    className, ThrowableUtil.reason(th)));
            format = null;
        }

        return format;
    }

    /**
     * Loads every URL except "customize.xxe", in spec order. Returns an empty array rather than
     * null when nothing loads.
     */
    protected Configuration[] loadConfigurations(InitErrors configErrors) {
        ArrayList<Configuration> configList =
            new ArrayList<Configuration>();

        CommandEnv commandEnv = getCommandEnv();

        URL[] urls = (URL[]) appSpecs.get("configurationURLs");
        if (urls != null) {
            Loader loader = new Loader();
            loader.setSkippedElementNames(getSkippedConfigElementNames());
            HashSet<String> loadedConfigurations = new HashSet<String>();

            for (URL url : urls) {
                if (USER_CONFIGURATION_NAME.equals(URLUtil.getBaseName(url))) {
                    // User-only configuration file "customize.xxe"
                    continue;
                }

                Configuration configuration =
                    loadConfiguration(url, loader, commandEnv, configErrors);

                if (configuration != null) {
                    // skipConfiguration rejects configurations without a name, so every name that
                    // reaches here is non-null.
                    String name = configuration.getName();

                    // Keep only the first configuration having a given name.
                    if (!loadedConfigurations.contains(name)) {
                        loadedConfigurations.add(name);
                        configList.add(configuration);
                    }
                }
            } // end for

            commandEnv.showStatus(null, "", true);  // Clear status.
        }

        return configList.toArray(Configuration.EMPTY_LIST);
    }

    /**
     * Customizations apply only to configurations that are not LazyConfig. A lazy one is realized
     * later through realize(this) in the getters.
     */
    protected Configuration loadConfiguration(
            URL url, Loader loader, CommandEnv commandEnv,
            InitErrors configErrors) {
        commandEnv.showStatus(null, 
            Msg.msg("loadingConfig", URLUtil.toLabel(url)), false);

        Configuration configuration = doLoadConfiguration(
            url, loader, commandEnv, configErrors);

        if (configuration != null && !(configuration instanceof LazyConfig)) {
            customizeConfiguration(configuration, configErrors);
        }

        return configuration;
    }

    /**
     * A rejected configuration produces a status message rather than an entry in configErrors, and
     * null is returned.
     */
    protected Configuration doLoadConfiguration(
            URL url, Loader loader, CommandEnv commandEnv,
            InitErrors configErrors) {
        Configuration configuration = loadConfig(url, loader, configErrors);

        String reason = null;

        if (configuration != null) {
            reason = skipConfiguration(configuration);
            if (reason != null) {
                commandEnv.showStatus(null, 
                    Msg.msg("ignoringConfig", URLUtil.toLabel(url), reason),
                    false);

                configuration = null;
            }
        }

        return configuration;
    }

    /**
     * Returns null either when loading throws or when the loader reports any LoadError, even if
     * loadTranslated returned a configuration.
     */
    protected Configuration loadConfig(
            URL url, Loader loader, InitErrors configErrors) {
        Configuration configuration = null;

        try {
            configuration = loader.loadTranslated(url);
        } catch (Exception e) {
            String msg;

            if (e instanceof SAXParseException) {
                msg = DocumentLoader.format((SAXParseException) e);
            } else {
                msg = ThrowableUtil.reason(e);
            }

            configErrors.add(url,
                Msg.msg("cannotLoadConfig", URLUtil.toLabel(url), msg));
        }

        LoadError[] errors = loader.getErrors();
        if (errors.length > 0) {
            for (LoadError error : errors) {
                configErrors.add(url, error.getMessageWithLocation());
            }

            configuration = null;
        }

        return configuration;
    }

    /**
     * Returns null to keep the configuration, or the reason for dropping it: the configuration has
     * no name, or its name appears in Edition.SKIPPED_CONFIGURATION_NAMES[0].
     */
    protected String skipConfiguration(Configuration configuration) {
        String reason = null;

        String name = configuration.getName();
        if (name == null) {
            reason = Msg.msg("configHasNoName");
        } else if (StringList.contains(
                Edition.SKIPPED_CONFIGURATION_NAMES[0], name)) {
            reason = Msg.msg("configNotAllowed", "ObdeLio XML Editor",
                             "ObdeLio XML Editor");
        }

        return reason;
    }

    /**
     * Returns true when there is no customization file, since there is nothing to apply;
     * loadConfiguration does not use the result.
     */
    protected boolean customizeConfiguration(
            Configuration configuration, InitErrors configErrors) {
        boolean customized = true;

        File customizationFile =
            getConfigCustomizationFile(configuration.getName());

        if (customizationFile != null && customizationFile.isFile()) {
            customized = loadConfigCustomization(
                customizationFile, configuration, configErrors);
        }

        return customized;
    }

    /**
     * For the name "docbook" this gives <userPrefsDir>/custom/docbook/custom.incl, or null when
     * the user preferences directory spec is missing.
     */
    public File getConfigCustomizationFile(String configName) {
        return getUserPreferencesFile("custom", configName, "custom.incl");
    }        

    public boolean loadConfigCustomization(
            File customizationFile, Configuration configuration,
            InitErrors configErrors) {
        return doLoadConfigCustomization(customizationFile,
            getSkippedConfigElementNames(), configuration, configErrors);
    }

    /**
     * Loads the file into the given configuration in place. The result is true whenever the
     * document loads, even if LoadErrors were collected; those errors are reported against the
     * file's URL.
     */
    protected static final boolean doLoadConfigCustomization(
            File customizationFile, Name[] skippedNames,
            Configuration configuration, InitErrors configErrors) {
        boolean loaded = false;

        DocumentLoader loader = Loader.createDocumentLoader();
        LoadContext loadContext =
            new LoadContext(configuration, skippedNames, null);
        ArrayList<LoadError> loadErrors = new ArrayList<LoadError>();

        URL url = FileUtil.fileToURL(customizationFile);

        try {
            Document doc = loader.load(customizationFile);
            configuration.load(doc, loadContext, loadErrors);
            loaded = true;
        } catch (Exception e) {
            String msg;

            if (e instanceof SAXParseException) {
                msg = DocumentLoader.format((SAXParseException) e);
            } else {
                msg = ThrowableUtil.reason(e);
            }

            configErrors.add(url, 
                Msg.msg("cannotLoadConfigCustomization",
                    configuration.getName(), customizationFile, msg));
        }

        for (LoadError e : loadErrors) {
            configErrors.add(url, e.getMessageWithLocation());
        }

        return loaded;
    }

    /**
     * "prefer.fop" defaults to false and is passed to FOProcessors.setSystemProperties once all
     * plug-ins are registered.
     */
    protected void applyPreferences() {
        {
            boolean preferFOP = preferences.getBoolean("prefer.fop", false);
            FOProcessors.setSystemProperties(preferFOP);
        }
    }

    /**
     * startErrors is true when reportInitErrors has already shown errors.
     */
    protected abstract void processCommandLine(boolean startErrors);

    // -------------------------------------------------------------------------

    protected static final String USER_CONFIGURATION_NAME = "customize.xxe";

    /**
     * Keys read here are systemProperties, preferenceProperties, commandLineArguments,
     * xmlCatalogURLs, configurationURLs, the plug-in class name arrays, userPreferencesDirectory
     * and installDirectory. startErrors is removed.
     */
    protected Map<String, Object> appSpecs;

    /**
     * Set by loadPreferences during initialize; null before that call.
     */
    protected Preferences preferences;

    /**
     * Never null after initialize; it is empty when no "customize.xxe" URL was given.
     */
    protected Configuration mergedUserConfigurations;
    /**
     * Null until loadConfigurations runs. It may hold LazyConfig entries that are realized on
     * access.
     */
    protected Configuration[] configurations;

    public static final String APP_PROPERTY_NAME =
        "com.obdelio.xmleditapp.base.AppBase.app";

    /**
     * Both logs are created on first use by their getters.
     */
    protected Log appStatusLog;
    protected Log consoleLog;

    /**
     * Joins the components with the platform separator under the user preferences directory.
     * ("custom","x","custom.incl") gives <dir>/custom/x/custom.incl, no components gives the
     * directory itself, and a missing spec gives null.
     */
    public File getUserPreferencesFile(String... relativePathComponents) {
        File userPreferencesDirectory = (File)
            getSpec("userPreferencesDirectory");

        if (userPreferencesDirectory == null) {
            return null;
        } else if (relativePathComponents.length == 0) {
            return userPreferencesDirectory;
        } else {
            String relativePath = StringUtil.join(
                File.separatorChar, relativePathComponents);
            return new File(userPreferencesDirectory, relativePath);
        }
    }

    /**
     * Works like getUserPreferencesFile but resolves against the "installDirectory" spec.
     */
    public File getInstallFile(String... relativePathComponents) {
        File installDirectory = (File) appSpecs.get("installDirectory");

        if (installDirectory == null) {
            return null;
        } else if (relativePathComponents.length == 0) {
            return installDirectory;
        } else {
            String relativePath = StringUtil.join(
                File.separatorChar, relativePathComponents);
            return new File(installDirectory, relativePath);
        }
    }

    /**
     * Used only when no "preferenceProperties" spec exists; if the file is missing, prefs keeps
     * its default contents.
     */
    protected void loadPreferences(Preferences prefs) {
        File prefsFile = getUserPreferencesFile("preferences.properties");
        if (prefsFile != null && prefsFile.isFile()) {
            prefs.load(prefsFile);
        }
    }

    /**
     * Does nothing unless the user preferences directory exists. The product full name is passed
     * to save along with the file.
     */
    public void storePreferences(Preferences prefs) {
        File prefsFile = getUserPreferencesFile();

        if (prefsFile != null && prefsFile.isDirectory()) {
            prefsFile = new File(prefsFile, "preferences.properties");
            prefs.save(prefsFile, Edition.getProductFullName());
        }
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public Configuration[] getConfigurations() {
        return getConfigurations(true);
    }

    // Get all known configurations. Possibly realize lazy configurations.
    protected Configuration[] getConfigurations(boolean realize) {
        // Lazy entries are realized in place, and the field array itself is returned rather than a
        // copy, so callers share its elements.
        if (realize && configurations != null) {
            for (Configuration configuration : configurations) {
                if (configuration instanceof LazyConfig) {
                    ((LazyConfig) configuration).realize(this);
                }
            }
        }

        return configurations;
    }

    /**
     * Returns the first configuration with that name, realizing only that one, or null if none
     * matches. A null name throws NullPointerException as soon as there is an element to compare.
     */
    public Configuration getConfiguration(String name) {
        Configuration configuration = null;

        if (configurations != null) {
            for (Configuration c : configurations) {
                if (name.equals(c.getName())) {
                    configuration = c;

                    if (configuration instanceof LazyConfig) {
                        ((LazyConfig) configuration).realize(this);
                    }

                    break;
                }
            }
        }

        return configuration;
    }

    public Configuration getMergedUserConfigurations() {
        return mergedUserConfigurations;
    }

    public Log getStatusLog() {
        if (appStatusLog == null) {
            appStatusLog = Log.getLog(getStatusLogName());
        }

        return appStatusLog;
    }

    public String getStatusLogName() {
        return getAppLogName(Msg.msg("statusLog"));
    }

    /**
     * Makes the name specific to this instance: an identity hash of 1295 becomes "zz" in base 36,
     * which gives "{App-zz}" followed by logName.
     */
    public String getAppLogName(String logName) {
        StringBuilder name = new StringBuilder("{App-");

        name.append(Integer.toString(System.identityHashCode(this), 36));
        name.append('}');
        name.append(logName);

        return name.toString();
    }

    public Log getConsoleLog() {
        if (consoleLog == null) {
            consoleLog = Log.getLog(getConsoleLogName());
        }

        return consoleLog;
    }

    /**
     * Unlike the status log, this name has no instance prefix, so every application instance gets
     * the same console log name.
     */
    public String getConsoleLogName() {
        return Msg.msg("consoleLog");
    }

    /**
     * Returns the index of the first argument that is not -putpref, -putprefs, -delpref or -auth
     * with its operands. It returns the length when all are such options and -1 when an option
     * lacks operands. {"-putpref","k","v","-auth","s","doc.xml"} gives 5, {"-delpref"} gives -1,
     * and {} gives 0.
     */
    public static final int skipAdvancedOptions(String[] args) {
        int len = args.length;
        int len2 = len;

        for (int i = 0; i < len; ++i) {
            String arg = args[i];

            if ("-putpref".equals(arg)) {
                if (i+2 >= len) {
                    len2 = -1;  // Invalid command line.
                    break;
                }
                i += 2;
            } else if ("-putprefs".equals(arg)) {
                if (i+1 >= len) {
                    len2 = -1;  // Invalid command line.
                    break;
                }
                i += 1;
            } else if ("-delpref".equals(arg)) {
                if (i+1 >= len) {
                    len2 = -1;  // Invalid command line.
                    break;
                }
                i += 1;
            } else if ("-auth".equals(arg)) {
                if (i+1 >= len) {
                    len2 = -1;  // Invalid command line.
                    break;
                }
                i += 1;
            } else {
                len2 = i;
                break;
            }
        }

        return len2;
    }
}
