/*
 * Lets the user choose, for each process command of the active configuration, which XSLT
 * stylesheet and CSS resource it uses, and keep a personal list of extra stylesheets. init() calls
 * loadStylesheetsList to build one ConversionStylesheets per command entry. Each one merges the
 * default stylesheet, alternates declared in the configuration and alternates read from system
 * properties. init() edits a copy in ConversionStylesheetsEditor and returns true only when the
 * user confirmed a real change. exec() depends on the fields a successful init() left behind: it
 * writes changed selections and user lists back as system properties and "property" entries,
 * stores the configuration, then clears that state.
 */
package com.obdelio.xmleditapp.desktop.custom;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmleditapp.cmd.process.AlternateResource;
import com.obdelio.xmleditapp.cmd.process.CopyProcessResourcesItem;
import com.obdelio.xmleditapp.cmd.process.ProcessCommand;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItem;
import com.obdelio.xmleditapp.cmd.process.TransformItem;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.Location;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditapp.desktop.CustomizableConfig;
import com.obdelio.xmleditapp.desktop.CustomizeConfigAction;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class EditConversionStylesheetsAction
	extends CustomizeConfigAction
{
	// Configuration being customized, obtained in init().
	private CustomizableConfig activeConfig;  
	
	// Stylesheets found in original config.
	private ConversionStylesheets[] oldStylesheetsList;

	// Update of oldStylesheetsList. Exists only when editor returns OK 
	// and contents of oldStylesheetsList and newStylesheetsList DOES NOT 
	// match.
	private ConversionStylesheets[] newStylesheetsList;
	
	// References to the last stylesheets selected in ConversionStylesheetsEditor.
	private HashMap<String, Integer> configToLastSelectedStylesheets;
	
	{
		// Keyed by configuration name. cleanUp() does not clear it, so the editor reopens on the
		// entry last selected for that configuration.
		configToLastSelectedStylesheets = new HashMap<String, Integer>(3);
	}
		
	public EditConversionStylesheetsAction()
	{
	}
					
	protected boolean init()
	{
		activeConfig = getActiveCustomizableConfig(true);
		if (activeConfig == null) {
			return false;
		}
		
		assert activeConfig.isRealized();
		Configuration origConfig = activeConfig.getOriginalConfig();
		// Null when the configuration has no "command" element or no entry yields an XSLT list.
		oldStylesheetsList = loadStylesheetsList(origConfig, app.getCommandEnv());

		if (oldStylesheetsList == null) {
			Alert.showInfo(app.getFrameHost(),  
				Msg.msg("ECSA.noStylesheets", origConfig.getName()));
			cleanUp();
			return false;
		}

		String cfgName = origConfig.getName();
		Integer lastSelectedStylesheets = configToLastSelectedStylesheets.get(cfgName);
	
		ConversionStylesheetsEditor ed = new ConversionStylesheetsEditor(app.getFrameHost(),
		    getDialogTitle());
		// The editor works on a copy, so the untouched old list is still there to compare against
		// here and in exec().
		newStylesheetsList = ConversionStylesheets.copy(oldStylesheetsList);

		boolean editResult = ed.editStylesheets(newStylesheetsList, 
			(lastSelectedStylesheets == null) ? 0 : lastSelectedStylesheets.intValue());
		// Recorded even when the user cancels, so the next opening keeps the same entry selected.
		configToLastSelectedStylesheets.put(cfgName, ed.getSelectedStylesheetsIndex());
		
		// Arrays.equals compares element by element through ConversionStylesheets.equals.
		boolean noop = (!editResult || Arrays.equals(newStylesheetsList, oldStylesheetsList));
		if (noop) {
			cleanUp();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Builds one ConversionStylesheets per command entry that has a process command and an XSLT
	 * list, then sorts them by their natural ordering. Returns null when nothing qualifies.
	 */
	private static ConversionStylesheets[] loadStylesheetsList(
		Configuration origConfig,CommandEnv env)
	{
		CommandInfo commandInfo = (CommandInfo)origConfig.get("command");
		if (commandInfo == null) {
			return null;
		}
		
		// HashMap<String, ConversionStylesheets>
		HashMap map = new HashMap();
		
		String cfgName = origConfig.getName();
		for (CommandInfo.Entry entry : commandInfo.getEntries()) {
			if (entry.processCommand == null) {
				continue;
			}
			
			String commandName = entry.commandName;
			
			ConversionStylesheets sht = new ConversionStylesheets();
			ProcessCommandItem[] items = entry.processCommand.getItems();
			for (int ii = 0; ii < items.length; ++ii) {
				ProcessCommandItem item = items[ii]; 
				
				// The null checks mean a later item is tried only while earlier ones produced
				// nothing, since loadXSLT and loadCSS may return without filling sht.
				if (item instanceof TransformItem && sht.xslt == null) {
					loadXSLT((TransformItem)item, cfgName, commandName, sht, env);
				} else
				if (item instanceof CopyProcessResourcesItem && sht.css == null) {
					loadCSS((CopyProcessResourcesItem)item, cfgName, commandName, sht, env);
				}
			}
			
			if (sht.xslt != null) {
				assert sht.label != null;
				// Keyed by label, so when two entries share a label only the last one survives.
				map.put(sht.label, sht);
			}
			// Ignore sht.css if sht.xslt == null;
		}
		
		int count = map.size();
		if (count == 0) {
			return null;
		}
		
		ConversionStylesheets[] result = new ConversionStylesheets[count];
		map.values().toArray(result);
		if (result.length > 1) {
			Arrays.sort(result);
		}
		
		return result;
	}

	/**
	 * Fills sht with the transform's stylesheet choices, the current selection and the property
	 * names that exec() later writes. It leaves sht untouched when the item has no label or its
	 * stylesheet cannot be resolved.
	 */
	private static void loadXSLT(TransformItem item, String cfgName,
		String commandName, ConversionStylesheets sht, CommandEnv env)
	{
		TransformItem.Info info = item.getInfo();
		if (info == null || info.label == null) {
			return;
		}

		URL docBase = item.getConfigurationURL();
		
		// May be of the form file:///... or http://...
		String styleSheet = Location.toSystemId(item.getStyleSheet(), docBase);
		if (styleSheet == null) {
			return;
		}

		// For command "html", transform index 0 gives "html.transform" and index 1 gives
		// "html.transform.2".
		String selectXSLTPropertyName = commandName+".transform";
		if (item.getTransformIndex() > 0) {
			selectXSLTPropertyName += "."+Integer.toString(item.getTransformIndex()+1);
		}

		ConversionStylesheet defaultStylesheet = new ConversionStylesheet(
			Msg.msg("ECSA.defaultStylesheet"), styleSheet, 
			ConversionStylesheet.Origin.DEFAULT);
		String xsltVersion = getXSLTVersion(item);
		boolean xslfo = getTargetsFO(item);
		defaultStylesheet.setCustomizationTemplate(
			xsltTemplate(xslfo, xsltVersion, styleSheet));
 
		HashMap map = new HashMap();
		// The default is inserted first. addAll only replaces CUSTOM or USER entries, so an
		// alternate with the same label cannot replace it.
		map.put(defaultStylesheet.label, defaultStylesheet); 
               
		loadAlternateXSLT(info, cfgName, map, sht, env);

		int count = map.size();
		ConversionStylesheet[] stylesheets = new ConversionStylesheet[count];
		map.values().toArray(stylesheets);
		if (stylesheets.length > 1) {
			Arrays.sort(stylesheets);
		}

		// ALTERNATE stylesheets get a template that imports themselves. CUSTOM and USER
		// stylesheets get no template here.
		for (int i = 0; i < stylesheets.length; ++i) {
			ConversionStylesheet t = stylesheets[i];
			if (t.origin == ConversionStylesheet.Origin.ALTERNATE) {
				t.setCustomizationTemplate(xsltTemplate(xslfo, xsltVersion, t.systemId));
			}
		}

		// Index 0 of the sorted array is selected unless the selection property holds a non-blank
		// location.
		int selectedStylesheetIndex = 0;
		String stylesheetsProperty = env.getSystemProperty(selectXSLTPropertyName);
		if (stylesheetsProperty != null) {
			stylesheetsProperty = stylesheetsProperty.trim();
			if (stylesheetsProperty.length() > 0) {
				styleSheet = Location.toSystemId(stylesheetsProperty, docBase);
				if (styleSheet != null) {
					selectedStylesheetIndex = -1;
					for (int i = 0; i < count; ++i) {
						ConversionStylesheet t = stylesheets[i];
						if (styleSheet.equals(t.systemId)) {
							selectedStylesheetIndex = i;
							break;
						}
					}
					// A selected location that matches no listed stylesheet is kept by appending
					// it as UNKNOWN at index count. For example, with 3 listed stylesheets it
					// becomes index 3.
					if (selectedStylesheetIndex < 0) {
						selectedStylesheetIndex = count;
						stylesheets = 
							ArrayUtil.append(
								stylesheets,
								new ConversionStylesheet(Msg.msg("ECSA.unknownStylesheet"), styleSheet, 
							    ConversionStylesheet.Origin.UNKNOWN));
					}
				}
			}
		}
		
		sht.label = info.label;
		sht.paramsDoc = findDoc(info.documentationList, "%{parameter.name");
		sht.attrSetsDoc = findDoc(info.documentationList, "%{attribute-set.name");
		sht.docBase = docBase;
		sht.xslt = stylesheets;
		sht.selectedXSLT = selectedStylesheetIndex;
		sht.selectXSLTPropertyName = selectXSLTPropertyName;	
	}
	
	/**
	 * Returns the first string that contains startWith anywhere, not only at its start. Returns
	 * null for a null list or when nothing matches.
	 */
	private static String findDoc(String[] documentationList, String startWith)
	{
		String result = null;
		if (documentationList == null) {
			return result;
		}
		
		for (int i = 0; i < documentationList.length; ++i) {
			String doc = documentationList[i];
			if (doc.indexOf(startWith) >= 0) {
				result = doc;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * A null version gives "1.0", and "2.0;x" gives "2.0". A ';' at index 0 leaves the string
	 * whole.
	 */
	private static String getXSLTVersion(TransformItem item)
	{
		String version = item.getXSLTVersion();
		if (version == null) {
			version = "1.0";
		} else {
			int i = version.indexOf(';');
			if (i > 0) {
				version = version.substring(0, i);
			}
		}
		
		return version;
	}
			
	/**
	 * True when the output name ends with ".fo", ignoring case.
	 */
	private static boolean getTargetsFO(TransformItem item)
	{
		boolean result = false;
		
		String output = item.getOutput();
		if (output != null) {
			output = output.toLowerCase();
			if (output.endsWith(".fo")) {
				result = true;
			}
		} 
		
		return result;
	}
			
	/**
	 * %{V} and %{B} are placeholders that xsltTemplate replaces.
	 */
	private static final String XSLT_TEMPLATE = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
		
		"<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"\n"+
		"                version=\"%{V}\">\n"+
		"\n"+
		"  <xsl:import href=\"%{B}\"/>\n"+
		"\n"+
		"  <!-- REDEFINE PARAMETERS AND ATTRIBUTE-SETS HERE -->\n"+
		"\n"+
		"</xsl:stylesheet>\n";

	private static final String XSLT_TEMPLATE_FO = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
		
		"<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"\n"+
		"                xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"\n"+
		"                version=\"%{V}\">\n"+
		"\n"+
		"  <xsl:import href=\"%{B}\"/>\n"+
		"\n"+
		"  <!-- REDEFINE PARAMETERS AND ATTRIBUTE-SETS HERE -->\n"+
		"\n"+
		"</xsl:stylesheet>\n";

	/**
	 * The order must match the value array in xsltTemplate: V takes the version, B the imported
	 * stylesheet.
	 */
	private static final char[] XSLT_TEMPLATE_VARS = { 'V', 'B' };
					
	private static String xsltTemplate(boolean xslfo, String version, String base)
	{
		String template;
		if (xslfo) {
			template = XSLT_TEMPLATE_FO;
		} else {
			template = XSLT_TEMPLATE;
		}
		
		return StringUtil.substituteVars(template, XSLT_TEMPLATE_VARS,
			new String[] { version, base });
	}
	
	/**
	 * The order of additions sets precedence. Configuration-declared alternates come first and are
	 * never replaced. Property-listed CUSTOM entries follow, and USER entries come last and
	 * replace CUSTOM entries with the same label.
	 */
	private static void loadAlternateXSLT(TransformItem.Info info, String cfgName,
		Map<String, ConversionStylesheet> map, ConversionStylesheets sht, CommandEnv env)
	{
		if (info.alternateStyleSheetList != null) {
			addAll(info.alternateStyleSheetList, ConversionStylesheet.Origin.ALTERNATE, map);
		}
		
		if (info.alternateStyleSheetsProperty != null) {
			// 1. Alternate stylesheets listed in the property itself.
			String property = info.alternateStyleSheetsProperty;
			String str = env.getSystemProperty(property);
			if (str != null) {
				addAll(str, getPropertyBase(property, env),
					ConversionStylesheet.Origin.CUSTOM, map);
			}
			
			// 2. User's alternate stylesheets, specific to this configuration.
			property = cfgName+"."+property;
			str = env.getSystemProperty(property);
			if (str != null) {
				// A null base is passed because user entries are stored as the resolved system IDs
				// that updateProperties writes.
				addAll(str, null, ConversionStylesheet.Origin.USER, map);
			}
			sht.userXSLTPropertyName = property;
		}
	}
	
	/**
	 * Reads the companion property "<property>.base" and resolves it through XMLCatalogs. An
	 * absent or malformed value gives a null base.
	 */
	private static URL getPropertyBase(String property, CommandEnv env)
	{
		URL base = null;
		
		String str = env.getSystemProperty(property+".base");
		if (str != null) {
			try {
				base = XMLCatalogs.resolveURI(str, null);
			} catch (MalformedURLException e) {
				;
			}
		}
		
		return base;
	}
	
	/**
	 * Works like loadXSLT for a resource item named "css". Any other resource name, missing info
	 * or an unresolvable source path leaves sht.css null.
	 */
	private static void loadCSS(CopyProcessResourcesItem item, String cfgName,
		String commandName, ConversionStylesheets sht, CommandEnv env)
	{
		CopyProcessResourcesItem.Info info = item.getInfo();
		if (info == null) {
			return;
		}
		
		String resourceName = item.getResourceName();
		if (!"css".equals(resourceName)) {
			return; 
		}
		
		String selectCSSPropertyName = commandName+".resource.css";

		URL docBase = item.getConfigurationURL();
		// May be of the form file:///... or http://... 
		String styleSheet = Location.toSystemId(item.getSourcePath(), docBase);
		if (styleSheet == null) {
			return;
		}
		
		ConversionStylesheet defaultStylesheet = new ConversionStylesheet(
			Msg.msg("ECSA.defaultStylesheet"), styleSheet, 
			ConversionStylesheet.Origin.DEFAULT);
		// Every ALTERNATE stylesheet below reuses this same template, so all of them import the
		// default source path's base name.
		String cssTemplate = cssTemplate(item.getSourcePath());
		defaultStylesheet.setCustomizationTemplate(cssTemplate);

		HashMap map = new HashMap();
		map.put(defaultStylesheet.label, defaultStylesheet);
		
		loadAlternateCSS(info, cfgName, map, sht, env);

		int count = map.size();
		ConversionStylesheet[] stylesheets = new ConversionStylesheet[count];
		map.values().toArray(stylesheets);
		if (stylesheets.length > 1) {
			Arrays.sort(stylesheets);
		}

		for (int i = 0; i < stylesheets.length; ++i) {
			ConversionStylesheet t = stylesheets[i];
			if (t.origin == ConversionStylesheet.Origin.ALTERNATE) {
				t.setCustomizationTemplate(cssTemplate);
			}
		}
		
		int selectedStylesheetIndex = 0;
		String stylesheetsProperty = env.getSystemProperty(selectCSSPropertyName);
		if (stylesheetsProperty != null) {
			stylesheetsProperty = stylesheetsProperty.trim();
			if (stylesheetsProperty.length() > 0) {
				styleSheet = Location.toSystemId(stylesheetsProperty, docBase);
				if (styleSheet != null) {
					selectedStylesheetIndex = -1;
					for (int i = 0; i < count; ++i) {
						ConversionStylesheet t = stylesheets[i];
						if (styleSheet.equals(t.systemId)) {
							selectedStylesheetIndex = i;
							break;
						}
					}
					if (selectedStylesheetIndex < 0) {
						selectedStylesheetIndex = count;
						stylesheets = 
							ArrayUtil.append(
								stylesheets,
								new ConversionStylesheet(Msg.msg("ECSA.unknownStylesheet"), styleSheet, 
							    ConversionStylesheet.Origin.UNKNOWN));
					}
				}
			}
		}
				
		sht.css = stylesheets;
		sht.selectedCSS = selectedStylesheetIndex;
		sht.selectCSSPropertyName = selectCSSPropertyName;
	}

	private static final String CSS_TEMPLATE =
		"@charset \"UTF-8\";\n\n"+
		"@import url(";

	/**
	 * Builds a stylesheet that imports the name returned by URIComponent.getRawBaseName and leaves
	 * room for user rules.
	 */
	private static String cssTemplate(String sourcePath)
	{
		StringBuilder buf = new StringBuilder();
		
		buf.append(CSS_TEMPLATE);
		buf.append(URIComponent.getRawBaseName(sourcePath));
		buf.append(");\n\n");
		buf.append("/* ADD YOUR STYLES HERE */\n");
		
		return buf.toString();
	}
	
	private static void loadAlternateCSS(CopyProcessResourcesItem.Info info, String cfgName,
		Map<String, ConversionStylesheet> map, ConversionStylesheets sht, CommandEnv env)
	{
		if (info.alternateResourceList != null) {
			addAll(info.alternateResourceList, ConversionStylesheet.Origin.ALTERNATE, map);
		}
		
		// Unlike the XSLT variant, the base is looked up even when the property itself is unset.
		if (info.alternateResourcesProperty != null) {
			// 1. Alternate stylesheets listed in the property itself.
			String property = info.alternateResourcesProperty;
			URL docBase = getPropertyBase(property, env);
			String str = env.getSystemProperty(property);
			if (str != null) {
				addAll(str, docBase, ConversionStylesheet.Origin.CUSTOM, map);
			}
			
			// 2. User's alternate stylesheets, specific to this configuration.
			property = cfgName+"."+property;
			str = env.getSystemProperty(property);
			if (str != null) {
				addAll(str, null, ConversionStylesheet.Origin.USER, map);
			}
			sht.userCSSPropertyName = property;
		}
	}

	/**
	 * Adds declared alternates, skipping any whose URL cannot be resolved. An existing DEFAULT or
	 * ALTERNATE entry with the same label is kept.
	 */
	private static void addAll(AlternateResource[] list, 
		ConversionStylesheet.Origin origin, Map<String, ConversionStylesheet> map)
	{
		for (int i = 0; i < list.length; ++i) {
			AlternateResource item = list[i];
			String styleSheet = Location.toSystemId(item.url);
			if (styleSheet == null) {
				continue;
			}
			
			ConversionStylesheet old = map.get(item.label);
			if (old == null || 
			    old.origin == ConversionStylesheet.Origin.CUSTOM ||
			    old.origin == ConversionStylesheet.Origin.USER)
			{
			    map.put(item.label, new ConversionStylesheet(item.label, styleSheet, origin));
			}
		}
	}
	
	/**
	 * Parses the text format that updateProperties writes: non-blank trimmed lines read as
	 * label/location pairs.
	 */
	private static void addAll(String str, URL docBase,
		ConversionStylesheet.Origin origin, Map<String, ConversionStylesheet> map)
	{
		String[] lines = StringUtil.split(str, '\n');
		
		// Remove empty lines.
		String[] items = new String[lines.length];
		int n = 0;
		for (int i = 0; i < lines.length; ++i) {
			String item = lines[i].trim();
			if (item.length() > 0) {
				items[n++] = item;
			}
		}

		// Lines are label/location pairs.
		n = 2*(n/2);
		if (n > 0) {
			for (int i = 0; i < n; i += 2) {
				String label = items[i];
				
				// May be of the form file:///... or http://... 
				String styleSheet = Location.toSystemId(items[i+1], docBase);
				if (styleSheet == null) {
					continue;
				}
				
				ConversionStylesheet old = map.get(label);
				if (old == null || 
				    old.origin == ConversionStylesheet.Origin.CUSTOM ||
				    old.origin == ConversionStylesheet.Origin.USER)
				{
				    map.put(label, new ConversionStylesheet(label, styleSheet, origin));
				}
			}
		}
	}
	
	/**
	 * Releases per-invocation state but keeps configToLastSelectedStylesheets.
	 */
	private void cleanUp()
	{
		activeConfig = null;
		newStylesheetsList = null; 
		oldStylesheetsList = null; 
	}
			
	/**
	 * Requires a prior init() that returned true, because both lists are read without null checks
	 * and paired by index.
	 */
	protected void exec()
	{
		CommandEnv env = app.getCommandEnv();
					
		int count = newStylesheetsList.length;
		for (int i = 0; i < count; ++i) {
			ConversionStylesheets newOne = newStylesheetsList[i];
			ConversionStylesheets oldOne = oldStylesheetsList[i];
			
			// Only entries the user changed are written, so untouched commands keep their existing
			// properties.
			if (!newOne.equals(oldOne)) {
				updateProperties(activeConfig, newOne, env);					
			}
		}
	
		app.storeCustomizedConfiguration(activeConfig);

		cleanUp();
	}
	
	/**
	 * Writes the user list and the selection for XSLT, then for CSS if present. An empty user list
	 * or a DEFAULT selection removes the property instead.
	 */
	private void updateProperties(Configuration origConfig, 
		ConversionStylesheets sht, CommandEnv env)
	{
		{
			StringBuilder buf = new StringBuilder();
			
			for (int i = 0; i < sht.xslt.length; ++i) {
				ConversionStylesheet t = sht.xslt[i];
				if (t.origin == ConversionStylesheet.Origin.USER) {
					if (buf.length() > 0) {
						buf.append('\n');
					}
					// Label and system ID on alternating lines, the same format addAll(String,
					// ...) reads back.
					buf.append(t.label);
					buf.append('\n');
					buf.append(t.systemId);
				}		
			}
			
			if (buf.length() == 0) {
				unsetProperty(origConfig, sht.userXSLTPropertyName, env);
			} else {
				setProperty(origConfig, sht.userXSLTPropertyName, buf.toString(), env);
			}
		}
		
		{
			ConversionStylesheet t = sht.xslt[sht.selectedXSLT];
			// Removing the property lets the command fall back to its default. UNKNOWN selections
			// keep their location.
			if (t.origin == ConversionStylesheet.Origin.DEFAULT) {
				unsetProperty(origConfig, sht.selectXSLTPropertyName, env);
			} else {
				setProperty(origConfig, sht.selectXSLTPropertyName, t.systemId, env);
			}
		}
		
		if (sht.css == null) {
			return;
		}
		
		{
			StringBuilder buf = new StringBuilder();
			
			for (int i = 0; i < sht.css.length; ++i) {
				ConversionStylesheet t = sht.css[i];
				if (t.origin == ConversionStylesheet.Origin.USER) {
					if (buf.length() > 0) {
						buf.append('\n');
					}
					buf.append(t.label);
					buf.append('\n');
					buf.append(t.systemId);
				}		
			}
			
			if (buf.length() == 0) {
				unsetProperty(origConfig, sht.userCSSPropertyName, env);
			} else {
				setProperty(origConfig, sht.userCSSPropertyName, buf.toString(), env);
			}
		}
		
		{
			ConversionStylesheet t = sht.css[sht.selectedCSS];
			if (t.origin == ConversionStylesheet.Origin.DEFAULT) {
				unsetProperty(origConfig, sht.selectCSSPropertyName, env);
			} else {
				setProperty(origConfig, sht.selectCSSPropertyName, t.systemId, env);
			}
		}
	}
	
	/**
	 * Clears the system property and its entry in the configuration. When that leaves the
	 * "property" element empty, the element itself is removed.
	 */
	private static void unsetProperty(Configuration config, String property, CommandEnv env)
	{
		env.setSystemProperty(property, null);

		PropertyInfo propertyInfo = (PropertyInfo)config.get("property");
		if (propertyInfo != null && 
		    propertyInfo.remove(property) != null && 
		    propertyInfo.size() == 0)
		{
			config.remove("property");
		}
	}
	
	/**
	 * Sets the system property and records the same value in the configuration's "property"
	 * element obtained through config.add.
	 */
	private static void setProperty(Configuration config, String property, String value, CommandEnv env)
	{
		env.setSystemProperty(property, value);
		
		PropertyInfo propertyInfo = (PropertyInfo)config.add("property");
		propertyInfo.put(property, value);
	}
	
	public void updateEnabled()
	{
		CustomizableConfig cc = getActiveCustomizableConfig(true);
		// The action is enabled only when there is an active customizable configuration.
		setEnabled(cc != null);
	}
}
