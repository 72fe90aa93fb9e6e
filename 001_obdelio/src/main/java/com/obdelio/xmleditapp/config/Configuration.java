/*
 * Builds a configuration by merging the configuration documents passed to load, then translates it
 * and saves it back as one XML document. load reads the root attributes only at depth zero and
 * hands each child element to loadElement. Include and import elements load another document
 * through the same LoadContext, which is shared for the whole load. Translation elements record
 * property-file URLs, and every other element becomes an Info subclass, created by reflection and
 * merged per key into typeToInfo. translate uses the URLs gathered during load, and save writes
 * the attributes and the Infos, sorted by key, using prefixes from NamespaceToPrefixesImpl.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.guiutil.IconResource;
import com.obdelio.util.LocaleUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xml.save.SaveDocument;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;

/**
 * A configuration: the attributes of its root element and one {@link Info} for each kind of
 * configuration element (detect, dtd, css, template, command, ...), keyed by
 * {@link Info#getKey}. The elements of included configurations are merged into the same Infos.
 */
public class Configuration implements Constants
{
    /**
     * Convenient for the NamespaceToPrefixes needed to save a configuration: preferred prefixes
     * are used first, other namespaces get a generated prefix.
     */
    public static final class NamespaceToPrefixesImpl implements NamespaceToPrefixes
    {
        /**
         * Holds the preferred prefixes first, then each prefix generated by namespaceToPrefixes;
         * save also appends the "cfg" entry directly to this list.
         */
        private final ArrayList<PrefixEntry> entries = new ArrayList<PrefixEntry>();

        public NamespaceToPrefixesImpl(PrefixEntry[] preferredPrefixes)
        {
            if (preferredPrefixes != null) {
                entries.addAll(Arrays.asList(preferredPrefixes));
            }
        }

        @Override
        public String[] namespaceToPrefixes(Namespace namespace)
        {
            // NONE and XML get fixed prefixes and are never added to entries.
            if (namespace == Namespace.NONE) {
                return new String[] { "" };
            }
            if (namespace == Namespace.XML) {
                return new String[] { "xml" };
            }

            // Namespaces are compared by identity and the first matching entry wins, so a
            // preferred prefix takes precedence over a later entry for the same namespace.
            for (PrefixEntry entry : entries) {
                if (entry.namespace == namespace) {
                    return new String[] { entry.prefix };
                }
            }

            // The number comes from the current list size: with two preferred prefixes plus "cfg",
            // the first unknown namespace gets "ns4", which is then reused for it.
            String prefix = "ns" + (entries.size() + 1);
            entries.add(new PrefixEntry(prefix, namespace));
            return new String[] { prefix };
        }

        /**
         * The preferred prefixes followed by the generated ones.
         */
        public PrefixEntry[] getPreferredPrefixes()
        {
            // Called after the Infos have been saved, so it also returns every prefix generated
            // while saving them.
            return entries.toArray(PrefixEntry.EMPTY_LIST);
        }
    }

    public static final Configuration[] EMPTY_LIST = new Configuration[0];

    /**
     * The namespace of the elements naming an Info class of an extension (local name = class
     * name).
     */
    public static final Namespace EXTENSION_NS =
        Namespace.get("http://www.obdelio.com/xmleditor/schema/configuration/extension");

    public static final Name MIME_TYPE_ATTRIBUTE = Name.get(Namespace.NONE, "mimeType");
    public static final Name ICON_ATTRIBUTE = Name.get(Namespace.NONE, "icon");
    public static final Name EXTENSIONS_ATTRIBUTE = Name.get(Namespace.NONE, "extensions");
    public static final Name ALTERNATE_ATTRIBUTE = Name.get(Namespace.NONE, "alternate");

    protected String name;
    protected String localizedName;
    protected URL url;
    protected String mimeType;
    protected Icon icon;
    protected Location iconLocation;
    protected String[] extensions;
    protected boolean alternate;

    /**
     * In the order the Infos were first loaded.
     */
    protected final Map<String, Info> typeToInfo = new LinkedHashMap<String, Info>();

    /**
     * URLs of the translation property files, without duplicates, in the order they were met,
     * including those from included configurations.
     */
    private final ArrayList<URL> translations = new ArrayList<URL>();
    /**
     * Client properties. They are neither loaded nor saved.
     */
    private final HashMap<String, Object> properties = new HashMap<String, Object>();

    public Configuration()
    {
    }

    // Attributes --------------------------------------------------------

    /**
     * May be null: a configuration without a name is not used.
     */
    public String getName()
    {
        return name;
    }

    /**
     * The name translated by {@link #translate}; the name itself before that.
     */
    public String getLocalizedName()
    {
        // Falls back to the name when translate found no translation or was never called.
        return (localizedName != null) ? localizedName : name;
    }

    public URL getURL()
    {
        return url;
    }

    public void setURL(URL url)
    {
        this.url = url;
    }

    /**
     * May be null.
     */
    public String getMIMEType()
    {
        return mimeType;
    }

    /**
     * May be null.
     */
    public Icon getIcon()
    {
        return icon;
    }

    public Location getIconLocation()
    {
        return iconLocation;
    }

    /**
     * Never null.
     */
    public String[] getExtensions()
    {
        return (extensions == null) ? StringUtil.EMPTY_LIST : extensions;
    }

    public boolean isAlternate()
    {
        return alternate;
    }

    // Infos -------------------------------------------------------------

    /**
     * Returns the Info having this key (e.g. "detect", "css"), or null.
     */
    public Info get(String key)
    {
        return typeToInfo.get(key);
    }

    public Info[] getAll()
    {
        // The array follows load order because the map is a LinkedHashMap.
        return typeToInfo.values().toArray(new Info[typeToInfo.size()]);
    }

    /**
     * Returns the Info having this key, adding an empty one if there is none.
     */
    public Info add(String key)
    {
        Info info = typeToInfo.get(key);
        if (info == null) {
            // newInfo returns null when no Info class exists for the key; nothing is stored then,
            // and the caller gets null.
            info = newInfo(infoClassName(key));
            if (info != null) {
                typeToInfo.put(key, info);
            }
        }
        return info;
    }

    /**
     * Replaces the Info having the same key as info.
     */
    public void replace(Info info)
    {
        // An existing key keeps its place in the LinkedHashMap order, and a new key goes last.
        typeToInfo.put(info.getKey(), info);
    }

    /**
     * Removes and returns the Info having this key, or null.
     */
    public Info remove(String key)
    {
        return typeToInfo.remove(key);
    }

    public boolean isEmpty()
    {
        return typeToInfo.isEmpty();
    }

    // Client properties -------------------------------------------------

    public boolean hasProperty(String key)
    {
        return properties.containsKey(key);
    }

    public Object getProperty(String key)
    {
        return properties.get(key);
    }

    public void putProperty(String key, Object value)
    {
        properties.put(key, value);
    }

    // Load --------------------------------------------------------------

    /**
     * Merges into this configuration the configuration contained in doc. Errors are added to
     * errors; an element in error is skipped and does not stop the load.
     */
    public void load(Document doc, LoadContext context, List<LoadError> errors)
    {
        Element root = doc.getRootElement();
        // Names are compared by identity, as everywhere else in this class. A missing or wrong
        // root reports one error and loads nothing.
        if (root == null || root.getName() != CONFIGURATION_ELEMENT) {
            LoadError.add(errors, root, "notAConfiguration");
            return;
        }

        try {
            // Preprocessing runs before anything is read. A RuntimeException drops the whole
            // document, with its message as the error.
            IfDef.preprocess(root);
        } catch (RuntimeException e) {
            errors.add(new LoadError(root, e.getMessage()));
            return;
        }

        URL sourceURL = doc.getSourceURL();
        if (sourceURL != null) {
            // Recording the source URL lets include skip this document if it is included again,
            // which also stops include cycles.
            context.loadedURLs.add(sourceURL);
        }

        // Only the top-level document sets the root attributes; included documents, loaded at
        // depth one or more, do not change them.
        if (context.depth == 0) {
            loadAttributes(root, errors);
        }

        for (Node node = root.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (node.getType() == Node.Type.ELEMENT) {
                loadElement((Element) node, context, errors);
            }
        }
    }

    private void loadAttributes(Element root, List<LoadError> errors)
    {
        // Missing or empty values are ignored, so a value set by an earlier load is kept.
        String value = root.getTokenAttribute(NAME_ATTRIBUTE, null);
        if (value != null && value.length() > 0) {
            name = value;
        }

        value = root.getTokenAttribute(MIME_TYPE_ATTRIBUTE, null);
        if (value != null && value.length() > 0) {
            mimeType = value;
        }

        String[] list = root.getListAttribute(EXTENSIONS_ATTRIBUTE, null);
        if (list != null && list.length > 0) {
            extensions = list;
        }

        // Tested with hasAttribute so that an absent attribute leaves the previous value, instead
        // of resetting it to false.
        if (root.hasAttribute(ALTERNATE_ATTRIBUTE)) {
            alternate = root.getBooleanAttribute(ALTERNATE_ATTRIBUTE, false);
        }

        value = root.getAnyURIAttribute(ICON_ATTRIBUTE, null);
        if (value != null && value.length() > 0) {
            IconResource iconResource = null;
            Location location = null;
            try {
                // A relative icon URI is resolved against the base URL of the root. A malformed
                // URL leaves iconResource null and is reported just like an image that could not
                // be read.
                location = new Location(value, root.getBaseURL());
                iconResource = new IconResource(location.url);
            } catch (MalformedURLException ignored) {
            }

            if (iconResource == null || iconResource.image == null) {
                LoadError.add(errors, root, "invalidAttribute", "icon");
            } else {
                icon = iconResource;
                iconLocation = location;
            }
        }
    }

    private void loadElement(Element element, LoadContext context,
                             List<LoadError> errors)
    {
        Name elementName = element.getName();
        // Elements the context marks as skipped are ignored without any error.
        if (context.isSkipped(elementName)) {
            return;
        }

        if (elementName == INCLUDE_ELEMENT || elementName == IMPORT_ELEMENT) {
            include(element, context, errors);
            return;
        }

        if (elementName == TRANSLATION_ELEMENT) {
            Location location = Location.parse(element, errors);
            // A translation URL already recorded is not added again, so its file is read only once
            // by translate.
            if (location != null && !translations.contains(location.url)) {
                translations.add(location.url);
            }
            return;
        }

        String className;
        // For example, a "css" element in the configuration namespace yields the class name
        // "com.obdelio.xmleditapp.config.CssInfo". In the extension namespace, the local part is
        // used as the class name exactly as it stands.
        if (elementName.namespace == Namespace.CONFIGURATION) {
            className = infoClassName(elementName.localPart);
        } else if (elementName.namespace == EXTENSION_NS) {
            className = elementName.localPart;
        } else {
            LoadError.add(errors, element, "unknownElement", elementName.localPart);
            return;
        }

        Info info = newInfo(className);
        if (info == null) {
            LoadError.add(errors, element, "unknownElement", elementName.localPart);
            return;
        }

        // An alias (e.g. schematron) is loaded by the Info of the type it stands for.
        String key = info.getKey();
        // An Info already loaded for this key receives the element, so elements of the same kind
        // from several documents merge into one Info.
        Info existing = typeToInfo.get(key);
        if (existing != null) {
            info = existing;
        } else if (info instanceof InfoAlias) {
            info = newInfo(infoClassName(key));
            if (info == null) {
                LoadError.add(errors, element, "unknownElement", elementName.localPart);
                return;
            }
        }

        // Only a newly created Info is stored, and only when its load succeeded. An existing Info
        // is already in the map.
        if (info.load(element, context, errors) && existing == null) {
            typeToInfo.put(key, info);
        }
    }

    /**
     * Merges the elements of the configuration found at the location of element. A
     * configuration already loaded in context is not loaded again.
     */
    private void include(Element element, LoadContext context, List<LoadError> errors)
    {
        Location location = Location.parse(element, errors);
        // A URL already loaded in this context is silently skipped. This covers both repeated
        // includes and cycles.
        if (location == null || context.loadedURLs.contains(location.url)) {
            return;
        }

        Document doc;
        try {
            // Any failure to read or parse the included document becomes a single error on the
            // include element, and the rest of the configuration still loads.
            doc = Loader.createDocumentLoader().load(location.url);
        } catch (Exception e) {
            LoadError.add(errors, element, "cannotLoadInclude",
                          location.url, ThrowableUtil.reason(e));
            return;
        }

        // Raising the depth keeps the included document from setting the root attributes. The
        // finally block restores the depth even if load throws.
        ++context.depth;
        try {
            load(doc, context, errors);
        } finally {
            --context.depth;
        }
    }

    private static String infoClassName(String key)
    {
        // A key containing a dot is already a full class name.
        if (key.indexOf('.') >= 0) {
            return key;
        }
        // The key is capitalized: "detect" gives "com.obdelio.xmleditapp.config.DetectInfo".
        return "com.obdelio.xmleditapp.config." + StringUtil.capitalize(key) + "Info";
    }

    private static Info newInfo(String className)
    {
        try {
            // A missing class, a class that is not an Info, or any failure to construct it all
            // yield null.
            Class<?> cls = Class.forName(className);
            if (Info.class.isAssignableFrom(cls)) {
                return (Info) cls.getDeclaredConstructor().newInstance();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    // Translate ---------------------------------------------------------

    /**
     * Translates the labels of this configuration, and its name, into the language of the
     * default locale using the translation elements it contains. Each translation element
     * points to a "NAME_ll.properties" file, whose values are the original messages in language
     * ll; "NAME_LANG.properties" gives their translations.
     */
    public void translate()
    {
        // Maps each message in its original language to its translation in the default locale's
        // language.
        HashMap<String, String> map = new HashMap<String, String>();
        for (URL translation : translations) {
            addTranslations(translation, map);
        }

        if (map.isEmpty()) {
            return;
        }

        if (name != null) {
            // This stays null when the name has no translation, so getLocalizedName falls back to
            // name.
            localizedName = map.get(name);
        }

        for (Info info : typeToInfo.values()) {
            info.translate(map);
        }
    }

    private static void addTranslations(URL url, Map<String, String> map)
    {
        String spec = url.toExternalForm();
        // For "labels_fr.properties", lastIndexOf('_') is 6, so first is 7 and last is 9, which
        // equals first + 2. A spec without '_' gives first 0 and is rejected, as is any language
        // code that is not two characters long.
        int first = spec.lastIndexOf('_') + 1;
        int last = spec.indexOf('.', first);
        if (!spec.endsWith(".properties") || first == 0 || last != first + 2) {
            return;
        }

        String lang = LocaleUtil.getIndividualLanguageCode(Locale.getDefault());
        // Nothing is loaded when the file is already in the default language.
        if (spec.substring(first, last).equals(lang)) {
            return;
        }

        Properties original = loadProperties(spec);
        // The translated file is the sibling with the language replaced: with a default language
        // of "de", "labels_fr.properties" becomes "labels_de.properties".
        Properties translated = loadProperties(
            spec.substring(0, first) + lang + spec.substring(last));
        if (original == null || translated == null) {
            return;
        }

        // Keys link the two files. A key missing from the translated file leaves that message
        // untranslated.
        for (String key : original.stringPropertyNames()) {
            String value = translated.getProperty(key);
            if (value != null) {
                map.put(original.getProperty(key), value);
            }
        }
    }

    private static Properties loadProperties(String spec)
    {
        Properties properties = new Properties();
        try {
            // Any IOException, for example a missing translated file, makes this return null, and
            // addTranslations then adds nothing for that file.
            InputStream in = URLUtil.openStreamUseCache(URLUtil.newURL(spec));
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
        return properties;
    }

    // Save --------------------------------------------------------------

    /**
     * Saves this configuration to file, using encoding.
     *
     * @param preferredPrefixes prefixes used for the namespaces of the saved XPath expressions
     * and element templates; may be null
     */
    public void save(PrefixEntry[] preferredPrefixes, String encoding, File file)
        throws IOException
    {
        NamespaceToPrefixesImpl n2p = new NamespaceToPrefixesImpl(preferredPrefixes);
        // "cfg" is appended after the preferred prefixes, so a preferred prefix for the
        // configuration namespace would be found first. It also counts toward the numbers of
        // generated prefixes.
        n2p.entries.add(new PrefixEntry("cfg", Namespace.CONFIGURATION));

        Element root = new Element(CONFIGURATION_ELEMENT);
        if (name != null) {
            root.putAttribute(NAME_ATTRIBUTE, name);
        }
        if (mimeType != null) {
            root.putAttribute(MIME_TYPE_ATTRIBUTE, mimeType);
        }
        if (iconLocation != null) {
            root.putAttribute(ICON_ATTRIBUTE, iconLocation.systemId);
        }
        if (extensions != null && extensions.length > 0) {
            root.putAttribute(EXTENSIONS_ATTRIBUTE, StringUtil.join(' ', extensions));
        }
        if (alternate) {
            root.putAttribute(ALTERNATE_ATTRIBUTE, "true");
        }

        Info[] infos = getAll();
        // Sorting by key makes the saved element order independent of the order in which the Infos
        // were loaded.
        Arrays.sort(infos, Info.compareInfoByKey);
        for (Info info : infos) {
            // Each Info appends its own elements under root. The boolean it returns, false when it
            // had nothing to save, is not used here.
            info.save(n2p, root);
        }

        Document doc = new Document();
        doc.appendChild(root);

        BufferedWriter out = new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(file), encoding));
        try {
            DocumentWriter writer = new DocumentWriter(out);
            writer.setEncoding(encoding);
            // This must come after every info.save call, because saving can generate new prefixes
            // in n2p.
            writer.setPrefixPreferences(n2p.getPreferredPrefixes());

            // The XML declaration and a newline are written to out before the document itself, so
            // both use the same encoding.
            SaveDocument.writeXMLDeclaration(null, encoding, null, out);
            out.write('\n');
            writer.write(doc);
            writer.flush();
        } finally {
            // Closing the buffered writer also closes the file stream, even when writing fails.
            out.close();
        }
    }

    @Override
    public String toString()
    {
        return "Configuration " + name + " " + typeToInfo.keySet();
    }
}
