/*
 * Finds the CSS style sheets that an XHTML document declares through link and style elements,
 * loads them, and answers style lookups against them. The first findStyleSpec call for an element
 * of a new document triggers loadFrom. loadFrom first picks the preferred style sheet set name,
 * taken from a default-style meta element in head or else from the first titled persistent sheet.
 * It then walks the tree again, loading every sheet with compatible media that belongs to that set
 * and merging them into one StyleSheet. The document and its merged sheet stay cached until
 * another document is seen or reset is called, and load problems go to the optional console as
 * warnings.
 */
package com.obdelio.xmleditext.xhtml.csstoxsl;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.stylesheet.StyleParser;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.stylesheet.StyleSpec;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public final class UserStyleSheets {
	public final String[] handledMedia;
	public final Console console;

	private final StyleSheetLoader loader;
	private Document document;
	/**
	 * Merged sheet for the cached document; null when no matching sheet was found or none could be
	 * loaded.
	 */
	private StyleSheet styleSheet;

	public UserStyleSheets(Console console) {
		this(StyleSheetLoader.SCREEN, console);
	}

	public UserStyleSheets(String[] handledMedia, Console console) {
		this.handledMedia = handledMedia;
		this.console = console;

		loader = new StyleSheetLoader();
		// A null array keeps the loader's own handled media; the one-argument constructor passes
		// StyleSheetLoader.SCREEN.
		if (handledMedia != null)
			loader.setHandledMedia(handledMedia);
	}
	
	public void reset() {
		if (document != null) {
			document = null;
			styleSheet = null;
		}
	}

	/**
	 * @return the result of the user style sheet's findStyleSpec, or 0 if
	 * the document has no user style sheet.
	 * @see com.obdelio.xmledit.stylesheet.StyleSheet#findStyleSpec
	 */
	public int findStyleSpec(Element element, StyleSpec[] specs) {
		Document document = element.getDocument();
		// Documents are compared by identity, so a different Document object causes a full reload,
		// and a null document clears the cache to no sheet.
		if (document != this.document)
			loadFrom(document);

		if (styleSheet != null)
			return styleSheet.findStyleSpec(element, specs);
		else
			return 0;
	}

	private void loadFrom(Document document) {
		this.document = document;
		styleSheet = null;

		if (document != null) {
			Element rootElement = document.getRootElement();

			// One-element arrays serve as out-parameters: alternate records whether the last link
			// examined was an alternate sheet, and result collects the merged sheet.
			boolean[] alternate = new boolean[1];
			String setName = 
				findSetName(rootElement, alternate);

			StyleSheet[] result = new StyleSheet[1];
			doLoadFrom(rootElement, setName, false, alternate, 
				result);
			styleSheet = result[0];
		}
	}

	//--------------------------------------------------------------
	// XHTML document parsing

	public static final Name HEAD_ELEMENT = 
		Name.get(Namespace.XHTML, "head");
	public static final Name META_ELEMENT = 
		Name.get(Namespace.XHTML, "meta");
	public static final Name LINK_ELEMENT = 
		Name.get(Namespace.XHTML, "link");
	public static final Name STYLE_ELEMENT = 
		Name.get(Namespace.XHTML, "style");
	public static final Name BODY_ELEMENT = 
		Name.get(Namespace.XHTML, "body");
	public static final Name TEMPLATE_ELEMENT = 
		Name.get(Namespace.XHTML, "template");

	public static final Name HTTP_EQUIV_ATTR = 
		Name.get(Namespace.NONE, "http-equiv");
	public static final Name CONTENT_ATTR = 
		Name.get(Namespace.NONE, "content");
	public static final Name TITLE_ATTR = 
		Name.get(Namespace.NONE, "title");
	public static final Name REL_ATTR = 
		Name.get(Namespace.NONE, "rel");
	public static final Name HREF_ATTR = 
		Name.get(Namespace.NONE, "href");
	public static final Name TYPE_ATTR = 
		Name.get(Namespace.NONE, "type");
	public static final Name MEDIA_ATTR = 
		Name.get(Namespace.NONE, "media");

	private String findSetName(Element root, 
		boolean[] alternate) {
		String setName = null;

		// Only a head that is the root's first child element is searched. When several
		// default-style meta elements have non-empty content, the last one wins because the loop
		// does not stop.
		Element head = root.getChildElement(0);
		if (head != null && head.getName() == HEAD_ELEMENT) {
			for (Node child = head.getFirstChild(); child != null; 
				child = child.getNextSibling()) {
				if (child.getType() == Node.Type.ELEMENT) {
					Element element = (Element) child;
					if (element.getName() != META_ELEMENT)
						continue;

					String httpEquiv = element.getAttribute(HTTP_EQUIV_ATTR);
					if (httpEquiv == null || 
						!httpEquiv.trim().toLowerCase().equals("default-style"))
						continue;

					String content = element.getAttribute(CONTENT_ATTR);
					if (content == null)
						continue;

					content = XMLText.collapseWhiteSpace(content);
					if (content.length() > 0)
						setName = content;
				}
			}
		}

		if (setName != null)
			return setName;
		else
			return findSetName2(root, false, alternate);
	}

	private String findSetName2(Element element, boolean inBody, 
		boolean[] alternate) {
		Name name = element.getName();

		// Template content is never searched, here or in doLoadFrom.
		if (name == TEMPLATE_ELEMENT)
			return null;

		if (!inBody && name == BODY_ELEMENT)
			inBody = true;

		// A candidate is a non-alternate CSS link or a CSS style outside body, each with
		// compatible media; e.g. <link rel="stylesheet" href="a.css" title=" Main  "/> yields
		// "Main". Untitled or blank-titled candidates are skipped, and the depth-first search goes
		// on.
		if ((name == LINK_ELEMENT && hasCompatibleMedia(element) && 
				getCSSLinkHref(element, alternate) != null && 
				!alternate[0]) ||
			(!inBody && name == STYLE_ELEMENT && hasCompatibleMedia(element) && 
				isCSS(element))) {
			String title = element.getAttribute(TITLE_ATTR);
			if (title != null) {
				title = XMLText.collapseWhiteSpace(title);
				if (title.length() > 0)
					return title;
			}
		}

		for (Node child = element.getFirstChild(); child != null; 
			child = child.getNextSibling()) {
			if (child.getType() == Node.Type.ELEMENT) {
				String setName = findSetName2((Element) child, inBody, 
					alternate);
				if (setName != null) {
					return setName;
				}
			}
		}
	
		return null;
	}

	private boolean hasCompatibleMedia(Element element) {
		String media = element.getAttribute(MEDIA_ATTR);
		if (media == null)
			return true;

		// Matching is by substring on the lowercased value, so media="print, Screen" matches when
		// "screen" is among the handled or default media; "all" anywhere in the value also
		// matches.
		media = media.toLowerCase();
		if (media.indexOf("all") >= 0)
			return true;

		if (handledMedia != null) {
			for (String one : handledMedia) {
				if (media.indexOf(one) >= 0)
					return true;
			}
		}

		for (String one : StyleSheetLoader.getDefaultHandledMedia()) {
			if (media.indexOf(one) >= 0)
				return true;
		}

		return false;
	}

	/**
	 * @param element LINK_ELEMENT.
	 * @return null if not a CSS LINK_ELEMENT.
	 */
	private static String getCSSLinkHref(Element element, 
		boolean[] alternate) {
		String rel = element.getAttribute(REL_ATTR);
		if (rel == null)
			return null;
		// Whitespace is collapsed before comparing, so rel=" Alternate   StyleSheet " counts as
		// alternate. The flag is set before href and type are checked, even when null is then
		// returned.
		rel = XMLText.collapseWhiteSpace(rel).toLowerCase();

		if ("stylesheet".equals(rel)) {
			if (alternate != null)
				alternate[0] = false;
		} else if ("alternate stylesheet".equals(rel)) {
			if (alternate != null)
				alternate[0] = true;
		} else {
			return null;
		}

		String href = element.getAttribute(HREF_ATTR);
		if (href == null || (href = href.trim()).length() == 0)
			return null;

		String type = element.getAttribute(TYPE_ATTR);
		if (type == null) {
			// Without a type attribute the href must end in .css, ignoring case. For an href
			// shorter than four characters, regionMatches gets a negative offset and returns
			// false.
			if (!href.regionMatches(true, href.length() - 4, ".css", 0, 4))
				return null;
		} else {
			if (!type.trim().toLowerCase().equals("text/css"))
				return null;
		}

		return href;
	}

	private void doLoadFrom(Element element, String setName, 
		boolean inBody, boolean[] alternate, StyleSheet[] result) {
		Name name = element.getName();

		if (name == TEMPLATE_ELEMENT)
			return;

		if (!inBody && name == BODY_ELEMENT)
			inBody = true;

		StyleSheet styleSheet = null;
		String href;

		// getCSSLinkHref must run before isMemberOfSet, because it sets alternate[0],
		// which isMemberOfSet reads.
		if (name == LINK_ELEMENT && hasCompatibleMedia(element) && 
			(href = getCSSLinkHref(element, alternate)) != null && 
			isMemberOfSet(element, setName, alternate)) {
			// A link's sheet is fetched from its href; a style element passes a null href so that
			// its own content is read instead.
			styleSheet = loadStyleSheet(href, element);
		} else if (!inBody && 
			name == STYLE_ELEMENT && hasCompatibleMedia(element) &&
			isMemberOfSet(element, setName, null) && isCSS(element)) {
			styleSheet = loadStyleSheet(null, element);
		}

		// Sheets that fail to load or have no content come back null and are skipped, so later
		// sheets still merge in order.
		if (styleSheet != null)
			mergeStyleSheet(styleSheet, result);

		for (Node child = element.getFirstChild(); child != null; 
			child = child.getNextSibling()) {
			if (child.getType() == Node.Type.ELEMENT)
				doLoadFrom((Element) child, setName, inBody, alternate,
					result);
		}
	}

	private static boolean isCSS(Element element) {
		String type = element.getAttribute(TYPE_ATTR);
		if (type == null)
			return true;
		return type.trim().toLowerCase().equals("text/css");
	}

	private static boolean isMemberOfSet(Element element, String setName, 
		boolean[] alternate) {
		String title = element.getAttribute(TITLE_ATTR);
		if (title == null) {
			// Untitled sheets are persistent and always belong, except untitled alternate links. A
			// titled sheet belongs only if its collapsed title equals setName, so when there is no
			// set name every titled sheet is left out.
			return alternate == null || !alternate[0];
		} else {
			return XMLText.collapseWhiteSpace(title).equals(setName);
		}
	}

	private StyleSheet loadStyleSheet(String href, Element owner) {
		StyleSheet styleSheet = null;

		if (href == null) {
			// The owner's base URL is passed as the base for inline source.
			String source = loadStyleSource(owner);

			if (source != null) {
				try {
					styleSheet = loader.load(source, owner.getBaseURL(), 
						null, null);
					// Parser warnings are reported only after a load that did not throw.
					reportWarnings(loader.getWarnings());
				} catch (IOException e) {
					reportWarning(owner, Msg.msg("cannotLoadStyle", 
							owner.getXPath(), ThrowableUtil.reason(e)));
				}
			}
		} else {
			URL url = null;
			try {
				// A malformed href and an unresolved one both leave url null and lead to the same
				// invalidAttr warning.
				url = XMLCatalogs.resolveURI(href, owner.getBaseURL());
			} catch (MalformedURLException e) {
				// Fall thru.
			}

			if (url == null) {
				reportWarning(owner, Msg.msg("invalidAttr", href, "href"));
			} else {
				try {
					styleSheet = loader.load(ParseUtil.loadSource(url), 
						url, null, null);
					reportWarnings(loader.getWarnings());
				} catch (IOException e) {
					reportWarning(owner, Msg.msg("cannotLoadCSS", 
							URLUtil.toLabel(url), ThrowableUtil.reason(e)));
				}
			}
		}

		return styleSheet;
	}

	private static String loadStyleSource(Element owner) {
		StringBuilder buf = new StringBuilder();

		// Text and comment children are concatenated, so CSS wrapped in a comment is still read;
		// whitespace-only content yields null and no sheet.
		for (Node child = owner.getFirstChild(); child != null; 
			child = child.getNextSibling()) {
			switch (child.getType()) {
			case TEXT :
			case COMMENT :
				buf.append(((TextNode) child).getText());
				break;
			default:
				break;
			}
		}

		String source = buf.toString();
		source = source.trim();

		return (source.length() > 0) ? source : null;
	}

	private void reportWarnings(StyleParser.Warning[] warnings) {
		// Without a console, warnings are silently dropped.
		if (console != null) {
			for (StyleParser.Warning w : warnings)
				console.showMessage(w.toString(), Console.MessageType.WARNING);
		}
	}

	private void reportWarning(Element owner, String message) {
		if (console != null) {
			console.showMessage(StyleParser.Warning.toString(owner, message), 
				Console.MessageType.WARNING);
		}
	}

	private static void mergeStyleSheet(StyleSheet styleSheet, 
		StyleSheet[] result) {
		// The first loaded sheet becomes the result and later ones are merged into it, so merge
		// order follows document order.
		if (result[0] == null)
			result[0] = styleSheet;
		else
			result[0].merge(styleSheet);
	}
}
