/*
 * Cleans an XHTML document just before it is saved, as an edit step run through edit. edit first
 * reads the allow-flow parameter into allowFlow and removes the prefix preferences of the style
 * and group namespaces. It then works on the tree in a fixed order: removeStylesComment on the
 * head, cleanUp over the whole document, noFlowContent on body unless flow content is allowed,
 * mergeBlocks on body when enabled, and finally a merge of contiguous text. The merging passes
 * rely on merge, which moves the children of one element into a neighbour with equal attributes.
 * The two constructor flags turn non-breaking space normalization and merging on or off.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.xed.NodeUtil;
import com.obdelio.xml.xpath.ExprContext;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

/**
 * An EditStep used to clean up an XHTML document before it is saved.
 */
public class BeforeSave extends EditStep
{
    /**
     * Inline elements whose adjacent siblings of the same name may be fused by mergeInlines.
     */
    private static final String MERGEABLE_INLINE_LOCAL_NAMES[] = {
        "abbr",
        "acronym",
        "b",
        "bdo",
        "big",
        "cite",
        "code",
        "dfn",
        "em",
        "font",
        "i",
        "kbd",
        "q",
        "s",
        "samp",
        "small",
        "span",
        "strike",
        "strong",
        "sub",
        "sup",
        "tt",
        "u",
        "var",
    };

    /**
     * Keyed by identity, to match the == comparisons of Name values used throughout this class. It
     * is filled once in the static block and only read afterwards.
     */
    private static final IdentityHashMap<Name, Name> MERGEABLE_INLINE_NAMES =
        new IdentityHashMap<Name, Name>();
    static {
        for (String localName : MERGEABLE_INLINE_LOCAL_NAMES) {
            Name name = Name.get(Namespace.XHTML, localName);
            MERGEABLE_INLINE_NAMES.put(name, name);
        }
    }

    private static boolean isMergeableInline(Name name)
    {
        synchronized (MERGEABLE_INLINE_NAMES) {
            return MERGEABLE_INLINE_NAMES.containsKey(name);
        }
    }

    protected final boolean normalizeNonBreakingSpaces;
    protected final boolean mergeBlocks;

    // Set by edit().
    protected boolean allowFlow;

    /**
     * Constructs a BeforeSave which normalizes non-breaking spaces and
     * merges blocks.
     */
    public BeforeSave()
    {
        this(true, true);
    }

    /**
     * Constructs a BeforeSave.
     *
     * @param normalizeNonBreakingSpaces true to replace leading and trailing
     * non-breaking spaces of text nodes by a single space.
     * @param mergeBlocks true to merge contiguous blockquote elements and
     * contiguous identical inline elements (b, em, span, etc.).
     */
    public BeforeSave(boolean normalizeNonBreakingSpaces, boolean mergeBlocks)
    {
        super();

        this.normalizeNonBreakingSpaces = normalizeNonBreakingSpaces;
        this.mergeBlocks = mergeBlocks;
    }

    /**
     * Executes this step.
     *
     * @param doc the edited document.
     * @param exprCtx expression context.
     *        PARAM before-save.allow-flow
     *              [{@link #getBooleanParam(ExprContext, String, boolean) boolean}]
     *              true to allow block-level content where none is allowed
     *              by the XHTML specification.
     *              Default=false.
     *
     * @param console ignored.
     */
    @Override
    public void edit(Document doc, ExprContext exprCtx, Console console)
    {
        // Defaults to false, so when the parameter is absent the body content is forced into the
        // no-flow form.
        allowFlow = getBooleanParam(
            exprCtx, "before-save.allow-flow", false);

        // Remove the prefix preferences of the style and group namespaces.
        PrefixPreferences prefixPrefs = (PrefixPreferences)
            doc.getProperty(
                com.obdelio.xml.doc.Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
        if (prefixPrefs != null) {
            prefixPrefs.remove(STYLE_NAMESPACE);
            prefixPrefs.remove(GROUP_NAMESPACE);
        }

        // The root is expected to be html, and removeStylesComment treats its first child element
        // as head.
        Element e = doc.getRootElement(); // html elem
        // Drop the head comment starting with "styles".
        removeStylesComment(e);

        // Scratch list reused by every recursive cleanUp call to collect attribute names.
        ArrayList<Name> tempNames = new ArrayList<Name>();
        cleanUp(e, normalizeNonBreakingSpaces, tempNames);

        // html/body
        Element body = e.getChildElement(1);

        if (!allowFlow && body != null) {
            noFlowContent(body);
        }

        // Merging runs after wrapping, so the wrapper paragraphs created by noFlowContent are
        // themselves scanned by mergeInlines.
        if (mergeBlocks && body != null) {
            mergeBlocks(body);
        }

        // Runs last, so text nodes left side by side by wrapping, removal and merging are joined.
        NodeUtil.mergeContiguousText(body, true);
    }

    private static void removeStylesComment(Element html)
    {
        // Only the first comment in head whose text starts with "styles" is removed; any other
        // comment stays.
        Element head = html.getFirstChildElement();

        if (head != null) {
            Node next;
            for (Node n = head.getFirstChild(); n != null; n = next) {
                next = n.getNextSibling();

                if (n.getType() == Node.Type.COMMENT) {
                    Comment c = (Comment) n;
                    String s = c.getText();
                    if (s.startsWith("styles")) {
                        head.removeChild(c);
                        break;
                    }
                }
            }
        }
    }

    private static void cleanUp(
        Element parent, boolean normalizeNonBreakingSpaces,
        List<Name> tempNames)
    {
        // Remove style, group and "temporary" prefix attributes.
        tempNames.clear();

        // Names are collected first and removed afterwards, so the attribute iterator is not used
        // while attributes change. Sharing the list across recursion works because this removal
        // loop finishes before any child is visited, and each call clears the list.
        for (Iterator it = parent.getAttributes(false); it.hasNext()/**/;) {
            Attribute attr = (Attribute) it.next();

            Namespace ns = attr.name.namespace;
            if (ns == STYLE_NAMESPACE ||
                ns == GROUP_NAMESPACE ||
                ns.uri.startsWith("urn:x-prefix:")) {

                tempNames.add(attr.name);
            }
        }

        for (Name name : tempNames) {
            parent.removeAttribute(name);
        }

        // Clean up children.
        Node next;
        for (Node child = parent.getFirstChild();
             child != null; child = next) {

            // next is captured before the child may be removed, so a removal does not end the
            // loop.
            next = child.getNextSibling();

            switch (child.getType()) {
                case TEXT:
                {
                    if (!normalizeNonBreakingSpaces) {
                        break;
                    }

                    // Replace leading/trailing non-breaking spaces by a
                    // single space.

                    char[] chars = ((Text) child).getTextChars();
                    // Leading and trailing runs of U+00A0 each become one ordinary space. Two
                    // non-breaking spaces, "abc", then one non-breaking space (len 6) give start
                    // 2, end 4 and the text " abc ". A text made only of non-breaking spaces
                    // becomes " ". An empty text, or one with none at either end, is left
                    // untouched.
                    final int len = chars.length;

                    int start, end;

                    // From the start.
                    for (start = 0; start <= (len - 1); ++start) {
                        if (chars[start] != '\u00A0') {
                            break;
                        }
                    }
                    // From the end.
                    for (end = len - 1; end > start; --end) {
                        if (chars[end] != '\u00A0') {
                            break;
                        }
                    }
                    // Did we remove anything?
                    if (start == 0 && end == (len - 1)) {
                        break;
                    }

                    final StringBuilder s = new StringBuilder();
                    s.append(chars, start, end - start + 1);
                    if (end != (len - 1)) {
                        s.append(' ');
                    }
                    if (start != 0) {
                        s.insert(0, ' ');
                    }
                    ((Text) child).setText(s.toString());
                }
                break;

                case ELEMENT:
                {
                    Element elem = (Element) child;
                    Name name = elem.getName();

                    // Must not happen normally.
                    if (name.namespace.uri.startsWith(
                         "urn:x-prefix:")) {
                        // The whole subtree is dropped, so nothing below it is cleaned.
                        parent.removeChild(elem);
                        break;
                    }

                    if (name == IMG_ELEM) {
                        if (!elem.hasAttribute(ALT_ATTR)) { // No alt text
                            // An img without alt gets the placeholder "???"; an alt that is
                            // already present is kept as it is.
                            elem.putAttribute(ALT_ATTR, "???");
                        }
                    }

                    cleanUp(elem, normalizeNonBreakingSpaces,
                            tempNames);
                }
                break;

                default:
                    // NOP
                    break;
            }
        }
    }

    private static void noFlowContent(Element parent)
    {
        // Only elements accepted by HTMLElements.isFlow have their inline runs wrapped. An element
        // still empty after wrapping gets a single wrapper paragraph holding an empty text.
        if (HTMLElements.isFlow(parent.getName())) {
           // Wrap the inline children of parent inside a
           // <p class="role-inline-wrapper">.

           wrapInlines(parent);

           if (parent.getFirstChild() == null) {
               Element p = insertWrapper(parent, null);
               p.appendChild(new Text(""));
           }
        }

        // Recursion skips p elements, including the wrappers just inserted, so their inline
        // content is never wrapped again.
        for (Node n = parent.getFirstChild();
             n != null; n = n.getNextSibling()) {

            if (n.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) n;

                if (elem.getName() != P_ELEM) {
                    noFlowContent(elem);
                }
            }
        }
    }

    /**
     * Moves each maximal run of text and inline elements into a new p element with class
     * role-inline-wrapper, placed where the run began; a non-inline element ends the run. Comments
     * and other node kinds neither join nor end a run and stay where they are. Example: text a,
     * div, text b becomes a wrapper holding a, then the div, then a wrapper holding b.
     */
    private static void wrapInlines(Element parent)
    {
        Element p = null;

        Node next;
        for (Node n = parent.getFirstChild(); n != null; n = next) {
            next = n.getNextSibling();

            switch (n.getType()) {
                case TEXT:
                    if (p == null) {
                        p = insertWrapper(parent, n);
                    }
                    parent.removeChild(n);
                    p.appendChild(n);
                    break;

                case ELEMENT:
                {
                    Element elem = (Element) n;
                    Name name = elem.getName();

                    if (HTMLElements.isInline(name)) {
                        if (p == null) {
                            p = insertWrapper(parent, n);
                        }
                        parent.removeChild(n);
                        p.appendChild(n);

                    } else {
                        p = null;
                    }
                }
                break;

                default:
                    // NOP
                    break;
            }
        }
    }

    /**
     * Creates the wrapper and inserts it into parent before next, the node that starts the run.
     */
    private static Element insertWrapper(Element parent, Node next)
    {
        Element p = new Element(P_ELEM);
        p.putAttribute(CLASS_ATTR, "role-inline-wrapper");
        parent.insertChild(next, p);
        return p;
    }

    /**
     * Works in two passes over the children. First, each blockquote is merged into a directly
     * preceding blockquote with identical attributes; any other node in between, whitespace text
     * included, breaks the chain. Then p, li and h1 to h6 go to mergeInlines, while every other
     * element, merged blockquotes included, is handled recursively. Inside p, li and headings only
     * inline merging happens, so blockquotes nested there are never merged.
     */
    private static void mergeBlocks(Element elem)
    {
        // Merge contiguous blockquote's.
        Element prev = null;

        Node next;
        for (Node n = elem.getFirstChild(); n != null; n = next) {
            next = n.getNextSibling();

            if (n.getType() == Node.Type.ELEMENT) {
                Element child = (Element) n;
                Name name = child.getName();

                if (name == BLOCKQUOTE_ELEM) {
                    if (prev != null) {
                        if (merge(child, prev)) {
                            elem.removeChild(child);
                        } else {
                            // When attributes differ, this blockquote becomes the merge target for
                            // the ones that follow it.
                            prev = child;
                        }
                    } else {
                        prev = child;
                    }

                } else {
                    prev = null;
                }

            } else {
                prev = null;
            }
        }

        // Merge streams of inlines inside paragraphs, list items and
        // headings; recurse into other elements.
        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() == Node.Type.ELEMENT) {
                Element child = (Element) n;
                Name name = child.getName();

                if (name == P_ELEM || name == LI_ELEM ||
                    name == H1_ELEM || name == H2_ELEM || name == H3_ELEM ||
                    name == H4_ELEM || name == H5_ELEM || name == H6_ELEM) {

                    mergeInlines(child);

                } else {
                    mergeBlocks(child);
                }
            }
        }
    }

    /**
     * Fuses adjacent siblings that share a mergeable inline name and equal attributes; a different
     * name, a non-mergeable element or any non-element node breaks adjacency. The second pass
     * recurses into every remaining child element, so contents brought together by a merge can
     * merge in turn. For example, b holding i(x) followed by b holding i(y) becomes one b holding
     * i(x) i(y), and then i(xy).
     */
    private static void mergeInlines(Element elem)
    {
        // Merge contiguous b, em, span, etc. elems.
        Element prev = null;

        Node next;
        for (Node n = elem.getFirstChild(); n != null; n = next) {
            next = n.getNextSibling();

            if (n.getType() == Node.Type.ELEMENT) {
                Element child = (Element) n;
                final Name name = child.getName();

                if (isMergeableInline(name)) {
                    if (prev != null && prev.getName() == name) {
                        if (merge(child, prev)) {
                            elem.removeChild(child);
                        } else {
                            prev = child;
                        }
                    } else {
                        prev = child;
                    }
                } else {
                    prev = null;
                }
            } else {
                prev = null;
            }
        }

        // Recurse into the remaining child elements.
        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() == Node.Type.ELEMENT) {
                mergeInlines((Element) n);
            }
        }
    }

    /**
     * Returns false without changing either element unless both have the same number of attributes
     * and every source attribute has an equal value on target. On success, all children of source
     * move to the end of target, with text joined onto a trailing text child, and source is left
     * empty for the caller to remove.
     */
    private static boolean merge(Element source, Element target)
    {
        assert source.getName() == target.getName();

        // Both elems must have the same set of attributes and values!
        final int count = target.getAttributeCount();
        if (source.getAttributeCount() != count) {
            return false;
        }

        if (count > 0) {
            boolean same = true;
            for (Iterator it = source.getAttributes(false);
                 it.hasNext()/**/; ) {
                Attribute attr = (Attribute) it.next();
                if (!attr.value.equals(target.getAttribute(attr.name))) {
                    same = false;
                    break;
                }
            }
            if (!same) {
                return false;
            }
        }

        Node next;
        for (Node child = source.getFirstChild();
             child != null; child = next) {
            next = child.getNextSibling();

            source.removeChild(child);

            if (child.getType() == Node.Type.TEXT) {
                Node lastChild = target.getLastChild();
                if (lastChild != null &&
                    lastChild.getType() == Node.Type.TEXT) {
                    // <i>aa</i><i>bb</i> => <i>aabb</i>
                    ((Text) lastChild).appendText(((Text) child).getText());
                } else {
                    target.appendChild(child);
                }
            } else {
                target.appendChild(child);
            }
        }

        return true;
    }
}
