/*
 * Rewrites a pasted HTML document so that the CSS reaching each body element is stored on that
 * element as attributes in STYLE_NAMESPACE. edit first cuts the tree down to html, head and body.
 * processHead then cleans the head and parses every style element into one Styles object, which
 * processAttributes reads. processAttributes makes two full walks of the body. The first, in
 * preorder, applies the cascade and normalizes values, so each parent is final before its children
 * inherit from it. The second, run only after the first has finished the whole tree, drops style
 * attributes that do not apply to their element.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.Console;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xmledit.cssparser.FormatUtil;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

public class SetStyles extends EditStep
{
    @Override
    public void edit(Document document, ExprContext exprContext,
                     Console console)
    {
        final Styles styles = new Styles();
        // Throws before any change to the tree when the html, head, body layout is not found, so a
        // failed call leaves the document untouched.
        final Element[] elems = trimHTMLDoc(document);
        final Element html = elems[0];
        final Element head = elems[1];
        final Element body = elems[2]; 

        // ---

        processHead(head, styles, console); // mutates head
        // Must run after processHead, because the selectors and list properties it applies come
        // from the styles that processHead parsed.
        processAttributes(body, styles, console); // mutates body
    }

    // ---

    // Keeps as is 'html', 'head' and 'body' and remove/prune any other
    // node. Return three elements: 'html', 'head' and 'body' (in that
    // order).
    // Result:
    // -html
    //   -head
    //   -body
    //
    // In case we cannot find 'html', 'head' and 'body' throw an exception.
    static Element[] trimHTMLDoc(Document doc)
    {
        Element root = doc.getRootElement();
        Element head = null;
        Element body = null;

        if (root != null && root.getName() == HTML_ELEM) {
            // head must be the first child element and body the child element at index 1; any
            // other layout, such as a missing head, falls through to the exception.
            head = root.getFirstChildElement();

            if (head != null && head.getName() == HEAD_ELEM) {
                body = root.getChildElement(1);

                if (body != null && body.getName() == BODY_ELEM) {
                    // Dropping all children also discards text, comments and any other element
                    // around head and body; only these two are re-added, in that order.
                    root.removeAllChildren();
                    root.appendChild(head);
                    root.appendChild(body);

                    return new Element[] { root, head, body };
                }
            }
        }

        throw new RuntimeException(Msg.msg("malformedHTMLDoc",
                                           "html", "head", "body"));
    }

    // ---

    private void processHead(Element head, Styles styles, Console console)
    {
        Element title = null;
        StringBuilder s = null;

        for (Node child=head.getFirstChild(), next; child != null; child=next) {
            // next is read before child may be removed, so the walk continues from the sibling
            // that followed it originally.
            next = child.getNextSibling();

            if (child.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) child;
                Name name = elem.getName();

                if (name == TITLE_ELEM) {
                    // Only the first title survives; later ones are removed.
                    if (title != null) {
                        head.removeChild(elem);
                    } else {
                        title = elem;
                    }
                } else if (name == META_ELEM) {
                    if (!isUsefulMeta(elem)) {
                        head.removeChild(elem);
                    }
                } else if (name == STYLE_ELEM) {
                    // Every style element is removed, but its text is gathered into s with a
                    // newline between specs; s stays null when no style yields a non-empty spec,
                    // which skips both parsing and the summary comment below.
                    head.removeChild(elem);

                    String spec = getStylesSpec(elem);

                    if (spec != null) {
                        if (s == null) {
                            s = new StringBuilder();
                        } else {
                            s.append('\n');
                        }

                        s.append(spec);
                    }
                } else {
                    head.removeChild(elem);
                }
            } else {
                // Text, comments and any other non-element nodes in head are removed, so head ends
                // up holding only title, useful meta elements and the added comment.
                head.removeChild(child);
            }
        }

        if (title == null) {
            // A head without a title gets an empty one, placed before the current first child.
            title = new Element(TITLE_ELEM);
            title.appendChild(new Text(""));
            head.insertChild(head.getFirstChild(), title);
        } else {
            String text = title.getAllText(true); // return null if there's no text.
            if (text == null) {
                text = "";
            }
            // The title's content is replaced by its flattened text, with null treated as empty,
            // so markup inside the title is lost.
            title.forceText(text);
        }

        // ---

        if (s != null) {
            String styleSpec = s.toString();
            // mso-level-text:%1.; => mso-level-text:"%1.";
            styleSpec = styleSpec.replaceAll(
                    "mso-level-text:\\s*([^\"][^\\s;]*)\\s*;", "mso-level-text:\"$1\";");

            styles.parse(styleSpec, head.getDocument().getSourceURL(), console);

            // -----------------------------------

            s.setLength(0);
            // s is reused to build the comment text "styles", a newline, the string form of styles
            // and a newline; this comment becomes the last child of head.
            s.append("styles");
            s.append('\n');
            s.append(styles);
            s.append('\n');

            head.appendChild(new Comment(s.toString()));
        }
    }

    /**
     * Keeps a meta only when its name attribute, trimmed and lowercased, starts with "dcterms." or
     * is one of the five listed names, and writes the normalized name back; for example " Author "
     * is kept as "author". A meta with no name attribute, or with any other name, returns false
     * and is removed by the caller.
     */
    private static final boolean isUsefulMeta(Element meta)
    {
        String name = meta.getAttribute(NAME_ATTR);

        if (name != null) {
            name = name.trim().toLowerCase();

            if (name.startsWith("dcterms.")
                || "author".equals(name)
                || "publisher".equals(name)
                || "description".equals(name)
                || "generator".equals(name)
                || "keywords".equals(name))
            {
                meta.putAttribute(NAME_ATTR, name);
                return true;
            }
        }

        return false;
    }

    /**
     * Joins the text of the text and comment children of a style element, then strips one wrapping
     * comment marker and then one wrapping CDATA marker, for example "<!-- p {color:red} -->"
     * gives "p {color:red}". Returns null when nothing is left, so the caller can skip empty
     * styles.
     */
    private static final String getStylesSpec(Element style)
    {
        StringBuilder buf = new StringBuilder();

        for (Node child=style.getFirstChild(); child != null;
             child=child.getNextSibling())
        {
            switch (child.getType()) {
            case COMMENT:
            case TEXT:
                buf.append(((TextNode) child).getText());
                break;
            default:
                break;
            }
        }

        String s = buf.toString().trim();

        if (s.startsWith("<!--") && s.endsWith("-->")) {
            // 4 is the length of "<!--" and 3 the length of "-->".
            s = s.substring(4, s.length()-3).trim();
        }

        if (s.startsWith("<![CDATA[") && s.endsWith("]]>")) {
            // 9 is the length of "<![CDATA[" and 3 the length of "]]>"; this test runs after the
            // comment strip, so a CDATA section inside a comment is unwrapped too.
            s = s.substring(9, s.length()-3).trim();
        }

        if (s.length() > 0) {
            return s;
        } else {
            return null;
        }
    }

    // ---

    protected void processAttributes(Element body, Styles styles,
                                     Console console)
    {
        // One InlineStyles instance and one scratch list serve every element in both passes; each
        // method that fills the list clears it first, so nothing carries over between elements.
        final InlineStyles inlineStyles = new InlineStyles();
        final ArrayList<Object> nameAndValue = new ArrayList<Object>();

        processAttributes1(body, styles, inlineStyles, nameAndValue, console);
        processAttributes2(body, nameAndValue);
    }

    // Pass 1.
    protected void processAttributes1(
        Element elem, Styles styles,
        InlineStyles inlineStyles, List<Object> nameAndValue, Console console)
    {
        // class is moved to STYLE_CLASS_ATTR with its white space collapsed; a value that is empty
        // after collapsing is dropped instead.
        String value = elem.removeAttribute(CLASS_ATTR);

        if (value != null) {
            value = XMLText.collapseWhiteSpace(value);

            if (value.length() > 0) {
                elem.putAttribute(STYLE_CLASS_ATTR, value);
            }
        }

        // Both steps run before the children are visited, so a child copies inherited values that
        // are already converted to pt and resolved.
        addStyleAttributes(elem, styles, inlineStyles, console); // insert and update
        computeStyleAttributes(elem, nameAndValue); // update

        for (Node child=elem.getFirstChild(); child != null;
             child=child.getNextSibling())
        {
            if (child.getType() == Node.Type.ELEMENT) {
                processAttributes1((Element) child, styles, inlineStyles, nameAndValue, console);
            }
        }
    }

    /**
     * Builds the cascade in order of increasing priority: values inherited from the parent, then
     * matching selectors in array order, then inline styles, then mso-list properties, which only
     * fill names that are still absent.
     */
    protected void addStyleAttributes(
        Element elem, Styles styles,
        InlineStyles inlineStyles, Console console)
    {
        // -----------------------------------------------------------------
        // Add inherited style attributes of the parent element.

        Element parent = elem.getParentElement();

        if (parent != null) {
            for (Iterator i=parent.getAttributes(false); i.hasNext();) {
                Attribute attr = (Attribute) i.next();
                Name key = attr.name;

                // Only style attributes that CSSProperties reports as inherited are copied; the
                // parent's values are final because pass 1 visits the parent first.
                if (key.namespace == STYLE_NAMESPACE
                    && CSSProperties.isInherited(key))
                {
                    elem.putAttribute(key, attr.value);
                }
            }
        }

        // -----------------------------------------------------------------
        // Update above style attributes... from matching selectors.

        Styles.Selector[] selectors = styles.getSelectors();
        int count = selectors.length;

        for (int i=0; i<count; ++i) {
            // Each matching selector writes all its properties, so a later matching selector
            // overwrites an earlier one for the same name.
            if (selectors[i].matches(elem)) {
                Styles.Property[] properties = styles.getSelectorProperties(i);

                for (Styles.Property prop : properties) {
                    elem.putAttribute(prop.name, prop.value);
                }
            }
        }

        // -----------------------------------------------------------------
        // Update above style attributes... from "inline" styles.

        inlineStyles.process(elem, console);

        // -----------------------------------------------------------------
        // Add properties defined by mso-list.

        String msoList = null;

        for (Iterator i=elem.getAttributes(false); i.hasNext();) {
            Attribute attr = (Attribute) i.next();

            // Only the first mso-list attribute found is used.
            if (attr.name == MSO_LIST_ATTR) {
                msoList = attr.value;
                break;
            }
        }

        if (msoList != null) {
            String[] s = XMLText.splitList(msoList);

            // The value must split into exactly three tokens, for example "a b c" gives listid a,
            // listname b and listlevel c; any other count ignores mso-list entirely.
            if (s.length == 3) {
                String listid = s[0];
                String listname = s[1];
                String listlevel = s[2];
                // The three lookups run from most specific (id, name and level) to least (id
                // only), and each adds only absent names, so the most specific definition of a
                // property wins over broader ones, though not over values already set by the
                // cascade.
                Styles.Property[] properties;

                // List, name and level.

                properties = styles.getListBlockProperties(
                    listid, listname, listlevel);

                if (properties != null) {
                    for (Styles.Property prop : properties) {
                        if (!elem.hasAttribute(prop.name)) {
                            elem.putAttribute(prop.name, prop.value);
                        }
                    }
                }

                // List and name.

                properties = styles.getListBlockProperties(
                    listid, listname, null);

                if (properties != null) {
                    for (Styles.Property prop : properties) {
                        if (!elem.hasAttribute(prop.name)) {
                            elem.putAttribute(prop.name, prop.value);
                        }
                    }
                }

                // List only.

                properties = styles.getListBlockProperties(
                    listid, null, null);

                if (properties != null) {
                    for (Styles.Property prop : properties) {
                        if (!elem.hasAttribute(prop.name)) {
                            elem.putAttribute(prop.name, prop.value);
                        }
                    }
                }
            }
        }
    }

    private static final Name MSO_LIST_ATTR =
        Name.get(STYLE_NAMESPACE, "mso-list");

    private static final Name BORDER_SPACING_ATTR =
        Name.get(STYLE_NAMESPACE, "border-spacing");

    // -----------------------------------------------------------------

    protected void computeStyleAttributes(
        Element elem, List<Object> nameAndValue)
    {
        String value;

        // These three properties are rewritten on elem itself before the loop below, so the loop's
        // parse calls, which also receive elem, see the converted values; a value already ending
        // in "pt" is kept, and an unparseable one (NaN) stays unchanged.
        value = elem.getAttribute(CSSUtil.FONT_SIZE_ATTR);

        if (value != null) {
            if ("inherit".equals(value)) {
                // With no parent, or a parent lacking the attribute, the value stays "inherit".
                inheritAttribute(elem, CSSUtil.FONT_SIZE_ATTR);
            } else if (!value.endsWith("pt")) {
                double pt = CSSUtil.parseFontSize(value, elem);

                if (!Double.isNaN(pt)) {
                    elem.putAttribute(CSSUtil.FONT_SIZE_ATTR, FormatUtil.toString(pt)+"pt");
                }
            }
        }

        value = elem.getAttribute(CSSUtil.LINE_HEIGHT_ATTR);

        if (value != null) {
            if ("inherit".equals(value)) {
                inheritAttribute(elem, CSSUtil.LINE_HEIGHT_ATTR);
            } else if (!value.endsWith("pt")) {
                double pt = CSSUtil.parseLineHeight(value, elem);

                if (!Double.isNaN(pt)) {
                    elem.putAttribute(CSSUtil.LINE_HEIGHT_ATTR, FormatUtil.toString(pt)+"pt");
                }
            }
        }

        value = elem.getAttribute(CSSUtil.VERTICAL_ALIGN_ATTR);

        if (value != null) {
            if ("inherit".equals(value)) {
                inheritAttribute(elem, CSSUtil.VERTICAL_ALIGN_ATTR);
            } else if (!value.endsWith("pt")) {
                double pt = CSSUtil.parseVerticalAlign(value, elem);

                if (!Double.isNaN(pt)) {
                    elem.putAttribute(CSSUtil.VERTICAL_ALIGN_ATTR, FormatUtil.toString(pt)+"pt");
                }
            }
        }

        // Convert lengths in pt.
        // Resolve 'inherit'.
        // Resolve colors in color properties.

        nameAndValue.clear();

        // Changes are collected as name, value pairs while elem's attributes are iterated, and are
        // applied only after the iteration ends.
        for (Iterator i=elem.getAttributes(false); i.hasNext();) {
            Attribute attr = (Attribute) i.next();
            Name name = attr.name;

            if (name.namespace == STYLE_NAMESPACE) {
                if (LENGTH_PROP_NAMES.containsKey(name)) {
                    computeLength(name, attr.value, elem, nameAndValue);
                } else if (COLOR_PROP_NAMES.containsKey(name)) {
                    computeColor(name, attr.value, elem, nameAndValue);
                } else if (name == BORDER_SPACING_ATTR) {
                    computeBorderSpacing(name, attr.value, elem, nameAndValue);
                } else {
                    // Any other style property changes only when its value is "inherit";
                    // everything else is left as written.
                    inheritAttribute(name, attr.value, elem, nameAndValue);
                }
            }
        }

        // Apply updates.

        for (int i=0, count=nameAndValue.size(); i<count; i+=2) {
            // Pairs sit at even index i (the Name) and i+1 (the new value).
            Name name = (Name) nameAndValue.get(i);
            String val = (String) nameAndValue.get(i+1);
            elem.putAttribute(name, val);
        }
    }

    // Copy the value of the parent's attribute, if any.
    private static final void inheritAttribute(Element elem, Name name)
    {
        Element parent = elem.getParentElement();

        if (parent != null) {
            String value = parent.getAttribute(name);

            if (value != null) {
                elem.putAttribute(name, value);
            }
        }
    }

    /**
     * Queues the parent's value for "inherit", skips values already in pt, and queues the
     * converted value only when parseLength succeeds, so an unparseable length stays as written.
     */
    protected void computeLength(
        Name name, String value, Element elem, List<Object> nameAndValue)
    {
        if ("inherit".equals(value)) {
            inheritAttribute(name, value, elem, nameAndValue);
        } else if (!value.endsWith("pt")) {
            double pt = CSSUtil.parseLength(value, elem);

            if (!Double.isNaN(pt)) {
                nameAndValue.add(name);
                nameAndValue.add(FormatUtil.toString(pt)+"pt");
            }
        }
    }

    /**
     * Each local name is registered in STYLE_NAMESPACE by the static block below; only these
     * properties get length conversion, and a shorthand such as margin is not listed, so it only
     * gets "inherit" handling.
     */
    private static final String[] LENGTH_PROP_LOCAL_NAMES = {
        "background-position",
        "bottom",
        "height",
        "left",
        "margin-bottom",
        "margin-left",
        "margin-right",
        "margin-top",
        "max-height",
        "max-width",
        "min-height",
        "min-width",
        "padding-bottom",
        "padding-left",
        "padding-right",
        "padding-top",
        "right",
        "text-indent",
        "top",
        "width",

        // --- borders

        "border-bottom-width",
        "border-left-width",
        "border-right-width",
        "border-top-width",
    };

    private static final String[] COLOR_PROP_LOCAL_NAMES = {
        "background-color",
        "border-bottom-color",
        "border-left-color",
        "border-right-color",
        "border-top-color",
        "color",
    };

    /**
     * Used as sets keyed by identity, matching the == comparisons of Name used throughout this
     * class.
     */
    private static final IdentityHashMap<Name,Name>
        LENGTH_PROP_NAMES = new IdentityHashMap<Name,Name>();

    private static final IdentityHashMap<Name,Name>
        COLOR_PROP_NAMES = new IdentityHashMap<Name,Name>();

    static {
        for (String lname : LENGTH_PROP_LOCAL_NAMES) {
            Name name = Name.get(STYLE_NAMESPACE, lname);
            LENGTH_PROP_NAMES.put(name, name);
        }

        for (String lname : COLOR_PROP_LOCAL_NAMES) {
            Name name = Name.get(STYLE_NAMESPACE, lname);
            COLOR_PROP_NAMES.put(name, name);
        }
    }

    /**
     * Unlike lengths, every color value is passed through parseColor; a null result leaves the
     * attribute unchanged.
     */
    protected void computeColor(
        Name name, String value, Element elem, List<Object> nameAndValue)
    {
        if ("inherit".equals(value)) {
            inheritAttribute(name, value, elem, nameAndValue);
        } else {
            String color = CSSUtil.parseColor(value);

            if (color != null) {
                nameAndValue.add(name);
                nameAndValue.add(color);
            }
        }
    }

    /**
     * One token is doubled before conversion, so "3pt" becomes "3pt 3pt"; two tokens are converted
     * one by one; any other count returns without a change. A token that fails to parse keeps its
     * original text inside the combined value.
     */
    protected void computeBorderSpacing(
        Name name, String value, Element elem, List<Object> nameAndValue)
    {
        if ("inherit".equals(value)) {
            inheritAttribute(name, value, elem, nameAndValue);
        } else {
            String[] values = XMLText.splitList(value);

            switch (values.length) {
            case 1:
                values = new String[] {values[0], values[0]};
                break;
            case 2:
                break;
            default:
                return;
            }

            if (!values[0].endsWith("pt")) {
                double pt = CSSUtil.parseLength(values[0], elem);

                if (!Double.isNaN(pt)) {
                    values[0] = FormatUtil.toString(pt)+"pt";
                }
            }

            if (!values[1].endsWith("pt")) {
                double pt = CSSUtil.parseLength(values[1], elem);

                if (!Double.isNaN(pt)) {
                    values[1] = FormatUtil.toString(pt)+"pt";
                }
            }

            nameAndValue.add(name);
            nameAndValue.add(values[0]+" "+values[1]);
        }
    }

    /**
     * Queues the parent's value only when the value is "inherit" and the parent has the attribute;
     * the parent's value may itself still be "inherit" if it found nothing to copy.
     */
    private static final void inheritAttribute(
        Name name, String value, Element elem, List<Object> nameAndValue)
    {
        if ("inherit".equals(value)) {
            Element parent = elem.getParentElement();

            if (parent != null) {
                value = parent.getAttribute(name);

                if (value != null) {
                    nameAndValue.add(name);
                    nameAndValue.add(value);
                }
            }
        }
    }

    // --------------------------------------------------------------------
    // Pass 2.
    // Remove style attributes which do not apply to their element.

    protected void processAttributes2(Element elem, List<Object> nameAndValue)
    {
        // Here the list holds only names, not pairs. Removal happens only after pass 1 has
        // finished the whole tree, so an inherited property on an element it does not apply to has
        // still reached the children.
        nameAndValue.clear();

        Name elemName = elem.getName();

        for (Iterator i=elem.getAttributes(false); i.hasNext();) {
            Attribute attr = (Attribute) i.next();
            Name name = attr.name;

            if (name.namespace == STYLE_NAMESPACE) {
                if (!CSSProperties.appliesTo(name, elemName)) {
                    nameAndValue.add(name);
                }
            }
        }

        for (int i=0, count=nameAndValue.size(); i<count; ++i) {
            Name name = (Name) nameAndValue.get(i);
            elem.removeAttribute(name);
        }

        for (Node child=elem.getFirstChild(); child != null;
             child=child.getNextSibling())
        {
            if (child.getType() == Node.Type.ELEMENT) {
                // The list is cleared at the start of each call; this is harmless because this
                // element's removals finish before recursing.
                processAttributes2((Element) child, nameAndValue);
            }
        }
    }
}
