package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.KeyDefinition;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NullNodeIterator;
import com.obdelio.xml.xpath.SingleNodeIterator;
import com.obdelio.xml.xpath.XPathUtil;
import com.obdelio.xmleditapp.docset.DocumentSet;

import java.net.MalformedURLException;
import java.net.URL;

public final class DITAHelp implements Constants {
    private DITAHelp() {
    }

    /***
     * Returns true if, and only if, {@code el} has class {@code className}.
     */
    public static boolean hasClass(Element el, String className) {
        String value = DocumentTypeUtil.getElementAttribute(el, CLASS_NAME, null);

        if (value != null) {
            int classNameLen = className.length();
            int i;
            // A match needs at least one character before it, and that character must be a space;
            // the match must also end at a space or at the end of the value. Only the first
            // occurrence found by indexOf is tested. An empty className never matches. Example:
            // value "- topic/title " with className "topic/title" matches at index 2.
            if (classNameLen > 0 &&
                (i=value.indexOf(className)) > 0 &&
                value.charAt(i - 1) == ' ' &&
                (i + classNameLen == value.length() ||
                 value.charAt(i + classNameLen) == ' ')) {
                return true;
            }
        }

        return false;
    }

    /***
     * Returns contents of element {@code c_navtitle} appearing inside the
     * topicmeta of a {@code c_map} or a {@code c_topic}.
     */
    public static String getNavtitleText(Element mapOrTopic) {
        Element navtitleEl = getNavtitleElement(mapOrTopic);
        if (navtitleEl != null) {
            return navtitleEl.getAllText(true);
        } else {
            return null;
        }
    }

    /***
     * Returns topicmeta element of a {@code c_map} or a {@code c_topic}.
     */
    public static Element getTopicmetaElement(Element mapOrTopic) {
        // Topicmeta must be the very first child node. Any node before it, such as a text node,
        // means null is returned.
        Node topicmeta = mapOrTopic.getFirstChild();
        if (topicmeta == null ||
            topicmeta.getType() != Node.Type.ELEMENT ||
            !DITAHelp.hasClass((Element) topicmeta, "map/topicmeta")) {
            return null;
        }
        return (Element) topicmeta;
    }

    /***
     * Returns navtitle element of a {@code c_map} or a {@code c_topic}.
     */
    public static Element getNavtitleElement(Element mapOrTopic) {
        Element topicmeta = getTopicmetaElement(mapOrTopic);
        if (topicmeta != null) {
            // The navtitle must be the first child node of topicmeta.
            Node navtitle = topicmeta.getFirstChild();
            if (navtitle != null &&
                navtitle.getType() == Node.Type.ELEMENT &&
                DITAHelp.hasClass((Element) navtitle, "topic/navtitle")) {
                return (Element) navtitle;
            }
        }

        return null;
    }

    /***
     * Returns true if, and only if, element {@code el} has attribute
     * {@code c_locktitle} = {@code c_yes}
     */
    public static boolean hasLocktitle(Element el) {
        String value = DocumentTypeUtil.getElementAttribute(el, LOCKTITLE_NAME, null);
        return value != null && value.trim().equals("yes");
    }

    /**
     * Returns the first non-included element with this id. Failing that, it returns the first
     * included one, or null.
     */
    public static Element findElementById(Tree tree, String id) {
        Element[] ids = new Element[1];
        findElementById(tree, id, ids);

        return ids[0];
    }

    /***
     * Stores into {@code ids[0]} the first element whose id equals
     * {@code id}, preferring one not coming from an inclusion. Returns true
     * once such a non-included element has been found.
     */
    private static boolean findElementById(Tree tree, String id, Element[] ids) {
        // Depth-first, document-order walk. Ids are compared after trimming, and empty id
        // attributes are skipped.
        for (Node child = tree.getFirstChild(); child != null;
            child = child.getNextSibling()) {
            if (child.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element el = (Element) child;
            String el_id = el.getAttribute(ID_NAME);
            if (el_id != null &&
                el_id.length() > 0 &&
                el_id.trim().equals(id)) {
                // A match that does not come from an inclusion ends the whole search. An included
                // match is only remembered when nothing was stored yet, so it is kept just as a
                // fallback.
                if (el.lookupInclusion() == null) {
                    ids[0] = el;
                    return true;
                } else if (ids[0] == null) {
                    ids[0] = el;
                }
            }

            if (findElementById(el, id, ids)) {
                return true;
            }
        }

        return false;
    }

    //---

    /***
     * Splits c_keyref formed as {@code c_key/c_id} or as {@code c_key},
     * into keys and id and stores them into {@code r}.
     *
     * @return false if scheme invalid.
     */
    public static boolean splitKeyref(String keyref, KeyRef r) {
        // On failure r is left untouched.
        if (keyref == null) {
            return false;
        }
        keyref = keyref.trim();

        String key, id;

        // Only the first '/' splits. A second slash stays in the id, which then fails the NMTOKEN
        // check. A leading '/' gives an empty key, which is invalid.
        int k = keyref.indexOf('/');
        if (k < 0) {
            key = keyref;
            id = null;
        } else {
            key = keyref.substring(0, k);
            id = keyref.substring(k + 1);
        }

        if (!isValidKey(key) ||
            id != null && !XMLText.isNmtoken(id)) {
            return false;
        }

        r.key = key;
        r.id = id;
        return true;
    }

    public static boolean isValidKey(String key) {
        if (key == null || key.length() == 0) {
            return false;
        }

        for (int i = 0, n = key.length(); i < n; ++i) {
            char ch = key.charAt(i);

            // Letters and digits in the Unicode sense are accepted, plus the punctuation listed
            // below. '/' is excluded, so a key can never hold the key/id separator.
            if (Character.isLetterOrDigit(ch)) {
                continue;
            }

            switch (ch) {
            case '!':
            case '*':
            case '-':
            case '.':
            case '\'':
            case '(':
            case ')':
            case '_':
            case '~':
                continue;
            }

            return false;
        }

        return true;
    }

    /***
     * Joins key and ID into a keyref.
     */
    public static String joinKeyref(String key, String id) {
        if (id == null) {
            return key;
        }

        StringBuilder b = new StringBuilder();
        b.append(key);
        b.append('/');
        b.append(id);

        return b.toString();
    }

    /***
     * Validates the format of the value of an ID attribute
     * (c_topic/@c_id, c_map/@c_id, ...), either {@code topicid} or
     * {@code topicid/elementid}. If {@code topic_element} is not null,
     * the two parts are stored into it.
     */
    public static final boolean isValidId(String value, String[] topic_element) {
        // value must not be null. The topic part must be an XML Name, while the element part only
        // needs to be an NMTOKEN.
        int index = value.indexOf('/');
        if (index < 0) {
            if (XMLText.isName(value)) {
                if (topic_element != null) {
                    topic_element[0] = value;
                    topic_element[1] = null;
                }
                return true;
            } else {
                return false;
            }
        } else {
            String topic = value.substring(0, index);
            if (!XMLText.isName(topic)) {
                return false;
            }

            String element = value.substring(index + 1);
            if (!XMLText.isNmtoken(element)) {
                return false;
            }

            if (topic_element != null) {
                topic_element[0] = topic;
                topic_element[1] = element;
            }
            return true;
        }
    }

    //---

    /***
     * splits c_href formed as
     * {@code [path]?[#[topic][/elid]?]?}
     * into path, id and id2.
     * <ul>
     * <li>{@code path} points to a file (for example {@code input/someMap.ditamap}
     * </li>
     * <li>{@code topic} contains the c_id of a c_topic in the map</li>
     * <li>{@code elid} contains a c_topic/descendant c_id in the map</li>
     * </ul>
     *
     * @param href may be null.
     * @param parts must be an array of 3 Strings, not null. Will contain:
     * <ul>
     * <li>{@code [0]}: path or null</li>
     * <li>{@code [1]}: id or null</li>
     * <li>{@code [2]}: id2 or null</li>
     * </ul>
     *
     * @return false if syntax not DITA compliant.
     */
    public static boolean splitHref(String href, String[] parts) {
        if (href == null) {
            return false;
        }
        href = href.trim();

        String path = null;
        String id = null;
        String id2 = null;

        // The last '#' splits path from fragment, so everything before it is the path. An empty
        // href returns true with all three parts null. Example: "a.dita#t1/p2" gives ["a.dita",
        // "t1", "p2"].
        int frag = href.lastIndexOf('#');
        if (frag < 0) {
            if (href.length() > 0) {
                path = href;
            }
        } else {
            // A href starting with '#' has a null path.
            if (frag > 0) {
                path = href.substring(0, frag);
            }

            // Should be percent-decoded.
            String fragment = URIComponent.decode(href.substring(frag + 1));

            int slash = fragment.indexOf('/');
            if (slash < 0) {
                id = fragment;

                // "." is accepted in place of a topic id; in DITA it stands for the containing
                // topic.
                if (!XMLText.isName(id) && !".".equals(id)) { // "." see DITA!
                    return false;
                }
            } else {
                id = fragment.substring(0, slash);

                if (!XMLText.isName(id) &&  !".".equals(id)) { // "." see DITA!
                    return false;
                }

                id2 = fragment.substring(slash + 1);
                if (!XMLText.isNmtoken(id2)) {
                    return false;
                }
            }
        }

        // The parts are written only on success, so a false result leaves them untouched.
        parts[0] = path;
        parts[1] = id;
        parts[2] = id2;
        return true;
    }

    /***
     * Joins a href from path, topic and element.
     */
    public static String joinHref(String path, String id, String id2) {
        StringBuilder b = new StringBuilder();
        if (path != null) {
            b.append(path);
        }

        if (id != null) {
            b.append('#');
            b.append(URIComponent.quoteFragment(id));

            if (id2 != null) {
                b.append('/');
                b.append(URIComponent.quoteFragment(id2));
            }
        }

        return b.toString();
    }

    /***
     * Returns href of {@code el}, formed as the source URL of its document
     * followed by {@code #} and the unique ID of {@code el} (either
     * {@code topicid} or {@code topicid/elementid}).
     * Returns null if {@code el} has no unique ID or its document has no
     * source URL.
     * @param wholeDocument if true and {@code el} is a topic which is the
     * root element of its document, the source URL of the document is
     * returned without a fragment.
     */
    public static URL getHref(Element el, boolean wholeDocument) {
        /*
         * Assuming el != null.
         *
         * 1. Retrieve the unique ID of el.
         */
        Element[] tmp = new Element[1];
        String id = getUniqueId(el, tmp);
        if (id == null) {
            return null;
        }

        URL url = tmp[0].getDocument().getSourceURL();
        if (url == null) {
            return null;
        }
        // The bare URL is returned only when el is itself a topic and the root of its document.
        if (wholeDocument && tmp[0] == el && el.getParentElement() == null) {
            return url;
        }

        /*
         * 2. Append resolved ID to file name.
         */
        String external = url.toExternalForm();
        // Any fragment already in the source URL is dropped before the new one is added.
        int i = external.lastIndexOf('#');
        if (i >= 0) {
            external = external.substring(0, i);
        }

        StringBuilder b = new StringBuilder(external);
        b.append('#');
        b.append(URIComponent.quoteFragment(id));

        try {
            // A URL that cannot be built yields null.
            return URLUtil.createURL(b.toString());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /***
     * Returns unique ID of {@code el}. If {@code el} is not itself the
     * topic-ancestor, the returned id has the form
     * {@code topic-id/element-id}.
     * @param ids will hold the topic-ancestor at {@code ids[0]}. May be null.
     */
    public static String getUniqueId(Element el, Element[] ids) {
        // An element without an id yields null, even inside a topic. Ids are not trimmed here.
        String id = el.getAttribute(ID_NAME);

        if (id == null) {
            return null;
        }

        Element topic = lookupTopic(el, null);

        if (topic == null) {
            return null;
        } else if (ids != null) {
            ids[0] = topic;
        }

        // Example: element id "p2" inside topic id "t1" gives "t1/p2".
        if (topic == el) {
            return id;
        } else {
            // The topic's id attribute is present, because isTopic requires it.
            StringBuilder b = new StringBuilder(topic.getAttribute(ID_NAME));
            b.append('/');
            b.append(id);

            return b.toString();
        }
    }

    //---

    /***
     * Returns the first c_topic ancestor-or-self of node {@code n} or null if
     * no such node exists.
     */
    public static Element lookupTopic(Node n, String[] topicId) {
        Element el = null;
        if (n != null) {
            // Other node types start the search from their parent element.
            if (n.getType() == Node.Type.ELEMENT) {
                el = (Element) n;
            } else {
                el = n.getParentElement();
            }
        }

        while (el != null) {
            if (isTopic(el)) {
                if (topicId != null) {
                    topicId[0] = el.getAttribute(ID_NAME);

                    if (topicId[0] != null) {
                        topicId[0] = topicId[0].trim();
                        // The topic is still returned even when its id is not a valid Name. Only
                        // topicId[0] is cleared.
                        if (!XMLText.isName(topicId[0])) { // May be ???
                            topicId[0] = null;
                        }
                    }
                }

                return el;
            }

            el = el.getParentElement();
        }

        // topicId[0] is cleared so that callers can test it alone.
        if (topicId != null) {
            topicId[0] = null;
        }
        return null;
    }

    public static boolean isTopic(Element el) {
        // An element with class topic/topic but no id attribute is not treated as a topic.
        return el.hasAttribute(ID_NAME) && hasClass(el, "topic/topic");
    }

    //---

    public static Element getMap(Node n) {
        Element map = null;

        // Only the root element is checked, and n must not be null.
        Document doc = n.getDocument();
        if (doc != null) {
            Element root = doc.getRootElement();
            if (root != null && hasClass(root, "map/map")) {
                map = root;
            }
        }

        return map;
    }

    /***
     * Resolves a key to an href.
     */
    public static String resolveKey(String key, Node n) {
        // The key is used as given, with no "/id" splitting. The result is null if there is no key
        // space, the key is unknown, or the key has no href.
        String href = null;

        KeyDefinitions kdefs = getKeyDefinitions(n);
        if (kdefs != null) {
            KeyDefinition kdef = kdefs.getKeyDefinition(key, n);
            if (kdef != null) {
                href = kdef.getHref();
            }
        }

        return href;
    }

    //---

    /***
     * @param n may be null.
     * @return DocumentSet with a KeyDefinitions, or null.
     */
    public static KeyDefinitions getKeyDefinitions(Node n) {
        KeyDefinitions kdefs = null;

        Document doc = null;
        if (n != null && (doc = n.getDocument()) != null) {
            DocumentSet dset =
                (DocumentSet) doc.getProperty(DocumentSet.DOCUMENT_SET_PROPERTY);
            // Keys are available only when the document belongs to a document set that also
            // implements KeyDefinitions.
            if (dset != null && dset instanceof KeyDefinitions) {
                kdefs = (KeyDefinitions) dset;
            }
        }

        return kdefs;
    }

    /*-----------------------------------------------------------------------
     |                                                            Key Space
     |
     | Retrieving keys defined in the context of some element (which is usually
     | a reference element) and exposed to EL expressions.
     +-----------------------------------------------------------------------*/

    public static String getUniqueId(NodeIterator nset) {
        Element el = XPathUtil.toElement(nset);
        if (el == null) {
            // Two sentinels are used: "-" when there is no context element, and "" when the
            // element has no unique id.
            return "-";
        }

        String id = getUniqueId(el, null);
        if (id == null) {
            id = "";
        }

        return id;
    }

    /***
     * Fixes a fragment starting with {@code "#."} so that it does not depend
     * on the location of the document containing the context element. The
     * leading {@code "#."} is replaced by {@code '#'+topicId} where
     * {@code topicId} is the id of the c_topic ancestor-or-self of the
     * context element. If the context element is part of a conref'ed
     * element, the source URL of the conref'ed document is also prepended.
     * Otherwise the trimmed fragment is returned unchanged.
     */
    public static String resolveFragment(String fragment, NodeIterator nset) {
        if (fragment == null) {
            return fragment;
        }

        fragment = fragment.trim();
        // Empty values and "???" are returned as they are.
        if (fragment.length() == 0 || "???".equals(fragment)) {
            return fragment;
        }
        // Example: "#./p2" inside topic "t1" becomes "#t1/p2". substring(2) keeps everything after
        // "#.", including the slash.
        if (!fragment.startsWith("#.")) {
            return fragment;
        }

        Element el = XPathUtil.toElement(nset);
        if (el == null) {
            return fragment;
        }

        Node[] ctx = new Node[1];
        Inclusion inc = el.lookupInclusion(ctx);
        // Outside any inclusion, the element's own topic id replaces ".". Without a valid topic
        // id, the fragment is returned unchanged.
        if (inc == null) {
            String[] topicId = new String[1];
            lookupTopic(el, topicId);

            if (topicId[0] != null) {
                fragment = "#" +
                    URIComponent.quoteFragment(topicId[0]) +
                    fragment.substring(2);
            }
        } else if (inc instanceof Conref && ctx[0] != null) {
            Conref conref = (Conref) inc;
            URL url = conref.getSourceURL(ctx[0]);
            if (url != null) {
                try {
                    Document doc = null;
                    String ext = URLUtil.getExtension(url);
                    // Only .dita and .xml sources are loaded through the document cache. For any
                    // other extension the fragment stays unchanged.
                    if ("dita".equalsIgnoreCase(ext) ||
                        "xml".equalsIgnoreCase(ext)) {
                        DocumentCache cache = DocumentCache.getCache();
                        doc = cache.getDocument(url);
                    }

                    if (doc != null) {
                        Node[] sourceNodes = conref.getSourceNodes(doc, ctx[0]);
                        if (sourceNodes != null && sourceNodes.length > 0) {
                            String[] topicId = new String[1];
                            // The topic of the first source node is the one used.
                            lookupTopic(sourceNodes[0], topicId);

                            if (topicId[0] != null) {
                                fragment =
                                    url.toExternalForm() +
                                    "#" +
                                    URIComponent.quoteFragment(topicId[0]) +
                                    fragment.substring(2);
                            }
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        return fragment;
    }

    /***
     * Resolve a keyref reference in context of a node taken as an argument.
     * @param keyref as {@code key} or {@code key/id}.
     * @param nset with context node that can be used to search for keydefinition.
     * @return resolved href contained in keydef, possibly followed by the id
     * part of the keyref, or "-" if not available.
     */
    public static String resolveKeyRef(String keyref, NodeIterator nset) {
        // Missing context, missing key space or a key without href yield "-". A malformed keyref
        // or an unknown key throw instead. keyref must not be null.
        Element el = XPathUtil.toElement(nset);
        if (el == null) {
            return "-";
        }

        KeyDefinitions keydefs = DITAHelp.getKeyDefinitions(el);
        if (keydefs == null) {
            return "-";
        }

        // Extract key and id from keyref.
        keyref = keyref.trim();

        String key, id;

        int k = keyref.indexOf('/');
        if (k < 0) {
            key = keyref;
            id = null;
        } else {
            key = keyref.substring(0, k);
            id = keyref.substring(k + 1);
        }

        if (!isValidKey(key) || id != null && !XMLText.isNmtoken(id)) {
            throw new RuntimeException(Msg.msg("DH.invalidKeyref", keyref));
        }

        // Find key and forge resolved href to return.
        KeyDefinition kdef = keydefs.getKeyDefinition(key, el);
        if (kdef == null) {
            throw new RuntimeException(Msg.msg("DH.unknownKey", key));
        }

        String href = kdef.getHref();
        if (href == null) {
            return "-";
        }

        if (id == null) {
            return href;
        }

        // Join href and id parts.
        StringBuilder b = new StringBuilder(href);
        // If the key's href already has a fragment, the id becomes its second part after '/'.
        // Otherwise the id starts the fragment. Example: "a.dita#t1" with "p2" gives
        // "a.dita#t1/p2", and "a.dita" with "p2" gives "a.dita#p2".
        b.append(href.lastIndexOf('#') >= 0 ? '/' : '#');
        b.append(URIComponent.quoteFragment(id));
        return b.toString();
    }

    //---

    /***
     * Formats keys for EL expressions.
     */
    public static String formatConkeyref(NodeIterator nset) {
        Element el = XPathUtil.toElement(nset);
        if (el == null) {
            return "";
        }

        return formatKeyref(el, CONKEYREF_NAME);
    }

    /***
     * Formats keys for EL expressions. Format : key - href pairs.
     */
    public static String formatKeyref(NodeIterator nset) {
        Element el = XPathUtil.toElement(nset);
        if (el == null) {
            return "";
        }

        String s = formatKeyref(el, KEYREF_NAME);

        // The href attribute is appended percent-decoded, even when the keyref part is empty.
        String href = el.getAttribute(HREF_NAME);
        if (href != null) {
            StringBuilder b = new StringBuilder(s);
            b.append(" href=");
            b.append(URIComponent.decode(href));

            s = b.toString();
        }

        return s;
    }

    private static String formatKeyref(Element el, Name keyrefAttrName) {
        // An invalid or unresolved keyref is returned trimmed but otherwise as it stands.
        String keyref = el.getAttribute(keyrefAttrName);
        if (keyref == null) {
            return "";
        }

        String key, id;

        keyref = keyref.trim();
        int k = keyref.indexOf('/');
        if (k < 0) {
            key = keyref;
            id = null;
        } else {
            key = keyref.substring(0, k);
            id = keyref.substring(k + 1);
        }

        if (!isValidKey(key) || id != null && !XMLText.isNmtoken(id)) {
            key = null;
        }

        if (key == null) {
            return keyref;
        }

        KeyDefinition kdef = null;
        KeyDefinitions kdefs = getKeyDefinitions(el);

        if (kdefs != null) {
            kdef = kdefs.getKeyDefinition(key, el);
        }
        if (kdef == null) {
            return keyref;
        }

        StringBuilder b = new StringBuilder(keyref);

        URL href = kdef.getURL();
        if (href != null) {
            String hrefString;

            // Absolute hrefs are shown in full. Relative ones are shown relative to the element's
            // base URL when one exists.
            if (kdef.isAbsoluteHref()) { // absolute or web
                hrefString = href.toExternalForm();
            } else {
                URL base = el.getBaseURL();
                if (base != null) {
                    // Show a relative href.
                    hrefString = URLUtil.getRawRelativePath(href, base);
                } else {
                    hrefString = href.toExternalForm();
                }
            }

            // Append href. May append id too.
            b.append(' ');
            b.append(hrefString);

            if (id != null) {
                b.append(hrefString.lastIndexOf('#') >= 0 ? '/' : '#');
                b.append(URIComponent.quoteFragment(id));
            }
        } else {
            String text = kdef.getText();
            if (text != null) {
                b.append(" \"");

                int n = text.length();
                // Texts over 20 characters are shortened to their first 9 characters, "..." and
                // their last 8, which is 20 in all. Example: "abcdefghijklmnopqrstuvwxyz" (26
                // characters) becomes "abcdefghi...stuvwxyz".
                if (n > 20) {
                    b.append(text.substring(0, 9));
                    b.append("...");
                    b.append(text.substring(n - 8));
                } else {
                    b.append(text);
                }
                b.append('"');
            }
        }

        return b.toString();
    }

    /*-----------------------------------------------------------------------
     |                                                         Miscellaneous
     |
     | Other methods that can be useful in expression.
     +-----------------------------------------------------------------------*/

    /***
     * Returns the c_navtitle of the active c_topic or an empty node-set if such
     * a c_navtitle cannot be found.
     */
    public static NodeIterator getTopicNavtitle(NodeIterator nset) {
        Element el = elementOrRoot(nset);
        if (el == null) {
            return NullNodeIterator.INSTANCE;
        }

        /*
         * Find the topic and its title.
         */
        Element topic = null;
        // If the context element has no title as its first child element, its first child element
        // is tried once, one level down.
        Element title = topicTitle(el);
        if (title != null) {
            topic = el;
        } else {
            Element kid = el.getFirstChildElement();
            if (kid == null) {
                return NullNodeIterator.INSTANCE;
            }
            title = topicTitle(kid);
            if (title != null) {
                topic = kid;
            }
        }
        if (topic == null) {
            return NullNodeIterator.INSTANCE;
        }

        /*
         * Try finding a c_navtitle.
         */
        Element navTitle = null;
        // The child element at index 1 is used without checking its class; only its first child
        // element must carry topic/navtitle.
        Element topicMeta = topic.getChildElement(1);
        if (topicMeta != null) {
            Node kid = topicMeta.getFirstChildElement();
            if (kid != null) {
                if (hasClass((Element) kid, "topic/navtitle")) {
                    navTitle = (Element) kid;
                }
            }
        }

        /*
         * Nav title selection.
         */
        if (navTitle == null) {
            // If there is no navtitle, the topic's title is used instead.
            navTitle = title;
        }

        if (navTitle == null) {
            return NullNodeIterator.INSTANCE;
        }
        return new SingleNodeIterator(navTitle);
    }

    public static Element elementOrRoot(NodeIterator nset) {
        XNode n = null;
        try {
            // Only the first node is looked at, and an evaluation error is treated as no node.
            n = nset.next();
        } catch (EvalException e) {
            // Returns null
        }

        if (n != null && (n instanceof Node)) {
            Node node = (Node) n;

            switch (node.type()) {
            case ELEMENT:
                return (Element) node;
            case DOCUMENT:
                return ((Document) node).getRootElement();
            default:
                // Node is not element nor document.
                return null;
            }
        }

        return null;
    }

    private static Element topicTitle(Element el) {
        Element title = null;

        // The title must be the first child element.
        Element child = el.getFirstChildElement();
        if (child != null) {
            if (hasClass(child, "topic/title")) {
                title = child;
            }
        }

        return title;
    }

    /***
     * @return true if the first element of the nset is a c_topic.
     */
    public static boolean isTopicElement(NodeIterator nset) {
        Element el = XPathUtil.toElement(nset);
        if (el == null) {
            return false;
        }

        return isTopic(el);
    }

    /***
     * Returns the first c_topic ancestor or an empty node-set if no such node
     * exists.
     */
    public static NodeIterator getTopicAncestor(NodeIterator nset) {
        Element el = XPathUtil.toElement(nset);
        if (el == null) {
            return NullNodeIterator.INSTANCE;
        }

        Element topic = lookupTopic(el, null);
        if (topic == null) {
            return NullNodeIterator.INSTANCE;
        }

        return new SingleNodeIterator(topic);
    }

    /***
     * Returns true if first element of nodeset has class.
     */
    public static boolean hasClass(NodeIterator nset, String className) {
        Element el = XPathUtil.toElement(nset);
        if (el == null) {
            return false;
        }

        // A null or empty className matches any element.
        if (className == null || className.length() == 0) {
            return true;
        }

        return hasClass(el, className);
    }
}
