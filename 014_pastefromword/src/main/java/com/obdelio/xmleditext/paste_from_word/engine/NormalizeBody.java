/*
 * Normalizes the attributes and element vocabulary of an HTML document in place, without adding
 * sections. edit reads its options from the XPath context, trims the document to html, head and
 * body, and normalizes attributes on html and head. It then walks body through processFlow, which
 * looks up each element child in the KNOWN_ELEMENTS table and hands it to a handler by type. Each
 * handler returns null, a Node or a Node[], and handleProcessed splices that result in place of
 * the child. Flow handlers bracket block children with boundary processing instructions so
 * trimFlow1 can gather runs of inline content into marked p wrappers, which trimFlow2 or
 * unwrapFlow then resolve. IDs of dropped elements survive as marked empty anchors that
 * simplifyAnchors finally folds into their parent, and per-call fields carry the document URL,
 * output locations and a cache of downloaded images.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Base64;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.LocaleUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xed.NodeUtil;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xmledit.imagetoolkit.ImageToolkitUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.regex.Pattern;

// Normalize HTML but do not modify document structure.
// Especially do not generate sections.

public class NormalizeBody
    extends EditStep
{
    /**
     * Action bits of a KnownElement; an entry may combine them with |, as the flow entries do with
     * ACTION_BRIDGEHEAD. The dispatchers test KEEP and UNWRAP first, then EMPTY, then DISCARD, so
     * the first matching bit in that order decides; KEEP and UNWRAP lead to the same type switch
     * and UNWRAP only flips the unwrap argument passed to the handler.
     */
    public static final int ACTION_KEEP = 1;
    public static final int ACTION_EMPTY = 2;
    public static final int ACTION_UNWRAP = 4;
    public static final int ACTION_DISCARD = 8;
    // When the element is unwrapped, its h1..h6 children become
    // bridgeheads (p class="role-bridgeheadN").
    public static final int ACTION_BRIDGEHEAD = 16;

    /**
     * Drives dispatch: processFlow and processInlineOrBlock switch on it to pick a handler,
     * hasInlineContent counts BLOCK, FLOW, HEADER_GROUP, LIST, DEFINITION_LIST, FIGURE and TABLE
     * children as blocks, and trimFlow1 gathers INLINE, A, PICTURE, IMG and OBJECT elements into
     * inline runs. INHERIT is handled as flow with boundaries in flow context and as inline in
     * inline context, yet hasInlineContent does not count it as a block.
     */
    private static enum Type
    {
        INHERIT,
        INLINE,
        BLOCK,
        FLOW,
        A,
        PICTURE,
        IMG,
        OBJECT,
        HEADER_GROUP,
        LIST,
        DEFINITION_LIST,
        FIGURE,
        TABLE
    }
    
    /**
     * One table entry: the XHTML name looked up, its Type and action bits, and an optional rename
     * target plus class that mutateElement applies after the element's children are processed.
     * className is kept only when a rename target is given, so an entry cannot add a class without
     * renaming.
     */
    private static final class KnownElement
    {
        public final Name name;
        public final Type type;
        public final int actions;
        public final Name newName;
        public final String className;
        
        public KnownElement(String qName, Type type, int actions)
        {
            this(qName, type, actions, null, null);
        }
        
        public KnownElement(String qName, Type type, int actions, 
                            String newQName, String className)
        {
            this.name = parseQName(qName);
            this.type = type;
            this.actions = actions;
            
            if (newQName != null)
            {
                this.newName = parseQName(newQName);
                this.className = className;
            }
            else
            {
                this.newName = null;
                this.className = null;
            }
        }

        /**
         * Resolves an unprefixed name into the XHTML namespace and throws for a prefixed one;
         * since KnownElement objects are only built in the static table, a prefixed entry would
         * make loading this class fail.
         */
        private static Name parseQName(String qName)
        {
            String prefix;
            String localName;
            
            int colon = qName.indexOf(':');
            if (colon < 0)
            {
                prefix = null;
                localName = qName;
            }
            else
            {
                prefix = qName.substring(0, colon);
                localName = qName.substring(colon + 1);
            }
            
            if (prefix == null)
                return Name.get(Namespace.XHTML, localName);

            // Prefixed names are not supported.
            throw new IllegalArgumentException("qName='" + qName + "'");
        }
    }

    /**
     * The element vocabulary. A name missing here is unknown to the dispatchers: in inline context
     * it is unwrapped, in flow context it is unwrapped as inline content or, when it has a known
     * block-like child, as flow. A rename such as figure to div class="role-figure" takes effect
     * only after the children were handled under the original name's rules.
     */
    private static final KnownElement[] KNOWN_ELEMENT_LIST =
    {
        // inline

        new KnownElement("link", Type.INLINE, ACTION_DISCARD),
        new KnownElement("style", Type.INLINE, ACTION_DISCARD),

        new KnownElement("em", Type.INLINE, ACTION_KEEP),
        new KnownElement("strong", Type.INLINE, ACTION_KEEP),
        new KnownElement("small", Type.INLINE, ACTION_KEEP),
        new KnownElement("big", Type.INLINE, ACTION_KEEP),
        
        new KnownElement("font", Type.INLINE, ACTION_UNWRAP),
        new KnownElement("basefont", Type.INLINE, ACTION_DISCARD),

        new KnownElement("cite", Type.INLINE, ACTION_KEEP),
        new KnownElement("q", Type.INLINE, ACTION_KEEP),
        new KnownElement("dfn", Type.INLINE, ACTION_KEEP),

        new KnownElement("abbr", Type.INLINE, ACTION_KEEP),
        // Renamed to abbr.
        new KnownElement("acronym", Type.INLINE, ACTION_KEEP, "abbr", null),

        new KnownElement("ruby", Type.INLINE, ACTION_UNWRAP),
        new KnownElement("data", Type.INLINE, ACTION_UNWRAP),
        new KnownElement("time", Type.INLINE, ACTION_UNWRAP),

        new KnownElement("code", Type.INLINE, ACTION_KEEP),
        new KnownElement("tt", Type.INLINE, ACTION_KEEP),
        new KnownElement("var", Type.INLINE, ACTION_KEEP),
        new KnownElement("samp", Type.INLINE, ACTION_KEEP),
        new KnownElement("kbd", Type.INLINE, ACTION_KEEP),       
        
        new KnownElement("sub", Type.INLINE, ACTION_KEEP),
        new KnownElement("sup", Type.INLINE, ACTION_KEEP),

        new KnownElement("i", Type.INLINE, ACTION_KEEP),
        new KnownElement("b", Type.INLINE, ACTION_KEEP),
        new KnownElement("u", Type.INLINE, ACTION_KEEP),

        new KnownElement("s", Type.INLINE, ACTION_KEEP),
        // Renamed to s.
        new KnownElement("strike", Type.INLINE, ACTION_KEEP, "s", null),

        new KnownElement("mark", Type.INLINE, ACTION_KEEP, "span",
                         "role-mark"),
        
        new KnownElement("blink", Type.INLINE, ACTION_UNWRAP),
        new KnownElement("marquee", Type.INLINE, ACTION_UNWRAP),

        new KnownElement("bdi", Type.INLINE, ACTION_UNWRAP),
        new KnownElement("bdo", Type.INLINE, ACTION_UNWRAP),

        new KnownElement("span", Type.INLINE, ACTION_UNWRAP),
        
        new KnownElement("br", Type.INLINE, ACTION_EMPTY),
        new KnownElement("wbr", Type.INLINE, ACTION_DISCARD),

        new KnownElement("nobr", Type.INLINE, ACTION_UNWRAP),

        new KnownElement("keygen", Type.INLINE, ACTION_DISCARD),
        new KnownElement("spacer", Type.INLINE, ACTION_DISCARD),

        new KnownElement("command", Type.INLINE, ACTION_DISCARD),
        new KnownElement("menuitem", Type.INLINE, ACTION_DISCARD),

        // ins and del may contain inline or block content, hence
        // Type.INHERIT.
        new KnownElement("ins", Type.INHERIT, ACTION_UNWRAP),
        new KnownElement("del", Type.INHERIT, ACTION_UNWRAP),

        // Embedded content.
        new KnownElement("iframe", Type.INLINE, ACTION_DISCARD),
        new KnownElement("embed", Type.INLINE, ACTION_DISCARD),
        new KnownElement("applet", Type.INLINE, ACTION_DISCARD),
        new KnownElement("video", Type.INLINE, ACTION_DISCARD),
        new KnownElement("audio", Type.INLINE, ACTION_DISCARD),
        new KnownElement("bgsound", Type.INLINE, ACTION_DISCARD),

        // Image maps.
        new KnownElement("map", Type.INLINE, ACTION_DISCARD),

        // Forms.
        new KnownElement("label", Type.INLINE, ACTION_UNWRAP),
        new KnownElement("input", Type.INLINE, ACTION_DISCARD),
        new KnownElement("isindex", Type.INLINE, ACTION_DISCARD),
        new KnownElement("button", Type.INLINE, ACTION_UNWRAP),
        new KnownElement("select", Type.INLINE, ACTION_DISCARD),
        new KnownElement("datalist", Type.INLINE, ACTION_DISCARD),
        new KnownElement("textarea", Type.INLINE, ACTION_DISCARD),
        new KnownElement("output", Type.INLINE, ACTION_DISCARD),
        new KnownElement("progress", Type.INLINE, ACTION_DISCARD),
        new KnownElement("meter", Type.INLINE, ACTION_DISCARD),

        new KnownElement("legend", Type.INLINE, ACTION_UNWRAP),

        // Scripts.
        new KnownElement("script", Type.INLINE, ACTION_DISCARD),
        new KnownElement("noscript", Type.INLINE, ACTION_DISCARD),
        
        // Templates.
        new KnownElement("template", Type.INLINE, ACTION_DISCARD),
        new KnownElement("slot", Type.INLINE, ACTION_DISCARD),
        
        new KnownElement("canvas", Type.INLINE, ACTION_DISCARD),
        
        // Normally found in head.
        new KnownElement("title", Type.INLINE, ACTION_DISCARD),
        new KnownElement("meta", Type.INLINE, ACTION_DISCARD),
        new KnownElement("base", Type.INLINE, ACTION_DISCARD),
        
        // block

        new KnownElement("p", Type.BLOCK, ACTION_KEEP),
        new KnownElement("hr", Type.BLOCK, ACTION_DISCARD),

        new KnownElement("pre", Type.BLOCK, ACTION_KEEP),
        // Renamed to pre.
        new KnownElement("listing", Type.BLOCK, ACTION_KEEP, "pre", null),
        new KnownElement("xmp", Type.BLOCK, ACTION_KEEP, "pre", null),

        new KnownElement("h1", Type.BLOCK, ACTION_KEEP),
        new KnownElement("h2", Type.BLOCK, ACTION_KEEP),
        new KnownElement("h3", Type.BLOCK, ACTION_KEEP),
        new KnownElement("h4", Type.BLOCK, ACTION_KEEP),
        new KnownElement("h5", Type.BLOCK, ACTION_KEEP),
        new KnownElement("h6", Type.BLOCK, ACTION_KEEP),

        // flow

        new KnownElement("article", Type.FLOW,
                         ACTION_UNWRAP | ACTION_BRIDGEHEAD),
        new KnownElement("section", Type.FLOW, ACTION_UNWRAP),
        new KnownElement("nav", Type.FLOW,
                         ACTION_UNWRAP | ACTION_BRIDGEHEAD),
        new KnownElement("aside", Type.FLOW,
                         ACTION_UNWRAP | ACTION_BRIDGEHEAD),
        new KnownElement("header", Type.FLOW,
                         ACTION_UNWRAP | ACTION_BRIDGEHEAD),
        new KnownElement("footer", Type.FLOW,
                         ACTION_UNWRAP | ACTION_BRIDGEHEAD),
        new KnownElement("address", Type.FLOW,
                         ACTION_UNWRAP | ACTION_BRIDGEHEAD),
        new KnownElement("blockquote", Type.FLOW, ACTION_KEEP),
        new KnownElement("main", Type.FLOW, ACTION_UNWRAP),
        new KnownElement("div", Type.FLOW, ACTION_UNWRAP),
        new KnownElement("center", Type.FLOW, ACTION_UNWRAP),
        
        new KnownElement("noembed", Type.FLOW,
                         ACTION_UNWRAP | ACTION_BRIDGEHEAD),

        new KnownElement("multicol", Type.FLOW, ACTION_UNWRAP),
 
        new KnownElement("form", Type.FLOW,
                         ACTION_UNWRAP | ACTION_BRIDGEHEAD),
        new KnownElement("fieldset", Type.FLOW,
                         ACTION_UNWRAP | ACTION_BRIDGEHEAD),
        
        new KnownElement("details", Type.FLOW,
                         ACTION_UNWRAP | ACTION_BRIDGEHEAD),
        new KnownElement("summary", Type.FLOW,
                         ACTION_UNWRAP | ACTION_BRIDGEHEAD),
        new KnownElement("dialog", Type.FLOW,
                         ACTION_UNWRAP | ACTION_BRIDGEHEAD),
        
        // a

        new KnownElement("a", Type.A, ACTION_KEEP),
        
        new KnownElement("picture", Type.PICTURE, ACTION_KEEP),
        new KnownElement("img", Type.IMG, ACTION_KEEP),

        new KnownElement("object", Type.OBJECT, ACTION_KEEP),

        new KnownElement("hgroup", Type.HEADER_GROUP, ACTION_KEEP),

        // lists

        new KnownElement("ol", Type.LIST, ACTION_KEEP),
        new KnownElement("ul", Type.LIST, ACTION_KEEP),
        // Renamed to ul.
        new KnownElement("menu", Type.LIST, ACTION_KEEP, "ul", null),
        new KnownElement("dir", Type.LIST, ACTION_KEEP, "ul", null),
        new KnownElement("li", Type.FLOW, ACTION_KEEP),

        // definition lists

        new KnownElement("dl", Type.DEFINITION_LIST, ACTION_KEEP),
        new KnownElement("dt", Type.BLOCK, ACTION_KEEP),
        new KnownElement("dd", Type.FLOW, ACTION_KEEP),

        // figure

        new KnownElement("figure", Type.FIGURE, ACTION_KEEP, "div",
                         "role-figure"),
        new KnownElement("figcaption", Type.BLOCK, ACTION_KEEP, "p",
                         "role-figcaption"),

        // table

        new KnownElement("table", Type.TABLE, ACTION_KEEP),
        new KnownElement("caption", Type.BLOCK, ACTION_KEEP),
    };
    
    /**
     * Lookup is by reference, matching the == name comparisons used throughout this class, so it
     * relies on Name.get returning one shared instance per name. If a name appeared twice in the
     * list, put would keep the last entry.
     */
    private static final IdentityHashMap<Name,KnownElement> KNOWN_ELEMENTS = 
        new IdentityHashMap<Name,KnownElement>();
    
    static
    {
        for (KnownElement ke : KNOWN_ELEMENT_LIST)
            KNOWN_ELEMENTS.put(ke.name, ke);
    }
    
    /**
     * Attributes holding a URL; processAttributes rewrites a reference into the pasted document
     * itself to a local #id and normalizes that id.
     */
    private static final String[] HREF_ATTR_LIST =
    {
        "href", "cite"
    };

    /**
     * Attributes holding a space-separated list of IDs, each passed through XMLText.checkId by
     * processAttributes.
     */
    private static final String[] IDREFS_ATTR_LIST =
    {
        "headers"
    };

    /**
     * Removed from each element that processAttributes visits, along with any no-namespace
     * attribute whose name starts with data- or aria-.
     */
    private static final String[] DISCARDED_ATTR_LIST =
    {
        "itemid", "itemref", "itemprop", "itemscope", "itemtype",
        "longdesc", "usemap", "for", "form",
        "role"
    };
    
    private static final Name[] HREF_ATTRS = 
        new Name[HREF_ATTR_LIST.length];

    private static final Name[] IDREFS_ATTRS = 
        new Name[IDREFS_ATTR_LIST.length];

    private static final Name[] DISCARDED_ATTRS = 
        new Name[DISCARDED_ATTR_LIST.length];
    
    /**
     * Builds the no-namespace Name for each list entry; index i of each Name array matches index i
     * of its String list.
     */
    static
    {
        for (int i=0; i<HREF_ATTR_LIST.length; ++i)
            HREF_ATTRS[i] = Name.get(Namespace.NONE, HREF_ATTR_LIST[i]);

        for (int i=0; i<IDREFS_ATTR_LIST.length; ++i)
            IDREFS_ATTRS[i] = Name.get(Namespace.NONE, IDREFS_ATTR_LIST[i]);

        for (int i=0; i<DISCARDED_ATTR_LIST.length; ++i)
            DISCARDED_ATTRS[i] = Name.get(Namespace.NONE, 
                                          DISCARDED_ATTR_LIST[i]);
    }
    
    /**
     * Class value marking a dummy anchor made by newAnchor; simplifyAnchors removes the marker
     * from each such anchor and folds a leading one into its parent's id.
     */
    private static final String ANCHOR_CLASS = "__role-anchor__";
    
    /**
     * A property rather than an attribute, so trimFlow2 and unwrapFlow can tell a wrapper made by
     * newInlineWrapper from a p taken from the input.
     */
    private static final Name INLINE_WRAPPER_PROP = Name.get("role-inline-wrapper");
    
    private Console console;
    /**
     * URL of the pasted document from main.in-url; when set, localHrefPrefix is its lowercased
     * external form plus "#", used to turn links into this document into fragments.
     */
    private URL docURL;
    private String localHrefPrefix;

    /**
     * Directory receiving saved embeds and downloaded images, created on first use; when null,
     * files go to temporary files deleted when the JVM exits.
     */
    private File resourceDir;
    /**
     * Set only when both the resource directory and main.out-file are given; saved files are then
     * referenced by a path relative to it instead of by absolute URL.
     */
    private URL outURL;
    /**
     * Numbers the __EMBED_N files; reset to 0 on each edit call and bumped before each save, so
     * the first embed of a run is __EMBED_1.
     */
    private int embedCounter;
    
    /**
     * From normalize.download-img; even when false, downloadImg(Element, String) may still fetch
     * an image, depending on its path relative to docURL.
     */
    private boolean downloadImages;
    /**
     * Maps each successfully downloaded image URL to the src value written for it, so a repeated
     * image is fetched once and new file names avoid values already used in this run.
     */
    private HashMap<URL,String> downloadedImages;

    public NormalizeBody()
    {}

    /**
     * Order matters: attributes of html and head are handled first, then body is processed as kept
     * flow (unwrap false), so its inline runs are trimmed but not wrapped. simplifyAnchors runs
     * only after every handler has placed its dummy anchors, and adjacent text nodes left by the
     * splicing are merged last.
     */
    public void edit(Document doc, ExprContext xpathContext,
                     Console console)
        throws RuntimeException
    {
        this.console = console;
         
        // Parameters are read by name with null or false defaults; a missing input URL leaves self
        // links as they are.
        this.docURL = getURLParam(xpathContext, "main.in-url", null);
        if (this.docURL != null)
            this.localHrefPrefix = this.docURL.toExternalForm().toLowerCase() +
                "#";

        this.outURL = null;
        this.resourceDir = getFileParam(xpathContext,
                                        "normalize.resource-dir", null);
        if (resourceDir != null)
        {
            File file = getFileParam(xpathContext, "main.out-file", null);
            if (file != null)
            {
                this.outURL = FileUtil.fileToURL(file);
            }
        }

        this.embedCounter = 0;
        this.downloadImages = getBooleanParam(
            xpathContext, "normalize.download-img", false);
        // A fresh cache per call, so images from an earlier run are fetched again.
        this.downloadedImages = new HashMap<URL,String>();
        
        // html, head and body.
        Element[] hbbList = SetStyles.trimHTMLDoc(doc);        
        Element root = hbbList[0];
        Element head = hbbList[1];
        Element body = hbbList[2];
        
        processAttributes(root);
        processHead(head);

        processFlow(body, false, false);
        
        simplifyAnchors(body);
        NodeUtil.mergeContiguousText(body, true);
    }

    // --------------------------------------------------------------------
    // HEAD, attributes...
    // --------------------------------------------------------------------
    
    private void processHead(Element head)
    {
        // Only head itself and its direct child elements get their attributes normalized; nothing
        // is removed from head here.
        processAttributes(head);

        Node child = head.getFirstChild();
        while (child != null)
        {
            if (child.getType() == Node.Type.ELEMENT)
                processAttributes((Element) child);

            child = child.getNextSibling();
        }
    }
    
    /**
     * Not recursive: each handler calls it on the elements it handles. It drops discarded and
     * data-/aria- attributes, validates id, merges xml:lang and lang into lang, rewrites
     * same-document href and cite values, and normalizes headers lists.
     */
    private void processAttributes(Element elem)
    {
        Attribute[] attrs = elem.getAllAttributes();
        if (attrs.length == 0)
            return;

        for (Attribute a : attrs)
        {
            Name name = a.name;
            // Besides the names in DISCARDED_ATTRS, no-namespace attributes such as data-id or
            // aria-label go; a namespaced attribute with such a local name is kept.
            if (ArrayUtil.find(DISCARDED_ATTRS, name) >= 0)
                elem.removeAttribute(name);
            else
            {
                if (a.name.namespace == Namespace.NONE)
                {
                    String local = a.name.localPart;
                    if (local.startsWith("data-") ||
                        local.startsWith("aria-"))
                        elem.removeAttribute(name);
                }
            }
        }
        
        // An id that trims to nothing or still contains ASCII whitespace, e.g. "a b", is removed
        // rather than repaired; otherwise the trimmed value goes through XMLText.checkId and is
        // written back.
        String value = elem.getAttribute(ID_ATTR);
        if (value != null)
        {
            String id = value.trim();

            if (id.length() == 0 ||
                containsASCIIWhitepace(id))
                elem.removeAttribute(ID_ATTR);
            else
                elem.putAttribute(ID_ATTR,
                                  XMLText.checkId(id, true, '_'));
        }
        
        // Both language attributes are removed first; lang wins over xml:lang and only the winner
        // is written back, always as lang. Example: xml:lang="fr" alone yields lang set to
        // LocaleUtil.normalizeLang("fr"), while a value that trims to empty leaves no language
        // attribute at all.
        String xmlLang = elem.removeAttribute(Name.XML_LANG);
        value = elem.removeAttribute(LANG_ATTR);
        if (value == null)
            value = xmlLang;

        if (value != null)
        {
            String lang = value.trim();
            if (lang.length() == 0)
                lang = null;
            else
            {
                lang = LocaleUtil.normalizeLang(lang);
                // x-NONE, compared without case, becomes an empty lang attribute rather than no
                // attribute.
                if ("x-NONE".equalsIgnoreCase(lang))
                    lang = "";
            }

            if (lang != null)
                elem.putAttribute(LANG_ATTR, lang);
        }

        // Make href="DOC_URL#..." and cite="DOC_URL#..." local and
        // normalize the ID they point to.
        for (Name attr : HREF_ATTRS)
        {
            value = elem.getAttribute(attr);
            if (value != null)
            {
                value = value.trim();
                if (value.length() > 0)
                {
                    // The prefix test ignores case but the kept fragment keeps its own.
                    // substring(length - 1) keeps the "#": with prefix "file:/d/a.html#", the
                    // value "FILE:/d/a.html#Top" becomes "#Top" and is then rewritten as "#" plus
                    // checkId("Top"). Values not starting with "#" after this step are left as
                    // found, untrimmed.
                    if (localHrefPrefix != null &&
                        value.toLowerCase().startsWith(localHrefPrefix))
                    {
                        value = value.substring(localHrefPrefix.length() - 1);
                    }

                    if (value.startsWith("#"))
                    {
                        elem.putAttribute(
                            attr, "#" + XMLText.checkId(value.substring(1),
                                                        true, '_'));
                    }
                }
            }
        }

        // Space-separated ID references.
        for (Name attr : IDREFS_ATTRS)
        {
            value = elem.getAttribute(attr);
            if (value != null)
            {
                // Each id from XMLText.splitList is passed through checkId and the list is written
                // back joined by single spaces; when the split yields nothing, the attribute is
                // left as found.
                String[] ids = XMLText.splitList(value);
                if (ids.length > 0)
                {
                    for (int i=0; i<ids.length; ++i)
                        ids[i] = XMLText.checkId(ids[i], true, '_');

                    value = StringUtil.join(' ', ids);
                    elem.putAttribute(attr, value);                    
                }
            }
        }
    }

    /**
     * Counts only the five ASCII whitespace characters tab, LF, FF, CR and space; other XML or
     * Unicode spaces do not make an id invalid here.
     */
    private static boolean containsASCIIWhitepace(CharSequence str)
    {
        for (int i=0, len=str.length(); i<len; ++i)
        {
            char c = str.charAt(i);
            switch (c)
            {
            case 0x9: 	// horizontal tab
            case 0xA:	// newline
            case 0xC:	// form feed
            case 0xD:	// carriage return
            case 0x20:	// space
                return true;
            }
        }
        
        return false;
    }

    // --------------------------------------------------------------------
    // inline and block
    // --------------------------------------------------------------------
    
    // trimEdges=true when elem is a block (p, dt, h1..h6, caption...);
    // trimEdges=false when elem is inline.
    // unwrapOnly=true when elem is span, font...; unwrapOnly=false
    // when elem is p, h1..h6, a...
    
    private Object processInlineOrBlock(Element elem, 
                                        boolean trimEdges,
                                        boolean unwrapOnly)
    {
        Object newNodes;
        // Unwrap-only elements such as span or font skip normal processing: unwrapInline processes
        // a span copy and decides whether to keep it, return its children or drop it.
        if (unwrapOnly)
        {
            newNodes = unwrapInline(elem);
            return newNodes;
        }

        processAttributes(elem);
        
        // All child elements are processed as inline content.

        Node next;
        // next is read before the child is handled because handleProcessed may replace or remove
        // it; nodes spliced in before next are therefore never revisited.
        for (Node child=elem.getFirstChild(); child!=null; child=next)
        {
            next = child.getNextSibling();
            
            switch (child.getType())
            {
            case TEXT:
                break;
                
            case ELEMENT:
                {
                    Object altProduct = null;
                    Element childElem = (Element) child;
                    KnownElement ke = KNOWN_ELEMENTS.get(childElem.getName());
                    // Unknown names are unwrapped, and so are block-like known types through the
                    // default case below, so inline context never keeps a block element. Example:
                    // a p inside a kept span survives as a span only when it has an id or lang,
                    // otherwise only its processed content remains.
                    if (ke == null)
                    {
                        altProduct = unwrapInline(childElem);
                    }
                    else if ((ke.actions & ACTION_KEEP) != 0 ||
                             (ke.actions & ACTION_UNWRAP) != 0)
                    {
                        // Inline elements recurse without edge trimming; the UNWRAP bit turns the
                        // call into unwrapInline, so font is dissolved while em is kept.
                        switch (ke.type)
                        {
                        case INHERIT:
                        case INLINE:
                            altProduct = processInlineOrBlock(
                                childElem, false,
                                (ke.actions & ACTION_UNWRAP) != 0);
                            break;                                
                            
                        case A:
                            // inline=true keeps an a as inline content even when it wraps blocks,
                            // unlike in flow context where such an a is dissolved.
                            altProduct = (processA(childElem, true));
                            break;
                                
                        case PICTURE:
                            altProduct = unwrapPicture(childElem);
                            break;
                                
                        case IMG:
                            altProduct = processImg(childElem);
                            break;
                                
                        case OBJECT:
                            altProduct = processObject(childElem);
                            break;
                                
                        default:
                            altProduct = unwrapInline(childElem);
                        }
                    }
                    else if ((ke.actions & ACTION_EMPTY) != 0)
                    {
                        // Reached for br: its attributes are normalized and its content removed.
                        // If no action bit matched at all, altProduct would stay null and the
                        // child would be removed.
                        altProduct = emptyInline(childElem);
                    }
                    else if ((ke.actions & ACTION_DISCARD) != 0)
                    {
                        altProduct = discardInline(childElem);
                    }
                                                
                    handleProcessed(elem, childElem, altProduct);
                }
                break;
                
            default:
                // Comments, processing instructions and any other node that is neither text nor
                // element are dropped.
                elem.removeChild(child);
            }
        }

        // Renaming happens only now, after the children were handled; mutateElement changes elem
        // in place and returns the same element.
        elem = mutateElement(elem);
        Name elemName = elem.getName();

        // pre keeps its edge whitespace and is only stripped of a sole code child; other elements
        // called with trimEdges lose leading and trailing whitespace text.
        if (elemName == PRE_ELEM)
            simplifyPre(elem);
        else
        {
            if (trimEdges)
                // Edge cases: full of whitespace and/or without child
                // nodes.
                elem = trimBlock(elem, false);
        }
        
        // An element left childless gets a zero-length text, as elsewhere in this class;
        // inlineHasContent treats such a text as no content.
        if (elem.getFirstChild() == null)
            elem.appendChild(new Text(""));

        newNodes = elem;

        return newNodes;
    }

    /**
     * Applies the table's rename and class to elem in place, e.g. strike becomes s and mark
     * becomes span class="role-mark"; elements without a rename target, or unknown to the table,
     * are returned unchanged.
     */
    private static Element mutateElement(Element elem)
    {
        KnownElement ke = KNOWN_ELEMENTS.get(elem.getName());
        if (ke != null && ke.newName != null)
        {
            elem.setName(ke.newName);
            if (ke.className != null)
                elem.putAttribute(CLASS_ATTR, ke.className);
        }

        return elem;
    }

    /**
     * Puts a handler's result in place of child: null removes it, a Node[] is inserted before
     * child in array order and child is then removed (so an empty array only removes it), and a
     * different Node replaces it. Returning child itself means it was changed in place and stays.
     */
    private static void handleProcessed(Element parent, Node child, 
                                        Object newNodes)
    {
        if (newNodes == null)
            parent.removeChild(child);
        else if (newNodes instanceof Node[])
        {
            Node[] nodes = (Node[]) newNodes;
            for (Node n : nodes)
                parent.insertChild(child, n);

            parent.removeChild(child);
        }
        else if (newNodes instanceof Node)
        {
            Node n = (Node) newNodes;
            if (n != child)
            {
                parent.insertChild(child, n);
                parent.removeChild(child);                
            }
        }
    }

    /**
     * Used for br and img: attributes are normalized, all content is dropped, and the element
     * itself is returned so it stays where it is.
     */
    private Object emptyInline(Element elem)
    {
        processAttributes(elem);
        elem.removeAllChildren();
        return elem;
    }

    // The element is discarded, but its ID, if any, is kept as a dummy
    // anchor.
    private Object discardInline(Element elem)
    {
        processAttributes(elem);
        
        Object newNodes;

        // The id read here has already been through processAttributes, so an invalid one was
        // removed and no anchor is made. Example: <input id="q"> becomes a marked empty a with id
        // q, while a script without id disappears.
        String id = elem.getAttribute(ID_ATTR);
        
        if (id == null)        
            newNodes = null;
        else
        {
            newNodes = newAnchor(id);
        }        
        
        return newNodes;
    }

    // A dummy anchor is an empty a marked with ANCHOR_CLASS, used to keep
    // an ID. See simplifyAnchors.
    private static Element newAnchor(String id)
    {
        // The zero-length text keeps the anchor from being childless; simplifyAnchors later strips
        // the marker class and may move the id onto the parent.
        Element anchor = new Element(A_ELEM);
        anchor.putAttribute(STYLE_CLASS_ATTR, ANCHOR_CLASS);
        anchor.putAttribute(ID_ATTR, id);
        anchor.appendChild(new Text(""));
        return anchor;
    }
    
    /**
     * The original element stays untouched in its parent so handleProcessed can use it as the
     * insertion point. Example: <font>x<b>y</b></font> yields the nodes "x" and b; <span
     * lang="fr">x</span> stays a span with a normalized lang; an empty <span id="k"/> becomes an
     * empty a with id k; an empty span without id yields null.
     */
    private Object unwrapInline(Element elem)
    {
        // The copy is processed as a span; it is kept only when it has
        // an id or a lang attribute, otherwise its children replace it.
        Element copy = (Element) elem.copy();
        copy.setName(SPAN_ELEM);
        
        Object result = processInlineOrBlock(copy, false, false);
        
        if (inlineHasContent(copy))
        {
            if (copy.hasAttribute(ID_ATTR) || copy.hasAttribute(LANG_ATTR))
                result = copy;
            else
            {
                // The children are returned as an array and detached from the copy, which is then
                // discarded.
                result = copy.getChildren();
                copy.removeAllChildren();
            }
        }
        else
        {
            // The copy still holds the zero-length text added by processInlineOrBlock. Renamed to
            // a, it keeps the id but carries no ANCHOR_CLASS, so simplifyAnchors never folds it
            // into its parent.
            if (copy.hasAttribute(ID_ATTR))
            {
                // Keep an empty anchor for the ID.
                copy.setName(A_ELEM);
                result = copy;
            }
            else
                result = null;
        }
        
        return result;
    }

    /**
     * Any element child counts, even an empty one, and so does any text of nonzero length, even
     * whitespace; only zero-length text, such as the placeholder for empty elements, and other
     * node kinds do not.
     */
    private static boolean inlineHasContent(Element elem)
    {
        boolean hasContent = false;

        Node child = elem.getFirstChild();
        while (child != null)
        {
            switch (child.getType())
            {
            case TEXT:
                if (((Text) child).getTextLength() > 0)
                    hasContent = true;
                break;
                
            case ELEMENT:
                hasContent = true;
                break;
            }
            
            child = child.getNextSibling();
        }
        
        return hasContent;
    }

    /**
     * Example: <pre><code>x</code></pre> becomes <pre>x</pre>. The code element must be pre's only
     * child node, so any surrounding text, even whitespace, keeps it.
     */
    private static void simplifyPre(Element pre)
    {
        Node child = pre.getFirstChild();
        if (child != null &&
            child == pre.getLastChild() &&
            child.getType() == Node.Type.ELEMENT &&
            ((Element) child).getName() == CODE_ELEM)
        {
            Node[] list = ((Element) child).getChildren();
            ((Element) child).removeAllChildren();
            handleProcessed(pre, child, list);
        }
    }
    
    /**
     * Strips XML whitespace only from the first child and the last child, and only when they are
     * text; whitespace inside other or nested nodes stays, as does a second whitespace node behind
     * a removed one. Example: [" ", b, " x "] becomes [b, " x"]. When nothing is left,
     * nullIfEmptyEdit picks between returning null, which lets trimInlineWrapper drop an empty
     * wrapper, and adding a zero-length text.
     */
    private static Element trimBlock(Element elem, boolean nullIfEmptyEdit)
    {
        // Remove leading whitespace.
        
        Node child = elem.getFirstChild();
        if (child != null &&
            child.getType() == Node.Type.TEXT)
        {
            Text text = (Text) child;

            String str = text.getText();
            int end = str.length();
            StringBuilder sb = new StringBuilder(str);
            
            while (end > 0)
            {
                if (XMLText.isXMLSpace(sb.charAt(0)))
                {
                    sb.deleteCharAt(0);
                    --end;
                }
                else
                    break;
            }
            
            if (end == 0)
            {
                // Entirely whitespace: remove the text node.
                elem.removeChild(child);
            }
            else if (end < str.length())
                text.setText(sb.toString());
        }
        
        // Remove trailing whitespace.

        child = elem.getLastChild();
        if (child != null &&
            child.getType() == Node.Type.TEXT)
        {
            Text text = (Text) child;

            String str = text.getText();
            int len = str.length();
            StringBuilder sb = new StringBuilder(str);
            
            while (len > 0)
            {
                if (XMLText.isXMLSpace(sb.charAt(len - 1)))
                {
                    sb.deleteCharAt(len - 1);
                    --len;
                }
                else
                    break;
            }

            if (len == 0)
            {
                // Entirely whitespace: remove the text node.
                elem.removeChild(child);
            }
            else if (len < str.length())
                text.setText(sb.toString());
        }
        
        if (elem.getFirstChild() == null)
        {
            if (nullIfEmptyEdit)
                elem = null;
            else
                elem.appendChild(new Text(""));
        }
        
        return elem;
    }
    
    // --------------------------------------------------------------------
    // flow
    // --------------------------------------------------------------------
    
    private Object processFlow(Element elem, boolean unwrap, 
                               boolean bridgehead)
    {
        // unwrap makes the element give way to its processed children (see unwrapFlow), and
        // bridgehead additionally turns top-level h1..h6 children into bridgehead paragraphs;
        // body, li, dd, table cells and blockquote are processed with unwrap false and stay.
        processAttributes(elem);
        
        // Block-level children are surrounded by start-boundary and
        // end-boundary processing instructions, which are used by
        // trimFlow1 to group the inline content found between them.

        Node next;
        // next is read before the child is replaced, and the end boundary is inserted before it,
        // so the boundary lands after every node that replaced the child and the spliced nodes are
        // never revisited.
        for (Node child=elem.getFirstChild(); child!=null; child=next)
        {
            next = child.getNextSibling();

            switch (child.getType())
            {
            case TEXT:
                break;

            case ELEMENT:
                {
                    Object altProduct = null;                    
                    boolean startEndBlock = false;                    
                    Element childElem = (Element) child;
                    KnownElement ke = KNOWN_ELEMENTS.get(childElem.getName());
                    // An unknown element is handled as a block and unwrapped as flow only when a
                    // direct child is a known block-like element; otherwise it is unwrapped as
                    // inline content and joins the surrounding run.
                    if (ke == null)
                    {
                        // May be a start/end block element...
                        if (hasInlineContent(childElem))
                            altProduct = (unwrapInline(childElem));
                        else
                        {
                            startEndBlock = true;

                            addBoundary(false, elem, childElem);
                            altProduct = processFlow(childElem, true, 
                                                     false);
                        }
                    }
                    else 
                    {
                        // Block-like types and INHERIT are always bracketed by boundaries, so
                        // trimFlow1 ends the current inline run before them and starts a new one
                        // after; inline types join the run, and an a counts as a block only when
                        // it has a block-like child.
                        switch (ke.type)
                        {
                        case INHERIT:
                        case BLOCK:
                        case FLOW:
                        case HEADER_GROUP:
                        case LIST:
                        case DEFINITION_LIST:
                        case FIGURE:
                        case TABLE:
                            startEndBlock = true;
                            break;

                        case A:
                            if (!hasInlineContent(childElem))
                                startEndBlock = true;
                            break;
                        }
                        
                        if (startEndBlock)
                            addBoundary(false, elem, childElem);
                                                
                        // Boundaries were placed whatever the action, so a discarded block still
                        // splits runs. Example: <div>a<hr/>b</div> gives "a", start, end, "b" once
                        // the hr is removed, and unwrapping the div yields two paragraphs, p "a"
                        // and p "b".
                        if ((ke.actions & ACTION_KEEP) != 0 ||
                            (ke.actions & ACTION_UNWRAP) != 0)
                        {
                            switch (ke.type)
                            {
                            case INHERIT:
                            case FLOW:
                                altProduct = processFlow(childElem, 
                                               (ke.actions & ACTION_UNWRAP) != 0,
                                               (ke.actions & ACTION_BRIDGEHEAD) != 0);
                                break;
                                
                            case INLINE:
                            case BLOCK:
                                altProduct = processInlineOrBlock(
                                    childElem, ke.type == Type.BLOCK, 
                                    (ke.actions & ACTION_UNWRAP) != 0);
                                break;
                                
                            case A:
                                altProduct = processA(childElem, false);
                                break;
                                
                            case PICTURE:
                                altProduct = unwrapPicture(childElem);
                                break;
                                
                            case IMG:
                                altProduct = processImg(childElem);
                                break;
                                
                            case OBJECT:
                                altProduct = processObject(childElem);
                                break;
                                
                            case HEADER_GROUP:
                                altProduct = unwrapHeaderGroup(childElem);
                                break;
                                
                            case LIST:
                                altProduct = processList(childElem);
                                break;
                                
                            case DEFINITION_LIST:
                                altProduct = processDefinitionList(childElem);
                                break;
                                
                            case FIGURE:
                                altProduct = processFigure(childElem);
                                break;
                                
                            case TABLE:
                                altProduct = processTable(childElem);
                                break;
                                
                            // Reached only if a Type constant is added without a case here.
                            default:
                                throw new RuntimeException(
                                    "internal error: unknown type " + ke.type);
                            }
                        }
                        else if ((ke.actions & ACTION_EMPTY) != 0)
                        {
                            altProduct = emptyInline(childElem);
                        }
                        else if ((ke.actions & ACTION_DISCARD) != 0)
                        {
                            altProduct = discardInline(childElem);
                        }
                    }
                    
                    handleProcessed(elem, childElem, altProduct);
                    
                    // next may be null when the child was last; the end boundary is still placed
                    // after the nodes that replaced it.
                    if (startEndBlock)
                        addBoundary(true, elem, next);
                }                    
                break;
                
            default:
                elem.removeChild(child);
            }
        }
        
        // Runs after all children are final, turning each inline run between boundaries into a
        // marked p and removing the boundaries.
        trimFlow1(elem);
        
        Object newNodes;        
        // Unwrapped elements keep their wrappers as real paragraphs; kept elements dissolve them
        // again in trimFlow2, so inline content is trimmed at block edges but stays unwrapped.
        // Example: <li> x <ul>...</ul> </li> becomes li holding "x" followed by the ul.
        if (unwrap)
            newNodes = unwrapFlow(elem, bridgehead);
        else
        {
            trimFlow2(elem);

            if (elem.getFirstChild() == null)
                elem.appendChild(new Text(""));

            // For a kept element this is its final rename, e.g. li stays li and figure becomes div
            // class="role-figure".
            newNodes = mutateElement(elem);
        }

        return newNodes;
    }

    /**
     * Inserts a start-boundary or end-boundary processing instruction before child; none outlives
     * trimFlow1, which removes each processing instruction it meets.
     */
    private static void addBoundary(boolean end, Element parent, Node child)
    {
        if (end)
            parent.insertChild(child, new ProcessingInstruction("end-boundary"));
        else
            parent.insertChild(child, new ProcessingInstruction("start-boundary"));
    }

    // Wraps each run of inline content (text and inline elements) in an
    // inline wrapper p and removes the boundary processing instructions.

    private static void trimFlow1(Element elem)
    {
        // Example: [" ", start, ul, end, "x ", b, " "] gives [ul, p["x ", b]]: the leading space
        // becomes a wrapper that trims to nothing at the start boundary and is dropped, the ul
        // stays in place, and the final run loses its whitespace-only last node.
        Element inlineWrapper = null;
        
        Node next;
        for (Node child=elem.getFirstChild(); child!=null; child=next)
        {
            next = child.getNextSibling();

            switch (child.getType())
            {
            case PROCESSING_INSTRUCTION:
                {
                    String target = ((ProcessingInstruction) child).getTarget();

                    if ("start-boundary".equals(target) ||
                        "end-boundary".equals(target))
                    {
                        // A boundary ends the current run; the trimmed wrapper is inserted before
                        // the boundary, which is then removed, so the run keeps its position. A
                        // run that trims to nothing is dropped with its whitespace.
                        if (inlineWrapper != null)
                        {
                            inlineWrapper = trimInlineWrapper(inlineWrapper);
                            if (inlineWrapper != null)
                            {
                                elem.insertChild(child, inlineWrapper);
                                inlineWrapper = null;
                            }
                        }
                    }
                    
                    elem.removeChild(child);
                }
                break;
                            
            case TEXT:
                {
                    if (inlineWrapper == null)
                        inlineWrapper = newInlineWrapper();
                    
                    elem.removeChild(child);
                    inlineWrapper.appendChild(child);                    
                }                
                break;
                
                            
            case ELEMENT:
                {
                    Element childElem = (Element) child;

                    KnownElement ke = KNOWN_ELEMENTS.get(childElem.getName());
                    // Only inline-type known elements join a run; any other element, known block
                    // or not, ends the run and stays where it is.
                    if (ke != null &&
                        (ke.type == Type.INLINE ||
                         ke.type == Type.A ||
                         ke.type == Type.PICTURE ||
                         ke.type == Type.IMG ||
                         ke.type == Type.OBJECT))
                    {
                        if (inlineWrapper == null)
                            inlineWrapper = newInlineWrapper();
                        
                        elem.removeChild(childElem);
                        inlineWrapper.appendChild(childElem);                        
                    }
                    else
                    {
                        if (inlineWrapper != null)
                        {
                            inlineWrapper = trimInlineWrapper(inlineWrapper);
                    
                            if (inlineWrapper != null)
                            {
                                // The wrapper goes before the block, behind the current position,
                                // so the loop never visits it.
                                elem.insertChild(childElem, inlineWrapper);
                                inlineWrapper = null;
                            }
                        }
                    }
                }
                break;
            }
        }

        // Append the remaining inline wrapper, unless it is empty once
        // trimmed.

        if (inlineWrapper != null)
        {
            inlineWrapper = trimInlineWrapper(inlineWrapper);
            
            if (inlineWrapper != null)
                elem.appendChild(inlineWrapper);
        }
    }

    /**
     * A plain p told apart only by INLINE_WRAPPER_PROP; trimFlow2 or unwrapFlow decides whether it
     * survives.
     */
    private static Element newInlineWrapper()
    {
        Element inlineWrapper = new Element(P_ELEM);
        inlineWrapper.putProperty(INLINE_WRAPPER_PROP, Boolean.TRUE);
        
        return inlineWrapper;
    }

    private static Element trimInlineWrapper(Element inlineWrapper)
    {
        // Returns null if the wrapper is empty once trimmed.
        return trimBlock(inlineWrapper, true);
    }

    // Replaces inline wrappers by their children.
    private static void trimFlow2(Element elem)
    {
        // Only direct children carrying the wrapper property are dissolved; p elements from the
        // input, and wrappers already made real paragraphs by a nested unwrapFlow, stay.
        Node next;
        for (Node child=elem.getFirstChild(); child!=null; child=next)
        {
            next = child.getNextSibling();

            if (child.getType() == Node.Type.ELEMENT)
            {
                Element childElem = (Element) child;

                if (childElem.hasProperty(INLINE_WRAPPER_PROP))
                {
                    Node[] list = childElem.getChildren();
                    childElem.removeAllChildren();

                    for (Node n : list)
                        elem.insertChild(childElem, n);
                    
                    elem.removeChild(childElem);
                }
            }
        }
    }
    
    /**
     * By now trimFlow1 has moved every text and inline element of elem into wrappers, so its
     * children are elements only and the lang copied below reaches all its content. Clearing the
     * wrapper property makes the wrappers survive as ordinary p elements in the parent.
     */
    private Object unwrapFlow(Element elem, boolean bridgehead)
    {
        // The lang and id attributes of the unwrapped element are passed
        // on to its children.
        String lang = elem.getAttribute(LANG_ATTR);
        Node child = elem.getFirstChild();

        while (child != null)
        {
            if (child.getType() == Node.Type.ELEMENT)
            {
                Element childElem = (Element) child;
                childElem.removeProperty(INLINE_WRAPPER_PROP);
                if (lang != null && !childElem.hasAttribute(LANG_ATTR))
                    childElem.putAttribute(LANG_ATTR, lang);
            }
            
            child = child.getNextSibling();
        }
        
        // The id walks down the chain of first element children: the first element without an id
        // takes it; a known BLOCK or FLOW element that already has one gets a leading dummy
        // anchor; other id-bearing elements, e.g. a table, are entered through their first child.
        // Example: <div id="d"><p id="p">t</p></div> yields p with id p holding a marked anchor
        // with id d, then "t".
        String id = elem.getAttribute(ID_ATTR);
        
        if (id != null)
        {
            Element childElem = elem.getChildElement(0);
            while (childElem != null)
            {
                if (!childElem.hasAttribute(ID_ATTR))
                {
                    // The first element without an id gets the id.
                    childElem.putAttribute(ID_ATTR, id);
                    id = null;
                    break;
                }
                else
                {
                    KnownElement ke = KNOWN_ELEMENTS.get(childElem.getName());
                    if (ke != null &&
                        (ke.type == Type.BLOCK ||
                         ke.type == Type.FLOW))
                    {
                        // The block already has an id: insert a dummy
                        // anchor at its start.
                        Element afterIdAnchor =
                            newAnchor(id);
                        childElem.insertChild(childElem.getFirstChild(),
                                  afterIdAnchor);
                        id = null;
                        break;
                    }
                }

                // The walk stops as soon as the first child is text or there is none, leaving the
                // id for the empty paragraph below.
                child = childElem.getFirstChild();
                if (child != null &&
                    child.getType() == Node.Type.ELEMENT)
                    childElem = (Element) child;
                else
                    childElem = null;
            }
            
            // This also covers an element whose content was all dropped, so the id of an empty div
            // survives on an empty paragraph.
            if (id != null)
            {
                // Keep the id on an empty paragraph.

                Element emptyPara = new Element(P_ELEM);
                emptyPara.putAttribute(ID_ATTR, id);
                if (lang != null)
                    emptyPara.putAttribute(LANG_ATTR, lang);

                emptyPara.appendChild(new Text(""));
                elem.insertChild(elem.getFirstChild(), emptyPara);
            }
        }

        Object newNodes;

        child = elem.getFirstChild();
        // null makes the caller remove elem; otherwise the children are detached and returned for
        // splicing.
        if (child == null)
            newNodes = null;
        else
        {
            newNodes = elem.getChildren();
            elem.removeAllChildren();
            
            // Only the returned top-level nodes are converted, so headings nested in a kept
            // element such as blockquote stay headings. Headings of nested unwrapped elements are
            // already top-level here, since those elements spliced their children into this one.
            if (bridgehead)
                headingToBridgehead((Node[]) newNodes);            
        }
        
        return newNodes;
    }

    /**
     * Scans only the given array, not descendants; each h1..h6 is renamed in place.
     */
    private static void headingToBridgehead(Node[] list)
    {
        for (Node n : list)
        {            
            if (n.getType() == Node.Type.ELEMENT)
            {
                Element elem = (Element) n;
                Name name = elem.getName();

                if (name == H1_ELEM ||
                    name == H2_ELEM ||
                    name == H3_ELEM ||
                    name == H4_ELEM ||
                    name == H5_ELEM ||
                    name == H6_ELEM)
                    headingToBridgehead(elem);
            }
        }
    }

    /**
     * Expects an h1..h6 element: the digit after the h gives the class suffix, so h3 becomes p
     * class="role-bridgehead3".
     */
    private static Element headingToBridgehead(Element elem)
    {
        String headingName = elem.getLocalName();
        
        elem.setName(P_ELEM);
        // hN becomes p class="role-bridgeheadN".
        elem.putAttribute(CLASS_ATTR, "role-bridgehead" +
                          headingName.substring(1));
        
        return elem;
    }
    
    // --------------------------------------------------------------------
    // mathml, svg
    // --------------------------------------------------------------------

    private Object processObject(Element elem)
    {
        Object newNodes = null;

        // An object without data containing MathML or SVG is saved to a
        // file, then replaced by an object (MathML) or an img (SVG)
        // referencing this file.
        
        String type = elem.getTokenAttribute(TYPE_ATTR, null);
        // isSVG is assigned inside the condition and evaluated only when the type is not MathML,
        // so it is true exactly for image/svg+xml; an object with a data attribute or another type
        // falls through to discardInline.
        boolean isSVG = false;
        if (!elem.hasAttribute(DATA_ATTR) &&
            ("application/mathml+xml".equals(type) ||
             (isSVG = "image/svg+xml".equals(type))))
        {
            processAttributes(elem);
        
            // The object's text content, trimmed, is what gets saved; missing or empty content, or
            // a failed save, also ends in discardInline, which keeps only the id as an anchor.
            String content = elem.getText();
            if (content != null)
            {
                content = content.trim();
                if (content.length() > 0)
                {
                    Element substitute =
                        saveEmbed(isSVG, isSVG ? "svg" : "math",
                                  isSVG ? ".svg" : ".mml", content);
                    if (substitute != null)
                        newNodes = new Node[] {substitute};
                }
            }
        }

        if (newNodes == null)
            newNodes = discardInline(elem);

        return newNodes;
    }

    /**
     * Writes data, a String of markup or an array of image bytes, to a new file and returns an
     * element referencing it: an img with alt "???" when isImg, otherwise a MathML object; on
     * failure it reports the error and returns null. kind names the content in messages, prefixes
     * temporary files and selects namespace declarations; ext is the suffix including its dot.
     */
    private Element saveEmbed(boolean isImg, String kind, String ext, 
                              Object data)
    {
        this.console.showMessage(Msg.msg("savingEmbed", kind),
                Console.MessageType.VERBOSE);

        Element altProduct = null;
        
        File file = null;
        String value = null;
        
        try {
            if (this.resourceDir != null)
            {
                // RESOURCE_DIR/__EMBED_N.EXT
                
                if (!this.resourceDir.isDirectory())
                    FileUtil.checkedMkdirs(this.resourceDir);
                
                // The counter is bumped before writing, so a failed save leaves a gap: after a
                // failure on __EMBED_1 the next file is __EMBED_2. Existing files of the same name
                // are not checked for.
                ++this.embedCounter;
                file = new File(
                    this.resourceDir, "__EMBED_" +
                    Integer.toString(this.embedCounter) + ext);

                URL url = FileUtil.fileToURL(file);
                // With an output file the returned value is a path relative to it, otherwise the
                // file's absolute URL.
                if (this.outURL != null)
                    value = URLUtil.getRawRelativePath(url, this.outURL);
                else
                    value= url.toExternalForm();
            }
            else
            {
                // Without a resource directory the file is temporary, removed when the JVM exits,
                // and referenced by absolute URL.
                file = File.createTempFile(kind, ext);
                file.deleteOnExit();
                value = FileUtil.fileToURL(file).toExternalForm();
            }

            // Markup gets the namespace declarations its root may lack and an XML declaration
            // naming UTF-8, matching the encoding it is saved in.
            if (data instanceof String)
            {
                StringBuilder str = new StringBuilder(((String) data));
                if ("svg".equals(kind))
                {
                    declareNamespaces(str, "<svg", 
                                      "xmlns:xlink",
                                      "http://www.w3.org/1999/xlink",
                                      "xmlns",
                                      "http://www.w3.org/2000/svg");
                }
                else if ("math".equals(kind))
                {
                    declareNamespaces(str, "<math",
                                      "xmlns",
                                      "http://www.w3.org/1998/Math/MathML");
                }
                
                str.insert(0, "<?xml version='1.0' encoding='UTF-8'?>\n");

                FileUtil.saveString(str.toString(), file, "UTF-8");
            }
            else
            {
                FileUtil.saveBytes((byte[]) data, file);
            }
        }
        catch (Exception e)
        {            
            this.console.showMessage(
                Msg.msg("cannotSaveEmbed", kind,
                        (file == null ? "???" : file),
                        ThrowableUtil.reason(e)),
                Console.MessageType.ERROR);

            // Remove the partially written file, if any.
            if (file != null)
            {
                if (file.isFile())
                    file.delete();

                file = null;
            }
        }
        
        if (file != null)
        {
            if (isImg)
            {
                Element img = new Element(IMG_ELEM);
                img.putAttribute(ALT_ATTR, "???");
                img.putAttribute(SRC_ATTR, value);

                altProduct = img;
            }
            else
            {
                Element obj = new Element(OBJECT_ELEM);
                obj.putAttribute(TYPE_ATTR, "application/mathml+xml");
                obj.putAttribute(DATA_ATTR, value);
                
                altProduct = obj;
            }
        }
        
        return altProduct;
    }

    /**
     * pairs holds attribute name and URI alternately. Only the first occurrence of target is
     * examined, with the text up to the next >; each pair not found there as name='uri' or
     * name="uri" is inserted right after target. All insertions use the same index, so they end up
     * in reverse order: for svg the xmlns declaration lands before the xmlns:xlink one.
     */
    private static void declareNamespaces(StringBuilder str, String target,
                                          String...pairs)
    {
        int indexOfTarget = str.indexOf(target);
        if (indexOfTarget >= 0)
        {
            int indexAfterTarget = indexOfTarget + target.length();
            int indexOfGT = str.indexOf(">", indexAfterTarget);
            
            // indexOf gives -1 when no > follows, so a target without a closing > is left alone;
            // attrs is null when > directly follows, as in "<math>", and then each pair is added.
            if (indexOfGT >= indexAfterTarget)
            {
                String attrs = (indexOfGT > indexAfterTarget ?
                               str.substring(indexAfterTarget,
                                             indexOfGT) : null);

                for (int i=0; i<pairs.length; i += 2)
                {
                    String printedAttr = pairs[i];
                    String uri = pairs[i+1];

                    boolean addIt = false;
                    if (attrs == null)
                        addIt = true;
                    else
                    {
                        String regexAttr = Pattern.quote(printedAttr) +
                            "\\s*=\\s*['\"]" + Pattern.quote(uri) +
                            "['\"]";
                        
                        if (!Pattern.compile(regexAttr).matcher(attrs).find())
                            addIt = true;
                    }

                    if (addIt)
                    {
                        str.insert(indexAfterTarget, " " +
                                   printedAttr + "='" + uri + "'");
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------------
    // a
    // --------------------------------------------------------------------
    
    private Object processA(Element elem, boolean inline)
    {
        // <a name="..."> becomes <a id="...">
        
        String name = elem.getAttribute(NAME_ATTR);
        // name is always removed and becomes the id only when none is present: <a name="n" id="i">
        // keeps id i and loses n.
        if (name != null)
        {
            elem.removeAttribute(NAME_ATTR);
            if (!elem.hasAttribute(ID_ATTR))
                elem.putAttribute(ID_ATTR, name);
        }

        Object newNodes;
        // In inline context, or when no child is block-like, the a is kept as inline content; in
        // flow context an a wrapping blocks is dissolved and its id passed on by unwrapFlow.
        if (inline || hasInlineContent(elem))
            newNodes = processInlineOrBlock(elem, false, false);
        else
        {
            // An a containing blocks is unwrapped.
            newNodes = processFlow(elem, true, false);
        }
        
        return newNodes;
    }
    
    /**
     * True unless some direct child is a known element of a block-like type; text, unknown
     * elements, inline types and INHERIT do not count, and an element with no children has inline
     * content.
     */
    private static boolean hasInlineContent(Element elem)
    {
        boolean hasBlock = false;
        Node next;
        
        for (Node child=elem.getFirstChild(); child!=null; child=next)
        {
            next = child.getNextSibling();
            
            if (child.getType() == Node.Type.ELEMENT)
            {
                Element childElem = (Element) child;

                KnownElement ke = KNOWN_ELEMENTS.get(childElem.getName());
                if (ke != null)
                {
                    switch (ke.type)
                    {
                    case BLOCK:
                    case FLOW:
                    case HEADER_GROUP:
                    case LIST:
                    case DEFINITION_LIST:
                    case FIGURE:
                    case TABLE:
                        hasBlock = true;
                        break;
                    }                    
                }
            }
        }

        return !hasBlock;
    }

    // --------------------------------------------------------------------
    // <picture>
    // --------------------------------------------------------------------
    
    private Object unwrapPicture(Element elem)
    {
        processAttributes(elem);
        
        // The picture is replaced by its img child, if any. Its id goes
        // to the img or to a dummy anchor.
        
        String pictureID = elem.getAttribute(ID_ATTR);
        // Only the first direct img child is kept; source and other children go with the picture.
        // Example: <picture id="p"><source/><img src="a.png"/></picture> yields that img with id
        // p; if the img has its own id, a dummy anchor with id p is placed before it.
        Element img = findChildByName(elem, IMG_ELEM);
        
        if (img != null &&
            pictureID != null &&
            !img.hasAttribute(ID_ATTR))
        {
            img.putAttribute(ID_ATTR, pictureID);
            pictureID = null;
        }
        
        Object newNodes = null;
        
        // With neither an id nor an img the result is null and the picture is removed.
        if (pictureID != null ||
            img != null)
        {
            newNodes = Node.EMPTY_LIST;
            
            if (pictureID != null)
            {
                Element anchor = newAnchor(pictureID);
                newNodes = ArrayUtil.append((Node[]) newNodes, anchor);
            }
            
            if (img != null)
            {
                processImg(img);
                elem.removeChild(img);
                newNodes = ArrayUtil.append((Node[]) newNodes, img);
            }
        }
        
        return newNodes;
    }
    
    /**
     * Returns the first direct child element whose Name is the given instance, or null.
     */
    static Element findChildByName(Element elem, Name name)
    {
        Element result = null;
        
        Node child = elem.getFirstChild();
        while (child != null)
        {
            if (child.getType() == Node.Type.ELEMENT)
            {
                Element childElem = (Element) child;
                if (childElem.getName() == name)
                {
                    result = childElem;
                    break;
                }
            }
            
            child = child.getNextElement();
        }
        
        return result;
    }
    
    // --------------------------------------------------------------------
    // <img>
    // --------------------------------------------------------------------

    private Object processImg(Element elem)
    {
        // The img is emptied and its attributes normalized before src is examined; the element
        // itself is returned, so it stays in place even when saving or downloading fails.
        emptyInline(elem);
        
        // embedded or external image ?

        String value = elem.getAttribute(SRC_ATTR);
        if (value != null)
        {
            // The trimmed value only drives the choice; src is rewritten only when an image is
            // saved or downloaded.
            value = value.trim();

            if (value.startsWith("data:image/"))
                extractImg(elem, value);
            else
                downloadImg(elem, value);
        }

        return elem;
    }
    
    /**
     * 11 is the length of "data:image/" and 8 that of ";base64,". Example: for
     * "data:image/png;base64,..." seppos is 14, the format is "png" and the text from index 22 on
     * is decoded. A URI without ";base64," after a nonempty type, or one that does not decode,
     * keeps its src.
     */
    private void extractImg(Element elem, String value)
    {
        int seppos = value.indexOf(";base64,", 11);
            
        if (seppos > 11)
        {
            String b64 = value.substring(seppos + 8);
            byte[] bytes = Base64.decode(b64);

            if (bytes == null)
            {
                // Only the first 40 characters of the URI appear in the warning.
                this.console.showMessage(
                    Msg.msg("cannotDecodeBase64",
                            value.substring(0, Math.min(40,
                                                        value.length())),
                            "img/@src"),
                    Console.MessageType.WARNING);
            }
            else
            {
                // Example: "svg+xml" becomes "svg"; "png;charset=x" fails the pattern (a letter
                // then 1 to 5 letters, digits or underscores), so the format is taken from the
                // decoded bytes, falling back to "img".
                String fmt = value.substring(11, seppos).toLowerCase();

                // Strip a suffix such as "+xml".
                
                int plusPos = fmt.lastIndexOf('+');
                if (plusPos > 0)
                    fmt = fmt.substring(0, plusPos);

                if (!fmt.matches("[a-z][a-z0-9_]{1,5}"))
                {
                    // Not usable as a file extension: detect the format
                    // from the image data.

                    String[] fmts = ImageToolkitUtil.detectImageFormat(bytes);                    
                    if (fmts != null && fmts.length > 0)
                        fmt = fmts[0];
                    else
                        fmt = "img";
                }

                Element altProduct = saveEmbed(true, "img", "." + fmt, bytes);
                // When saving fails, src keeps the data URI.
                if (altProduct != null)
                {
                    elem.putAttribute(SRC_ATTR,
                                      altProduct.getAttribute(SRC_ATTR));
                }
            }
        }
    }

    /**
     * Resolves src to a URL and, when the image is fetched, points src at the local copy;
     * unparsable values and images not fetched keep their src. A successful download is cached by
     * URL, so a second img with the same src reuses the first file; a failed one is not cached and
     * is retried for the next img.
     */
    private void downloadImg(Element elem, String value)
    {
        URL url = null;
        
        try {
            url = URLUtil.createURL(value);
        }
        catch (MalformedURLException mue)
        {
            url = null;
        }
        
        if (url == null)
            return;

        String downloadedValue = downloadedImages.get(url);

        if (downloadedValue == null)
        {
            // Without the download option an image is still fetched when
            // URLUtil.getRawRelativePath gives a path relative to docURL that URLUtil.newURL
            // rejects; a null relative path, or one that parses as a URL, leaves the image alone.
            boolean downloadIt = this.downloadImages;

            if (!downloadIt &&
                this.docURL != null)
            {
                String relURI = URLUtil.getRawRelativePath(url, this.docURL);
                if (relURI != null)
                {
                    URL relURL = null;
                    try {
                        relURL = URLUtil.newURL(relURI);
                    }
                    catch (MalformedURLException mue)
                    {
                        relURL = null;
                    }

                    // Download when the relative URI cannot be turned
                    // into a URL.
                    if (relURL == null)
                        downloadIt = true;
                }                
            }
            
            if (downloadIt)
            {
                downloadedValue = downloadImg(url);
                if (downloadedValue != null)
                    downloadedImages.put(url, downloadedValue);
            }
        }
        
        if (downloadedValue != null)
            elem.putAttribute(SRC_ATTR, downloadedValue);
    }

    /**
     * Copies the image into a file named after the URL's base name and returns the src value for
     * it, or null after reporting an error. The name is split at its last dot when that dot is
     * neither first nor last, and the body is padded with underscores to three characters: "a.png"
     * becomes "a__.png", "photo" becomes "photo.img", and a URL without a base name gives
     * "__IMG_N.img", N being the number of images downloaded so far.
     */
    private String downloadImg(URL url)
    {
        this.console.showMessage(Msg.msg("downloadingImg", 
                               URLUtil.toLabel(url)),
                Console.MessageType.VERBOSE);

        File file = null;
        String value = null;
        
        String fileName = URLUtil.getBaseName(url);
        String fileBody;
        String fileSuffix;
        
        if (fileName == null ||
            (fileName=fileName.trim()).length() == 0)
        {
            fileBody = "__IMG_" + Integer.toString(downloadedImages.size());
            fileSuffix = ".img";
        }
        else
        {
            // Split into body and suffix.
            
            int dot = fileName.lastIndexOf('.');
            if (dot > 0 && dot < fileName.length() - 1)
            {
                fileBody = fileName.substring(0, dot);
                fileSuffix = fileName.substring(dot);
            }
            else
            {
                fileBody = fileName;
                fileSuffix = ".img";
            }
            
            // File.createTempFile requires a prefix of at least 3 chars.
            while (fileBody.length() < 3)
                fileBody += "_";
        }

        
        fileName = fileBody + fileSuffix;
        
        try {
            if (this.resourceDir != null)
            {
                // RESOURCE_DIR/FILE_NAME
                
                if (!this.resourceDir.isDirectory())
                    FileUtil.checkedMkdirs(this.resourceDir);
                
                // Name clashes are checked only against src values in downloadedImages, not
                // against files on disk: if logo.png was already written for another URL in this
                // run, the next candidate is logo_1.png, then logo_2.png and so on.
                int nameCounter = 0;
                do
                {
                    file = new File(this.resourceDir, fileName);

                    URL url2 = FileUtil.fileToURL(file);
                    if (this.outURL != null)
                    {
                        value = URLUtil.getRawRelativePath(url2, this.outURL);
                    }
                    else
                    {
                        value= url2.toExternalForm();
                    }

                    // Another image of this run already uses this name.
                    fileName = fileBody + "_" +
                        Integer.toString(++nameCounter) + fileSuffix;
                }
                while (downloadedImages.containsValue(value));
            } 
            else
            {
                // createTempFile needs the padded body as prefix; the temporary copy is removed
                // when the JVM exits.
                file = File.createTempFile(fileBody, fileSuffix);
                file.deleteOnExit();
                value = FileUtil.fileToURL(file).toExternalForm();
            }

            FileUtil.copyFile(url, file);
        }
        catch (Exception e)
        {            
            this.console.showMessage(
                Msg.msg("cannotDownloadImg", URLUtil.toLabel(url),
                        (file == null ? "???" : file),
                        ThrowableUtil.reason(e)),
                Console.MessageType.ERROR);

            // Remove the partially written file, if any.
            if (file != null)
            {
                if (file.isFile())
                    file.delete();

                file = null;
            }

            value = null;
        }

        return value;
    }

    // --------------------------------------------------------------------
    // hgroup
    // --------------------------------------------------------------------

    private Object unwrapHeaderGroup(Element elem)
    {
        // The hgroup is replaced by its h1..h6 children. Its id and lang
        // attributes are passed on to them.
        
        processAttributes(elem);
        
        // Returns the processed headings in document order, or null when there is none, in which
        // case the hgroup and its id are removed. Non-heading children are dropped with the
        // hgroup.
        String id = elem.getAttribute(ID_ATTR);
            
        String lang = elem.getAttribute(LANG_ATTR);
        Element heading = null;
        Node[] list = null;
        
        Node next;
        for (Node child=elem.getFirstChild(); child!=null; child=next)
        {
            next = child.getNextElement();

            if (child.getType() == Node.Type.ELEMENT)
            {
                Element childElem = (Element) child;
                Name name = childElem.getName();
                if (name == H1_ELEM ||
                    name == H2_ELEM ||
                    name == H3_ELEM ||
                    name == H4_ELEM ||
                    name == H5_ELEM ||
                    name == H6_ELEM)
                {
                    elem.removeChild(childElem);
                    // processInlineOrBlock keeps and returns the heading itself here, so its
                    // result is not needed.
                    processInlineOrBlock(childElem, true, false);

                    // The id goes to the first heading only, as its id or, when it already has
                    // one, as a leading dummy anchor; lang goes to each heading lacking one.
                    if (id != null)
                    {
                        if (!childElem.hasAttribute(ID_ATTR))
                            childElem.putAttribute(ID_ATTR, id);
                        else
                        {
                            childElem.insertChild(childElem.getFirstChild(), 
                                                  newAnchor(id));
                        }
                            
                        id = null;
                    }
                    
                    if (lang != null &&
                        !childElem.hasAttribute(LANG_ATTR))
                        childElem.putAttribute(LANG_ATTR, lang);
                    
                    if (list == null)
                        list = new Node[] {childElem};
                    else
                        list = ArrayUtil.append(list, childElem);
                }                                    
            }
        }
            
        // Example: [h3, h2, h2] keeps the first h2, since only a strictly lower rank replaces the
        // best, and turns h3 and the second h2 into role-bridgehead3 and role-bridgehead2
        // paragraphs. A single heading is kept as is.
        if (list != null &&
            list.length > 1)
        {
            // Keep the highest ranking heading and turn all the others
            // into bridgeheads.
            
            Element best = null;
            int bestRank = Integer.MAX_VALUE;
                
            for (Node n : list)
            {
                heading = (Element) n;
                int rank = headingRank(heading);
                if (rank >= 1 && rank <= 6)
                {
                    if (rank < bestRank)
                    {
                        best = heading;
                        bestRank = rank;
                    }
                }
            }
                
            for (Node n : list)
            {
                heading = (Element) n;
                if (heading != best)
                    headingToBridgehead(heading);
            }
        }
        
        return list;
    }

    /**
     * Parses the digits after the first letter, e.g. 2 for h2; -1 when they do not parse, which
     * the caller skips.
     */
    private static int headingRank(Element elem)
    {
        int rank = -1;
        
        try {
            rank = Integer.parseInt(elem.getLocalName().substring(1));
        }
        catch (NumberFormatException nfe)
        {
            // NOP
        }
        
        return rank;
    }
    
    // --------------------------------------------------------------------
    // lists
    // --------------------------------------------------------------------

    private Object processList(Element list)
    {
        // li children are processed as kept flow and other element children are removed;
        // mutateElement turns menu and dir into ul only after the items are done.
        processAttributes(list);
        
        Node next;
        for (Node child=list.getFirstChild(); child!=null; child=next)
        {
            next = child.getNextElement();
            if (child.getType() == Node.Type.ELEMENT)
            {
                Element item = (Element) child;
                if (item.getName() == LI_ELEM)
                    processFlow(item, false, false);
                else
                    list.removeChild(item);
            }
            else
                list.removeChild(child);
        }
        
        if (list.getFirstChild() == null)
        {
            // Prevent invalid element list here.
            
            Element li = new Element(LI_ELEM);
            li.appendChild(new Text(""));                    
            list.appendChild(li);            
        }

        list = mutateElement(list);

        return list;
    }
    
    /**
     * The first pass dissolves div children as unwrapped flow, splicing their content into the dl,
     * so grouped dt and dd become direct items. The second pass keeps dt, trimmed as a block, and
     * dd, as kept flow, and removes other elements, including paragraphs made from loose text in
     * those divs.
     */
    private Object processDefinitionList(Element list)
    {
        processAttributes(list);
        
        Node next;
         
        // Unwrap div children grouping dt and dd.
        for (Node child=list.getFirstChild(); child!=null; child=next)
        {
            next = child.getNextElement();
            
            if (child.getType() == Node.Type.ELEMENT)
            {
                Element asDiv = (Element) child;
                
                if (asDiv.getName() == DIV_ELEM)
                {
                    // The nodes spliced in for a div are not revisited by this pass because next
                    // was read beforehand.
                    Object result = (processFlow(asDiv, true, false));
                    handleProcessed(list, asDiv, result);
                }
            }
        }
        
        for (Node child=list.getFirstChild(); child!=null; child=next)
        {
            next = child.getNextElement();
            
            if (child.getType() == Node.Type.ELEMENT)
            {
                Element item = (Element) child;
                Name itemName = item.getName();
                
                if (itemName == DT_ELEM)
                    processInlineOrBlock(item, true, false);
                else if (itemName == DD_ELEM)
                    processFlow(item, false, false);
                else
                    list.removeChild(item);
            }
            else
                list.removeChild(child);
        }

        // Make sure the list starts with a dt and ends with a dd.
        Element firstItem = list.getFirstChildElement();
        // Example: a dl holding only a dd gets an empty dt before it; an empty dl gets both an
        // empty dt and an empty dd.
        if (firstItem == null ||
            firstItem.getName() != DT_ELEM)
        {           
            Element dt = new Element(DT_ELEM);
            dt.appendChild(new Text(""));
            list.insertChild(firstItem, dt);
        }

        Element lastItem = list.getLastChildElement();
        if (lastItem == null ||
            lastItem.getName() != DD_ELEM)
        {
            Element dd = new Element(DD_ELEM);
            dd.appendChild(new Text(""));
            list.appendChild(dd);
        }
         
        return list;
    }

    // --------------------------------------------------------------------
    // figure
    // --------------------------------------------------------------------
        
    private Object processFigure(Element fig)
    {
        // Only the first direct figcaption is lifted out before processing, so processFlow does
        // not leave it among the content; afterwards it is put back as first child and becomes p
        // class="role-figcaption" through the mutateElement call in processInlineOrBlock.
        Element caption = findChildByName(fig, FIGCAPTION_ELEM);
        if (caption != null)
            fig.removeChild(caption);

        processFlow(fig, false, false);

        if (caption != null)
        {
            processInlineOrBlock(caption, true, false);

            fig.insertChild(fig.getFirstChild(), caption);
        }

        // processFlow already renamed fig to div, so this call finds no rename for div and returns
        // it unchanged.
        fig = mutateElement(fig);
        
        return fig;
    }    

    // --------------------------------------------------------------------
    // table
    // --------------------------------------------------------------------
    
    private Object processTable(Element table)
    {
        // A table with exactly one row of exactly one cell is dissolved into the cell's content
        // instead; see processSingleCellTable.
        Object newNodes = processSingleCellTable(table);
        if (newNodes != null)
            return newNodes;
        
        // Resulting child order: caption, colgroups, thead, tfoot, then the bodies in source
        // order; caption and the first thead and tfoot are lifted out and put back at the front
        // below.
        Element caption = findChildByName(table, CAPTION_ELEM);
        if (caption != null)
            table.removeChild(caption);

        // Collect colgroups and cols; a col is turned into a colgroup.
        
        ArrayList<Element> colgroups = new ArrayList<Element>();
        
        Node next; 
        for (Node child=table.getFirstChild(); child!=null; child=next)
        {
            next = child.getNextElement();

            if (child.getType() == Node.Type.ELEMENT)
            {
                Element section = (Element) child;
                Name name = section.getName();

                if (name == COLGROUP_ELEM)
                {
                    table.removeChild(section);
                    colgroups.add(section);
                    processColgroup(section);
                }
                else if (name == COL_ELEM)
                {
                    // A bare col is processed as a col, so its span is normalized and content
                    // removed, and is then renamed colgroup; colgroups keep their source order.
                    table.removeChild(section);
                    colgroups.add(section);
                    processCol(section);

                    section.setName(COLGROUP_ELEM);
                }
            }
        }
        
        Element thead = null;
        Element tbody = null;
        Element tfoot = null;
        
        for (Node child=table.getFirstChild(); child!=null; child=next)
        {
            next = child.getNextElement();

            if (child.getType() == Node.Type.ELEMENT)
            {
                Element section = (Element) child;
                Name name = section.getName();
                
                // Example: tr, tr, tbody, tr gives tbody[tr, tr], tbody, tbody[tr]: a run of
                // direct rows goes into one new tbody taking the first row's place, and each
                // thead, tbody or tfoot ends the run.
                if (name == TR_ELEM)
                {
                    // Contiguous rows are grouped in a tbody.
                    if (tbody == null)
                    {
                        tbody = new Element(TBODY_ELEM);
                        table.replaceChild(section, tbody);
                    }
                    else
                        table.removeChild(section);

                    tbody.appendChild(section);
                    processTr(section);
                }
                else if (name == THEAD_ELEM)
                {
                    tbody = null;
                    processTbody(section);

                    // Only the first thead and tfoot are lifted out; later ones are renamed tbody
                    // and keep their place.
                    if (thead == null)
                    {
                        table.removeChild(section);
                        thead = section;
                    }
                    else
                       section.setName(TBODY_ELEM);
                }
                else if (name == TBODY_ELEM)
                {
                    tbody = null;
                    processTbody(section);
                }
                else if (name == TFOOT_ELEM)
                {
                    tbody = null;
                    processTbody(section);

                    if (tfoot == null)
                    {
                        table.removeChild(section);
                        tfoot = section;
                    }
                    else
                        section.setName(TBODY_ELEM);
                }
                else
                    table.removeChild(section);
            }
            else
                table.removeChild(child);
        }

        // Checked after thead and tfoot were lifted out, so a table holding only a thead still
        // gets a body of one row with one empty cell.
        if (table.getFirstChild() == null)
            table.appendChild(newTbody());

        // tfoot is inserted first and thead then before it, giving thead, tfoot, bodies.
        if (tfoot != null)
            table.insertChild(table.getFirstChild(), tfoot);
        
        if (thead != null)
            table.insertChild(table.getFirstChild(), thead);          

        // Colgroups go before the first child, now the thead if any, in collected order.
        Node child = table.getFirstChild();
        for (Element colgr : colgroups)
            table.insertChild(child, colgr);

        // The caption is processed as a block and becomes the very first child.
        if (caption != null)
        {
            processInlineOrBlock(caption, true, false);
            
            table.insertChild(table.getFirstChild(), caption);
        }

        newNodes = table;
        
        return newNodes;
    }

    /**
     * Accepts table>tr>td|th or table>tbody>tr>td|th where each level has exactly one child
     * element, so a caption, colgroup, thead or second row makes it return null. The cell's
     * children move into a new div whose id is the first id found from table inward, later ids
     * becoming dummy anchors before the content, and whose lang is the last one found, the
     * innermost. The div is then unwrapped as flow, so its id and lang pass to the resulting
     * paragraphs.
     */
    private Object processSingleCellTable(Element table)
    {
        Element tbody = table.getFirstChildElement();
        if (tbody == null ||
            tbody.getName() != TBODY_ELEM ||
            tbody != table.getLastChildElement())
            tbody = table;

        Element tr = tbody.getFirstChildElement();
        if (tr == null ||
            tr.getName() != TR_ELEM ||
            tr != tbody.getLastChildElement())
            return null;
        
        Element td = tr.getFirstChildElement();
        if (td == null ||
            !(td.getName() == TD_ELEM ||
              td.getName() == TH_ELEM) ||
            td != tr.getLastChildElement())
            return null;
        
        // A single-cell table is replaced by the contents of its cell.
        Element div = new Element(DIV_ELEM);

        // Example: <table id="t"><tr><td id="c">Hi</td></tr></table> gives a div with id t holding
        // a marked anchor with id c and "Hi"; unwrapping yields one p with id t containing both.
        for (Element ancestor : 
                 (tbody == table ?
                  new Element[] {table, tr, td} :
                  new Element[] {table, tbody, tr, td}))
        {
            String value = ancestor.getAttribute(ID_ATTR);
            if (value != null)
            {
                if (!div.hasAttribute(ID_ATTR))
                    div.putAttribute(ID_ATTR, value);
                else
                    div.appendChild(newAnchor(value));
            }
            
            value = ancestor.getAttribute(LANG_ATTR);
            if (value != null)
                div.putAttribute(LANG_ATTR, value);
        }
        
        Node[] children = td.getChildren();
        td.removeAllChildren();
        
        for (Node n : children)
            div.appendChild(n);
        
        return processFlow(div, true, false);
    }
        
    /**
     * Placeholder body of one row holding one cell with a zero-length text, so a table never ends
     * up without rows or cells.
     */
    private static Element newTbody()
    {
        Element empty = new Element(TBODY_ELEM);
        empty.appendChild(newTr());
        return empty;
    }

    private static Element newTr()
    {
        Element tr = new Element(TR_ELEM);
        tr.appendChild(newTd());
        return tr;
    }

    static Element newTd()
    {
        Element emptyCell = new Element(TD_ELEM);
        emptyCell.appendChild(new Text(""));
        return emptyCell;
    }
    
    /**
     * hasSpanAttr is read before checkSpanAttr, which may remove span, so a colgroup with span="1"
     * still loses its col children even though the attribute itself is dropped.
     */
    private void processColgroup(Element colgroup)
    {
        processAttributes(colgroup);

        // A colgroup having a span attribute may not contain cols.
        
        boolean hasSpanAttr = colgroup.hasAttribute(SPAN_ATTR);
        checkSpanAttr(colgroup);

        if (hasSpanAttr)
            colgroup.removeAllChildren();        
        else
        {
            Node next;
            for (Node child=colgroup.getFirstChild(); child!=null; child=next)
            {
                next = child.getNextElement();

                if (child.getType() == Node.Type.ELEMENT)
                {
                    Element col = (Element) child;

                    if (col.getName() == COL_ELEM)
                    {
                        processCol(col);
                    }
                    else
                    {
                        colgroup.removeChild(col);            
                    }
                }
                else
                {
                    colgroup.removeChild(child);            
                }
            }
        }
    }

    /**
     * Parses span with getIntAttribute (arguments 1, Integer.MAX_VALUE and 1), caps the result at
     * 1000, removes the attribute when the result is 1 or less and otherwise writes back the plain
     * decimal, so a parsed 5000 becomes "1000".
     */
    private static void checkSpanAttr(Element elem)
    {
        int span = elem.getIntAttribute(SPAN_ATTR, 1, Integer.MAX_VALUE, 1);
        if (span > 1000)
            span = 1000;
                                
        if (span <= 1)
            elem.removeAttribute(SPAN_ATTR);
        else
        {
            String value = Integer.toString(span);
            elem.putAttribute(SPAN_ATTR, value);
        }
    }
    
    /**
     * A col keeps only its normalized attributes and span; any content is removed.
     */
    private void processCol(Element col)
    {
        processAttributes(col);
        
        checkSpanAttr(col);        
        col.removeAllChildren();
    }
    
    /**
     * Also used for thead and tfoot: only tr children are kept and each is processed, and a
     * section left without rows gets one placeholder row.
     */
    private void processTbody(Element tbody)
    {
        processAttributes(tbody);
        
        Node next;
        for (Node child=tbody.getFirstChild(); child!=null; child=next)
        {
            next = child.getNextElement();

            if (child.getType() == Node.Type.ELEMENT)
            {
                Element tr = (Element) child;

                if (tr.getName() == TR_ELEM)
                {
                    processTr(tr);
                }
                else
                {
                    tbody.removeChild(tr);            
                }
            }
            else
            {
                tbody.removeChild(child);            
            }
        }

        if (tbody.getFirstChild() == null)
            tbody.appendChild(newTr());
    }

    /**
     * td and th are kept as flow containers, other elements go, and a row left empty gets one
     * empty td.
     */
    private void processTr(Element tr)
    {
        processAttributes(tr);

        Node next;
        for (Node child=tr.getFirstChild(); child!=null; child=next)
        {
            next = child.getNextElement();

            if (child.getType() == Node.Type.ELEMENT)
            {
                Element cell = (Element) child;
                Name cellName = cell.getName();

                if (cellName == TD_ELEM ||
                    cellName == TH_ELEM)
                    processFlow(cell, false, false);
                else                    
                    tr.removeChild(cell);            
            }
            else
            {
                tr.removeChild(child);            
            }
        }
        
        if (tr.getFirstChild() == null)
            tr.appendChild(newTd());
    }

    // --------------------------------------------------------------------
    // simplify anchors
    // --------------------------------------------------------------------
    
    private static void simplifyAnchors(Element elem)
    {
        // Recursively removes the marker class from each dummy anchor and folds at most one anchor
        // per element into that element's id: the element must have no id, and the anchor must
        // come first, possibly after whitespace-only text. Example: p holding a marked anchor with
        // id x then "Text" becomes p with id x holding "Text"; if the p already has an id, the
        // anchor stays, unmarked.
        String id = elem.getAttribute(ID_ATTR);

        Node next;
        Node prev = null;
            
        for (Node child=elem.getFirstChild(); child!=null; child=next)
        {
            next = child.getNextElement();

            if (child.getType() == Node.Type.ELEMENT)
            {
                Element asElem = (Element) child;
                String klass = asElem.getAttribute(STYLE_CLASS_ATTR);

                // Marked anchors are not descended into; each other element is processed
                // recursively.
                if (ANCHOR_CLASS.equals(klass))
                {
                    asElem.removeAttribute(STYLE_CLASS_ATTR);
                    
                    if (id == null &&
                        (prev == null ||
                         (prev.getType() == Node.Type.TEXT &&
                          ((Text) prev).isXMLSpace())))
                    {
                        // Leading dummy anchor -> parent's ID value.

                        id = asElem.getAttribute(ID_ATTR);
                        assert id != null;

                        elem.putAttribute(ID_ATTR, id);
                        elem.removeChild(asElem);
                    }
                }
                else 
                    simplifyAnchors(asElem);
            }

            // A removed anchor does not become prev, so the next child is judged against what
            // preceded it; since id is set by then, a second leading anchor is kept.
            if (child.getParent() != null)
                prev = child;
        }
    }    
}
