/*
 * Holds one editable configuration for the preference panel and keeps it paired with the loaded
 * configuration it started from. A pre-loaded instance carries only a name, URL, MIME type, icon,
 * extensions, a detect entry and an optional help entry; realize loads the full definition from
 * the URL on first use, copies it into this object, then applies the user's saved customization
 * file. saveCustomization compares this object with originalConfig, category by category, and
 * writes only the differences to the customization file. The static loadDetectors and
 * saveDetectors read and write the list of pre-loaded configurations as one XML document whose
 * buildDate attribute must match a fixed constant.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.IconResource;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xmledit.control.BindingSpec;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.nodepath.NodePathAttributes;
import com.obdelio.xmleditapp.base.AppBase;
import com.obdelio.xmleditapp.base.InitErrors;
import com.obdelio.xmleditapp.base.LazyConfig;
import com.obdelio.xmleditapp.config.BindingInfo;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.CssInfo;
import com.obdelio.xmleditapp.config.DetectInfo;
import com.obdelio.xmleditapp.config.ElementTemplateInfo;
import com.obdelio.xmleditapp.config.HelpInfo;
import com.obdelio.xmleditapp.config.InclusionSchemeInfo;
import com.obdelio.xmleditapp.config.Info;
import com.obdelio.xmleditapp.config.LoadContext;
import com.obdelio.xmleditapp.config.LoadError;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.Location;
import com.obdelio.xmleditapp.config.NodePathAttributesInfo;
import com.obdelio.xmleditapp.config.ParameterGroup;
import com.obdelio.xmleditapp.config.ParameterGroupInfo;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditapp.config.TemplateInfo;
import com.obdelio.xmleditapp.config.ViewSettings;
import com.obdelio.xmleditapp.config.ViewSettingsInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A configuration that can be customized in the preference panel.
 *
 * @hidden
 */
final public class CustomizableConfig extends LazyConfig
{
    /**
     * Set to true at the start of the first realize call, before any loading, so a failed load is
     * not retried on later calls.
     */
    private boolean realized;
    /**
     * Baseline for diffing at save time: set directly by the copy constructor, or by realize from
     * the loader; null while pre-loaded or after a failed load.
     */
    private Configuration originalConfig;

    /**
     * Constructs a CustomizableConfig as a "pre-loaded" configuration.
     */
    public CustomizableConfig(String name, URL url, String mimeType,
			      Icon icon, Location iconLocation,
			      String[] extensions, boolean alternate,
			      DetectInfo detect, HelpInfo help)
    {
	// Only the given scalar fields and the detect and help entries are stored; detect must be
	// non-null because its key is read. All other categories stay absent until realize loads the
	// full configuration.
	this.name = name;
	this.url = url;
	this.mimeType = mimeType;
	this.icon = icon;
	this.iconLocation = iconLocation;
	this.extensions = extensions;
	this.alternate = alternate;

	typeToInfo.put(detect.getKey(), detect);

	if (help != null) {
	    typeToInfo.put(help.getKey(), help);
	}
    }

    /**
     * Constructs a CustomizableConfig as a copy of an already loaded
     * configuration.
     */
    public CustomizableConfig(Configuration originalConfig)
    {
	// realized stays false here, so a later realize call skips the URL load but still reads the
	// user customization file.
	this.originalConfig = originalConfig;
	deepCopy(this.originalConfig);
    }

    /**
     * Copies the scalar fields by assignment and stores a copy() of each Info under its key, so
     * edits made to this object's Infos act on the copies rather than on originalConfig's. A later
     * Info with the same key replaces an earlier one. realize also calls this after loading,
     * overwriting the pre-loaded detect and help entries under the same keys.
     */
    private void deepCopy(Configuration originalConfig)
    {
	name = originalConfig.getName();
	localizedName = originalConfig.getLocalizedName();
	url = originalConfig.getURL();
	mimeType = originalConfig.getMIMEType();
	icon = originalConfig.getIcon();
	iconLocation = originalConfig.getIconLocation();
	extensions = originalConfig.getExtensions();
	alternate = originalConfig.isAlternate();

	Info[] array = originalConfig.getAll();

	for (int i = 0; i < array.length; i++) {
	    Info copy = array[i].copy();
	    typeToInfo.put(copy.getKey(), copy);
	}
    }

    // lazy loading ------------------------------------------------------

    @Override
    public void realize(AppBase appBase)
    {
	// Calls after the first return at once, even if the first call failed.
	if (realized) {
	    return;
	}
	realized = true;

	App app = (App) appBase;

	// Only a pre-loaded instance has no originalConfig yet; a copy-constructed one goes straight
	// to reading the customization.
	if (originalConfig == null) {
	    // Even if url is a file URL, we read the file only once. If it
	    // changes later, we ain't gonna notice it.

	    showStatus(app, Msg.msg("finishLoadingConfig", name,
				    URLUtil.toLabel(url)), false);

	    Loader loader = new Loader();
	    InitErrors errors = new InitErrors(InitErrors.sectionTitle("configErrors"));

	    try {
		// An exception leaves originalConfig null and records the reason. The status line is reset
		// afterwards in either case.
		originalConfig = loader.loadTranslated(url);
	    } catch (Exception e) {
		errors.add(url, Msg.msg("cannotFinishLoadingConfig", name,
					URLUtil.toLabel(url), reason(e)));
	    }

	    showStatus(app, "", true);

	    // Loader errors discard even a configuration that was returned without an exception, so a
	    // partly valid definition is never used.
	    LoadError[] loadErrors = loader.getErrors();
	    if (loadErrors.length > 0) {
		for (LoadError e : loadErrors) {
		    errors.add(url, e.getMessageWithLocation());
		}

		originalConfig = null;
	    }

	    // On failure the errors are shown and the "quickStartCache" preference cache, when the app
	    // has one, is cleared.
	    if (originalConfig == null) {		
		showErrors(app, errors);

		if (app != null) {
		    CachePreference cp = app.getCachePreference("quickStartCache");
		    if (cp != null) {
			cp.clear();
		    }
		}
	    } else {
		// Replaces the pre-loaded fields and entries with those of the full configuration.
		deepCopy(originalConfig);
	    }
	}

	// Reached on a failed load, or on a repeated realize call after a failed load, so the
	// customization is never applied without a baseline.
	if (originalConfig == null) {
	    return;
	}

	// Once originalConfig has been loaded, read back the customization.

	File userConfigFile = app.getConfigCustomizationFile(name);

	// The customization is applied to this object, not to originalConfig, so originalConfig stays
	// the unmodified baseline that doSaveCustomization compares against. A missing file, or a path
	// that is not a regular file, means no customization.
	if (userConfigFile != null && userConfigFile.isFile()) {
	    InitErrors errors =
		new InitErrors(InitErrors.sectionTitle("configErrors"));

	    if (!app.loadConfigCustomization(userConfigFile, this, errors)) {
		showErrors(app, errors);
	    }
	}
    }

    /**
     * Sends the message to the app's status line, or to standard error when there is no app; reset
     * is passed through to App.showStatus.
     */
    private static void showStatus(App app, String msg, boolean reset)
    {
	if (app != null) {
	    app.showStatus(msg, reset);
	} else {
	    System.err.println(msg);
	}
    }

    /**
     * SAX parse errors are formatted by DocumentLoader; any other exception uses the generic
     * reason text.
     */
    private static String reason(Exception e)
    {
	if (e instanceof SAXParseException) {
	    return DocumentLoader.format((SAXParseException) e);
	} else {
	    return ThrowableUtil.reason(e);
	}
    }

    /**
     * Does nothing when no error was collected; otherwise shows all errors through the command
     * environment, or prints them when there is no app.
     */
    private static void showErrors(App app, InitErrors errors)
    {
	if (errors.isEmpty()) {
	    return;
	}

	if (app != null) {
	    InitErrors.showAll(app.getCommandEnv(), errors);
	} else {
	    System.err.println(InitErrors.toString(errors));
	}
    }

    @Override
    public boolean isRealized()
    {
	return realized;
    }

    public Configuration getOriginalConfig()
    {
	return originalConfig;
    }

    /**
     * Returns false without any message when the app gives no customization file for this name. On
     * an exception the status is cleared, an error dialog shows the reason and false is returned;
     * otherwise true.
     */
    public boolean saveCustomization(App app)
    {
	File userConfigFile = app.getConfigCustomizationFile(name);
	if (userConfigFile == null) {
	    return false;
	}

	showStatus(app, Msg.msg("savingConfigCustomization", name), false);

	boolean saved = true;
	String reason = null;

	try {
	    doSaveCustomization(app, userConfigFile);
	    showStatus(app, Msg.msg("configCustomizationSaved", name), true);
	} catch (Exception e) {
	    showStatus(app, "", true);
	    reason = ThrowableUtil.reason(e);
	    saved = false;
	}

	if (reason != null) {
	    showError(app, Msg.msg("cannotSaveConfigCustomization", name, reason));
	}

	return saved;
    }

    private static void showError(App app, String msg)
    {
	if (app != null) {
	    app.getCommandEnv().showError(msg, null);
	} else {
	    System.err.println(msg);
	}
    }

    private void doSaveCustomization(App app, File userConfigFile)
	throws IOException
    {
	// Only a realized configuration has both originalConfig and this object's loaded entries to
	// compare.
	if (!realized) {
	    throw new IllegalStateException("configuration '" + name +
					    "' is not realized");
	}

	// Keep in cfg only the data which differs from the data of
	// originalConfig, save what's left if anything left.

	Configuration cfg = new Configuration();

	// Each call compares one category of originalConfig with this object and puts only the
	// differing part into cfg; a category left equal is never added. The calls are independent of
	// each other.
	setPropertyInfo(originalConfig, this, cfg);
	setInclusionSchemeInfo(originalConfig, this, cfg);
	setCssInfo(originalConfig, this, cfg);
	setNodePathAttributesInfo(originalConfig, this, cfg);
	setViewSettingsInfo(originalConfig, this, cfg);
	setTemplateInfo(originalConfig, this, cfg);
	setElementTemplateInfo(originalConfig, this, cfg);
	setBindingInfo(originalConfig, this, cfg);
	setCommandInfo(originalConfig, this, cfg);
	setParameterGroupInfo(originalConfig, this, cfg);

	File userDir = userConfigFile.getParentFile();

	// When nothing differs, the whole parent directory of the customization file is deleted, not
	// just the file, and nothing is written.
	if (cfg.isEmpty()) {
	    if (userDir.exists()) {
		FileUtil.deleteFileOrDir(userDir);
	    }

	    return;
	}

	if (!userDir.isDirectory()) {
	    FileUtil.checkedMkdir(userDir);
	}

	// Namespace prefixes preferred by the active document, if there is one, are passed on to the
	// writer; otherwise null is passed.
	PrefixEntry[] preferredPrefixes = null;

	if (app != null) {
	    Document doc = app.getActiveDocument();
	    if (doc != null) {
		preferredPrefixes = doc.getPrefixPreferences(false);
	    }
	}

	// Here use XML encoding=UTF-8.
	cfg.setURL(FileUtil.fileToURL(userConfigFile));
	// The URL is set before saving, since it names the file the customization is written to.
	cfg.save(preferredPrefixes, "UTF-8", userConfigFile);
    }

    /**
     * Adds to a new PropertyInfo each entry of this config that matches no original entry, keyed
     * by entry name. Original entries missing from this config are not recorded.
     */
    private static void setPropertyInfo(Configuration originalConfig,
					Configuration cfg, Configuration result)
    {
	PropertyInfo fromOriginal = (PropertyInfo)
	    originalConfig.get("property");
	PropertyInfo fromCfg = (PropertyInfo)
	    cfg.get("property");

	PropertyInfo changed = new PropertyInfo();

	PropertyInfo.Entry[] fromOriginalEntries =
	    (fromOriginal == null) ? PropertyInfo.NO_ENTRIES :
	    fromOriginal.getEntries();
	PropertyInfo.Entry[] fromCfgEntries =
	    (fromCfg == null) ? PropertyInfo.NO_ENTRIES :
	    fromCfg.getEntries();

	for (PropertyInfo.Entry e : fromCfgEntries) {
	    boolean isNew = true;

	    for (PropertyInfo.Entry e2 : fromOriginalEntries) {
		if (sameProperty(e, e2)) {
		    isNew = false;
		    break;
		}
	    }

	    if (isNew) {
		changed.put(e.name, e.value);
	    }
	}

	if (changed.size() > 0) {
	    result.replace(changed);
	}
    }

    /**
     * Matches only when both arrays hold the very same Entry object; an equal but distinct entry
     * counts as new.
     */
    private static boolean sameProperty(PropertyInfo.Entry e, PropertyInfo.Entry e2)
    {
	// A very quick check!
	return e == e2;
    }

    /**
     * Records additions and removals. Entries without a name are ignored in both passes.
     */
    private static void setInclusionSchemeInfo(Configuration originalConfig,
					       Configuration cfg,
					       Configuration result)
    {
	InclusionSchemeInfo fromOriginal = (InclusionSchemeInfo)
	    originalConfig.get("inclusionScheme");
	InclusionSchemeInfo fromCfg = (InclusionSchemeInfo)
	    cfg.get("inclusionScheme");

	InclusionSchemeInfo.Entry[] fromOriginalEntries =
	    (fromOriginal == null) ? InclusionSchemeInfo.NO_ENTRIES :
	    fromOriginal.getEntries();
	InclusionSchemeInfo.Entry[] fromCfgEntries =
	    (fromCfg == null) ? InclusionSchemeInfo.NO_ENTRIES :
	    fromCfg.getEntries();

	ArrayList<InclusionSchemeInfo.Entry> changed =
	    new ArrayList<InclusionSchemeInfo.Entry>();

	// First element which have changed.

	for (InclusionSchemeInfo.Entry e : fromCfgEntries) {
	    // Entries without a name are skipped.
	    if (e.name == null) {
		continue;
	    }

	    boolean isNew = true;

	    for (InclusionSchemeInfo.Entry e2 : fromOriginalEntries) {
		// A named entry of this config that matches no original entry is kept as a change.
		if (sameInclusionScheme(e, e2)) {
		    isNew = false;
		    break;
		}
	    }

	    if (isNew) {
		changed.add(e);
	    }
	}

	// To be able to delete element.

	for (InclusionSchemeInfo.Entry e : fromOriginalEntries) {
	    // Second pass: a named original entry with no identical entry in this config is recorded
	    // as a removal.
	    if (e.name == null) {
		continue;
	    }

	    boolean deleted = true;

	    for (InclusionSchemeInfo.Entry e2 : fromCfgEntries) {
		if (sameInclusionScheme(e, e2)) {
		    deleted = false;
		    break;
		}
	    }

	    if (deleted) {
		// A removal is an entry with the original name and null as the second value. Example:
		// original holds A and B, this config holds the same A object and a new C, so the saved
		// list is C followed by (B, null).
		changed.add(new InclusionSchemeInfo.Entry(e.name, null));
	    }
	}

	if (changed.size() > 0) {
	    result.replace(new InclusionSchemeInfo(
						   changed.toArray(InclusionSchemeInfo.NO_ENTRIES)));
	}
    }

    private static boolean sameInclusionScheme(InclusionSchemeInfo.Entry e,
					       InclusionSchemeInfo.Entry e2)
    {
	// A very quick check!
	return e == e2;
    }

    /**
     * Keeps the entries of this config that match no original entry by identity; removed original
     * entries are not recorded.
     */
    private static void setCssInfo(Configuration originalConfig,
				   Configuration cfg,
				   Configuration result)
    {
	CssInfo fromOriginal = (CssInfo)
	    originalConfig.get("css");
	CssInfo fromCfg = (CssInfo)
	    cfg.get("css");

	CssInfo.Entry[] fromOriginalEntries =
	    (fromOriginal == null) ? CssInfo.NO_ENTRIES :
	    fromOriginal.getEntries();
	CssInfo.Entry[] fromCfgEntries =
	    (fromCfg == null) ? CssInfo.NO_ENTRIES :
	    fromCfg.getEntries();
	
	ArrayList<CssInfo.Entry> changed =
	    new ArrayList<CssInfo.Entry>();

	for (CssInfo.Entry e : fromCfgEntries) {
	    boolean isNew = true;

	    for (CssInfo.Entry e2 : fromOriginalEntries) {
		if (sameCss(e, e2)) {
		    isNew = false;
		    break;
		}
	    }

	    if (isNew) {
		changed.add(e);
	    }
	}

	if (changed.size() > 0) {
	    result.replace(new CssInfo(
				       changed.toArray(CssInfo.NO_ENTRIES)));
	}
    }

    /**
     * Identity comparison, as for the other entry types.
     */
    public static boolean sameCss(CssInfo.Entry e, CssInfo.Entry e2)
    {
	// A very quick check!
	return e == e2;
    }

    /**
     * Compared as a whole with Arrays.equals, which calls equals on each pair in order, so
     * reordering counts as a change. When they differ, this config's complete list is saved; if
     * this config has no such Info, that list is empty.
     */
    private static void setNodePathAttributesInfo(Configuration originalConfig,
						  Configuration cfg,
						  Configuration result)
    {
	NodePathAttributesInfo fromOriginal = (NodePathAttributesInfo)
	    originalConfig.get("nodePathAttributes");
	NodePathAttributesInfo fromCfg = (NodePathAttributesInfo)
	    cfg.get("nodePathAttributes");

	NodePathAttributes.Entry[] fromOriginalEntries =
	    (fromOriginal == null) ? NodePathAttributes.NO_ENTRIES :
	    (fromOriginal.getNodePathAttributes()).entries;
	NodePathAttributes.Entry[] fromCfgEntries =
	    (fromCfg == null) ? NodePathAttributes.NO_ENTRIES :
	    (fromCfg.getNodePathAttributes()).entries;

	if (!Arrays.equals(fromOriginalEntries, fromCfgEntries)) {
	    NodePathAttributesInfo changed = new NodePathAttributesInfo
		(new NodePathAttributes(fromCfgEntries));

	    result.replace(changed);
	}
    }

    /**
     * If originalConfig has no view settings, the defaults it would produce are the baseline.
     * Nothing is saved when this config has none of its own, or when they equal the baseline.
     */
    private static void setViewSettingsInfo(Configuration originalConfig,
					    Configuration cfg,
					    Configuration result)
    {
	ViewSettings fromOriginal = null;

	ViewSettingsInfo info = (ViewSettingsInfo)
	    originalConfig.get("viewSettings");
	if (info != null) {
	    fromOriginal = info.getViewSettings();
	}

	if (fromOriginal == null) {
	    fromOriginal = defaultSettings(originalConfig);
	}

	ViewSettings fromCfg = null;

	info = (ViewSettingsInfo) cfg.get("viewSettings");
	if (info != null) {
	    fromCfg = info.getViewSettings();
	}

	if (fromCfg != null) {
	    if (!fromCfg.equals(fromOriginal)) {
		result.replace(new ViewSettingsInfo(fromCfg));
	    }
	}
    }

    /**
     * Builds the default view settings that a configuration with no explicit ones would get, based
     * on its CSS info.
     */
    private static ViewSettings defaultSettings(Configuration cfg)
    {
	// One-element array used as an out parameter; sortStyleSheetInfo sets its element when it
	// finds an error.
	boolean cssInfoContainsError[] = new boolean[1];
	StyleSheetInfo[] first = null;

 	CssInfo cssInfo = (CssInfo) cfg.get("css");
	if (cssInfo != null) {
	    first = cssInfo.getStyleSheetInfo();
	    if (first != null && first.length > 0)  {
		// The first element of the sorted result is taken as the default style sheet below.
		first = CssInfo.sortStyleSheetInfo(first, first.length,
						   cssInfoContainsError);
	    }

	    if (first != null && first.length == 0) {
		// If a CSS info exists but contains no usable CSS
		// styles, we do as though a CSS info did not exist at all.
		first = null;
	    }
	}

	ViewSettings viewSettings = new ViewSettings();

	ViewSettings.Pane pane =
		    	viewSettings.panes[0];

	// Example: a CSS info whose sorted list starts with a sheet titled "Main" and has no error
	// gives pane 0 that sheet and the name "Main"; with an error, with no usable sheet or with no
	// CSS info, the name is "-".
	if (first != null && !cssInfoContainsError[0]) {
	    // If a CSS info exists and is valid, use the first CSS style as
	    // the default pane style sheet.
	    pane.styleSheetInfo = first[0];
	    pane.styleSheetName = pane.styleSheetInfo.getTitle();
	} else {
	    // Use no style sheet (CSS style "-") as the default pane style
	    // sheet.
	    pane.styleSheetName = "-";
	    pane.styleSheetInfo = null;
	}

	// Called only after the style sheet is chosen; only pane 0 is set up here.
	pane.initDefaults(true);
	return viewSettings;
    }

    /**
     * Same pattern as setCssInfo: entries of this config that are not the same object as an
     * original entry are saved; removals are not recorded.
     */
    private static void setTemplateInfo(Configuration originalConfig,
					Configuration cfg,
					Configuration result)
    {
	TemplateInfo fromOriginal = (TemplateInfo)
	    originalConfig.get("template");
	TemplateInfo fromCfg = (TemplateInfo)
	    cfg.get("template");

	TemplateInfo.Entry[] fromOriginalEntries =
	    (fromOriginal == null) ? TemplateInfo.NO_ENTRIES :
	    fromOriginal.getEntries();
	TemplateInfo.Entry[] fromCfgEntries =
	    (fromCfg == null) ? TemplateInfo.NO_ENTRIES :
	    fromCfg.getEntries();
	
	ArrayList<TemplateInfo.Entry> changed =
	    new ArrayList<TemplateInfo.Entry>();

	for (TemplateInfo.Entry e : fromCfgEntries) {
	    boolean isNew = true;

	    for (TemplateInfo.Entry e2 : fromOriginalEntries) {
		if (sameTemplate(e, e2)) {
		    isNew = false;
		    break;
		}
	    }

	    if (isNew) {
		changed.add(e);
	    }
	}

	if (changed.size() > 0) {
	    result.replace(new TemplateInfo(
					    changed.toArray(TemplateInfo.NO_ENTRIES)));
	}
    }

    public static boolean sameTemplate(TemplateInfo.Entry e, TemplateInfo.Entry e2)
    {
	// A very quick check!
	return e == e2;
    }

    /**
     * Changed templates are gathered into a new ElementTemplates so the saved Info has the same
     * form as a loaded one.
     */
    private static void setElementTemplateInfo(Configuration originalConfig,
					       Configuration cfg,
					       Configuration result)
    {
	ElementTemplateInfo fromOriginal = (ElementTemplateInfo)
	    originalConfig.get("elementTemplate");
	ElementTemplateInfo fromCfg = (ElementTemplateInfo)
	    cfg.get("elementTemplate");

	ElementTemplate[] fromOriginalArray =
	    (fromOriginal == null) ? ElementTemplate.EMPTY_LIST :
	    fromOriginal.getElementTemplates().getAll();
	ElementTemplate[] fromCfgArray =
	    (fromCfg == null) ? ElementTemplate.EMPTY_LIST :
	    fromCfg.getElementTemplates().getAll();
	
	ArrayList<ElementTemplate> changed =
	    new ArrayList<ElementTemplate>();

	for (ElementTemplate e : fromCfgArray) {
	    boolean isNew = true;

	    for (ElementTemplate e2 : fromOriginalArray) {
		if (sameElementTemplate(e, e2)) {
		    isNew = false;
		    break;
		}
	    }

	    if (isNew) {
		changed.add(e);
	    }
	}

	if (changed.size() > 0) {
	    ElementTemplates elementTemplates =
		new ElementTemplates();

	    for (ElementTemplate e : changed) {
		elementTemplates.put(e);
	    }

	    result.replace(new ElementTemplateInfo(elementTemplates));
	}
    }

    /**
     * Two templates match when their getElement() results are the same object, so a template with
     * a replaced element counts as new even if its content is equal.
     */
    public static boolean sameElementTemplate(ElementTemplate e, ElementTemplate e2)
    {
	// A very quick check!
	return e.getElement() == e2.getElement();
    }

    /**
     * Same pattern as the other lists: only bindings not identical to an original one are saved.
     */
    private static void setBindingInfo(Configuration originalConfig,
				       Configuration cfg,
				       Configuration result)
    {
	BindingInfo fromOriginal = (BindingInfo)
	    originalConfig.get("binding");
	BindingInfo fromCfg = (BindingInfo)
	    cfg.get("binding");

	BindingSpec[] fromOriginalArray =
	    (fromOriginal == null) ? BindingSpec.EMPTY_LIST :
	    fromOriginal.getBindingSpecs();
	BindingSpec[] fromCfgArray =
	    (fromCfg == null) ? BindingSpec.EMPTY_LIST :
	    fromCfg.getBindingSpecs();
	
	ArrayList<BindingSpec> changed =
	    new ArrayList<BindingSpec>();

	for (BindingSpec e : fromCfgArray) {
	    boolean isNew = true;

	    for (BindingSpec e2 : fromOriginalArray) {
		if (sameBinding(e, e2)) {
		    isNew = false;
		    break;
		}
	    }

	    if (isNew) {
		changed.add(e);
	    }
	}

	if (changed.size() > 0) {
	    result.replace(new BindingInfo(
					   changed.toArray(BindingSpec.EMPTY_LIST)));
	}
    }

    public static boolean sameBinding(BindingSpec e, BindingSpec e2)
    {
	// A very quick check!	
	return e == e2;
    }

    /**
     * Only commands not identical to an original one are saved; removed commands are not recorded.
     */
    private static void setCommandInfo(Configuration originalConfig,
				       Configuration cfg,
				       Configuration result)
    {
	CommandInfo fromOriginal = (CommandInfo)
	    originalConfig.get("command");
	CommandInfo fromCfg = (CommandInfo)
	    cfg.get("command");

	CommandInfo.Entry[] fromOriginalEntries =
	    (fromOriginal == null) ? CommandInfo.NO_ENTRIES :
	    fromOriginal.getEntries();
	CommandInfo.Entry[] fromCfgEntries =
	    (fromCfg == null) ? CommandInfo.NO_ENTRIES :
	    fromCfg.getEntries();
	
	ArrayList<CommandInfo.Entry> changed =
	    new ArrayList<CommandInfo.Entry>();

	for (CommandInfo.Entry e : fromCfgEntries) {
	    boolean isNew = true;

	    for (CommandInfo.Entry e2 : fromOriginalEntries) {
		if (sameCommand(e, e2)) {
		    isNew = false;
		    break;
		}
	    }

	    if (isNew) {
		changed.add(e);
	    }
	}

	if (changed.size() > 0) {
	    result.replace(new CommandInfo(
					   changed.toArray(CommandInfo.NO_ENTRIES)));
	}
    }

    private static boolean sameCommand(CommandInfo.Entry e, CommandInfo.Entry e2)
    {
	// A very quick check!
	return e == e2;
    }

    /**
     * Only parameter groups not identical to an original one are saved; removals are not recorded.
     */
    private static void setParameterGroupInfo(Configuration originalConfig,
					      Configuration cfg,
					      Configuration result)
    {
	ParameterGroupInfo fromOriginal = (ParameterGroupInfo)
	    originalConfig.get("parameterGroup");
	ParameterGroupInfo fromCfg = (ParameterGroupInfo)
	    cfg.get("parameterGroup");

	ParameterGroup[] fromOriginalArray =
	    (fromOriginal == null) ? ParameterGroup.EMPTY_LIST :
	    fromOriginal.getGroups();
	ParameterGroup[] fromCfgArray =
	    (fromCfg == null) ? ParameterGroup.EMPTY_LIST :
	    fromCfg.getGroups();
	
	ArrayList<ParameterGroup> changed =
	    new ArrayList<ParameterGroup>();

	for (ParameterGroup e : fromCfgArray) {
	    boolean isNew = true;

	    for (ParameterGroup e2 : fromOriginalArray) {
		if (sameParameterGroup(e, e2)) {
		    isNew = false;
		    break;
		}
	    }

	    if (isNew) {
		changed.add(e);
	    }
	}

	if (changed.size() > 0) {
	    result.replace(new ParameterGroupInfo(
						  changed.toArray(ParameterGroup.EMPTY_LIST)));
	}
    }

    private static boolean sameParameterGroup(ParameterGroup e, ParameterGroup e2)
    {
	// A very quick check!
	return e == e2;
    }

    // static -------------------------------------------------------------

    /**
     * Loads configurations. Used when the preference panel shows the list of
     * preloaded configurations.
     *
     * @return an array of <b>lazy</b> configurations. If the file cannot be
     * loaded or is invalid, returns null.
     */
    public static Configuration[] loadDetectors(App app, File file)
    {
	// Exceptions and load errors are only logged at debug level, never shown to the user; either
	// one makes the result null. The status line is cleared in every case.
	List<LoadError> errors = new ArrayList<LoadError>();
	Configuration[] detectors = null;

	try {
	    detectors = doLoadDetectors(app, file, errors);
	} catch (Exception e) {
	    app.getStatusLog().debug(Msg.msg("cannotLoadFile", file, reason(e)));
	}

	app.showStatus("", true);

	if (errors.size() > 0) {
	    for (LoadError e : errors) {
		app.getStatusLog().debug(Msg.msg("cannotLoadFile", file,
						 e.getMessageWithLocation()));
	    }

	    detectors = null;
	}

	return detectors;
    }

    /**
     * Any structural problem records a LoadError and returns null at once, so a partial list is
     * never returned.
     */
    private static Configuration[] doLoadDetectors(App app, File file,
						   List<LoadError> errors)
	throws IOException, SAXException
    {
	// No need for DTD validation. Since buildDate is verified,
	// we know that we are only reading our own files.

	Document doc = Loader.createDocumentLoader().load(file);
	LoadContext context = new LoadContext(null, null, null);

	// root element "configurations"
	Element ontoElem = doc.getRootElement();
	// Names are compared by identity, so this matches only when getName returns the instance that
	// Name.get gives for the same namespace and local name.
	if (ontoElem.getName() != Name.get(Namespace.CONFIGURATION,
					    "configurations")) {
	    LoadError.add(errors, ontoElem, "invalidElement",
			  ontoElem.getName());
	    return null;
	}

	// A missing or non-numeric attribute leaves -1, which then fails the check below.
	long versionNo = -1;
	String versionNoSt = ontoElem.getAttribute(Name.get("buildDate"));
	if (versionNoSt != null) {
	    try {
		versionNo = Long.parseLong(versionNoSt);
	    } catch (NumberFormatException e) {
	    }
	}

	// The value must equal exactly the constant that doSaveDetectors writes, so only a file
	// written by that method passes.
	if (versionNo != 1790169228921L) {
	    // Missing or different build date.
	    LoadError.add(errors, ontoElem, "missingOrInvalidAttribute",
			  "buildDate");
	    return null;
	}

	Name detectName =
	    Name.get(Namespace.CONFIGURATION, "detect");
	Name helpName =
	    Name.get(Namespace.CONFIGURATION, "help");

	// Sized by the number of child elements. Each child element either fills one slot or ends the
	// load with null, so a non-null result has no empty slots.
	Configuration[] detectors =
	    new Configuration[ontoElem.getChildElementCount()];
	int count = 0;

	for (Node node = ontoElem.getFirstChild(); node != null;
	     node = node.getNextSibling()) {

	    if (node.getType() == Node.Type.ELEMENT) {
		Element configElem = (Element) node;

		// Every child element must be a configuration element; any other element makes the whole
		// file invalid.
		if (configElem.getName() != CONFIGURATION_ELEMENT) {
		    LoadError.add(errors, configElem, "invalidElement",
				  configElem.getName());
		    return null;
		}

		String name;
		name = configElem.getAttribute(NAME_ATTRIBUTE);
		// The name is trimmed, and a missing or blank name is an error.
		if (name == null || (name = name.trim()).length() == 0) {
		    LoadError.add(errors, configElem, "missingOrInvalidAttribute",
				  "name");
		    return null;
		}

		URL url = null;

		String urlSt;
		urlSt = configElem.getAttribute(PropertyInfo.URL_ATTRIBUTE);
		// A malformed URL is swallowed here and then reported as a missing or invalid url
		// attribute below.
		if (urlSt != null && (urlSt = urlSt.trim()).length() > 0) {
		    try {
			url = URLUtil.createURL(urlSt);
		    } catch (MalformedURLException e) {
		    }
		}

		if (url == null) {
		    LoadError.add(errors, configElem, "missingOrInvalidAttribute",
				  "url");
		    return null;
		}

		String mimeType =
		    configElem.getAttribute(MIME_TYPE_ATTRIBUTE);
		// A blank MIME type is stored as null, the same as a missing one.
		if (mimeType != null && (mimeType =
					 mimeType.trim()).length() == 0) {
		    mimeType = null;
		}

		Location iconLocation = null;
		IconResource iconResource = null;

		// The icon is resolved against the configuration URL. A malformed location or an image
		// that fails to load drops the icon without reporting an error.
		String icon = configElem.getAnyURIAttribute(Configuration.ICON_ATTRIBUTE, null);
		if (icon != null && icon.length() > 0) {
		    try {
			iconLocation = new Location(icon, url);
		    } catch (MalformedURLException e) {
		    }
		    if (iconLocation != null) {
			iconResource = new IconResource(iconLocation.url);
			if (iconResource.image == null) {
			    iconResource = null;
			    iconLocation = null;
			}
		    }
		}

		String[] extensions =
		    configElem.getListAttribute(EXTENSIONS_ATTRIBUTE, null);
		// An empty extension list is stored as null, matching saveDetectors, which writes the
		// attribute only when at least one extension exists.
		if (extensions != null && extensions.length == 0) {
		    extensions = null;
		}

		boolean alternate =
		    configElem.getBooleanAttribute(ALTERNATE_ATTRIBUTE, false);

		// detect or help

		Element e = configElem.getChildElement(0);
		if (e == null || e.getName() != detectName) {
		    LoadError.add(errors, configElem, "missingChild", "detect");
		    return null;
		}

		DetectInfo detect = new DetectInfo();
		if (!detect.load(e, context, errors)) {
		    return null;
		}

		HelpInfo help = null;

		// Every later help sibling is loaded into one shared HelpInfo; other elements after detect
		// are skipped without an error.
		for (Node sibling = e.getNextSibling(); sibling != null;
		     sibling = sibling.getNextSibling()){
		    if (sibling.getType() != Node.Type.ELEMENT) {
			continue;
		    }

		    Element helpElem = (Element) sibling;
		    if (helpElem.getName() == helpName) {
			if (help == null) {
			    help = new HelpInfo();
			}

			if (!help.load(helpElem, context, errors)) {
			    return null;
			}
		    }
		}

		// The result is a lazy instance: realize still has to load the full definition from url.
		CustomizableConfig config =
		    new CustomizableConfig(name, url, mimeType, iconResource,
					   iconLocation, extensions, alternate,
					   detect, help);
		detectors[count++] = config;

		// One status message is shown for each configuration read.
		app.showStatus(Msg.msg("preloadedConfig", config.getName()), false);
	    }
	}

	return detectors;
    }

    /**
     * Saves a list of configurations.
     *
     * @param configurations an array of <b>eager</b> configurations.
     */
    public static boolean saveDetectors(App app, Configuration[] configurations,
					File file)
    {
	// Failures are only logged at debug level; the return value is the caller's only signal.
	boolean ret = false;

	try {
	    doSaveDetectors(configurations, file);
	    ret = true;
	} catch (Exception e) {
	    app.getStatusLog().debug(Msg.msg("cannotSaveFile", file, ThrowableUtil.reason(e)));
	}

	return ret;
    }

    private static void doSaveDetectors(Configuration[] configurations,
					File file)
	throws IOException
    {
	// Writes the format that doLoadDetectors reads: a root element with the fixed buildDate
	// constant and one child element per configuration.
	Document doc = new Document();
	Element ontoElem = new Element(Name.get(Namespace.CONFIGURATION,
						"configurations"));
	ontoElem.putAttribute(Name.get("buildDate"), 
			      Long.toString(1790169228921L));
	doc.appendChild(ontoElem);

	// The "cfg" and "xsi" prefixes are given to the detect and help save calls and to the writer.
	PrefixEntry[] ontoPrefixes = {
	    new PrefixEntry("cfg", Namespace.CONFIGURATION),
	    new PrefixEntry("xsi", Namespace.XSI)
	};

	Configuration.NamespaceToPrefixesImpl n2p =
	    new Configuration.NamespaceToPrefixesImpl(ontoPrefixes);

	for (Configuration config : configurations) {
	    String name = config.getName();
	    URL url = config.getURL();
	    String mimeType = config.getMIMEType();
	    Location iconLocation = config.getIconLocation();
	    String[] extensions = config.getExtensions();
	    boolean alternate = config.isAlternate();

	    DetectInfo detect = (DetectInfo) config.get("detect");
	    HelpInfo help = (HelpInfo) config.get("help");

	    // A configuration without a name, URL or detect entry is skipped without notice, because
	    // doLoadDetectors would reject it.
	    if (name != null && url != null && detect != null) {
		Element configElem = new Element(CONFIGURATION_ELEMENT);
		ontoElem.appendChild(configElem);

		configElem.putAttribute(NAME_ATTRIBUTE, name);
		configElem.putAttribute(PropertyInfo.URL_ATTRIBUTE, url.toExternalForm());

		if (mimeType != null) {
		    configElem.putAttribute(MIME_TYPE_ATTRIBUTE, mimeType);
		}

		if (iconLocation != null) {
		    // The system ID is written as given, so a relative icon path is resolved against the
		    // URL again on load.
		    configElem.putAttribute(ICON_ATTRIBUTE, iconLocation.systemId);
		}

		if (extensions != null && extensions.length > 0) {
		    // Extensions are joined with single spaces into the list attribute that
		    // doLoadDetectors reads back with getListAttribute.
		    configElem.putAttribute(EXTENSIONS_ATTRIBUTE,
					    StringUtil.join(' ', extensions));
		}

		if (alternate) {
		    configElem.putAttribute(ALTERNATE_ATTRIBUTE, "true");
		}

		// Detect is appended before help, because doLoadDetectors requires detect to be the first
		// child element.
		detect.save(n2p, configElem);

		// Help is written only when present; true is passed to its save call alongside detect.
		if (help != null) {
		    // detect + help
		    help.save(true, n2p, configElem);
		}
	    }
	}

	// Here use XML encoding=UTF-8.
	BufferedWriter out =
	    new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),
						      "UTF-8"));

	// The writer shares the UTF-8 stream so that its output matches the declaration written first.
	DocumentWriter writer = new DocumentWriter(out);
	writer.setEncoding("UTF-8");
	writer.setPrefixPreferences(n2p.getPreferredPrefixes());

	// The finally block closes the file even when writing fails, leaving a partial file behind.
	try {
	    SaveDocument.writeXMLDeclaration(null, "UTF-8", null, out);
	    out.write('\n');
	    writer.write(doc);
	    writer.flush();
	} finally {
	    out.close();
	}
    }
}
