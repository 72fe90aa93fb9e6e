package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.KeyDefinition;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The document set of a DITA map: its members are the map, the topics and the maps that it
 * references, and it gives the keys defined by the keys attribute of their topicrefs. The first
 * definition of a key wins: the maps are read breadth-first, each one in document order. The
 * context node of a lookup may be in any member: all share the key space of the map.
 */
public final class MapSet extends DocumentSetBase implements KeyDefinitions, Constants
{
    private static final Name KEYS_NAME = Name.get(Namespace.NONE, "keys");
    private static final Name FORMAT_NAME = Name.get(Namespace.NONE, "format");
    private static final Name SCOPE_NAME = Name.get(Namespace.NONE, "scope");

    private final Document map;
    private final URL mapURL;

    /**
     * Replaced only by a successful update.
     */
    private Set<URL> memberURLSet;
    private URL[] memberURLs;
    private LinkedHashMap<String, KeyDefinition> keys;

    MapSet(Document map)
    {
        this.map = map;
        this.mapURL = map.getSourceURL();
        this.memberURLSet = new LinkedHashSet<URL>();
        this.memberURLs = URLUtil.EMPTY_LIST;
        this.keys = new LinkedHashMap<String, KeyDefinition>();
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
        return keys.get(key);
    }

    public KeyDefinition[] getKeyDefinitions(Node context)
    {
        return keys.values().toArray(new KeyDefinition[keys.size()]);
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

        LinkedHashSet<URL> members = new LinkedHashSet<URL>();
        LinkedHashMap<String, KeyDefinition> keyMap = new LinkedHashMap<String, KeyDefinition>();
        members.add(mapURL);

        ArrayList<Element> maps = new ArrayList<Element>();
        maps.add(map.getRootElement());
        for (int i = 0; i < maps.size(); ++i) {
            ArrayList<URL> submaps = new ArrayList<URL>();
            collect(maps.get(i), members, keyMap, submaps);

            for (URL submap : submaps) {
                try {
                    maps.add(DocumentCache.getCache().get(submap).getRootElement());
                } catch (IOException e) {
                    console.showMessage(ThrowableUtil.reason(e), Console.MessageType.ERROR);
                }
            }
        }

        memberURLSet = members;
        memberURLs = members.toArray(URLUtil.EMPTY_LIST);
        keys = keyMap;
        return true;
    }

    private static void collect(Element element, Set<URL> members,
                                LinkedHashMap<String, KeyDefinition> keyMap, ArrayList<URL> submaps)
    {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() != Node.Type.ELEMENT) {
                continue;
            }
            Element child = (Element) n;

            String href = child.getAttribute(HREF_NAME);
            URL url = null;
            if (href != null && (href = href.trim()).length() > 0) {
                try {
                    url = URLUtil.createURL(child.getBaseURL(), href);
                } catch (MalformedURLException ignored) {
                }
            }

            String scope = child.getAttribute(SCOPE_NAME);
            if (url != null && !"external".equals(scope) && !"peer".equals(scope)) {
                URL file = URLUtil.setFragment(url, null);
                String format = child.getAttribute(FORMAT_NAME);
                if ("ditamap".equals(format) || child.getName() == MAPREF_NAME ||
                    (format == null && "ditamap".equals(FileUtil.getExtension(file.getPath())))) {
                    if (members.add(file)) {
                        submaps.add(file);
                    }
                } else if (format == null || "dita".equals(format)) {
                    members.add(file);
                }
            }

            String keys = child.getAttribute(KEYS_NAME);
            if (keys != null) {
                String text = getKeyText(child);
                for (String key : keys.trim().split("\\s+")) {
                    if (key.length() > 0 && !keyMap.containsKey(key)) {
                        keyMap.put(key, new KeyDefinition(
                            key, (url == null)? null : url.toExternalForm(), url, text));
                    }
                }
            }

            collect(child, members, keyMap, submaps);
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
