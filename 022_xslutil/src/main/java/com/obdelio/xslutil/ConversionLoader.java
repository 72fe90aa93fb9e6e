/*
 * Reads a conversion specification XML document with SAX and adds one Conversion per conversion
 * element to a caller-supplied ConversionSet. The File and URL overloads open a buffered stream
 * and pass it to the stream overload. That overload stores the options and target set in fields
 * for the callbacks, parses, then clears them. startElement checks each element against a bit-mask
 * state of the elements allowed next, copies validated attributes into per-conversion fields and
 * resets the shared string list. characters fills a buffer only inside argument and parameter
 * elements, and endElement turns the list into arrays and builds the Conversion. Parse state lives
 * in instance fields, so one loader must not run two loads at once.
 */
package com.obdelio.xslutil;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.VersionNumber;
import com.obdelio.util.XMLText;
import com.obdelio.util.XMLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
   Conversion specification loader.
*/
public final class ConversionLoader extends DefaultHandler
{
    /**
     * Option bit for load: when set, getIcon returns null, so icon and categoryIcon attributes are
     * not read at all.
     */
    public static final int OPTION_IGNORE_ICONS =	1 << 0;

    /**
     * Holds argument strings, or name/value pairs from parameter elements, for the enclosing
     * processDITA, processXHTML, transform or processFO element; endElement copies it into that
     * element's array.
     */
    private ArrayList<String> stringList;

    private ConversionSet	conversionSet;
    private int			options;
    private Locator		locator;
    /**
     * Non-null only between the start and end of an argument or parameter element, so characters
     * keeps text just from there.
     */
    private StringBuilder	collected;

    /**
     * Bit set of the element kinds (the constants below) allowed to start next; startElement
     * rejects any element whose bit is clear.
     */
    private int		state;
    /**
     * Location of the current conversion start tag, kept so invalidSpec2 can report errors found
     * at its end tag against the start tag.
     */
    private String	conversionSystemId;
    private int		conversionLineNumber;
    private int		conversionColumnNumber;
    private String	name;
    private String	description;
    private ConversionIcon icon;
    private String	category;
    private ConversionIcon categoryIcon;
    private boolean	outputIsDir;
    private String	outputExtension;
    private String[]	processDITA;
    private String[]	processXHTML;
    private URL		xsltStyleSheet;
    private String	xsltVersion;
    private String	styleSheetDoc;
    private String[]	xsltParameters;
    private String	foProcessorName;
    private String[]	foProcessorParameters;
    private String	processCommand;
    private String	previewCommand;
    private String	parameterName;
    private boolean	parameterIsURL;

    /**
     * State bits fixing the child order of conversion: processDITA or processXHTML, transform,
     * processFO or process, then preview. For example, after transform the state is
     * CONVERSION|PROCESS|PREVIEW|PARAMETER, so a later processDITA is rejected.
     */
    private static final int CONVERSIONS =	1 << 0;
    private static final int CONVERSION =	1 << 1;
    private static final int DITA =		1 << 2;
    private static final int XHTML =		1 << 3;
    private static final int TRANSFORM =	1 << 4;
    private static final int PROCESS =		1 << 5;
    private static final int PREVIEW =		1 << 6;
    private static final int ARGUMENT =		1 << 7;
    private static final int PARAMETER =	1 << 8;

    private static final String NS = 
	"http://www.obdelio.com/xslutil/schema/conversion";

    public ConversionLoader()
    {
	stringList = new ArrayList<String>();
    }

    public void load(File source, int options,
	ConversionSet conversionSet) 
	throws IOException, SAXException
    {
	load(FileUtil.fileToURL(source), options, conversionSet);
    } 
 
    public void load(URL source, int options,
	ConversionSet conversionSet) 
	throws IOException, SAXException
    {
	InputStream is = source.openStream();

	// Wraps only unbuffered streams, using a 16 KB buffer.
	if (!(is instanceof BufferedInputStream))
	    is = new BufferedInputStream(is, 16 * 1024);

	try {
	    load(is, source, options, conversionSet);
	}
	finally {
	    // Closes the stream even when parsing throws.
	    is.close();
	}
    } 

    public void load(InputStream source, URL systemId, int options,
	ConversionSet conversionSet) 
	throws IOException, SAXException
    {
	// Read by the callbacks (getIcon, startElement, endElement) during parse.
	this.options = options;
	this.conversionSet = conversionSet; // (Used by callbacks.)

	SAXParser parser;
	
	try {
	    parser = XMLUtil.newSAXParser();
	    parser.getXMLReader().setEntityResolver(
		XMLCatalogs.getEntityResolver());
	}
	catch (Exception e) {
	    // Any failure to create or configure the parser surfaces as an IOException carrying the
	    // reason text.
	    throw new IOException(
		"cannot create XML parser: " + ThrowableUtil.reason(e));
	}
	
	InputSource is = new InputSource(source);
	// Without a system id the locator reports none, so relative icon and URI attributes get a null
	// base URL.
	if (systemId != null)
	    is.setSystemId(systemId.toExternalForm());

	parser.parse(is, this);

	// Reset only on normal return; if parse throws, the fields keep these values until the next
	// load.
	this.conversionSet = null;
	this.options = 0;
    }

    public static String format(SAXParseException e)
    {
	StringBuilder buffer = new StringBuilder();
	
	if (e.getSystemId() != null)
	    buffer.append(e.getSystemId());
	buffer.append(':');
	if (e.getLineNumber() > 0)
	    buffer.append(e.getLineNumber());
	buffer.append(':');
	if (e.getColumnNumber() > 0)
	    buffer.append(e.getColumnNumber());
	buffer.append(": ");
	buffer.append(e.getMessage());

	return buffer.toString();
    }

    /*
     * org.xml.sax.helpers.DefaultHandler
     */

    public void setDocumentLocator(Locator locator)
    {
	this.locator = locator;
    }

    public void startDocument() throws SAXException
    {
	// Resets per-document state so the same loader can be reused for several loads.
	stringList.clear();
	collected = null;

	state = CONVERSIONS;
    }

    public void startElement(String uri, String localName, String qName,
	Attributes attributes) throws SAXException
    {
	// Each branch matches both local name and the conversion namespace; elements in any other
	// namespace fall through to the final else and are rejected.
	if ("conversions".equals(localName) && NS.equals(uri) &&
	    (state == CONVERSIONS)) {
	    VersionNumber version = getVersion(attributes, "version");
	    // The set keeps the first version it receives; later documents loaded into the same set do
	    // not replace it.
	    if ((version != null) && (conversionSet.getVersion() == null))
		conversionSet.setVersion(version);
	    state = CONVERSION;
	} else if ("conversion".equals(localName) && NS.equals(uri) &&
	    ((state & CONVERSION) != 0)) {
	    name = getName(attributes, "name");
	    if (name == null)
		invalidSpec(Msg.msg("missingAttribute", "name"));
	    description = getNonEmptyToken(attributes, "description");
	    icon = getIcon(attributes, "icon");
	    category = getNonEmptyToken(attributes, "category");
	    categoryIcon = getIcon(attributes, "categoryIcon");
	    outputIsDir = getBoolean(attributes, "outputIsDirectory", false);
	    outputExtension = getNonEmptyToken(attributes, "outputExtension");

	    conversionSystemId = locator.getSystemId();
	    conversionLineNumber = locator.getLineNumber();
	    conversionColumnNumber = locator.getColumnNumber();

	    // Clears values left by the previous conversion; xsltVersion defaults to 1.0 even when no
	    // transform element follows.
	    processDITA = null;
	    processXHTML = null;
	    xsltStyleSheet = null;
	    xsltVersion = "1.0";
	    styleSheetDoc = null;
	    xsltParameters = null;
	    foProcessorName = null;
	    foProcessorParameters = null;
	    processCommand = null;
	    previewCommand = null;

	    // Inside a conversion every child kind is allowed; each child below narrows the state to
	    // the kinds that may still follow it.
	    state = CONVERSION | DITA | XHTML | TRANSFORM | PROCESS |
		    PREVIEW;
	} else if ("processDITA".equals(localName) && NS.equals(uri) &&
	    ((state & DITA) != 0)) {
	    stringList.clear();
	    // Both processDITA and processXHTML drop the DITA and XHTML bits, so a conversion has at
	    // most one of the two; ARGUMENT lets argument children fill stringList.
	    state = CONVERSION | TRANSFORM | PROCESS | PREVIEW | ARGUMENT;
	} else if ("processXHTML".equals(localName) && NS.equals(uri) &&
	    ((state & XHTML) != 0)) {
	    stringList.clear();
	    state = CONVERSION | TRANSFORM | PROCESS | PREVIEW | ARGUMENT;
	} else if ("transform".equals(localName) && NS.equals(uri) &&
	    ((state & TRANSFORM) != 0)) {
	    xsltStyleSheet = getAnyURI(attributes, "styleSheet");
	    if (xsltStyleSheet == null)
		invalidSpec(Msg.msg("missingAttribute", "xsltStyleSheet"));
	    xsltVersion = getNmtoken(attributes, "xsltVersion");
	    if (xsltVersion == null)
		xsltVersion = "1.0";
	    styleSheetDoc = getNonEmptyToken(attributes, "documentation");
	    stringList.clear();
	    // Parameter children add name/value pairs to stringList.
	    state = CONVERSION | PROCESS | PREVIEW | PARAMETER;
	} else if ("processFO".equals(localName) && NS.equals(uri) &&
	    ((state & PROCESS) != 0)) {
	    foProcessorName = getName(attributes, "processor");
	    if (foProcessorName == null)
		invalidSpec(Msg.msg("missingAttribute", "processor"));
	    stringList.clear();
	    // processFO and process both clear PROCESS, so a conversion has at most one of them.
	    state = CONVERSION | PREVIEW | PARAMETER;
	} else if ("process".equals(localName) && NS.equals(uri) &&
	    ((state & PROCESS) != 0)) {
	    processCommand = getNonEmptyToken(attributes, "command");
	    if (processCommand == null)
		invalidSpec(Msg.msg("missingAttribute", "command"));
	    state = CONVERSION | PREVIEW;
	} else if ("preview".equals(localName) && NS.equals(uri) &&
	    ((state & PREVIEW) != 0)) {
	    previewCommand = getNonEmptyToken(attributes, "command");
	    if (previewCommand == null)
		invalidSpec(Msg.msg("missingAttribute", "command"));
	    // Preview is the last child; only a new conversion may start after it.
	    state = CONVERSION;
	} else if ("argument".equals(localName) && NS.equals(uri) &&
	    ((state & ARGUMENT) != 0)) {
	    collected = new StringBuilder();
	} else if ("parameter".equals(localName) && NS.equals(uri) &&
	    ((state & PARAMETER) != 0)) {
	    parameterName = getName(attributes, "name");
	    if (parameterName == null)
		invalidSpec(Msg.msg("missingAttribute", "name"));
	    parameterIsURL = getBoolean(attributes, "url", false);
	    collected = new StringBuilder();
	} else {
	    // Any element out of order or outside the conversion namespace fails here, at the current
	    // parser position.
	    invalidSpec(Msg.msg("unexpectedElement", qName));
	}
    }

    public void characters(char[] chars, int start, int len) 
	throws SAXException
    {
	if (collected != null)
	    collected.append(chars, start, len);
    }

    public void endElement(String uri, String localName, String qName)
	throws SAXException
    {
	// Matches on local name only; startElement has already rejected elements outside the schema
	// namespace.
	if ("conversions".equals(localName)) {
	    // Nothing to do.
	} else if ("conversion".equals(localName)) {
	    // Built from fields set by the conversion start tag and by the end tags of its children.
	    Conversion conversion =
		new Conversion(
		    name, description, icon, category, categoryIcon,
		    outputIsDir, outputExtension, processDITA, processXHTML,
		    xsltStyleSheet, xsltVersion, styleSheetDoc, 
		    xsltParameters, foProcessorName, foProcessorParameters,
		    processCommand, previewCommand);

	    // A non-empty conversion which does not output a directory
	    // must specify an output extension.

	    if (!conversion.isEmpty() && !outputIsDir &&
		(outputExtension == null))
		invalidSpec2(Msg.msg("missingAttribute", "outputExtension"));

	    conversionSet.put(conversion);
	} else if ("processDITA".equals(localName)) {
	    // An empty processDITA gives a zero-length array, whereas transform and processFO without
	    // children leave their arrays null.
	    processDITA = new String[stringList.size()];
	    stringList.toArray(processDITA);
	    stringList.clear();
	} else if ("processXHTML".equals(localName)) {
	    processXHTML = new String[stringList.size()];
	    stringList.toArray(processXHTML);
	    stringList.clear();
	} else if ("transform".equals(localName)) {
	    if (stringList.size() > 0) {
		xsltParameters = new String[stringList.size()];
		stringList.toArray(xsltParameters);
		stringList.clear();
	    }
	} else if ("processFO".equals(localName)) {
	    if (stringList.size() > 0) {
		foProcessorParameters = new String[stringList.size()];
		stringList.toArray(foProcessorParameters);
		stringList.clear();
	    }
	} else if ("process".equals(localName)) {
	    // Nothing to do.
	} else if ("preview".equals(localName)) {
	    // Nothing to do.
	} else if ("argument".equals(localName)) {
	    // Argument text is stored exactly as collected, without trimming.
	    String argument = collected.toString();
	    stringList.add(argument);
	    collected = null;
	} else if ("parameter".equals(localName)) {
	    String value = collected.toString();
	    // URL parameter values are resolved against the current document and stored in external
	    // form; an unresolvable value is reported at the conversion start tag.
	    if (parameterIsURL) {
		URL url = resolveAnyURI(value);
		if (url == null)
		    invalidSpec2(Msg.msg("invalidElement", qName));
		value = url.toExternalForm();
	    }
	    // Stored as consecutive name, value entries, so the final array has even length: two
	    // parameters give four strings.
	    stringList.add(parameterName);
	    stringList.add(value);
	    parameterName = null;
	    parameterIsURL = false;
	    collected = null;
	}
    }

    /**
     * Recoverable parser errors are treated as fatal, so any error stops the load.
     */
    public void error(SAXParseException exception) throws SAXException
    {
	fatalError(exception);
    }

    public void fatalError(SAXParseException exception) throws SAXException
    {
	throw exception;
    }

    /**
     * Returns null when the attribute is absent or blank; otherwise VersionNumber.fromString
     * parses the trimmed text.
     */
    private VersionNumber getVersion(Attributes attributes, String attrName)
	throws SAXException
    {
	// An empty namespace URI selects the unprefixed attribute.
	String s = attributes.getValue("", attrName);
	VersionNumber value = null;

	if (s != null) {
	    s = s.trim();
	    if (s.length() > 0) {
		value = VersionNumber.fromString(s);
	    }
	}

	return value;
    }

    private ConversionIcon getIcon(Attributes attributes, String attrName)
	throws SAXException
    {
	if ((options & OPTION_IGNORE_ICONS) != 0)
	    return null;

	String s = attributes.getValue("", attrName);
	ConversionIcon value = null;

	if (s != null) {
	    s = s.trim();
	    if (s.length() > 0) {
		URL baseURL = null;
		// The base is the system id of the entity being parsed; if that id is not a valid URL the
		// base stays null instead of failing.
		String systemId = locator.getSystemId();
		if (systemId != null) {
		    try {
			baseURL = URLUtil.createURL(systemId);
		    }
		    catch (MalformedURLException e) {}
		}
		value = new ConversionIcon(s, baseURL);
	    }
	}

	return value;
    }

    /**
     * Absent attribute gives null; a present value for which resolveAnyURI returns null is an
     * error at the current position.
     */
    private URL getAnyURI(Attributes attributes, String attrName)
	throws SAXException
    {
	URL value = null;

	String s = attributes.getValue("", attrName);
	if (s != null) {
	    value = resolveAnyURI(s);
	    if (value == null)
		invalidSpec(Msg.msg("invalidAttribute", s, attrName));
	}

	return value;
    }

    /**
     * Trims s and resolves it through the XML catalogs against the current entity's system id;
     * returns null for blank input or on MalformedURLException.
     */
    private URL resolveAnyURI(String s) throws SAXException
    {
	URL value = null;

	s = s.trim();
	if (s.length() > 0) {
	    try {
		URL baseURL = null;
		String systemId = locator.getSystemId();
		if (systemId != null) {
		    baseURL = URLUtil.createURL(systemId);
		}
		value = XMLCatalogs.resolveURI(s, baseURL);
	    }
	    catch (MalformedURLException e) {}
	}

	return value;
    }

    private static final boolean getBoolean(Attributes attributes, 
	String attrName, boolean defaultValue)
    {
	String s = attributes.getValue("", attrName);

	if (s != null) {
	    // Only the exact text true after trimming counts as true; any other present value, such as
	    // TRUE or 1, gives false.
	    return "true".equals(s.trim());
	} else {
	    return defaultValue;
	}
    }

    /**
     * Collapses white space and requires an XML Name; an absent attribute gives null.
     */
    private String getName(Attributes attributes, String attrName)
	throws SAXException
    {
	String value = attributes.getValue("", attrName);
	if (value != null) {
	    value = XMLText.collapseWhiteSpace(value);
	    if (!XMLText.isName(value))
		invalidSpec(Msg.msg("invalidAttribute", value, attrName));
	}

	return value;
    }

    /**
     * Same as getName but only requires an XML Nmtoken.
     */
    private String getNmtoken(Attributes attributes, String attrName)
	throws SAXException
    {
	String value = attributes.getValue("", attrName);
	if (value != null) {
	    value = XMLText.collapseWhiteSpace(value);
	    if (!XMLText.isNmtoken(value))
		invalidSpec(Msg.msg("invalidAttribute", value, attrName));
	}

	return value;
    }

    /**
     * Collapses white space and rejects a value that ends up empty, so an attribute of only spaces
     * is an error.
     */
    private String getNonEmptyToken(Attributes attributes, String attrName)
	throws SAXException 
    {
	String value = attributes.getValue("", attrName);
	if (value != null) {
	    value = XMLText.collapseWhiteSpace(value);
	    if (value.length() == 0)
		invalidSpec(Msg.msg("invalidAttribute", value, attrName));
	}

	return value;
    }

    /**
     * Reports at the parser's current position.
     */
    private void invalidSpec(String message) throws SAXParseException
    {
	throw new SAXParseException(message, locator);
    }

    /**
     * Reports at the enclosing conversion's start tag, for checks made at end tags; with no
     * recorded system id, no location is given.
     */
    private void invalidSpec2(String message) throws SAXParseException
    {
	if (conversionSystemId != null)
	{
	    throw new SAXParseException(
		message, null, conversionSystemId,
		conversionLineNumber, conversionColumnNumber);
	}
	else
	{
	    throw new SAXParseException(message, null);
	}
    }
}
