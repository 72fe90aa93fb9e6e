/*
 * Supplies Java-coded style sheet functions for the ebook editing view. sectionHeader builds the
 * header of a section-like element as a list of style values. It combines a collapser, the element
 * label, an optional xml:id icon, an optional page title fetched by XPath, an optional link, and
 * page icons. idIcon and pageIcons expose two of these pieces on their own. The constructor
 * registers the attributes and child lists the generated content depends on with the view factory.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.stylesheet.StyleValue;

//
// Custom Java coded StyleSheet functions.
//

public final class EbookStyleSheetExtension
    implements Constants
{
    /**
     * Taken from the first constructor argument; only the exact string "true" enables it.
     */
    private final boolean showPageTitles;

    public EbookStyleSheetExtension(String[] args, ViewFactoryBase viewFactory)
    {
    	showPageTitles =
    		(args.length > 0 && "true".equals(args[0]));

        String[] namePatterns = {
            "xml:id",
            "href",
            "samepage",
            "pagename",
        };

        // The functions defined by this class depend on these attributes.

        for (String pattern: namePatterns) {
            Namespace ns;
            String localName;

            // An "xml:" prefix selects the XML namespace. For example, "xml:id" gives namespace
            // XML and local name "id", while "href" gives no namespace.
            if (pattern.startsWith("xml:")) {
	            ns = Namespace.XML;
                localName = pattern.substring(4);
            } else {
	            ns = Namespace.NONE;
    	        localName = pattern;
            }

            viewFactory.addDependency(EBOOK_NS, null, ns, localName);
        }

        // They also depend on the children of these elements.

        String[] names = {
            "book",
            "frontmatter",
            "backmatter",
            "part",
            "appendices",
            "chapter",
            "appendix",
            "section",
        };

        // Headers also depend on the children of these containers, for example through hasTitle
        // and the element label.
        for (String name: names)
            viewFactory.addDependencyOnChildren(EBOOK_NS, name);
    }

    //--------------------------------------------------------------------
    // Easy authoring function(s).
    //--------------------------------------------------------------------

    public StyleValue sectionHeader(StyleValue[] parameters, Node node,
                                    ViewFactoryBase viewFactory)
    {
        Element elem = (Element) node;

        // Items are added in display order: collapser, space, element label, then the optional id
        // icon, page title, link and page icons.
        StyleValue result = StyleValue.createList();

        functionArgument(result, collapser());
        functionArgument(result, string(" "));
        functionArgument(result, function("element-label"));

        StyleValue idIcon = idIcon(elem);
        if (idIcon != null)
            functionArgument(result, idIcon);

        String href = elem.getAttribute(HREF_ATTR);

        // A blank or whitespace-only href is treated as absent.
        if (href != null && (href = href.trim()).length() == 0)
            href = null;

        // The page title is shown only when enabled, when href ends with an HTML-like extension in
        // any letter case, and when the element has no head/title of its own.
        if (showPageTitles &&
        	href != null &&
            (endsWith(href, ".html") ||
             endsWith(href, ".xhtml") ||
             endsWith(href, ".htm") ||
             endsWith(href, ".xhtm") ||
             endsWith(href, ".xht") ||
             endsWith(href, ".shtml")) && !hasTitle(elem)) {

            // For href "ch1.html" this builds "document('ch1.html',.)/descendant::html:title[1]",
            // which selects the first title of the linked page.
            StringBuilder buf = new StringBuilder();
            buf.append("document('");
            buf.append(href);
            buf.append("',.)/descendant::html:title[1]");

			StyleValue label =
            	function("label",
            			 identifier("xpath"),
                         string(buf.toString()),
                         identifier("word-wrap"),
                         identifier("yes"),
                         identifier("async"),
                         identifier("yes"));

            functionArgument(label, identifier("font-family"));
            functionArgument(label, identifier("serif"));

            functionArgument(label, identifier("font-weight"));
            functionArgument(label, identifier("bold"));

            // Parameters are read as name/value pairs and appended to the label. Copying stops at
            // the first name that is not an identifier, and an odd trailing parameter is dropped.
            // For example, (font-size, larger, color) appends only font-size larger.
            if (parameters.length > 0) {
	            int nParameters = (parameters.length / 2) * 2;

                for (int i = 0; i < nParameters; i += 2) {
                    StyleValue name = parameters[i];
                    StyleValue value = parameters[i + 1];

                    if (name.type != StyleValue.Type.IDENTIFIER)
                        break;

                    functionArgument(label, name.copy());
                    functionArgument(label, value.copy());
                }
            }

            functionArgument(result, string(" "));
            functionArgument(result, label);
        }

        // The link target is displayed percent-decoded, in navy, after a right-link icon.
        if (href != null) {
            functionArgument(result, string(" "));

            functionArgument(result,
                             function("icon", identifier("right-link"),
                                              identifier("navy")));

            functionArgument(result,
                             function("text", string(URIComponent.decode(href)),
                                              identifier("color"),
                                              identifier("navy")));
        }

        StyleValue pageIcons = pageIcons(elem, viewFactory);
        if (pageIcons != null)
            functionArgument(result, pageIcons);

        return result;
    }

    /**
     * The collapser is hidden when disabled and offers a level menu.
     */
    private static StyleValue collapser()
    {
    	return function("collapser",
                        identifier("hide-when-disabled"),
                        identifier("yes"),
                        identifier("show-level-menu"),
                        identifier("yes"));
    }

    //------------------------------------------------------------------------
    // Misc. utilities
    //------------------------------------------------------------------------

    private static StyleValue function(String name, StyleValue... arguments)
    {
        return StyleValue.createFunction(name, arguments);
    }

    /**
     * Serves both lists and functions by appending to the value's list, which starts as a
     * one-element array when empty.
     */
    private static void functionArgument(StyleValue function, StyleValue arg)
    {
        if (function.list == null) {
        	function.list = new StyleValue[] { arg };
        } else { 
            function.list = ArrayUtil.append(function.list, arg);
        }
    }

    private static StyleValue string(String s)
    {
        return StyleValue.createString(s);
    }

    private static StyleValue identifier(String s)
    {
        return StyleValue.createIdentifier(s);
    }

    private static StyleValue number(double d)
    {
        return StyleValue.createNumber(d);
    }

    /**
     * Parses a hexadecimal color string such as "#4080FF".
     */
    private static StyleValue color(String c)
    {
        return StyleValue.createColor(AWTUtil.fromHexString(c));
    }

    /**
     * The path is resolved against the style sheet's own URL, so icon paths are relative to the
     * style sheet.
     */
    private static StyleValue uri(String path, ViewFactoryBase viewFactory)
    {
        StyleValue sv = StyleValue.createURI(path);
        sv.resolveURL(viewFactory.getStyleSheet().getURL());
        return sv;
    }

    /**
     * True only when the first child element is an ebook head and that head's first child element
     * is an ebook title. Names are compared by identity.
     */
    private static boolean hasTitle(Element elem)
    {
        Element child = elem.getFirstChildElement();

        if (child != null && child.getName() == EBOOK_HEAD_ELEM) {
            child = child.getFirstChildElement();
            return child != null && child.getName() == EBOOK_TITLE_ELEM;
        } else {
            return false;
        }
    }

    /**
     * Case-insensitive, so "Intro.HTML" ends with ".html"; a string shorter than the suffix never
     * matches.
     */
    private static boolean endsWith(String s, String suffix)
    {
        int length = s.length();
        int suffixLength = suffix.length();

        if (length < suffixLength)
            return false;

        return s.regionMatches(true, length - suffixLength,
                               suffix, 0, suffixLength);
    }

    //--------------------------------------------------------------------
    // Easy authoring functions.
    //--------------------------------------------------------------------

    public StyleValue idIcon(StyleValue[] parameters, Node node,
                             ViewFactoryBase viewFactory)
    {
        // NO parameters.

        return EbookStyleSheetExtension.idIcon((Element) node);
    }

    /**
     * Returns null when xml:id is absent or blank. Otherwise it returns a space, a left-target
     * icon and the trimmed id in a smaller font.
     */
    private static StyleValue idIcon(Element elem)
    {
        String id = elem.getAttribute(Name.XML_ID);

        if (id != null && (id = id.trim()).length() > 0) {
            StyleValue result = StyleValue.createList();
            functionArgument(result, string(" "));
            functionArgument(result,
                             function("icon", identifier("left-target"),
                                              number(0)));
            functionArgument(result,
                             function("text", string(id),
                                              identifier("font-size"),
                                              identifier("smaller")));
            return result;
        }

        return null;
    }

    //--------------------------------------------------------------------
    // Easy authoring functions.
    //--------------------------------------------------------------------

    public StyleValue pageIcons(StyleValue[] parameters, Node node,
                                ViewFactoryBase viewFactory)
    {
    	// NO parameters.

    	return EbookStyleSheetExtension
    			.pageIcons((Element) node, viewFactory);
    }

    private static StyleValue pageIcons(Element elem,
    									ViewFactoryBase viewFactory)
    {
        // A missing pagename and a missing or false samepage together produce null, so callers add
        // nothing.
        String pageName = elem.getTokenAttribute(PAGENAME_ATTR, null);
        boolean samePage = elem.getBooleanAttribute(SAMEPAGE_ATTR, false);

        if (pageName == null && samePage == false)
            return null;

        StyleValue result = StyleValue.createList();

        // samepage gives a green add icon, and pagename gives a blue tag icon. When both are
        // present, both icons appear, in that order.
        if (samePage) {
            functionArgument(result, string(" "));

            functionArgument(result,
            				 function("icon", uri("icons/add.png", viewFactory),
                                              identifier("green"),
                                              number(0),
                                              string("samepage=\"true\"")));
        }

        if (pageName != null) {
            functionArgument(result, string(" "));

            // The icon's string is "pagename=" followed by the page name as quoted by
            // XMLText.quoteXML.
            StringBuilder buf = new StringBuilder();
            buf.append("pagename=");
            XMLText.quoteXML(pageName, buf);

            functionArgument(result,
            				 function("icon", uri("icons/tag.png", viewFactory),
                                              color("#4080FF"),
                                              number(0),
                                              string(buf.toString())));
        }

        return result;
    }
}
