package com.obdelio.xmledit.edit;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.util.ArrayList;

/**
 * DirectionalityFinder for HTML-like documents.
 * <p>The directionality of a node is given by the nearest element, starting
 * from the node itself, which specifies it using:
 * <ul>
 * <li>its <code>dir</code> attribute,
 * <li>the <code>direction</code> property found in its <code>style</code>
 * attribute,
 * <li>its <code>xml:lang</code> or <code>lang</code> attribute.
 * </ul>
 * <p>When <code>dir</code> is "auto" or when the element is a
 * <code>bdi</code> element, the directionality is detected from the first
 * strong directional character of the text of the element. Such detection
 * does not descend into child elements having a <code>dir</code> attribute,
 * into <code>bdi</code> elements and, in HTML mode, into <code>script</code>,
 * <code>style</code> and <code>textarea</code> elements.
 * <p>The list of right-to-left languages may be redefined using the
 * <code>XXE_RTL_LANG</code> system property.
 * 
 * @see DirectionalityFinder
 */
public class HTMLDirectionalityFinder
    implements DirectionalityFinder
{
    /**
     * Constructor.
     * <p>Equivalent to passing "dir ltr rtl auto bdi bdo" to setOptions.
     */
    public HTMLDirectionalityFinder()
    {
        // The default uses dir with ltr, rtl and auto, plus the XHTML bdi and bdo elements. It has
        // no lro, rlo, style or lang, and bdo at its default turns on HTML mode.
        this("dir ltr rtl auto bdi bdo");
    }

    /**
     * Constructor.
     * @param options options passed to {@link #setOptions}.
     * @throws IllegalArgumentException if <code>options</code> is
     *           {@link #setOptions invalid}.
     */
    public HTMLDirectionalityFinder(String options)
    {
        setOptions(options);
    }

    /**
     * Parses the specified options and applies them to this
     * HTMLDirectionalityFinder.
     * 
     * @param options whitespace-separated list of properties, each property
     *            having the form <i>name</i> or <i>name</i>=<i>value</i>.
     * @throws IllegalArgumentException if<ul>
     * <li><code>dir</code> property is specified but <code>ltr</code> or
     *     <code>rtl</code> are not.
     * <li><code>options</code> contains properties other than
     *     <code>dir</code>, <code>ltr</code>, <code>rtl</code>,
     *     <code>lro</code>, <code>rlo</code>, <code>auto</code>,
     *     <code>bdi</code>, <code>bdo</code>, <code>style</code>,
     *     <code>lang</code> and <code>xml:lang</code>.
     * <li>a value which should be an XML name is not.
     * </ul>
     */
    public void setOptions(String options)
        throws IllegalArgumentException
    {
        Name dir = null;
        String ltr = null;
        String rtl = null;
        String lro = null;
        String rlo = null;
        String auto = null;
        Name bdi = null;
        Name bdo = null;
        Name style = null;
        Name lang = null;
        Name xmlLang = null;

        String[] properties = StringUtil.split(options);
        for (String prop : properties) {
            int eq = prop.indexOf('=');
            String name;
            String value;

            // A property whose '=' is first or last is taken whole as the name. For example,
            // "ltr=" becomes the name "ltr=" and is rejected as unknown.
            if ((eq <= 0) || (eq + 1 >= prop.length())) {
                name = prop;
                value = null;
            } else {
                name = prop.substring(0, eq);
                value = prop.substring(eq + 1);
            }

            if ("dir".equals(name)) {
                // No value means the default name. Otherwise the value must parse as an XML name.
                dir = parseName(value, DIR_ATTR);

            } else if ("ltr".equals(name)) {
                ltr = (value == null) ? "ltr" : value;

            } else if ("rtl".equals(name)) {
                rtl = (value == null) ? "rtl" : value;

            } else if ("lro".equals(name)) {
                lro = (value == null) ? "lro" : value;

            } else if ("rlo".equals(name)) {
                rlo = (value == null) ? "rlo" : value;

            } else if ("auto".equals(name)) {
                auto = (value == null) ? "auto" : value;

            } else if ("bdi".equals(name)) {
                bdi = parseName(value, BDI_ELEM);

            } else if ("bdo".equals(name)) {
                bdo = parseName(value, BDO_ELEM);

            } else if ("style".equals(name)) {
                style = parseName(value, STYLE_ATTR);

            } else if ("lang".equals(name)) {
                lang = parseName(value, Name.LANG);

            } else if ("xml:lang".equals(name)) {
                xmlLang = parseName(value, Name.XML_LANG);

            } else {
                throw new IllegalArgumentException("'" + name
                    + "', unknown property");
            }
        }

        // Only ltr and rtl are required with dir; lro, rlo and auto stay optional.
        if (dir != null) {
            if ((ltr == null) || (rtl == null)) {
                throw new IllegalArgumentException(
                    "missing 'ltr' and/or 'rtl' properties");
            }
        }

        // Fields are assigned only after every property has been validated, so a rejected options
        // string leaves the previous configuration untouched.
        dirName = dir;
        ltrValue = ltr;
        rtlValue = rtl;
        lroValue = lro;
        rloValue = rlo;
        autoValue = auto;
        bdiName = bdi;
        bdoName = bdo;
        styleName = style;
        langName = lang;
        xmlLangName = xmlLang;

        // HTML mode holds only when bdo resolves to the default XHTML bdo Name (identity test). It
        // enables skipping script, style and textarea, and the textarea rule.
        htmlMode = (bdo == BDO_ELEM);
    }

    protected static final Name parseName(String str, Name defaultName)
        throws IllegalArgumentException
    {
        Name name;

        if (str != null) {
            name = Name.fromString(str);
            if (name == null) {
                throw new IllegalArgumentException("'" + str
                    + "', not an XML Name");
            }
        } else {
            name = defaultName;
        }

        return name;
    }

    /**
     * Returns the value to pass to setOptions in order to create a
     * HTMLDirectionalityFinder configured exactly like this
     * HTMLDirectionalityFinder.
     * @return the options of this HTMLDirectionalityFinder.
     */
    public String getOptions()
    {
        StringBuilder buf = new StringBuilder();

        // Values equal to their defaults are omitted, since setOptions restores them. Every
        // property is preceded by a space.
        if (dirName != null) {
            buf.append(" dir");
            if (dirName != DIR_ATTR) {
                buf.append('=');
                buf.append(dirName.toString());
            }

            if (ltrValue != null) {
                buf.append(" ltr");
                if (!ltrValue.equals("ltr")) {
                    buf.append('=');
                    buf.append(ltrValue);
                }
            }

            if (rtlValue != null) {
                buf.append(" rtl");
                if (!rtlValue.equals("rtl")) {
                    buf.append('=');
                    buf.append(rtlValue);
                }
            }

            if (lroValue != null) {
                buf.append(" lro");
                if (!lroValue.equals("lro")) {
                    buf.append('=');
                    buf.append(lroValue);
                }
            }

            if (rloValue != null) {
                buf.append(" rlo");
                if (!rloValue.equals("rlo")) {
                    buf.append('=');
                    buf.append(rloValue);
                }
            }

            if (autoValue != null) {
                buf.append(" auto");
                if (!autoValue.equals("auto")) {
                    buf.append('=');
                    buf.append(autoValue);
                }
            }

        }

        if (bdiName != null) {
            buf.append(" bdi");
            if (bdiName != BDI_ELEM) {
                buf.append('=');
                buf.append(bdiName.toString());
            }
        }

        if (bdoName != null) {
            buf.append(" bdo");
            if (bdoName != BDO_ELEM) {
                buf.append('=');
                buf.append(bdoName.toString());
            }
        }

        if (styleName != null) {
            buf.append(" style");
            if (styleName != STYLE_ATTR) {
                buf.append('=');
                buf.append(styleName.toString());
            }
        }

        if (langName != null) {
            buf.append(" lang");
            if (langName != Name.LANG) {
                buf.append('=');
                buf.append(langName.toString());
            }
        }

        if (xmlLangName != null) {
            buf.append(" xml:lang");
            if (xmlLangName != Name.XML_LANG) {
                buf.append('=');
                buf.append(xmlLangName.toString());
            }
        }

        return buf.toString();
    }

    // com.obdelio.xmledit.edit.DirectionalityFinder ------------------------

    /**
     * @param attributeName the Name of an attribute.
     * @return true if <code>attributeName</code> is the name of the
     * <code>dir</code>, <code>style</code>, <code>lang</code> or
     * <code>xml:lang</code> attribute; false otherwise.
     */
    @Override
    public boolean isDirectionalityAttribute(Name attributeName)
    {
        assert attributeName != null;
        // Identity comparison. Unconfigured (null) names never match, because the argument is
        // asserted non-null.
        return (attributeName == dirName) || (attributeName == styleName)
            || (attributeName == langName) || (attributeName == xmlLangName);
    }

    /**
     * Finds the directionality of the specified node.
     * @param node the node; may be null.
     * @param directionality not used.
     * @return 1 for right-to-left; 0 for left-to-right, which is also the
     * default.
     */
    @Override
    public int findDirectionality(Node node, int directionality)
    {
        // Document and doctype nodes have no element to start from, so they get the default 0.
        // Text, comments and other nodes start from their parent element.
        Element nearest = null;

        if (node != null) {
            switch (node.getType()) {
            case DOCUMENT:
            case DOCUMENT_TYPE_DECLARATION:
                break;

            case ELEMENT:
                nearest = (Element)node;
                break;

            default:
                nearest = node.getParentElement();
                break;
            }
        }

        // Integer.MIN_VALUE means "not determined yet". detectDirectionality also returns it when
        // it finds no strong character.
        int result = Integer.MIN_VALUE;

        for (Element el = nearest; el != null; el = el.getParentElement()) {
            Name name = el.getName();
            boolean isBdi = (name == bdiName);

            String value = null;

            if (dirName != null) {
                value = el.getAttribute(dirName);
                if (value != null) {
                    value = value.trim();
                } else if (isBdi) {
                    // A bdi without a dir attribute behaves as if dir were auto. If no auto value
                    // is configured, value stays null.
                    value = autoValue;
                }

                if (value != null) {
                    if (value.equals(ltrValue) || value.equals(lroValue)) {
                        // LTR.
                        result = 0;

                    } else if (value.equals(rtlValue) || value.equals(rloValue)) {
                        // RTL.
                        result = 1;

                    } else if (value.equals(autoValue)) {
                        // A bdo with the auto value is left undetermined here, so style, lang and
                        // ancestors decide.
                        if (name != bdoName) {
                            result = detectDirectionality(el);
                        }

                    } else if (isBdi) {
                        // A bdi whose dir value is not recognized still gets its directionality
                        // from its content.
                        result = detectDirectionality(el);
                    }
                }
            }

            if (result == Integer.MIN_VALUE) {
                if (styleName != null) {
                    value = el.getAttribute(styleName);
                    if (value != null) {
                        // This is a plain substring search, not CSS parsing. "rtl" anywhere after
                        // "direction:" gives RTL and is checked before "ltr" or "initial". For
                        // example, "color:red; direction: rtl" yields 1.
                        int i = value.indexOf("direction:");
                        if (i >= 0) {
                            i += 10;
                            if (value.indexOf("rtl", i) >= i) {
                                // RTL.
                                result = 1;

                            } else if (value.indexOf("ltr", i) >= i
                                       || value.indexOf("initial", i) >= i) {
                                // LTR.
                                result = 0;
                            }
                        }
                    }
                }
            }

            if (result == Integer.MIN_VALUE) {
                if (langName != null || xmlLangName != null) {
                    value = null;

                    // xml:lang takes precedence over lang; lang is read only when xml:lang is
                    // absent.
                    if (xmlLangName != null) {
                        value = el.getAttribute(xmlLangName);
                    }

                    if (value == null) {
                        if (langName != null) {
                            value = el.getAttribute(langName);
                        }
                    }

                    if (value != null) {
                        // "AR_EG" becomes "ar-eg", which matches the prefix "ar-". An underscore
                        // in first position is not replaced.
                        value = value.toLowerCase();
                        if (value.indexOf('_') > 0) {
                            value = value.replace('_', '-');
                        }

                        // RTL ?
                        String[] arr = RTL_LANG_NAMES;
                        // Matching tries exact names first, then prefixes such as "ar-", then
                        // suffixes such as "-arab" (for example, "pa-arab").
                        for (String lang : arr) {
                            if (value.equals(lang)) {
                                result = 1;
                                break;
                            }
                        }

                        if (result == Integer.MIN_VALUE) {
                            arr = RTL_LANG_PREFIXES;
                            for (String lang : arr) {
                                if (value.startsWith(lang)) {
                                    result = 1;
                                    break;
                                }
                            }

                            if (result == Integer.MIN_VALUE) {
                                arr = RTL_LANG_SUFFIXES;
                                for (String lang : arr) {
                                    if (value.endsWith(lang)) {
                                        result = 1;
                                        break;
                                    }
                                }
                            }
                        }

                        if (result == Integer.MIN_VALUE) {
                            // Any other non-empty language means LTR. An empty lang="" falls back
                            // to the content and may still leave the result undetermined.
                            if (value.length() > 0) {
                                // LTR.
                                result = 0;

                            } else {
                                // Auto-detect.
                                result = detectDirectionality(el);
                            }
                        }
                    }
                }
            }

            // A bdi isolates its content: ancestors are not consulted, and an undetermined result
            // becomes 0.
            if (result != Integer.MIN_VALUE) {
                // Found directionality.
                break;

            } else if (isBdi) {
                // Do not look beyond a bdi element.
                break;
            }
        }

        if (result == Integer.MIN_VALUE) {
            result = 0;
        }

        return result;
    }

    /**
     * Returns the directionality of the first strong character, skipping weak and neutral ones.
     */
    protected int detectDirectionality(Element el)
    {
        StringBuilder buf = new StringBuilder();
        collectText(el, buf);

        int len = buf.length();

        for (int i = 0; i < len; ++i) {
            char c = buf.charAt(i);

            switch (Character.getDirectionality(c)) {
            case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                // LTR
                return 0;

            case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                // RTL
                return 1;

            default:
                break;
            }
        }

        // collectText skips nested textarea elements, but el itself may be a textarea, for example
        // one with dir set to auto.
        if (htmlMode && el.getName() == TEXTAREA_ELEM && len > 0) {
            // A non-empty textarea without strong characters is "ltr".
            return 0;

        } else {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Collects text in document order. Subtrees with their own dir attribute, bdi elements and, in
     * HTML mode, script, style and textarea are excluded entirely.
     */
    protected void collectText(Element el, StringBuilder buf)
    {
        for (Node child = el.getFirstChild(); child != null; child = child.getNextSibling()) {
            switch (child.getType()) {
            case TEXT:
                buf.append(((Text)child).getTextChars());
                break;

            case ELEMENT:
                Element e = (Element)child;
                Name name = e.getName();

                if (dirName != null && e.hasAttribute(dirName)) {
                    // Ignore such element and its text.

                } else if (name == bdiName) {
                    // Ignore such element and its text.

                } else if (htmlMode
                    && (name == SCRIPT_ELEM || name == STYLE_ELEM || name == TEXTAREA_ELEM)) {
                    // Ignore such element and its text.

                } else {
                    collectText(e, buf);
                }
                break;

            default:
                break;
            }
        }
    }

    //

    /** The optional 'dir' attribute. */
    protected Name dirName;

    /**
     * The value of 'dir' attribute which indicates left-to-right.
     */
    protected String ltrValue;

    /**
     * The value of 'dir' attribute which indicates right-to-left.
     */
    protected String rtlValue;
    
    /**
     * The value of 'dir' attribute which indicates left-to-right override.
     */
    protected String lroValue;
    
    /**
     * The value of 'dir' attribute which indicates right-to-left override.
     */
    protected String rloValue;
    
    /**
     * The value of 'dir' attribute which indicates "auto-detection".
     */
    protected String autoValue;

    /**
     * The element whose directionality is determined based on its content.
     */
    protected Name bdiName;

    /**
     * The bdo element. Its 'dir' attribute is never "auto-detection".
     */
    protected Name bdoName;
    
    /**
     * The attribute used to specify the <code>direction</code> CSS property.
     */
    protected Name styleName;

    /**
     * The optional 'lang' attribute.
     */
    protected Name langName;

    /**
     * The optional 'xml:lang' attribute.
     */
    protected Name xmlLangName;

    /**
     * Set only by setOptions.
     */
    protected boolean htmlMode;

    protected static final Name DIR_ATTR = Name.get("dir");
    protected static final Name STYLE_ATTR = Name.get("style");
    
    protected static final Name BDI_ELEM = Name.get(Namespace.XHTML, "bdi");
    protected static final Name BDO_ELEM = Name.get(Namespace.XHTML, "bdo");
    protected static final Name SCRIPT_ELEM = Name.get(Namespace.XHTML, "script");
    protected static final Name STYLE_ELEM = Name.get(Namespace.XHTML, "style");
    protected static final Name TEXTAREA_ELEM = Name.get(Namespace.XHTML, "textarea");

    /**
     * An entry ending in '-' is a prefix, one starting with '-' is a suffix, and any other is an
     * exact name. Entries must be lower case, because attribute values are lowercased before
     * matching.
     */
    protected static final String[] DEFAULT_RTL_LANG_LISTS = new String[] { "ar",
        "ar-", "ara", "ara-", "-arab", // ARAB
        "arc", "arc-", //         Aramaic
        "dv", "dv-", "div", "div-", // Dhivehi
        "fa", "fa-", "fas", "fas-", // FARSI
        "ha", "ha-", "hau", "hau-", // HAUSA
        "he", "he-", "heb", "heb-", "-hebr", // HEBR
        "khw", "khw-", //         Khowar
        "ks", "ks-", "kas", "kas-", // KASHMIRI
        "ku", "ku-", "kur", "kur-", // KURDISH
        "ps", "ps-", "pus", "pus-", // PASHTO
        "ur", "ur-", "urd", "urd-", // URDU
        "yi", "yi-", "yid", "yid-", // YIDDISH 
    };

    protected static final String[] RTL_LANG_NAMES;

    protected static final String[] RTL_LANG_PREFIXES;

    protected static final String[] RTL_LANG_SUFFIXES;

    static {
        // Read once at class initialization, so setting the property later has no effect. A
        // non-blank value replaces the default list entirely, using the same whitespace-separated
        // syntax.
        String value = System.getProperty("XXE_RTL_LANG");

        String[] arr;
        if (value != null && (value = value.trim()).length() > 0) {
            arr = StringUtil.split(value);

        } else {
            arr = DEFAULT_RTL_LANG_LISTS;
        }

        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> prefixes = new ArrayList<String>();
        ArrayList<String> suffixes = new ArrayList<String>();

        for (String lang : arr) {
            ArrayList<String> a;

            // An entry that both starts and ends with '-' is treated as a prefix.
            if (lang.endsWith("-")) {
                a = prefixes;

            } else if (lang.startsWith("-")) {
                a = suffixes;

            } else {
                a = names;
            }

            a.add(lang);
        }

        RTL_LANG_NAMES = names.toArray(StringUtil.EMPTY_LIST);
        RTL_LANG_PREFIXES = prefixes.toArray(StringUtil.EMPTY_LIST);
        RTL_LANG_SUFFIXES = suffixes.toArray(StringUtil.EMPTY_LIST);
    }
}
