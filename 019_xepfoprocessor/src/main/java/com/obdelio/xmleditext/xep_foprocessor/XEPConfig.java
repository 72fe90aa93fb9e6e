package com.obdelio.xmleditext.xep_foprocessor;

import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.ExprParser;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class XEPConfig extends Config
{
    private static final Namespace XEP_CONFIG_NS =
	Namespace.get("http://www.renderx.com/XEP/config");
    
    private static final class PrefixToNamespaceImpl
	implements PrefixToNamespace
    {
	public Namespace prefixToNamespace(String prefix)
	{
	    if ("c".equals(prefix)) {
		return XEP_CONFIG_NS;
	    } else if ("xml".equals(prefix)) {
		return Namespace.XML;
	    } else {
		return null;
	    }
	}
    }

    private static final PrefixToNamespaceImpl PREFIX_TO_NS =
	new PrefixToNamespaceImpl();

    private static final String NOTICE =
	"CREATED BY ObdeLio XML Editor. DO NOT EDIT BY HAND.";

    // ---------------------------------------------------------------------
    // Parsing existing configuration
    // ---------------------------------------------------------------------

    public XEPConfig(URL configURL, boolean mayDeleteConfigDir)
    {
        super(configURL, mayDeleteConfigDir);
    }

    protected void parseConfig(Document doc, Preferences prefs)
	throws IOException
    {
	FontSpec[] list = FontSpec.EMPTY_LIST;

	Element fontGroup = findElement(doc, "/c:config/c:fonts/" + 
					"c:font-group[@label='" + NOTICE + "']");
	if (fontGroup != null) {
	    HashMap aliases = new HashMap(); // <string, String[]>

	    parseAliases(fontGroup, aliases);

	    ArrayList fontList = new ArrayList();
	    parseFontFamilies(fontGroup, aliases, fontList);
	    
	    list = (FontSpec[])
		fontList.toArray(FontSpec.EMPTY_LIST);
	    if (list.length > 1) {
		Arrays.sort(list);
	    }
	}
	    
	FontSpec.toPreferences(list, prefs, getPDFFontsKey());
    }

    private static final Element findElement(Document doc, String xpath)
    {
	try {
	    return (Element) ExprParser.parseNodeSetExpr(xpath, PREFIX_TO_NS, false).
		eval(doc, new ExprContextImpl()).next();
	} catch (Exception ex) {
	    return null;
	}
    }

    private static final void parseAliases(Element parent, Map aliases)
    {
	Name name = Name.get(XEP_CONFIG_NS, "font-alias");
	for (Node node = parent.getFirstChild();
	     node != null;
	     node = node.getNextSibling()) {

	    if (node.getType() == Node.Type.ELEMENT &&
		((Element) node).getName() == name) {
		parseAlias((Element) node, aliases);
	    }
	}
    }

    private static final void parseAlias(Element fontAlias, Map aliases)
    {
	String alias = fontAlias.getTokenAttribute(Name.get("name"), null);
	if (alias == null) {
	    // Error.
	    return;
	}

	String value = fontAlias.getAttribute(Name.get("value"));
	if (value == null) {
	    // Error.
	    return;
	}

	String[] families = StringUtil.split(value, ',');
	for (int i = 0; i < families.length; ++i) {
	    String family = families[i].trim();
	    if (family.length() > 0) {
		String[] aliases_ = (String[]) aliases.get(family);
		if (aliases_ == null) {
		    aliases_ = new String[] { alias };
		} else if (!StringList.contains(aliases_, alias)) {
		    aliases_ = StringList.append(aliases_, alias);
		}

		aliases.put(family, aliases_);
	    }
	}
    }

    private static final void parseFontFamilies(Element parent, Map aliases,
						List fontSpecs)
    {
	Name name = Name.get(XEP_CONFIG_NS, "font-family");
	for (Node node = parent.getFirstChild();
	     node != null;
	     node = node.getNextSibling()) {

	    if (node.getType() == Node.Type.ELEMENT &&
		((Element) node).getName() == name) {
		parseFontFamily((Element) node, aliases, fontSpecs);
	    }
	}
    }

    private static final void parseFontFamily(Element fontFamily, Map aliases,
					      List fontSpecs)
    {
	String family = fontFamily.getTokenAttribute(Name.get("name"), null);
	if (family == null) {
	    // Error.
	    return;
	}

	Name name = Name.get(XEP_CONFIG_NS, "font");
	for (Node node = fontFamily.getFirstChild();
	     node != null;
	     node = node.getNextSibling()) {

	    if (node.getType() == Node.Type.ELEMENT &&
		((Element) node).getName() == name) {
		parseFont((Element) node, family, aliases, fontSpecs);
	    }
	}
    }

    private static final void parseFont(Element font,
					String family, Map aliases,
					List fontSpecs)
    {
	File file = null;

	Element fontData = font.getChildElement(0);
	if (fontData != null &&
	    fontData.getName() == Name.get(XEP_CONFIG_NS, "font-data")) {

	    // ttf is resolved against the base URL of font-data.
	    String ttf = fontData.getAttribute(Name.get("ttf"));
	    if (ttf != null && (ttf = ttf.trim()).length() > 0) {
		URL url = null;
		try {
		    url = new URL(fontData.getBaseURL(), ttf);
		} catch (MalformedURLException ex) {
		}
		if (url != null) {
		    file = URLUtil.urlToFile(url);
		}
	    }
	}

	if (file == null) {
	    // Error.
	    return;
	}

	// <font weight="bold" | "normal" />
	String fontWeight = font.getTokenAttribute(Name.get("weight"), "normal");
	FontSpec.Weight weight = null;
	if ("bold".equals(fontWeight)) { 
	    weight = FontSpec.Weight.BOLD; 
	} else if ("normal".equals(fontWeight)) { 
	    weight = FontSpec.Weight.NORMAL; 
	}
	if (weight == null) {
	    // Error.
	    return;
	}

	// <font style="italic" | "oblique" | "normal" />
	String fontStyle = font.getTokenAttribute(Name.get("style"), "normal");
	FontSpec.Style style = null;
	if ("italic".equals(fontStyle)) { 
	    style = FontSpec.Style.ITALIC; 
	} else if ("oblique".equals(fontStyle)) { 
	    style = FontSpec.Style.OBLIQUE; 
	} else if ("normal".equals(fontStyle)) { 
	    style = FontSpec.Style.NORMAL; 
	}
	if (style == null) {
	    // Error.
	    return;
	}

	FontSpec.Info info = new FontSpec.Info(family, weight, style);
	FontSpec.Info[] infos;
    
	String[] aliases_ = (String[]) aliases.get(family);
	if (aliases_ == null) {
	    infos = new FontSpec.Info[] { info };
	} else {
	    infos = new FontSpec.Info[1 + aliases_.length];

	    infos[0] = info;
	    for (int i = 0; i < aliases_.length; ++i) {
		infos[1 + i] = new FontSpec.Info(aliases_[i], weight, style);
	    }
	}
	
	fontSpecs.add(new FontSpec(file, infos));
    }

    protected String getPDFFontsKey() { return "XEP.pdfFonts"; }

    // ---------------------------------------------------------------------
    // Creating and/or updating configuration
    // ---------------------------------------------------------------------

    protected Document createConfig()
	throws IOException
    {
	File configFile = URLUtil.urlToFile(configURL);
	if (configFile == null) {
	    throw new IOException(Msg.msg("cannotCopyConfigToURL", configURL));
	}

	File configDir = configFile.getParentFile();
	if (!configDir.exists()) {
	    createConfigDir(configDir);
	}
	
	configFile = new File(configDir, "xep_config.TEMPLATE");
	return loadConfig(FileUtil.fileToURL(configFile));
    }

    protected void createConfigDir(File configDir)
	throws IOException
    {
	URL url = XEPConfig.class.getResource("/xep_files.list");
	if (url == null) {
	    throw new IOException(Msg.msg("resourceNotFound", "/xep_files.list"));
	}

	String manifest = URLUtil.loadString(url, "UTF-8");

	FileUtil.checkedMkdirs(configDir);

	boolean missingTemplate = true;
	File otherFile;

	String filesURL = url.toExternalForm();
	int index = filesURL.lastIndexOf("xep_files.list");
	if (index < 0) {
	    throw new IOException(Msg.msg("invalidURL", filesURL));
	}
	String prefix = filesURL.substring(0, index);

	String[] files = StringUtil.split(manifest, '\n');
	for (index = 0; index < files.length; ++index) {
	    String file = files[index].trim();
	    if (file.length() == 0) {
		continue;
	    }

	    if ("xep.xml".equals(file)) {
		otherFile = new File(configDir, "xep_config.TEMPLATE");
		missingTemplate = false;
	    } else {
		String address = file;
		if (File.separatorChar != '/') {
		    address = file.replace('/', File.separatorChar);
		}
		otherFile = new File(configDir, address);
	    }
		
	    File fileParent = otherFile.getParentFile();
	    if (!fileParent.exists()) {
		FileUtil.checkedMkdirs(fileParent);
	    }

	    try {
		url = new URL(prefix + file);
	    } catch (MalformedURLException ex) {
		throw new IOException(Msg.msg("invalidURL", prefix + file));
	    }

	    FileUtil.copyFile(url, otherFile);
	}

	if (missingTemplate) {
	    throw new IOException(Msg.msg("resourceNotFound", "/xep.xml"));
	}
    }

    protected boolean updateConfig(Preferences prefs, Document doc)
	throws IOException
    {
	Element fonts = findElement(doc, "/c:config/c:fonts");
	if (fonts == null) {
	    throw new IOException(Msg.msg("missingFontsElement"));
	}

	// Delete previous font-alias elements and
	// any font-group element whose label is NOTICE.

	Name fontGroupName = Name.get(XEP_CONFIG_NS, "font-group");
	Name fontAliasName = Name.get(XEP_CONFIG_NS, "font-alias");
	Name labelName = Name.get("label");

	Node child = fonts.getFirstChild();
	while (child != null) {
	    Node next = child.getNextSibling();
	    if (child.getType() == Node.Type.ELEMENT) {
		Element child_ = (Element) child;

		Name childName = child_.getName();
		if (childName == fontAliasName ||
		    (childName == fontGroupName &&
		     NOTICE.equals(child_.
				   getTokenAttribute(labelName, null)))) {
		    fonts.removeChild(child_);
		}
	    }

	    child = next;
	}

	// Default aliases of the generic font families.
	HashMap aliases = new HashMap();

	String[] defaults = { 
	    "monospace",  "Courier",
	    "sans-serif", "Helvetica",
	    "serif",      "Times", 
	    "cursive",    "Times",
	    "fantasy",    "Times",
	};
	for (int i = 0; i < defaults.length; i += 2) {
	    aliases.put(defaults[i], defaults[i + 1]);
	}

	FontSpec[] fontSpecs =
	    FontSpec.fromPreferences(prefs, getPDFFontsKey());

	int count = fontSpecs.length;
	if (count > 0) {
	    HashMap aliases_ = new HashMap(); 

	    Element fontGroup = new Element(fontGroupName);
	    fontGroup.putAttribute(labelName, NOTICE);
	    fontGroup.putAttribute(Name.get("embed"), "true");
	    fontGroup.putAttribute(Name.get("subset"), "true");
	    fonts.appendChild(fontGroup);
		    
	    for (int i = 0; i < count; ++i) {
		FontSpec fs = fontSpecs[i];
		if (fs == null) {
		    continue;
		}

		Element fontFamily =
		    new Element(Name.get(XEP_CONFIG_NS, "font-family"));
		String family = fs.infos[0].family;
		fontFamily.putAttribute(Name.get("name"), family);
		fontGroup.appendChild(fontFamily);

		fontFamily.appendChild(createFont(fs, aliases, aliases_));

		for (int j = i + 1; j < count; ++j) {
		    FontSpec fs_ = fontSpecs[j];
		    if (fs_ == null) {
			continue;
		    }
		    if (fs_.infos[0].family.equals(family)) {
			fontFamily.appendChild(createFont(fs_, aliases, aliases_));
			fontSpecs[j] = null;
		    }
		}
	    }

	    // Append the generic aliases of the embedded fonts to the
	    // NOTICE font-group element.
	    addAliases(aliases_, fontGroup);
	}

	// Append the remaining default aliases to the fonts element.
	addAliases(aliases, fonts);

	return (count == 0);
    }

    private static final Element createFont(FontSpec fs, 
					    Map aliases, Map aliases_)
    {
	Element font = new Element(Name.get(XEP_CONFIG_NS, "font"));
    
	FontSpec.Info info = fs.infos[0];
	if (info.weight != FontSpec.Weight.NORMAL) {
	    font.putAttribute(Name.get("weight"), info.weight.toString().toLowerCase());
	}
	if (info.style != FontSpec.Style.NORMAL) {
	    font.putAttribute(Name.get("style"), info.style.toString().toLowerCase());
	}

	Element fontData = new Element(Name.get(XEP_CONFIG_NS, "font-data"));
	fontData.putAttribute(Name.get("ttf"), FileUtil.fileToURL(fs.file).
			      toExternalForm());
	font.appendChild(fontData);

	for (int i = 1; i < fs.infos.length; ++i) {
	    String family = fs.infos[i].family;
	    if ("serif".equals(family) ||
		"sans-serif".equals(family) ||
		"monospace".equals(family) ||
		"cursive".equals(family) ||
		"fantasy".equals(family)) {
		aliases.remove(family);
		aliases_.put(family, info.family);
	    }
	}

	return font;
    }

    private static final void addAliases(Map aliases, Element fonts)
    {
	if (aliases.size() == 0) {
	    return;
	}

	for (Iterator iter = aliases.entrySet().iterator();
	     iter.hasNext();) {
	    Map.Entry entry = (Map.Entry) iter.next();
	    fonts.appendChild(createFontAlias((String) entry.getKey(),
					      (String) entry.getValue()));
	}
    }

    private static final Element createFontAlias(String alias, String family)
    {
	Element fontAlias =
	    new Element(Name.get(XEP_CONFIG_NS, "font-alias"));
	fontAlias.putAttribute(Name.get("name"), alias);
	fontAlias.putAttribute(Name.get("value"), family);
	return fontAlias;
    }
}

// end of XEPConfig.java
