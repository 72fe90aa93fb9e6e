/*
 * Holds the shared names used by this engine: three URN namespaces (function, group, style),
 * attribute names in the style namespace that carry CSS property values, XHTML element names, and
 * XHTML attribute names in no namespace. Classes implement the interface so they can use these
 * names without qualification, as EditStep does. Interface fields are implicitly public, static
 * and final, and because the interface has no access modifier they are visible only within this
 * package.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

// Element and attribute Name objects, namespaces, comment prefixes, etc.

// Everything package-private.

interface Constants
{
	String STYLES_COMMENT_PREFIX = "styles";

	/**
	 * Custom namespaces built from fixed URN strings; the style one also holds the attributes
	 * CSSUtil reads, such as font-size and line-height.
	 */
	Namespace FUNCTION_NAMESPACE =
		Namespace.get("urn:x-mlmind:namespace:function");
	Namespace GROUP_NAMESPACE =
		Namespace.get("urn:x-mlmind:namespace:group");
	Namespace STYLE_NAMESPACE =
		Namespace.get("urn:x-mlmind:namespace:style");

	/**
	 * CSS property names as attributes in the style namespace, kept apart from the plain XHTML
	 * attributes of the same local name, such as STYLE_WIDTH_ATTR against WIDTH_ATTR.
	 */
	Name STYLE_CLASS_ATTR = Name.get(STYLE_NAMESPACE, "class");
	Name STYLE_BORDER_COLLAPSE_ATTR =
		Name.get(STYLE_NAMESPACE, "border-collapse");
	Name STYLE_BORDER_SPACING_ATTR =
		Name.get(STYLE_NAMESPACE, "border-spacing");
	Name STYLE_BORDER_TOP_STYLE_ATTR =
		Name.get(STYLE_NAMESPACE, "border-top-style");
	Name STYLE_BORDER_RIGHT_STYLE_ATTR =
		Name.get(STYLE_NAMESPACE, "border-right-style");
	Name STYLE_BORDER_BOTTOM_STYLE_ATTR =
		Name.get(STYLE_NAMESPACE, "border-bottom-style");
	Name STYLE_BORDER_LEFT_STYLE_ATTR =
		Name.get(STYLE_NAMESPACE, "border-left-style");
	Name STYLE_TEXT_ALIGN_ATTR = Name.get(STYLE_NAMESPACE, "text-align");
	/**
	 * Built from the same namespace and local name as CSSUtil.VERTICAL_ALIGN_ATTR.
	 */
	Name STYLE_VERTICAL_ALIGN_ATTR = Name.get(STYLE_NAMESPACE, "vertical-align");
	Name STYLE_WIDTH_ATTR = Name.get(STYLE_NAMESPACE, "width");

	// XHTML elements.
	Name A_ELEM = Name.get(Namespace.XHTML, "a");
	Name ABBR_ELEM = Name.get(Namespace.XHTML, "abbr");
	Name BLOCKQUOTE_ELEM = Name.get(Namespace.XHTML, "blockquote");
	Name BODY_ELEM = Name.get(Namespace.XHTML, "body");
	Name CAPTION_ELEM = Name.get(Namespace.XHTML, "caption");
	Name CODE_ELEM = Name.get(Namespace.XHTML, "code");
	Name COL_ELEM = Name.get(Namespace.XHTML, "col");
	Name COLGROUP_ELEM = Name.get(Namespace.XHTML, "colgroup");
	Name DD_ELEM = Name.get(Namespace.XHTML, "dd");
	Name DIV_ELEM = Name.get(Namespace.XHTML, "div");
	Name DT_ELEM = Name.get(Namespace.XHTML, "dt");
	Name FIGCAPTION_ELEM = Name.get(Namespace.XHTML, "figcaption");
	Name H1_ELEM = Name.get(Namespace.XHTML, "h1");
	Name H2_ELEM = Name.get(Namespace.XHTML, "h2");
	Name H3_ELEM = Name.get(Namespace.XHTML, "h3");
	Name H4_ELEM = Name.get(Namespace.XHTML, "h4");
	Name H5_ELEM = Name.get(Namespace.XHTML, "h5");
	Name H6_ELEM = Name.get(Namespace.XHTML, "h6");
	Name HEAD_ELEM = Name.get(Namespace.XHTML, "head");
	Name HTML_ELEM = Name.get(Namespace.XHTML, "html");
	Name IMG_ELEM = Name.get(Namespace.XHTML, "img");
	Name LI_ELEM = Name.get(Namespace.XHTML, "li");
	Name META_ELEM = Name.get(Namespace.XHTML, "meta");
	Name OBJECT_ELEM = Name.get(Namespace.XHTML, "object");
	Name P_ELEM = Name.get(Namespace.XHTML, "p");
	Name PRE_ELEM = Name.get(Namespace.XHTML, "pre");
	Name TABLE_ELEM = Name.get(Namespace.XHTML, "table");
	Name TBODY_ELEM = Name.get(Namespace.XHTML, "tbody");
	Name TD_ELEM = Name.get(Namespace.XHTML, "td");
	Name TFOOT_ELEM = Name.get(Namespace.XHTML, "tfoot");
	Name TH_ELEM = Name.get(Namespace.XHTML, "th");
	Name THEAD_ELEM = Name.get(Namespace.XHTML, "thead");
	Name TITLE_ELEM = Name.get(Namespace.XHTML, "title");
	Name TR_ELEM = Name.get(Namespace.XHTML, "tr");
	Name S_ELEM = Name.get(Namespace.XHTML, "s");
	Name SPAN_ELEM = Name.get(Namespace.XHTML, "span");
	Name STYLE_ELEM = Name.get(Namespace.XHTML, "style");
	Name UL_ELEM = Name.get(Namespace.XHTML, "ul");

	// XHTML attributes.
	Name ALIGN_ATTR = Name.get(Namespace.NONE, "align");
	/**
	 * XHTML attributes are unqualified in XML, so they are built in Namespace.NONE rather than
	 * Namespace.XHTML.
	 */
	Name ALT_ATTR = Name.get(Namespace.NONE, "alt");
	Name BORDER_ATTR = Name.get(Namespace.NONE, "border");
	/**
	 * Reuses the predefined class name from the name library instead of building a new one with
	 * Name.get; ID_ATTR does the same.
	 */
	Name CLASS_ATTR = Name.CLASS;
	Name CELLSPACING_ATTR = Name.get(Namespace.NONE, "cellspacing");
	Name COLSPAN_ATTR = Name.get(Namespace.NONE, "colspan");
	Name DATA_ATTR = Name.get(Namespace.NONE, "data");
	Name FRAME_ATTR = Name.get(Namespace.NONE, "frame");
	Name HEIGHT_ATTR = Name.get(Namespace.NONE, "height");
	Name HSPACE_ATTR = Name.get(Namespace.NONE, "hspace");
	Name ID_ATTR = Name.ID;
	Name LANG_ATTR = Name.get(Namespace.NONE, "lang");
	Name NAME_ATTR = Name.get(Namespace.NONE, "name");
	Name ROWSPAN_ATTR = Name.get(Namespace.NONE, "rowspan");
	Name RULES_ATTR = Name.get(Namespace.NONE, "rules");
	Name SPAN_ATTR = Name.get(Namespace.NONE, "span");
	Name SRC_ATTR = Name.get(Namespace.NONE, "src");
	/**
	 * The inline style attribute; it is distinct from STYLE_ELEM and from the style-namespace
	 * attributes above.
	 */
	Name STYLE_ATTR = Name.get(Namespace.NONE, "style");
	Name TYPE_ATTR = Name.get(Namespace.NONE, "type");
	Name VALIGN_ATTR = Name.get(Namespace.NONE, "valign");
	Name VSPACE_ATTR = Name.get(Namespace.NONE, "vspace");
	Name WIDTH_ATTR = Name.get(Namespace.NONE, "width");
}
