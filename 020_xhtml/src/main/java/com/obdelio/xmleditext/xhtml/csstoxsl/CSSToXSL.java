/*
 * Reads an XHTML document and can insert a css-styles processing instruction as the first child of
 * each XHTML element under body, holding that element's style declarations; it can also add or
 * update a base element in head, then writes the result. The process overloads go from File to URL
 * to InputStream to Document; the Document overload decides whether anything changed and saves
 * through a temporary file that is renamed onto the output. Declarations come either from one
 * external style sheet, loaded once and cached in css, or from the document's own style sheets
 * plus style attributes, through the lazily created userStyleSheets and styleParser. specToPIData
 * turns specs[0] into name:value lines by reading StyleSpec fields by reflection, and the
 * formatValue methods serialise each value. The specs array and these caches are mutable state
 * kept across calls.
 */
package com.obdelio.xmleditext.xhtml.csstoxsl;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.stylesheet.StyleParser;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.XMLReader;

/**
 * Converts an external CSS style sheet to an equivalent &lt;?css-styles?&gt
 * processing instruction located in an XHTML file.
 *
 * @exclude
 */
public class CSSToXSL
{
    /**
     * Adds the <code>&lt;base href=.../&gt;</code> element to the
     * <code>&lt;head&gt;</code> element of each processed XHTML input file.
     */
    public final boolean addBase;

    /**
     * The URL of the external CSS style sheet to use. This field can remain
     * null in which case the style sheets of the processed file are used.
     */
    public final URL cssURL;

    /**
     * When cssURL is null, true makes annotate use the document's own style sheets and style
     * attributes; when cssURL is set, annotation runs whatever this flag says.
     */
    public final boolean processCSS;

    /**
     * Media list handed to the style sheet loaders; the constructor puts StyleSheetLoader.SCREEN
     * here when it is given null.
     */
    public final String[] handledMedia;

    /**
     * This object can be null
     */
    public final Console console;
    
    /**
     * Buffers that findStyleSpec refills for each element; only specs[0] is ever turned into a
     * processing instruction, and only when bit 0 of the returned cascade mask is set.
     */
    private StyleSpec[] specs;

    /**
     * This field can be null
     */
    private StyleSheet css;

    /**
     * This field can be null
     */
    private UserStyleSheets userStyleSheets;

    /**
     * This field can be null
     */
    private StyleParser styleParser;
    
    private static final Name BASE_ELEMENT = Name.get(Namespace.XHTML, "base");

    private static final Name BODY_ELEMENT = Name.get(Namespace.XHTML, "body");

    private static final Name STYLE_ATTR = Name.get(Namespace.NONE, "style");

    // ----------------------------------------------------------------------
    // Creation
    // ----------------------------------------------------------------------

    public
    CSSToXSL(boolean addBase, URL cssURL, boolean processCSS,
	     Console console)
    {
    	// Passing null media makes the other constructor fall back to StyleSheetLoader.SCREEN.
    	this(addBase, cssURL, processCSS, null, console);
    }
    
    public
    CSSToXSL(boolean addBase, URL cssURL, boolean processCSS, 
	     String[] handledMedia, Console console)
    {
    	this.addBase = addBase;
    	this.cssURL = cssURL;
    	this.processCSS = processCSS;
    	if (handledMedia == null) {
    	    handledMedia = StyleSheetLoader.SCREEN;
    	}
    	this.handledMedia = handledMedia;
    	this.console = console;
    	
    	// findStyleSpec writes into this array, so it is created once and each slot is cleared
    	// before every element instead of being reallocated.
    	specs = new StyleSpec[] {
    	    new StyleSpec(), new StyleSpec(), new StyleSpec()
        };
    }
    
    // ---

    public boolean
    process(File file, File outFile)
	throws IllegalArgumentException, IOException
    {
	// The file becomes a URL, so base href resolution and the "output is the input" test later
	// compare URLs.
	return process(FileUtil.fileToURL(file), outFile);
    }

    public boolean
    process(URL url, File outFile)
	throws IllegalArgumentException, IOException
    {
	// The stream is closed in the finally block whether or not processing throws.
	InputStream input = URLUtil.openStreamNoCache(url);
	try {
	    return process(input, url, null, outFile);
	} finally {
	    input.close();
	}
    }

    public boolean
    process(InputStream input, URL url, XMLReader reader, File outFile)
	throws IllegalArgumentException, IOException
    {
	// A null outFile means overwriting the input in place, which only works when the URL maps to a
	// local file; otherwise IllegalArgumentException is thrown.
	if (outFile == null) {
	    File unchangedFile = URLUtil.urlToFile(url);
	    if (unchangedFile == null) {
		throw new IllegalArgumentException("outFile must be specified");
	    } else {
		outFile = unchangedFile;
	    }
	}

	// With no reader supplied, a new one is created for this call.
	if (reader == null) {
	    reader = LoadDocument.createXMLReader();
	}

	Document document = LoadDocument.load(input, url, reader);

	return process(document, url, outFile);
    }

    public boolean
    process(Document doc, URL inputURL, File outFile)
	throws IllegalArgumentException, IOException
    {
	Element root = doc.getRootElement();
	// Names are compared by reference throughout this class; any root other than Name.HTML is
	// rejected.
	if (root.getName() != Name.HTML) {
	    throw new IllegalArgumentException(
		"'" + inputURL + "', not an XHTML/HTML file"
	    );
	}
	
	boolean cssModified = false;
	
	// Annotation runs when there is an external sheet, or when processCSS asks for the document's
	// own styles.
	if (cssURL != null || processCSS) {
	    cssModified = annotate(root);
	}
	
	boolean base = false;
	
	if (addBase) {
	    base = addBase(root, inputURL);
	}

	// Writing is skipped, and false returned, only when nothing changed and the output is the
	// input itself; an unchanged document is still copied to a different outFile.
	if (! (cssModified || base)) {
	    if (inputURL.equals(FileUtil.fileToURL(outFile))) {
		return false;
	    }
	}
	
	// ---

	File tmpFile = new File(outFile.getPath() + ".CSS2XSL");

	// Saving to a sibling ".CSS2XSL" file first means a save that throws leaves any existing
	// outFile untouched.
	SaveDocument.save(doc, tmpFile);

	// An existing output is deleted so the rename has a free target.
	if (outFile.isFile()) {
	    outFile.delete();
	}

	try {
	    FileUtil.checkedRename(tmpFile, outFile);
	} finally {
	    // Removes the temp file when the rename did not consume it, including when it threw,
	    // unless outFile is gone and the temp file holds the only copy of the content.
	    if (tmpFile.isFile() && outFile.isFile()) {
		tmpFile.delete();
	    }
	}
	
	// True means a file was written, whether or not its content changed.
	return true;
    }

    // ---

    /**
     * Adds or updates the &lt;base href=...&gt; child of the &lt;head&gt;
     * element of root. Returns true if root has been modified.
     */
    private static boolean
    addBase(Element root, URL inputURL)
    {
    	// Any existing base element counts as a change even when its href ends up the same, so in
    	// that case the document is always rewritten.
    	boolean modified = false;
    	
    	// Find the optional root/head element.
    	
    	final Element head; {
            // head is only recognised as the child element at index 0 of root.
            Element tmp = null;
            Element child = root.getChildElement(0);
            if (child != null && child.getName() == UserStyleSheets.HEAD_ELEMENT) {
            	tmp = child;
            }
            head = tmp;
    	}
    	
	// Without head nothing is added and false is returned.
	if (head != null) {
	    // Find the optional base child of head.
	    
	    Element base = null;
	    // Only the first base child of head is used; later ones are left as they are.
	    for (Node child=head.getFirstChild(); 
		 child!=null; 
		 child=child.getNextSibling()) {
		
		if (child.getType() == Node.Type.ELEMENT) {
		    Element e = (Element) child;
		    if (e.getName() == BASE_ELEMENT) {
			base = e;
			break;
		    }
		}
	    }
	    
	    if (base != null) {
		// A missing href becomes the input URL. A relative one is resolved against it, for example
		// "img/" with input file:/docs/a.html gives file:/docs/img/. An href that cannot be
		// resolved is written back unchanged.
		String href = base.getAttribute(UserStyleSheets.HREF_ATTR);
		if (href == null) {
		    href = inputURL.toExternalForm();
		} else {
		    // Turn relative URL to absolute.
		    
		    URL absoluteURL = null; 
		    try { 
			absoluteURL = URLUtil.createURL(inputURL, href);
		    } catch (MalformedURLException ignored) {
		    }
		    if (absoluteURL != null) {
			href = absoluteURL.toExternalForm();
		    }
		}

		base.putAttribute(UserStyleSheets.HREF_ATTR, href);

		modified = true;
	    } else {
		base = new Element(BASE_ELEMENT);
		base.putAttribute(
		    UserStyleSheets.HREF_ATTR, inputURL.toExternalForm()
		);
		// The new base is inserted as the first child of head.
		head.insertChild(head.getFirstChild(), base);
		
		modified = true;
	    }
	}
	
	return modified;
    }

    // ---

    private boolean
    annotate(Element root)
	throws IOException
    {
    	// The external sheet is loaded only on the first call and reused for every later document,
    	// so its warnings are reported only once.
    	if (cssURL != null) {
    	    if (css == null) {
		StyleSheetLoader loader = new StyleSheetLoader();
		loader.setHandledMedia(handledMedia);
		
		css = loader.load(ParseUtil.loadSource(cssURL), cssURL, null, null);
		
		reportWarnings(loader.getWarnings());
    	    }
    	} else {
    	    // One UserStyleSheets and StyleParser pair is created on first use and reused; reset()
    	    // is called both before and after each body walk.
    	    if (userStyleSheets == null) {
    	    	userStyleSheets = new UserStyleSheets(handledMedia, console);
    	    	styleParser = new StyleParser();
    	    }
    	    userStyleSheets.reset();
    	}
    	
    	// ---

        boolean[] modified = new boolean[1];

	// Only root's child element at index 1 is checked for being body, and elements outside it are
	// never annotated.
	Element body = root.getChildElement(1);
	if (body != null && body.getName() == BODY_ELEMENT) {
	    annotate(body, modified);
	}
	
	if (userStyleSheets != null) {
	    userStyleSheets.reset();
	}
        
        // True when at least one css-styles processing instruction was inserted anywhere under
        // body.
        return modified[0];
    }
    
    private void
    reportWarnings(StyleParser.Warning[] warnings)
    {
	// Without a console, warnings are silently dropped.
	if (console == null) {
	    return;
	}

	for (StyleParser.Warning warning : warnings) {
	    console.showMessage(
		warning.toString(), Console.MessageType.WARNING
            );
        }
    }
    
    private void
    annotate(Element element, boolean[] modified)
    {
    	// Returning here also skips the element's whole subtree, so XHTML elements nested inside
    	// foreign elements are not annotated.
    	if (element.getNamespace() != Namespace.XHTML) {
    	    return;
    	}
    	
    	// All three slots are cleared because findStyleSpec may fill any of them, and stale values
    	// from the previous element would otherwise leak in.
    	specs[0].clear();
    	specs[1].clear();
    	specs[2].clear();
    	
    	int cascade = 0;
    	
    	// With an external sheet only its rules apply, and style attributes are ignored.
    	if (css != null) {
    	    cascade = css.findStyleSpec(element, specs);
    	} else {
	    // The style attribute is parsed into specs[0] after the sheet rules, and bit 0 is forced
	    // on so the element gets a processing instruction even when no sheet rule matched.
	    cascade = userStyleSheets.findStyleSpec(element, specs);

	    String style = element.getAttribute(STYLE_ATTR);
	    if (style != null) {
	    	styleParser.parse(style, element.getBaseURL(), element, specs[0]);

		cascade |= (1<<0);

		reportWarnings(element, styleParser.getWarnings());
	    }
    	}
	
	// When no property in specs[0] can be formatted, specToPIData returns null and no processing
	// instruction is inserted.
	if ((cascade & (1<<0)) != 0) {
	    String data = specToPIData(specs[0]);
	    if (data != null) {
	    	ProcessingInstruction pi = new ProcessingInstruction(
		    "css-styles", data
		);
	    	// The new processing instruction becomes the first child; the loop below meets it but
	    	// skips it because it is not an element.
	    	element.insertChild(element.getFirstChild(), pi);
                modified[0] = true;
	    }
	}
	
	// Recursion depth equals element nesting depth, and modified is a one-element array so every
	// level can set the shared flag.
	for (Node child=element.getFirstChild(); 
	     child!=null; 
	     child=child.getNextSibling()) {
	    
	    if (child.getType() == Node.Type.ELEMENT) {
		annotate((Element) child, modified);
	    }
	}
    }
    
    private void
    reportWarnings(Element el, StyleParser.Warning[] warnings)
    {
	// Each message is prefixed with the element it concerns, through Warning.toString(el,
	// message).
	if (console == null) {
	    return;
	}

	for (StyleParser.Warning warning : warnings) {
	    console.showMessage(
		StyleParser.Warning.toString(el, warning.message), 
		Console.MessageType.WARNING
            );
        }
    }

    // ---------------------------------------------------------------------
    // Creating <?css-styles?> PI's
    // ---------------------------------------------------------------------
    
    private static final String[] STYLE_SPEC_FIELDS = new String[] {
	
	// Must match StyleSpec.
	
	"marginTop", "margin-top",
    	"marginRight", "margin-right",
    	"marginBottom", "margin-bottom",
    	"marginLeft", "margin-left", 
    
    	"paddingTop", "padding-top",
    	"paddingRight", "padding-right",
    	"paddingBottom", "padding-bottom",
    	"paddingLeft", "padding-left", 
    
    	"borderTopStyle", "border-top-style",
    	"borderRightStyle", "border-right-style",
    	"borderBottomStyle", "border-bottom-style",
    	"borderLeftStyle", "border-left-style",
    
    	"borderTopWidth", "border-top-width",
    	"borderRightWidth", "border-right-width",
    	"borderBottomWidth", "border-bottom-width",
    	"borderLeftWidth", "border-left-width",

    	"borderTopColor", "border-top-color",
    	"borderRightColor", "border-right-color",
    	"borderBottomColor", "border-bottom-color",
    	"borderLeftColor", "border-left-color",

    	"backgroundColor", "background-color",
    	"backgroundImage", "background-image",
    	"backgroundRepeat", "background-repeat",
    	"backgroundPosition[0]", "background-position-horizontal",
    	"backgroundPosition[1]", "background-position-vertical",
    
    	"color", "color",
    
    	"fontFamily", "font-family",
    	"fontStyle", "font-style",
    	"fontWeight", "font-weight",
    	"fontSize", "font-size",
    
    	"textDecoration", "text-decoration",
    	"textAlign", "text-align",
    	"textIndent", "text-indent",
    
    	"verticalAlign", "vertical-align",
    	"lineHeight", "line-height",
    
    	"listStyleType", "-list-style-type",
    	"listStylePosition", "-list-style-position",
    	"listStyleImage", "-list-style-image",

	"width", "width",
    	"height", "height",
	
	"captionSide", "caption-side",

    	"borderCollapse", "border-collapse",
    	
    	"borderHorizontalSpacing", "border-separation.inline-progression-direction",
    	"borderVerticalSpacing", "border-separation.block-progression-direction",
    };
    
    /**
     * STYLE_SPEC_FIELDS holds pairs of a public StyleSpec field name and the emitted property
     * name, so this count is twice the number of pairs and loops over it step by 2. A "[n]" suffix
     * selects item n of a list value.
     */
    private static final int STYLE_SPEC_FIELD_COUNT = STYLE_SPEC_FIELDS.length;

    /**
     * Each pair's field is read by reflection, formatted, and emitted as "name:data", with lines
     * joined by a newline. For example, a 10px top margin and red color give
     * "margin-top:10.0px\ncolor:#FF0000". Returns null when no property was emitted.
     */
    private static String
    specToPIData(StyleSpec spec)
    {
	StringBuilder buf = new StringBuilder();
	
	int count = 0;
	// One-element array that parseIndex fills as an out-parameter; -1 means the field is not
	// indexed.
	int[] index = new int[1];
	
	for (int i=0; i<STYLE_SPEC_FIELD_COUNT; i+=2) {
	    String field = STYLE_SPEC_FIELDS[i];
	    String name = STYLE_SPEC_FIELDS[i+1];
	    
	    field = parseIndex(field, index);
	    
	    StyleValue value = null;
	    try {
		// Any reflection failure, such as a name missing from StyleSpec or a field that is not a
		// StyleValue, is swallowed and that pair is skipped.
		Field f = StyleSpec.class.getField(field);
		value = (StyleValue) f.get(spec);
	    } catch (Exception ignored) {
	    }
	    
	    String data = null;
	    
	    boolean lineHeight = "line-height".equals(name);
	    // Every name containing "color" (color, background-color, border-*-color) gets the rgb
	    // treatment, where normal or auto become black.
	    boolean rgb = name.indexOf("color") >= 0;
	    
	    if (value != null) {
		// font-family is first given a fallback generic family, then formatted with both flags
		// off.
		if ("font-family".equals(name)) {
		    value = processFontFamily(value);
		    data = formatValue(value, false, false);
		} else {
		    // An indexed field only emits when its value is a list long enough to hold that index;
		    // any other value emits nothing for that pair.
		    if (index[0] >= 0) {
			if (value.type == StyleValue.Type.LIST) {
			    if (index[0] < value.list.length) {
				value = value.list[index[0]];
				data = formatValue(value, lineHeight, rgb);
			    }
			}
		    } else {
			data = formatValue(value, lineHeight, rgb);
		    }
		}
	    }
	    
	    if (data != null) {
	    	if (count > 0) {
		    buf.append('\n');
		}
	    	buf.append(name);
	    	buf.append(':');
	    	buf.append(data);
	    	
	    	++count;
	    }
	}
	
	return (count == 0) ? null : buf.toString();
    }
    
    /**
     * "backgroundPosition[1]" returns "backgroundPosition" with index[0] = 1. With no brackets, an
     * index that cannot be parsed, or a negative index, the field comes back unchanged with index
     * -1.
     */
    private static String
    parseIndex(String field, int[] index)
    {
	index[0] = -1;
	
	if (field.endsWith("]")) {
	    int i = field.lastIndexOf('[');
	    // i > 0 requires at least one character before '['.
	    if (i > 0) {
		try {
		    index[0] = Integer.parseInt(
			field.substring(i+1, field.length()-1)
		    );
		} catch (NumberFormatException ignored) {
		}

		if (index[0] >= 0) {
		    field = field.substring(0, i);
		}
	    }
	}
	
	return field;
    }
    
    private static StyleValue
    processFontFamily(StyleValue value)
    {
        // Converts:
        //
        // 'Times New Roman', My-Serif-Font => 'Times New Roman', My-Serif-Font, serif
        // serif => serif
    	
    	StyleValue[] list; {
	    // inherit and non-name types leave value untouched; a single identifier or string is
	    // wrapped in a one-element list so the same loop can handle it.
	    switch (value.type) {
	    case IDENTIFIER:
		if (value.keyword == StyleValue.Keyword.INHERIT) {
		    list = null;
		} else {
		    list = new StyleValue[1];
		    list[0] = StyleValue.createIdentifier(value.string);
		}
	        break;
	    case STRING:
		list = new StyleValue[1];
		list[0] = StyleValue.createString(value.string);
	        break;
	    case LIST:
		// The list is cloned so edits below never touch the array held by the StyleSpec.
		list = value.list.clone();
	        break;
	    default:
	        list = null;
	        break;
	    }
    	}
		
	if (list != null) {
	    int n = list.length;
    	                        
	    boolean modified = false;
	    String generic = null;
	    String to = null;
	    
	    // Items that are neither identifiers nor strings are skipped, because the switch has no
	    // other case.
	    for (int i=0; i<n; ++i) {
		StyleValue item = list[i];
		
		switch (item.type) {
		case IDENTIFIER:
		case STRING:
		    String name = item.string;
		    
		    // Quoted names containing spaces get their whitespace collapsed, and the list item is
		    // replaced only when that actually changed it.
		    if (item.type == StyleValue.Type.STRING) {
			if (name.indexOf(' ') >= 0) {
			    String white = XMLText.collapseWhiteSpace(name);
			    if (! white.equals(name)) {
				name = white;

				list[i] = StyleValue.createString(name);
				modified = true;
			    }
			}
			
			// Strings are lowercased only for the lookups below; identifiers are looked up as
			// written.
			name = name.toLowerCase();
		    }

		    // The first generic family named in the list is remembered.
		    if (generic == null) {			
			if (StringList.contains(FontFamilies.GENERIC_LIST, name)) {
			    generic = name;
			}
		    }
		    
		    // to keeps the generic family mapped from the first name that has a mapping.
		    if (to == null) {
			to = FontFamilies.TO_GENERIC_MAP.get(name);
		    } 
		    
		    break;
		}
	    }
    
	    // A generic family is appended only when the list names none, so "serif" stays as is.
	    if (generic == null) {
		if (to != null) {
		    list = ArrayUtil.append(
			list, StyleValue.createIdentifier(to)
		    );

		    modified = true;
		} 
	    }
	    
	    // A new list value is built only when something changed; otherwise the original value,
	    // even a single identifier, is returned.
	    if (modified) {
		value = StyleValue.createList(list);
	    }
	}
	
	return value;
    }

    // ---
         
    private static String
    formatValue(StyleValue value, boolean lineHeight, boolean rgb)
    {
	// Returns null when any part of the value cannot be formatted, and the partly filled buffer is
	// discarded.
	StringBuilder buf = new StringBuilder();
	if (formatValue(value, lineHeight, rgb, buf)) {
	    return buf.toString();
	} else {
	    return null;
	}
    }
    
    /**
     * Bare numbers keep no unit for line-height (1 gives "1.0") and otherwise get one: 0 gives
     * "0.0pt" and 3 gives "3.0px". Returns false for value types not listed.
     */
    private static boolean
    formatValue(StyleValue value, boolean lineHeight, boolean rgb, 
		StringBuilder buf)
    {
    	boolean ok = true;
    	
    	switch (value.type) {
    	case IDENTIFIER:
    	    String ident = value.string;
    	    if (rgb) {
    		// This keyword mapping applies only when rgb is set, that is for color properties.
    		switch (value.keyword) {
    		case NORMAL:
    		case AUTO:
    		    ident = "black";
    		    break;
    		}
    	    }
    	    escapeIdent(ident, buf);
    	    break;
    	case STRING:
    	    quoteString(value.string, buf);
    	    break;
    	case LIST:
	    ok = formatList(value.list, lineHeight, rgb, buf);
    	    break;
    	case NUMBER:
    	    // line-height:1 --> '1.0'	    
    	    buf.append(Double.toString(value.number));
    	    if (! lineHeight) {
	    	if (value.number == 0.0) {
	    	    buf.append("pt");
	    	} else {
	    	    buf.append("px");
	    	}
    	    }
    	    break;
    	case LENGTH_PX:
    	    buf.append(Double.toString(value.number));
    	    buf.append("px");
    	    break;
    	case LENGTH_IN:
    	    buf.append(Double.toString(value.number));
    	    buf.append("in");
    	    break;
    	case LENGTH_CM:
    	    buf.append(Double.toString(value.number));
    	    buf.append("cm");
    	    break;
    	case LENGTH_MM:
    	    buf.append(Double.toString(value.number));
    	    buf.append("mm");
    	    break;
    	case LENGTH_PT:
    	    buf.append(Double.toString(value.number));
    	    buf.append("pt");
    	    break;
    	case LENGTH_PC:
    	    buf.append(Double.toString(value.number));
    	    buf.append("pc");
    	    break;
    	case LENGTH_EM:
    	    buf.append(Double.toString(value.number));
    	    buf.append("em");
    	    break;
    	// ex is written as half as many em, so 2ex becomes "1.0em".
    	case LENGTH_EX:
    	    buf.append(Double.toString(value.number / 2.0));
    	    buf.append("em");
    	    break;
    	case PERCENTAGE:
    	    buf.append(Double.toString(value.number));
    	    buf.append("%");
    	    break;
    	// The URI string is written between url( and ) with no quoting or escaping.
    	case URI:
    	    buf.append("url(");
    	    buf.append(value.string);
    	    buf.append(')');
    	    break;
    	case COLOR:
    	    formatColor(value.color, buf);
    	    break;
    	default: 
    	    ok = false;
    	    break;
    	}
    	
    	return ok;
    }
    
    /**
     * Items are separated by ", "; the first item that cannot be formatted stops the loop and
     * makes the whole list fail.
     */
    private static boolean
    formatList(StyleValue[] list, boolean lineHeight, boolean rgb,
    	      StringBuilder buf)
    {
    	for (int i=0; i<list.length; ++i) {
    	    if (i > 0) {
    		buf.append(", ");
    	    }
    	    if (! formatValue(list[i], lineHeight, rgb, buf)) {
    		return false;
    	    }
    	}
    	
    	return true;
    }

    /**
     * Each channel is written as two uppercase hex digits, padded with a zero, so Color(255, 10,
     * 0) gives "#FF0A00".
     */
    private static void 		
    formatColor(Color color, StringBuilder buf)
    {
	// "#RRGGBB"
					
	buf.append('#');

	String s = Integer.toHexString(color.getRed()).toUpperCase();
	if (s.length() < 2) {
	    buf.append('0');
	}
	buf.append(s);

	s = Integer.toHexString(color.getGreen()).toUpperCase();
	if (s.length() < 2) {
	    buf.append('0');
	}
	buf.append(s);

	s = Integer.toHexString(color.getBlue()).toUpperCase();
	if (s.length() < 2) {
	    buf.append('0');
	}
	buf.append(s);
    }

    // ---

    /**
     * Appends string as a double-quoted CSS string, escaping the characters
     * which need it.
     */
    private static void
    quoteString(String string, StringBuilder buf)
    {
	// The quote and backslash are escaped with a backslash.
	buf.append('"');
 
	int n = string.length();
	int start = 0;
	for (int i=start; i<n; ++i) {
	    char ch = string.charAt(i);
	    switch (ch) {
	    case '"':
	        buf.append("\\\""); 
	        break;
	    case '\\':
	        buf.append("\\\\");
	        break;
	    default:
	        // Characters '!' through '~', space, tab and everything from U+0080 upward are copied;
	        // '"', which lies between '!' and '#', is handled by the case above.
	        if ((ch >= '#' && ch <= '~') || ch == ' ' || ch == '\t' || 
		    ch == '!' || ch >= '\u0080'
	        ) {
	            buf.append(ch);
	        } else {
	            // Other characters become a backslash plus uppercase hex, followed by a space when
	            // there are fewer than six digits, so a newline becomes "\A ".
	            buf.append('\\');
	            String h = Integer.toHexString(ch).toUpperCase();
	            buf.append(h);
	            if (h.length() < 6) {
			buf.append(' ');
		    }
	        }
	        break;
	    }
	}

	buf.append('"');
    }

    /**
     * Appends string as a CSS identifier, escaping the characters which
     * need it.
     */
    private static void
    escapeIdent(String string, StringBuilder buf)
    {
	// Letters, digits, '-' and characters from U+0080 upward are copied as they are.
	int n = string.length();
	int start = 0;
	for (int i=start; i<n; ++i) {
	    char ch = string.charAt(i);
	    // Any other character gets a backslash in front, so "a_b" becomes "a\_b".
	    if (ch == '-' ||
		(ch >= '0' && ch <= '9') || 
		(ch >= 'A' && ch <= 'Z') ||
		(ch >= 'a' && ch <= 'z') ||
		ch >= '\u0080'
	    ) {
	        // ok.
	    } else {
	        buf.append('\\');
	    }
	    buf.append(ch);
	}
    }
}
