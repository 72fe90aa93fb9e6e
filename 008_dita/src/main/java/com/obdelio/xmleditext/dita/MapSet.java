package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.KeyDefinition;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmleditapp.docset.DocumentSetBase;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The document set of a DITA map: its members are the map, the topics and the maps that it
 * references, and it gives the keys defined by the keys attribute of their topicrefs. The maps are
 * read breadth-first, each one in document order, and the first definition of a key wins.
 * <p>Keys are resolved relative to the context node: a topicref (or mapref) having a keyscope
 * attribute opens a key scope. The keys defined in a scope are those of the topics it references,
 * unqualified, and those of its parent scope, qualified by the scope name ("scope.key"); a
 * definition in a parent scope wins over one in a child scope. The scope of a node of the map is
 * that of its topicref; the scope of a topic is that of the first topicref referencing it.
 */
public final class MapSet extends DocumentSetBase implements KeyDefinitions, Constants
{
    private static final Name KEYS_NAME = Name.get(Namespace.NONE, "keys");
    private static final Name KEYSCOPE_NAME = Name.get(Namespace.NONE, "keyscope");
    private static final Name FORMAT_NAME = Name.get(Namespace.NONE, "format");
    private static final Name SCOPE_NAME = Name.get(Namespace.NONE, "scope");

    private final Document map;
    private final URL mapURL;

    /**
     * Replaced only by a successful update.
     */
    private Set<URL> memberURLSet;
    private URL[] memberURLs;
    /**
     * The keys of each scope, by the path of the scope: its names from the root joined by '/';
     * "" for the root scope.
     */
    private HashMap<String, LinkedHashMap<String, KeyDefinition>> scopes;
    /**
     * The path of the scope of each topic.
     */
    private HashMap<URL, String> topicScopes;

    MapSet(Document map)
    {
        this.map = map;
        this.mapURL = map.getSourceURL();
        this.memberURLSet = new LinkedHashSet<URL>();
        this.memberURLs = URLUtil.EMPTY_LIST;
        this.scopes = new HashMap<String, LinkedHashMap<String, KeyDefinition>>();
        this.topicScopes = new HashMap<URL, String>();
    }

    public URL getSpecificationURL()
    {
        return mapURL;
    }

    public Set<URL> getMemberURLSet()
    {
        return memberURLSet;
    }

    public URL[] getMemberURLs()
    {
        return memberURLs;
    }

    public KeyDefinition getKeyDefinition(String key, Node context)
    {
        for (LinkedHashMap<String, KeyDefinition> keys : visibleScopes(context)) {
            KeyDefinition definition = keys.get(key);
            if (definition != null) {
                return definition;
            }
        }
        return null;
    }

    public KeyDefinition[] getKeyDefinitions(Node context)
    {
        LinkedHashMap<String, KeyDefinition> visible = new LinkedHashMap<String, KeyDefinition>();
        for (LinkedHashMap<String, KeyDefinition> keys : visibleScopes(context)) {
            for (KeyDefinition definition : keys.values()) {
                visible.putIfAbsent(definition.key, definition);
            }
        }
        return visible.values().toArray(new KeyDefinition[visible.size()]);
    }

    /**
     * Returns the keys of the scope of context and of its ancestor scopes, the root first.
     */
    private ArrayList<LinkedHashMap<String, KeyDefinition>> visibleScopes(Node context)
    {
        String path = null;
        if (context != null && context.getDocument() == map) {
            path = "";
            for (Element e = (context.getType() == Node.Type.ELEMENT)?
                     (Element) context : context.getParentElement();
                 e != null; e = e.getParentElement()) {
                String[] names = scopeNames(e);
                if (names != null) {
                    path = (path.length() == 0)? names[0] : names[0] + "/" + path;
                }
            }
        } else if (context != null && context.getDocument() != null) {
            URL url = context.getDocument().getSourceURL();
            path = (url == null)? null : topicScopes.get(url);
        }

        ArrayList<LinkedHashMap<String, KeyDefinition>> visible =
            new ArrayList<LinkedHashMap<String, KeyDefinition>>();
        String[] names = (path == null || path.length() == 0)? new String[0] : path.split("/");
        for (int i = 0; i <= names.length; ++i) {
            LinkedHashMap<String, KeyDefinition> keys =
                scopes.get(String.join("/", Arrays.copyOf(names, i)));
            if (keys != null) {
                visible.add(keys);
            }
        }
        return visible;
    }

    private static String[] scopeNames(Element element)
    {
        String keyscope = element.getAttribute(KEYSCOPE_NAME);
        return (keyscope == null || keyscope.trim().length() == 0)?
            null : keyscope.trim().split("\\s+");
    }

    /**
     * Reads the map as it is edited, and the maps it references as they are saved. A referenced
     * map which cannot be loaded is reported to console and skipped.
     */
    public boolean update(Console console)
    {
        if (mapURL == null || map.getRootElement() == null) {
            return false;
        }

        Scan scan = new Scan();
        scan.members.add(mapURL);
        scan.maps.add(map.getRootElement());
        scan.mapScopes.add(new String[0]);
        for (int i = 0; i < scan.maps.size(); ++i) {
            scan.collect(scan.maps.get(i), scan.mapScopes.get(i));

            for (int j = scan.maps.size(); j < scan.submaps.size(); ++j) {
                try {
                    scan.maps.add(
                        DocumentCache.getCache().get(scan.submaps.get(j)).getRootElement());
                } catch (IOException e) {
                    console.showMessage(ThrowableUtil.reason(e), Console.MessageType.ERROR);
                    scan.maps.add(null);
                }
            }
        }

        memberURLSet = scan.members;
        memberURLs = scan.members.toArray(URLUtil.EMPTY_LIST);
        scopes = scan.scopes;
        topicScopes = scan.topicScopes;
        return true;
    }

    /**
     * What update finds in the maps.
     */
    private static final class Scan
    {
        public final LinkedHashSet<URL> members = new LinkedHashSet<URL>();
        public final HashMap<String, LinkedHashMap<String, KeyDefinition>> scopes =
            new HashMap<String, LinkedHashMap<String, KeyDefinition>>();
        public final HashMap<URL, String> topicScopes = new HashMap<URL, String>();
        /**
         * The maps to read (null if one cannot be loaded), with the URLs of the submaps and the
         * scope of each: submaps.get(i) is the URL of maps.get(i) (null for the map itself).
         */
        public final ArrayList<Element> maps = new ArrayList<Element>();
        public final ArrayList<URL> submaps = new ArrayList<URL>();
        public final ArrayList<String[]> mapScopes = new ArrayList<String[]>();

        public Scan()
        {
            submaps.add(null);
        }

        /**
         * Reads the children of element, in the scope whose names from the root are scope.
         */
        public void collect(Element element, String[] scope)
        {
            if (element == null) {
                return;
            }

            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getType() != Node.Type.ELEMENT) {
                    continue;
                }
                Element child = (Element) n;

                String[] childScope = scope;
                String[] names = scopeNames(child);
                if (names != null) {
                    childScope = Arrays.copyOf(scope, scope.length + 1);
                    childScope[scope.length] = names[0];
                }

                String href = child.getAttribute(HREF_NAME);
                URL url = null;
                if (href != null && (href = href.trim()).length() > 0) {
                    try {
                        url = URLUtil.createURL(child.getBaseURL(), href);
                    } catch (MalformedURLException ignored) {
                    }
                }

                String scopeAttr = child.getAttribute(SCOPE_NAME);
                if (url != null && !"external".equals(scopeAttr) && !"peer".equals(scopeAttr)) {
                    URL file = URLUtil.setFragment(url, null);
                    String format = child.getAttribute(FORMAT_NAME);
                    if ("ditamap".equals(format) || child.getName() == MAPREF_NAME ||
                        (format == null &&
                         "ditamap".equals(FileUtil.getExtension(file.getPath())))) {
                        if (members.add(file)) {
                            submaps.add(file);
                            mapScopes.add(childScope);
                        }
                    } else if (format == null || "dita".equals(format)) {
                        members.add(file);
                        topicScopes.putIfAbsent(file, String.join("/", childScope));
                    }
                }

                String keys = child.getAttribute(KEYS_NAME);
                if (keys != null) {
                    String text = getKeyText(child);
                    // A topicref opening a scope defines its keys in the scope containing it.
                    for (String key : XMLText.splitList(keys)) {
                        define(key, (url == null)? null : href, url, text, scope);
                    }
                }

                collect(child, childScope);
            }
        }

        /**
         * Defines key in scope, and as "name.key" in its parent scope, and so on up to the root.
         */
        private void define(String key, String href, URL url, String text, String[] scope)
        {
            String name = key;
            for (int i = scope.length; i >= 0; --i) {
                String path = String.join("/", Arrays.copyOf(scope, i));
                LinkedHashMap<String, KeyDefinition> keys = scopes.get(path);
                if (keys == null) {
                    keys = new LinkedHashMap<String, KeyDefinition>();
                    scopes.put(path, keys);
                }
                keys.putIfAbsent(name, new KeyDefinition(name, href, url, text));
                if (i > 0) {
                    name = scope[i - 1] + "." + name;
                }
            }
        }
    }

    /**
     * Returns the text that a key definition gives in its topicmeta: its keyword, else its
     * linktext, else its navtitle; null if none.
     */
    private static String getKeyText(Element topicref)
    {
        for (Node n = topicref.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() == Node.Type.ELEMENT && ((Element) n).getName() == TOPICMETA_NAME) {
                for (String name : new String[] { "keyword", "linktext", "navtitle" }) {
                    Element text = findElement((Element) n, name);
                    if (text != null) {
                        return text.getAllText(true).trim();
                    }
                }
            }
        }
        return null;
    }

    private static Element findElement(Element element, String localName)
    {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() == Node.Type.ELEMENT) {
                Element child = (Element) n;
                Element found = localName.equals(child.getLocalName())?
                    child : findElement(child, localName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
