/*
 * Loads a document from a URL or a SAX InputSource and then prepares it for editing. Loading first
 * installs a fresh context on the app's document type detector. It then tries a non-XML format
 * chosen by file name suffix, then XML through LoadDoc, and finally plain text. The configuration
 * the detector recorded is handed back through a one-element array. configure attaches the source
 * URL, style sheets and configuration-derived properties to the document, doing some registrations
 * only once per configuration or per command environment; readyToEdit installs the editing
 * managers and beforeEdit marks remark processing instructions read-only.
 */
package com.obdelio.xmleditapp.base;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.load.DocumentTypeDetector;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadOptions;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xmledit.cmd.include.LoadDoc;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.ContextChangeListener;
import com.obdelio.xmledit.edit.DirectionalityFinder;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.SourceViewSupport;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.edit.UndoManagerListener;
import com.obdelio.xmledit.nodepath.NodePathAttributes;
import com.obdelio.xmleditapp.cmd.diff.DiffSupport;
import com.obdelio.xmleditapp.cmd.spell.SpellCheckOptions;
import com.obdelio.xmleditapp.config.AttributeEditorInfo;
import com.obdelio.xmleditapp.config.AttributeVisibilityInfo;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.CssInfo;
import com.obdelio.xmleditapp.config.DirectionalityFinderInfo;
import com.obdelio.xmleditapp.config.DocumentResourcesInfo;
import com.obdelio.xmleditapp.config.ElementTemplateInfo;
import com.obdelio.xmleditapp.config.ElementVisibilityInfo;
import com.obdelio.xmleditapp.config.ImageToolkitInfo;
import com.obdelio.xmleditapp.config.InclusionSchemeInfo;
import com.obdelio.xmleditapp.config.LinkTypeInfo;
import com.obdelio.xmleditapp.config.NodePathAttributesInfo;
import com.obdelio.xmleditapp.config.ParameterGroupInfo;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditapp.config.SpellCheckOptionsInfo;
import com.obdelio.xmleditapp.config.ValidateHookInfo;
import com.obdelio.xmleditapp.docformat.DocumentFormat;
import com.obdelio.xmleditapp.docformat.DocumentFormats;
import com.obdelio.xmleditapp.linktype.LinkType;
import com.obdelio.xmleditapp.validatehook.ValidateHook;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.InputSource;

/**
 * Holds static helpers only; the private constructor keeps it from being instantiated.
 */
public final class AppLoadDocument {
    /**
     * Configuration property set to TRUE by the first configure call that uses a configuration;
     * while it is absent, doConfigure treats the call as first-time usage and performs its
     * one-time registrations.
     */
    private static final String REGISTRIES_UPDATED_PROP =
        "com.obdelio.xmleditapp.base.AppLoadDocument.REGISTRIES_UPDATED";
    /**
     * CommandEnv property holding a String array of the configuration names whose system
     * properties and commands were already applied to that environment.
     */
    private static final String COMMAND_ENV_UPDATES_PROP =
        "com.obdelio.xmleditapp.base.AppLoadDocument.COMMAND_ENV_UPDATES";

    private AppLoadDocument()
    {
    }

    /**
     * detectedConfig needs at least one slot: element 0 receives the configuration detected while
     * loading, or null, and the loaded document, possibly null, is returned.
     */
    public static Document load(
        URL url, CommandEnv env, Configuration[] detectedConfig)
    {
        return load(null, url, env, detectedConfig);
    }

    /**
     * source must not be null, because the status label is derived from it when no URL is given.
     */
    public static Document load(
        InputSource source, CommandEnv env, Configuration[] detectedConfig)
    {
        return load(source, null, env, detectedConfig);
    }

    private static Document load(
        InputSource source, URL url, CommandEnv env,
        Configuration[] detectedConfig)
    {
        // The context must be installed before doLoad so the detector can record the configuration
        // it chooses during parsing; it is read back once loading ends.
        AppDocumentTypeDetector.Context context = setDetectionContext(env);

        URL label = url;
        // With only a source, the URL obtained from it through LoadDoc labels the status message.
        if (label == null) {
            assert (source != null);
            label = LoadDoc.getURL(source);
        }
        env.showStatus(null,
            Msg.msg("loadingDocument", URLUtil.toLabel(label)), false);

        Document document = doLoad(source, url, env);

        // Clears the status line once loading returns; a null document is passed on unchanged.
        env.showStatus(null, null, true);

        // Read after every fallback has run, so it reflects the attempt that produced the
        // document.
        detectedConfig[0] = getDetectedConfiguration(context);
        return document;
    }

    /**
     * Binds a new context to the environment's app and installs it on the detector; when the
     * global detector is missing or not an AppDocumentTypeDetector, nothing is installed and null
     * is returned.
     */
    public static AppDocumentTypeDetector.Context
        setDetectionContext(CommandEnv env)
    {
        AppDocumentTypeDetector.Context context = null;

        AppDocumentTypeDetector detector = getDetector();
        if (detector != null) {
            context = new AppDocumentTypeDetector.Context(
                AppBase.getApp(env));
            detector.setContext(context);
        }

        return context;
    }

    private static AppDocumentTypeDetector getDetector()
    {
        DocumentTypeDetector detector =
            LoadDocument.getDocumentTypeDetector();
        if (detector != null && detector instanceof AppDocumentTypeDetector) {
            return (AppDocumentTypeDetector) detector;
        }

        return null;
    }

    /**
     * Clearing the recorded configuration before a plain-text retry means load reads back only
     * what the retry detected, not what a failed attempt left behind; the context object itself
     * stays installed.
     */
    public static void resetDetectionContext()
    {
        AppDocumentTypeDetector detector = getDetector();
        if (detector != null) {
            AppDocumentTypeDetector.Context context = detector.getContext();
            if (context != null) {
                context.detectedConfiguration = null;
            }
        }
    }

    /**
     * Maps both a null context and the NO_CONFIGURATION sentinel to null, so callers see either a
     * real configuration or null.
     */
    public static Configuration getDetectedConfiguration(
        AppDocumentTypeDetector.Context context)
    {
        Configuration config = null;

        if (context != null) {
            config = context.detectedConfiguration;
            if (config == AppDocumentTypeDetector.NO_CONFIGURATION) {
                config = null;
            }
        }

        return config;
    }

    // -------------------------------------------------------------------
    // Document loading
    // -------------------------------------------------------------------

    /**
     * Loads a document, as non-XML if its name suffix matches a document
     * format, otherwise as XML. Falls back to loading it as plain text.
     */
    private static Document doLoad(
        InputSource source, URL url, CommandEnv env)
    {
        Document document = null;
        DocumentFormat format = null;

        // With a source, the suffix comes from the base name of its system id; without a system id
        // no format is chosen and loading goes straight to XML.
        if (source != null) {
            String sourceName = source.getSystemId();
            if (sourceName != null) {
                sourceName = URIComponent.getBaseName(sourceName);

                if (sourceName != null) {
                    format = DocumentFormats.getBySuffix(sourceName);
                }
            }
        } else if (url != null) {
            format = DocumentFormats.getBySuffix(url);
        }

        if (format != null) {
            document = loadNonXML(source, url, format, env);

            // Only a text-like format that is not itself named "text" gets a plain-text retry
            // here; other failed formats fall through to XML loading below.
            if (document == null) {
                if (format.isTextFormat() &&
                    !"text".equals(format.getName())) {
                    // A text format which failed to load: retry as plain text.
                    document = reloadAsText(source, url);
                }
            }
        }

        // Reached when no format matched or every non-XML attempt returned null; e.g. a failed
        // binary format is next parsed as XML and, if that also fails, loaded as plain text.
        if (document == null) {
            document = LoadDoc.load(source, url, loadOptions(
                    env.getUserPreferences()), env);

            if (document == null) {
                document = reloadAsText(source, url);
            }
        }

        return document;
    }

    /**
     * The base flag INCLUSIONS is always set, and both preference-driven flags default to on.
     */
    private static int loadOptions(Preferences userPreferences)
    {
        // Load option flags passed to LoadDoc.load.
        int options = LoadOptions.INCLUSIONS;

        // Each flag is OR-ed in on its own, so with both preferences false only INCLUSIONS
        // remains.
        if (userPreferences.getBoolean("guessIgnorableWhitespace", true)) {
            options |= LoadOptions.GUESS_IGNORABLE_SPACE;
        }

        if (userPreferences.getBoolean("addAutoDocumentType", true)) {
            options |= LoadOptions.ADD_AUTO_DOCUMENT_TYPE;
        }

        return options;
    }

    /**
     * Loads a non-XML document.
     */
    private static Document loadNonXML(
        InputSource source, URL url, DocumentFormat format, CommandEnv env)
    {
        // document stays null whenever any step below records an error.
        Document document = null;
        InputStream input = null;
        String error = null;
        boolean needClose = false;

        if (source != null) {
            // A byte stream supplied by the source is used as is and never closed here; needClose
            // stays false because this method does not own it.
            input = source.getByteStream();
            if (input == null) {
                // A character stream is read fully into memory and re-encoded as UTF-8, because
                // format loaders take an InputStream.
                Reader reader = source.getCharacterStream();
                if (reader != null) {
                    try {
                        String text = FileUtil.loadString(reader);
                        input = new ByteArrayInputStream(text.getBytes("UTF-8"));
                    } catch (Exception ex) {
                        error = ThrowableUtil.reason(ex);
                    }
                }
            }

            // A system id that parses as a URL replaces url so the loader and the error message
            // get a location; a malformed id is ignored.
            String systemId = source.getSystemId();
            if (systemId != null) {
                try {
                    url = URLUtil.createURL(systemId);
                } catch (MalformedURLException ignored) {}
            }
        } else if (url != null) {
            try {
                // A stream opened here from url belongs to this method, so needClose makes sure it
                // is closed after loading.
                input = URLUtil.openStreamNoCache(url);
                needClose = true;
            } catch (Exception ex) {
                error = ThrowableUtil.reason(ex);
            }
        }

        url = DocumentFormat.inputURLDefaulted(input, url);
        // A source offering neither stream, with no earlier error, is reported as missing instead
        // of being passed to the loader.
        if (error == null && input == null) {
            error = Msg.msg("missingNonXMLDocumentSource");
        }

        if (error == null) {
            try {
                document = DocumentFormats.loadDocument(input, url, format);
            } catch (Exception ex) {
                error = ThrowableUtil.reason(ex);
            } finally {
                // Closing in finally releases the opened stream even when the loader throws; a
                // failure while closing is dropped so it cannot hide the load result.
                if (needClose) {
                    try {
                        input.close();
                    } catch (IOException ex) {
                        // Ignored.
                    }
                }
            }
        }

        // Errors are shown only when env is non-null; reloadAsText passes null, so a failed
        // plain-text fallback stays silent and just yields null.
        if (error != null && env != null) {
            env.showError(
                Msg.msg("cannotLoadFile", URLUtil.toLabel(url), error),
                null);
        }

        return document;
    }

    /**
     * Resets the document type detection context, then loads the same
     * source or url as a plain text document.
     */
    private static Document reloadAsText(InputSource source, URL url)
    {
        Document document = null;

        DocumentFormat textFormat = DocumentFormats.get("text");
        // If no format named "text" is registered, null is returned and the detection context is
        // left as it was.
        if (textFormat != null) {
            resetDetectionContext();
            document = loadNonXML(source, url, textFormat, null);
        }

        return document;
    }

    // -------------------------------------------------------------------
    // Configuring a document
    // -------------------------------------------------------------------

    /**
     * Attaches the source URL, the style sheets and the configuration
     * to document.
     */
    public static void configure(
        Document document, URL url, Configuration configuration,
        CommandEnv env)
    {
        Preferences prefs = env.getUserPreferences();

        // Diff support is applied before anything else, whether or not a configuration is given.
        autoDiffSupport(document, prefs);

        document.putProperty(
            Constants.SOURCE_URL_PROPERTY,
            url);

        // Without a configuration, only style sheets from processing instructions or the source
        // view can be attached.
        if (configuration == null) {
            setStyleSheetInfo(document, prefs, null);
            return;
        }

        // A lazy configuration is realized first so that the entries read below exist.
        if (configuration instanceof LazyConfig) {
            ((LazyConfig) configuration).realize(AppBase.getApp(env));
        }

        // Locking the configuration makes checking and setting the first-use flag one step, so
        // when several documents share a configuration only one configure call sees firstTimeUsage
        // as true.
        synchronized (configuration) {
            boolean firstTimeUsage = false;

            if (!configuration.hasProperty(REGISTRIES_UPDATED_PROP)) {
                // First time this configuration is used.

                firstTimeUsage = true;
                configuration.putProperty(REGISTRIES_UPDATED_PROP,
                    Boolean.TRUE);
            }

            setStyleSheetInfo(document, prefs,
                (CssInfo) configuration.get("css"));

            doConfigure(document, configuration, firstTimeUsage, env);
        }
    }

    private static void autoDiffSupport(Document document, Preferences prefs)
    {
        // Only "revisions" (add revisions) and "true" (add serial numbers) act; any other value,
        // including the default "false", changes nothing.
        String diffSupport = prefs.getString("autoDiffSupport", "false");
        if ("revisions".equals(diffSupport)) {
            DiffSupport.doAddRevisions(document);
        } else if ("true".equals(diffSupport)) {
            DiffSupport.doAddSerialNumbers(document);
        }
    }

    private static void doConfigure(
        Document document, Configuration configuration, boolean firstTimeUsage,
        CommandEnv env)
    {
        String configName = configuration.getName();
        // Evaluated once, up front, because the call also records configName on env; a second call
        // would always return false.
        boolean configEnvUpdated = needUpdateCommandEnv(env, configName);

        document.putProperty(
            Constants.CONFIGURATION_NAME_PROPERTY,
            configName);

        // System properties and commands are set up once per CommandEnv
        // and configuration.

        PropertyInfo propertyInfo =
            (PropertyInfo) configuration.get("property");
        // System properties and commands are applied once per environment, parameter groups,
        // attribute editors and image toolkits once per configuration, and all other entries are
        // stored on every configured document.
        if (propertyInfo != null && configEnvUpdated) {
            propertyInfo.setSystemProperties(env);
        }

        CommandInfo commandInfo = (CommandInfo) configuration.get("command");
        if (commandInfo != null && configEnvUpdated) {
            CommandRegistry registry = env.getCommandRegistry();
            // Any registry other than the shared instance counts as custom, and registerCommands
            // is told so.
            boolean customRegistry =
                (registry != CommandRegistry.getSharedInstance());

            ArrayList<String> errors = new ArrayList<String>();
            commandInfo.registerCommands(customRegistry, registry, errors);

            // Registration errors are shown together in one alert when a dialog parent exists,
            // otherwise each is written to the console as an error.
            if (errors.size() > 0) {
                Component dialogParent = env.getDialogParent(null);
                if (dialogParent != null) {
                    String[] warnings = new String[errors.size()];
                    errors.toArray(warnings);
                    Alert.showError(dialogParent,
                        Msg.msg("cannotRegisterCommands"), warnings);
                } else {
                    Console console = env.getConsole();
                    for (String message : errors) {
                        console.showMessage(message,
                            Console.MessageType.ERROR);
                    }
                }
            }
        }

        ElementTemplateInfo elementTemplateInfo =
            (ElementTemplateInfo) configuration.get("elementTemplate");
        if (elementTemplateInfo != null) {
            document.putProperty(
                com.obdelio.xmledit.edit.Constants.ELEMENT_TEMPLATES_PROPERTY,
                elementTemplateInfo.getElementTemplates());
        }

        DocumentResourcesInfo resourcesInfo =
            (DocumentResourcesInfo) configuration.get("documentResources");
        if (resourcesInfo != null) {
            document.putProperty(
                Constants.DOCUMENT_RESOURCES_PROPERTY,
                resourcesInfo.getResourceSelectors());
        }

        ParameterGroupInfo parameterGroupInfo =
            (ParameterGroupInfo) configuration.get("parameterGroup");
        if (parameterGroupInfo != null && firstTimeUsage) {
            parameterGroupInfo.registerGroups();
        }

        NodePathAttributesInfo nodePathInfo =
            (NodePathAttributesInfo) configuration.get("nodePathAttributes");
        if (nodePathInfo != null) {
            NodePathAttributes.set(
                document, nodePathInfo.getNodePathAttributes());
        }

        AttributeVisibilityInfo attributeVisibility =
            (AttributeVisibilityInfo) configuration.get("attributeVisibility");
        // Visibility settings are keyed per configuration; e.g. a configuration named X reads
        // preferences under X.attributeVisibility.
        if (attributeVisibility != null) {
            attributeVisibility.setAttributeVisibility(document,
                configName + ".attributeVisibility",
                env.getUserPreferences());
        }

        ElementVisibilityInfo elementVisibility =
            (ElementVisibilityInfo) configuration.get("elementVisibility");
        if (elementVisibility != null) {
            elementVisibility.setElementVisibility(document,
                configName + ".elementVisibility",
                env.getUserPreferences());
        }

        AttributeEditorInfo attributeEditor =
            (AttributeEditorInfo) configuration.get("attributeEditor");
        if (attributeEditor != null && firstTimeUsage) {
            attributeEditor.registerExtensions(configName);
        }

        ImageToolkitInfo toolkitInfo =
            (ImageToolkitInfo) configuration.get("imageToolkit");
        if (toolkitInfo != null && firstTimeUsage) {
            toolkitInfo.registerToolkits();
        }

        ValidateHookInfo validateHookInfo =
            (ValidateHookInfo) configuration.get("validateHook");
        if (validateHookInfo != null) {
            ValidateHook[] validateHooks = validateHookInfo.getValidateHooks();
            // An empty hook list is not stored, so the property stays absent rather than holding
            // an empty array.
            if (validateHooks.length > 0) {
                document.putProperty(
                    com.obdelio.xmleditapp.validatehook.Constants.
                        VALIDATE_HOOKS_PROPERTY,
                    validateHooks);
            }
        }

        InclusionSchemeInfo inclusionInfo =
            (InclusionSchemeInfo) configuration.get("inclusionScheme");
        if (inclusionInfo != null) {
            XInclusionScheme[] schemes =
                inclusionInfo.getXInclusionSchemes();
            // A null or empty scheme list leaves the property unset.
            if (schemes != null && schemes.length > 0) {
                document.putProperty(
                    Constants.XINCLUSION_SCHEMES_PROPERTY, schemes);
            }
        }

        SpellCheckOptionsInfo spellCheckOptionsInfo =
            (SpellCheckOptionsInfo) configuration.get("spellCheckOptions");
        if (spellCheckOptionsInfo != null) {
            SpellCheckOptions options =
                spellCheckOptionsInfo.getSpellCheckOptions();
            document.putProperty(SpellCheckOptions.SPELL_CHECK_OPTIONS_PROPERTY,
                options);
        }

        LinkTypeInfo linkTypeInfo =
            (LinkTypeInfo) configuration.get("linkType");
        if (linkTypeInfo != null) {
            LinkType[] linkTypes = linkTypeInfo.getLinkTypes();
            // As with validate hooks, an empty link type list leaves the property unset.
            if (linkTypes.length > 0) {
                document.putProperty(
                    com.obdelio.xmleditapp.linktype.Constants.
                        LINK_TYPES_PROPERTY,
                    linkTypes);
            }
        }

        DirectionalityFinderInfo directionalityFinderInfo =
            (DirectionalityFinderInfo) configuration.get("directionalityFinder");
        if (directionalityFinderInfo != null) {
            DirectionalityFinder directionalityFinder =
                directionalityFinderInfo.getDirectionalityFinder();
            if (directionalityFinder != null) {
                document.putProperty(
                    com.obdelio.xmledit.edit.Constants.
                        DIRECTIONALITY_FINDER_PROPERTY,
                    directionalityFinder);
            }
        }
    }

    /**
     * Returns true the first time configName is seen for env and records it by prepending; e.g.
     * list [A] with name B gives true and list [B, A], then name A gives false.
     */
    private static boolean needUpdateCommandEnv(
        CommandEnv env, String configName)
    {
        boolean needUpdate = false;
        String[] configNames;

        // Locking env makes the check and the update one step, so two concurrent configures of one
        // environment apply commands only once.
        synchronized (env) {
            configNames =
                (String[]) env.getProperty(COMMAND_ENV_UPDATES_PROP);
            if (configNames == null ||
                !StringList.contains(configNames, configName)) {
                needUpdate = true;

                if (configNames == null) {
                    configNames =
                        new String[] { configName };
                } else {
                    configNames =
                        StringList.prepend(configNames, configName);
                }

                env.putProperty(COMMAND_ENV_UPDATES_PROP, configNames);
            }
        }

        return needUpdate;
    }

    /**
     * Takes into account the value returned by
     * Preferences.getBoolean("ignoreStyleSheetPI", false) and determines the
     * style sheets attached to document.
     */
    private static void setStyleSheetInfo(
        Document document, Preferences prefs, CssInfo css)
    {
        StyleSheetInfo[] info = null;

        // Style-sheet processing instructions win over the configuration's CSS unless the user
        // disabled them. Only text/css entries are kept whose media is absent or contains
        // "screen", "all" or "obdelio-xml-editor", compared lower-case as substrings.
        if (!prefs.getBoolean("ignoreStyleSheetPI", false)) {
            StyleSheetInfo[] info2 = StyleSheetInfo.loadStyleSheetPI(document);
            if (info2 != null && info2.length > 0) {
                // The array is sized for every entry and trimmed later; e.g. three processing
                // instructions of which two pass give an array of two, and none passing gives null
                // so the configuration's CSS is used instead.
                info = new StyleSheetInfo[info2.length];
                int nentries = 0;

                for (StyleSheetInfo si : info2) {
                    String media = si.media;
                    String lowerMedia;
                    if ("text/css".equals(si.type) &&
                        (media == null ||
                         (lowerMedia = media.toLowerCase()).contains("screen") ||
                         lowerMedia.contains("all") ||
                         lowerMedia.contains("obdelio-xml-editor"))) {
                        info[nentries++] = si;
                    }
                }

                if (nentries == 0) {
                    info = null;
                } else if (nentries != info.length) {
                    info = ArrayUtil.trimToSize(info, nentries);
                }
            }
        }

        // Configuration CSS is consulted only when no processing instruction survived the filter
        // or they are ignored.
        if (info == null && css != null) {
            info = css.getStyleSheetInfo();
        }
        if (info == null) {
            info = StyleSheetInfo.EMPTY_LIST;
        }

        int length = info.length;

        // The source view's style sheet, when there is one, is always appended after the others.
        StyleSheetInfo extraInfo =
            SourceViewSupport.getStyleSheetInfo(document);
        if (extraInfo != null) {
            info = ArrayUtil.append(info, extraInfo);
            length++;

            // When that appended entry is the only one and is marked alternate, a TREE_VIEW entry
            // is prepended, giving a length of two.
            if (length == 1 && extraInfo.alternate) {
                info = ArrayUtil.prepend(info,
                        new StyleSheetInfo(
                            FileUtil.fileToURL(new File("TREE_VIEW")),
                            null, false, "-"));
                length++;
            }
        }

        // With nothing to attach the method returns early, leaving any existing style sheet
        // property on the document untouched.
        if (length == 0) {
            return;
        }

        boolean[] prefersNoCss = new boolean[1];
        // Sorting can yield an empty array, in which case the property is removed; the one-slot
        // array reports whether no CSS is preferred.
        info = CssInfo.sortStyleSheetInfo(info, length, prefersNoCss);

        if (info.length > 0) {
            document.putProperty(
                com.obdelio.xmledit.edit.Constants.STYLE_SHEET_INFO_PROPERTY,
                info);

            // PREFERS_NO_CSS is only set here, never cleared.
            if (prefersNoCss[0]) {
                document.putProperty(
                    com.obdelio.xmledit.edit.Constants.PREFERS_NO_CSS_PROPERTY,
                    Boolean.TRUE);
            }
        } else {
            document.removeProperty(
                com.obdelio.xmledit.edit.Constants.STYLE_SHEET_INFO_PROPERTY);
        }
    }

    // -------------------------------------------------------------------

    /**
     * Puts the mark manager, undo manager and command history onto a newly
     * created/loaded document and registers documentView as a listener
     * where it implements the corresponding interfaces.
     */
    public static void readyToEdit(
        Document document, Object documentView, CommandEnv env)
    {
        if (documentView != null &&
            documentView instanceof DocumentListener) {
            document.addDocumentListener(
                (DocumentListener) documentView, false);
        }

        // The mark manager is tied to the environment's XML clipboard and to this document.
        MarkManager markManager = new MarkManager(
            env.getXMLClipboard(), true, document);

        document.putProperty(
            com.obdelio.xmledit.edit.Constants.MARK_MANAGER_PROPERTY, 
            markManager);

        // The view is hooked to each manager only for the listener interfaces it implements; a
        // null view gets no listeners but the managers are still installed.
        if (documentView != null &&
            documentView instanceof ContextChangeListener) {
            markManager.addContextChangeListener(
                (ContextChangeListener) documentView);
        }

        int maxUndo = env.getUserPreferences().getInt(
            "maxUndo", 1, 100, 20);
        UndoManager undoManager = new UndoManager(document, maxUndo);
        document.putProperty(
            com.obdelio.xmledit.edit.Constants.UNDO_MANAGER_PROPERTY, 
            undoManager);

        if (documentView != null && 
            documentView instanceof UndoManagerListener) {
            undoManager.addUndoManagerListener(
                (UndoManagerListener) documentView);
        }

        // Each document gets its own command history.
        CommandHistory commandHistory = new CommandHistory();
        document.putProperty(
            com.obdelio.xmledit.edit.Constants.COMMAND_HISTORY_PROPERTY, 
            commandHistory);
    }

    // -------------------------------------------------------------------
    // Editability
    // -------------------------------------------------------------------

    /**
     * Makes "xxe-remark" processing instructions read-only, skipping nodes
     * coming from inclusions. Stores the first inclusion found in
     * xinclude[0], if xinclude is not null.
     */
    public static final void beforeEdit(
        Tree tree, Inclusion[] xinclude)
    {
        // Walks the children in order, recursing into elements, so processing instructions at any
        // depth outside inclusions are marked.
        Node child = tree.getFirstChild();
        while (child != null) {

            // The next sibling is taken before processing so the inclusion branch can move it past
            // a whole run of included nodes.
            Node nextSibling = child.getNextSibling();

            Inclusion inclusion = child.getInclusion();
            if (inclusion != null) {
                // Skip all the nodes coming from the same inclusion.
                while (nextSibling != null && 
                       nextSibling.getInclusion() == inclusion) {
                    nextSibling = nextSibling.getNextSibling();
                }

                // Only the first inclusion met in document order is stored; once xinclude[0] is
                // set, later inclusions leave it unchanged.
                if (xinclude != null && xinclude[0] == null) {
                    xinclude[0] = inclusion;
                }
            } else {
                switch (child.getType()) {
                case PROCESSING_INSTRUCTION:
                    ProcessingInstruction pi = 
                        (ProcessingInstruction) child;
                    if ("xxe-remark".equals(pi.getTarget())) {
                        pi.putProperty(
                            Constants.READ_ONLY_PROPERTY, Boolean.TRUE);
                    }
                    break;

                case ELEMENT:
                    Element element = (Element) child;

                    beforeEdit(element, xinclude);
                    break;

                default:
                    break;
                }
            }

            child = nextSibling;
        }
    }
}
