/*
 * Reads a GUI description from XML with SAX and builds a Swing frame's menus, tool bars and side
 * panes from it. During parsing, each element event goes to the loader on top of loaderStack, with
 * this object as the root loader. Processing instructions if, else and endif drive excludeStack
 * and the excluding flag, which suppress element and text events. An include element parses
 * another document recursively, with its own locator and its own conditional state. Parsed items
 * go into the name-keyed maps and translationList, and problems go into errorList; merge and
 * layout throw IllegalStateException while errorList is non-empty. layout then translates messages
 * from properties files and places the created components around the editor.
 */
package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.guiutil.TabbedSplitPane;
import com.obdelio.util.LocaleUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.wxs.datatype.LanguageType;
import com.obdelio.xmleditapp.config.IfDef;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.GUIError;
import com.obdelio.xmleditapp.desktop.GUILayout;
import com.obdelio.xmleditapp.desktop.GUISpecification;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A GUISpecification implementation.
 */
public final
class GUISpec extends DefaultHandler implements GUISpecification, GUIItemLoad
{		
	/**
	 * Starts with empty collections; layout stays null until a layout element is parsed, and
	 * layout() supplies a default LayoutSpec if none was.
	 */
	public GUISpec()
	{
		translationList = new ArrayList<TranslationSpec>();

		commandSet = new HashMap<String, GUIItemSpec>();
		propertySet = new HashMap<String, GUIItemSpec>();
		openedDocumentHookSet = new HashMap<String, GUIItemSpec>();
		preferencesSheetSet = new HashMap<String, GUIItemSpec>();
		preferencesSheetsSet = new HashMap<String, GUIItemSpec>();

		partSet = new HashMap<String, GUIItemSpec>();
		toolSet = new HashMap<String, GUIItemSpec>();		
		paneSet = new HashMap<String, GUIItemSpec>();
		actionSet = new HashMap<String, GUIItemSpec>();

		statusBarSet = new HashMap<String, GUIItemSpec>();
		toolBarItemsSet = new HashMap<String, GUIItemSpec>();
		toolBarSet = new HashMap<String, GUIItemSpec>();
		ribbonItemsSet = new HashMap<String, GUIItemSpec>();
		ribbonSet = new HashMap<String, GUIItemSpec>();
		menuItemsSet = new HashMap<String, GUIItemSpec>();
		menuSet = new HashMap<String, GUIItemSpec>();
		menuBarSet = new HashMap<String, GUIItemSpec>();

		layout = null;

		errorList = new ArrayList<GUIError>();
	}

	/**
	 * Adds the items of another document to those already loaded without clearing anything;
	 * errorList must be empty, so the returned errors come only from this document and its
	 * includes.
	 */
	public GUIError[]
	merge(URL location)
	{
		if(errorList.size() > 0) {
			throw new IllegalStateException("spec has load errors");
		}

		return doLoad(location);
	}

	/**
	 * Clears every collection and previous errors before parsing, so the result reflects only this
	 * document and the documents it includes.
	 */
	public GUIError[]
	load(URL location)
	{
		translationList.clear();

		commandSet.clear();
		propertySet.clear();
		openedDocumentHookSet.clear();
		preferencesSheetSet.clear();
		preferencesSheetsSet.clear();

		partSet.clear();
		toolSet.clear();		
		paneSet.clear();
		actionSet.clear();

		statusBarSet.clear();
		toolBarItemsSet.clear();
		toolBarSet.clear();
		ribbonItemsSet.clear();
		ribbonSet.clear();
		menuItemsSet.clear();
		menuSet.clear();
		menuBarSet.clear();

		layout = null;

		errorList.clear();

		return doLoad(location);
	}
	
	/**
	 * Parsing state lives only for the duration of this call and is nulled afterwards, so the SAX
	 * callbacks below are valid only while doLoad runs.
	 */
	private GUIError[]
	doLoad(URL location)
	{
		// Initialize members.

		specURL = location;
		locatorStack = new Stack<Locator>();
		excludeStack = new Stack<Object>();
		excluding = false;
		loaderStack = new Stack<GUIItemLoad>();
		chars = new char[256];
		charCount = 0;

		// Boot the loaderStack.
		pushLoader(this);
		// The first gui element met is taken as the root and accepted; any later gui element at
		// this level is reported as unknown.
		expectGUI = true;

		// Parse specURL; included documents are parsed as they are found.
		parse(location);

		// Reset members

		locatorStack = null;
		excludeStack = null;
		excluding = false;
		loaderStack = null;

		// Allocate the returned errors.

		GUIError[] errors = new GUIError[errorList.size()];
		errorList.toArray(errors);
		return errors;
	}
	
	// @return true if successful, false if parsing aborted for some reason.
	private boolean
	parse(URL location)
	{
		SAXParser parser = null;

		// If no parser can be created, the error has no position (-1, -1) and nothing is parsed.
		try {
			parser = XMLUtil.newSAXParser();
			// Entity references such as DTDs are resolved through the XML catalogs rather than
			// fetched directly.
			parser.getXMLReader().setEntityResolver(XMLCatalogs.getEntityResolver());
		} catch(Exception e) {
			errorList.add(newError(location.toExternalForm(), -1, -1, 
			    Msg.msg("cannotCreateParser", ThrowableUtil.reason(e))));
			return false;
		}

		InputStream in = null;
		boolean ok = false;
		
		try {
			in = new BufferedInputStream(
			    URLUtil.openStreamUseCache(location), 65535);
			// Setting the system id makes locators report this URL, which getLocatorURL later uses
			// as the base for resolving include locations.
			InputSource inputSource = new InputSource(in);
			inputSource.setSystemId(location.toExternalForm());
			
			// This object receives content events, processing instructions and error callbacks for
			// the whole document.
			parser.parse(inputSource, this);
			ok = true;
		} catch(IOException e) {
			String systemId = location.toExternalForm();
			errorList.add(newError(
			    systemId, -1, -1, 
			    Msg.msg("cannotParse", systemId, ThrowableUtil.reason(e))));
		} catch(SAXException e) {
			// An entry has already been added to errorList.
		} catch(StopParsingException e) {
			// An entry has already been added to errorList.
		} finally {
			if(in != null) {
				try { in.close(); } catch(IOException e) {}
			}
		}
		
		// ok stays false after any caught exception; when this parse was started by an include,
		// false makes the caller throw StopParsingException, so one failure ends every enclosing
		// parse.
		return ok;
	}
	
	/**
	 * Unchecked, so it can leave the root loader's startElement, which declares no checked
	 * exceptions, and pass up through the enclosing parser; it carries no message because the
	 * error is already recorded.
	 */
	private static final class StopParsingException extends RuntimeException
	{}
	
	////////////////////////////////////////////////////////////////////////

	public void setDocumentLocator(Locator locator)
	{
		// Each document, included ones too, pushes its own locator, so getLocator reports
		// positions in the innermost document until endDocument pops it.
		locatorStack.push(locator);
	}
	
	public void endDocument() 
	    throws SAXException
	{
		// An if group left open at the end of a document is a fatal error; because includes get a
		// fresh excludeStack, each document must balance its own groups.
		if(!excludeStack.empty()) {
			fatalError(new SAXParseException(
			    Msg.msg("missingPI", "<?endif?>"), getLocator()));
		}
		
		locatorStack.pop();
	}
	
	public void startElement(String ns, String lname, String qname,
	    Attributes attrs)
	    throws SAXException
	{
		// Elements inside a skipped conditional section reach no loader at all.
		if(excluding) {
			return;
		}
		
		// The top loader may push a new loader; resetting charCount means text seen before this
		// start tag is not passed to a later end tag.
		topLoader().startElement(lname, attrs, this);
		charCount = 0;
	}
	
	public void characters(char[] buf, int ofs, int len)
	    throws SAXException
	{
		if(excluding) {
			return;
		}

		// Growth by at least 256 always fits, because charCount never exceeds chars.length: with
		// length 256, charCount 200 and len 1000, the new array has 1256 slots, enough for 1200.
		if(charCount + len > chars.length) {
			char[] tmp = new char[chars.length + Math.max(len, 256)];
			System.arraycopy(chars, 0, tmp, 0, charCount);
			chars = tmp;
		}
		
		System.arraycopy(buf, ofs, chars, charCount, len);
		charCount += len;
	}
	
	public void endElement(String ns, String lname, String qname)
	    throws SAXException
	{
		if(excluding) {
			return;
		}

		// The loader receives only the text since the last start or end tag: for
		// <a>x<b>y</b>z</a>, </b> sees "y" and </a> sees "z"; the buffer is reused right after.
		topLoader().endElement(lname, chars, charCount, this);
		charCount = 0;
	}
	
	/**
	 * Targets other than if, else and endif change nothing on the stack, but the excluding flag is
	 * still recomputed at the end.
	 */
	public void processingInstruction(String target, String data)
	    throws SAXException
	{
		// Inside a skipped region, an if pushes EXCLUDING so its else cannot enable it. Otherwise,
		// a condition for which IfDef.test returns true pushes FALSE and keeps the section; an
		// empty condition pushes TRUE and skips it until else.
		if("if".equals(target)) {
			if(excluding) {
				excludeStack.push(EXCLUDING);
			} else {
				boolean exclude = false;
				data = data.trim();
				if(data.length() > 0) {					
					exclude = IfDef.test(data);
				}
				excludeStack.push(exclude ? Boolean.FALSE : Boolean.TRUE);
			}
		} else if("else".equals(target)) {
			// fatalError always throws, so the peek below never runs on an empty stack.
			if(excludeStack.empty()) {
				fatalError(new SAXParseException(
				    Msg.msg("unexpectedPI", "<?else?>"), getLocator()));
			}
			
			// else swaps TRUE and FALSE, but EXCLUDING is left alone, so both branches of a group
			// nested in skipped text stay skipped.
			Object last = excludeStack.peek();
			if(last != EXCLUDING) {
				excludeStack.set(excludeStack.size() - 1,
				    (last == Boolean.TRUE) ? Boolean.FALSE : Boolean.TRUE);
			}			
		} else if("endif".equals(target)) {
			if(excludeStack.empty()) {
				fatalError(new SAXParseException(
				    Msg.msg("unexpectedPI", "<?endif?>"), getLocator()));
			}
			
			excludeStack.pop();
		}
		
		// Example: a false outer if pushes TRUE (skip); an inner if pushes EXCLUDING; the inner
		// endif leaves TRUE on top (still skip); the outer else turns it into FALSE and parsing
		// resumes.
		if(excludeStack.empty()) {
			excluding = false;
		} else {
			excluding = excludeStack.peek() != Boolean.FALSE;
		}
	}
	
	// NOTE: ErrorHandler methods throw SAXException on mission critical errors.
	
	public void error(SAXParseException e)
	    throws SAXException
	{
		// Recoverable parser errors are recorded and end the parse in the same way as fatal ones.
		fatalError(e);
	}
		
	public void fatalError(SAXParseException e)
	    throws SAXException
	{
		// The error is recorded with the exception's position before rethrowing, so parse catches
		// the SAXException without adding a second entry.
		errorList.add(newError(
		    e.getSystemId(), e.getLineNumber(), e.getColumnNumber(),
		    Msg.msg("xmlSyntax", e.getMessage())));
		
		throw e;
	}
	
	////////////////////////////////////////////////////////////////////////
	    
	public void startElement(String name, Attributes attrs, GUISpec spec)
	{
		// Acting as root loader: each known top-level element gets a new loader, which is pushed
		// and then given this same start event so it can read its attributes; following events go
		// to it while it stays on top.
		GUIItemLoad loader = null;
		
		if("action".equals(name)) {
			loader = new ActionSpec();
		} else if("toolBar".equals(name)) {
			loader = new ToolBarSpec();
		} else if("ribbon".equals(name)) {
			loader = new RibbonSpec();
		} else if("statusBar".equals(name)) {
			loader = new StatusBarSpec();
		} else if("menu".equals(name)) {
			loader = new MenuSpec();
		} else if("tool".equals(name)) {
			loader = new ToolSpec();
		} else if("pane".equals(name)) {
			loader = new PaneSpec();
		} else if("menuBar".equals(name)) {
			loader = new MenuBarSpec();
		} else if("part".equals(name)) {
			loader = new PartSpec();
		} else if("menuItems".equals(name)) {
			loader = new MenuItemsSpec();
		} else if("toolBarItems".equals(name)) {
			loader = new ToolBarItemsSpec();
		} else if("ribbonItems".equals(name)) {
			loader = new RibbonItemsSpec();
		} else if("preferencesSheet".equals(name)) {			
			loader = new PreferencesSheetSpec();
		} else if("preferencesSheets".equals(name)) {
			loader = new PreferencesSheetsSpec();
		} else if("layout".equals(name)) {
			loader = new LayoutSpec();
		} else if("translation".equals(name)) {
			loader = new TranslationSpec();
		} else if("command".equals(name)) {
			loader = new CommandSpec();			
		} else if("openedDocumentHook".equals(name)) {
			loader = new OpenedDocumentHookSpec();
		} else if("property".equals(name)) {			
			loader = new PropertySpec();
		} else if("include".equals(name)) {

			// A parsing error in the included document aborts the whole
			// parse.

			URL location = null;
			// The location is resolved against the current document's URL through the catalogs; a
			// missing, blank or malformed value is recorded as an error, and parsing continues.
			String uriRef = attrs.getValue("location");
			if(uriRef != null) {

				uriRef = uriRef.trim();

				if(uriRef.length() > 0) {
					try {
						location = XMLCatalogs.resolveURI(uriRef, getLocatorURL());
					} catch(MalformedURLException e) {
					}
				}
			}

			if(location == null) {
				errorList.add(newError(getLocator(), 
				    Msg.msg("missingOrInvalidAttribute", "location")));
			} else {
				// Pushes this again so that the included document's root gui is accepted and its
				// closing gui tag pops this extra entry, leaving the enclosing loader on top when
				// parsing returns.
				pushLoader(this);		
				expectGUI = true;

				// Conditional groups do not cross document boundaries. This element is reached
				// only while not excluding, and a balanced included document ends with an empty
				// stack, so the excluding flag agrees with the restored outer stack.
				Stack<Object> outerExcludeStack = excludeStack;
				excludeStack = new Stack<Object>();
				boolean parsed = parse(location);
				excludeStack = outerExcludeStack;
				if(!parsed) {
					throw new StopParsingException();
				}
			}
		} else if("gui".equals(name)) {
			// The accepted gui element pushes no loader; its children stay handled by this root
			// loader.
			if(expectGUI) {
				expectGUI = false;
			} else {
				errorList.add(newError(getLocator(), 
				    Msg.msg("unknownElement", name)));
				loader = new GUIItemSkip(name);
			}
		} else {		
			errorList.add(newError(getLocator(),
			    Msg.msg("unknownElement", name)));
			loader = new GUIItemSkip(name);
		}
		
		if(loader != null) {
			pushLoader(loader);
			loader.startElement(name, attrs, spec);
		}
	}
	
	public void endElement(String name, char[] chars, int charCount,
	    GUISpec spec)
	{
		// Only the closing gui tag matters here; it pops this root entry, so after the top
		// document the stack is empty.
		if("gui".equals(name)) {
			popLoader();
		}
	}
		
	Locator 
	getLocator()
	{
		return locatorStack.peek();
	}
	
	URL
	getLocatorURL()
	{
		// Returns null if the current system id is not a valid URL.
		URL locator = null;

		try {
			locator = URLUtil.newURL(getLocator().getSystemId());
		} catch(MalformedURLException e) {}

		return locator;
	}
	
	void 
	pushLoader(GUIItemLoad loader)
	{
		loaderStack.push(loader);
	}

	void
	popLoader()
	{
		loaderStack.pop();
	}

	GUIItemLoad
	topLoader()
	{
		return loaderStack.peek();
	}
	
	/**
	 * Error position taken from a parsed item; the other overloads take it from a SAX locator, or
	 * from explicit values, with -1 meaning unknown.
	 */
	static GUIError
	newError(GUIItemSpec item, String msg)
	{
		return new GUIError(
		    item.systemId, item.lineNumber, item.columnNumber, msg);
	}
	
	static GUIError
	newError(Locator locator, String msg)
	{
		return new GUIError(
		    locator.getSystemId(), 
		    locator.getLineNumber(), locator.getColumnNumber(), msg);
	}

	static GUIError
	newError(String systemId, int lineNumber, int columnNumber, String msg)
	{
		return new GUIError(systemId, lineNumber, columnNumber, msg);
	}

	////////////////////////////////////////////////////////////////////////
	// Layout
	////////////////////////////////////////////////////////////////////////

	public GUIError[]
	layout(JFrame frame, TabbedSplitPane editor, App app, GUILayout layout)
	{
		// Precondition: the spec loaded without errors. Without a layout element, a default
		// LayoutSpec is made that points at the spec document with an unknown line and column.
		if(errorList.size() > 0) {
			throw new IllegalStateException("spec has load errors");
		}
		
		if(this.layout == null) {
			this.layout = new LayoutSpec();
			this.layout.systemId = (specURL == null) ? null : specURL.toExternalForm();
			this.layout.lineNumber = -1;
			this.layout.columnNumber = -1;
		}

		// Messages are translated before any create call, so the components built below see the
		// translated texts.
		translateMessages();
		this.layout.createHidden(this, app);		
		this.layout.createPreferencesSheets(this, app);
		
		JMenuBar menuBar = this.layout.createMenuBar(this, app);
		if(menuBar != null) {
			frame.setJMenuBar(menuBar);
		}

		// Requires a JPanel content pane, which is what a JFrame has by default.
		JPanel framePane = (JPanel) frame.getContentPane();

		framePane.setBorder(DialogUtil.pxEmptyBorder(1, 1, 1, 1));
		framePane.setLayout(DialogUtil.pxBorderLayout(1, 1));

		Component top = this.layout.createTopToolBars(this, app);
		if(top != null) {
			framePane.add(top, BorderLayout.NORTH);
		}
		
		Component bottom = this.layout.createBottomToolBars(this, app);
		if(bottom != null) {
			framePane.add(bottom, BorderLayout.SOUTH);
		}
		
		Component left = this.layout.createLeftToolBars(this, app);
		if(left != null) {
			framePane.add(left, BorderLayout.WEST);
		}
		
		Component right = this.layout.createRightToolBars(this, app);
		if(right != null) {
			framePane.add(right, BorderLayout.EAST);
		}


		// The editor fills the centre alone unless left or right panes exist; then a
		// MultiSplitPane work area holds the editor in its centre and the panes beside it.
		Component center = editor;

		Component leftPanes = this.layout.createLeftPanes(this, app);
		if(leftPanes != null) {
			// The caller's GUILayout receives the created left panes and their width and top
			// height from the spec.
			layout.leftPanes = leftPanes;
			layout.leftPanesWidth = this.layout.leftPanes.width;
			layout.leftPanesTopHeight = this.layout.leftPanes.topHeight;

			if(layout.workArea == null) {
				layout.workArea = createWorkArea();
				layout.workArea.add(editor, new MultiSplitPane.Constraints(
				    MultiSplitPane.Position.CENTER));

				center = layout.workArea;
			}

			layout.workArea.add(leftPanes, new MultiSplitPane.Constraints(
			    MultiSplitPane.Position.LEFT, layout.leftPanesWidth));
		}

		Component rightPanes = this.layout.createRightPanes(this, app);
		if(rightPanes != null) {
			layout.rightPanes = rightPanes;
			layout.rightPanesWidth = this.layout.rightPanes.width;
			layout.rightPanesTopHeight = this.layout.rightPanes.topHeight;

			if(layout.workArea == null) {
				layout.workArea = createWorkArea();
				layout.workArea.add(editor, new MultiSplitPane.Constraints(
				    MultiSplitPane.Position.CENTER));

				center = layout.workArea;
			}

			layout.workArea.add(rightPanes, new MultiSplitPane.Constraints(
			    MultiSplitPane.Position.RIGHT, layout.rightPanesWidth));
		}

		framePane.add(center, BorderLayout.CENTER);

		// Title, size and icon are copied into the caller's GUILayout instead of being applied to
		// the frame; an icon is loaded only when the spec names one.
		layout.label = this.layout.label;
		layout.width = this.layout.width;
		layout.height = this.layout.height;

		if(this.layout.icon != null) {
			layout.icon = ImageResource.get(this.layout.icon);
		}

		// Indicate that Actions must be (re)configured.
		for(GUIItemSpec elem : actionSet.values()) {
			((ActionSpec) elem).resetAction();
		}

		// Done.

		GUIError[] errors = new GUIError[errorList.size()];
		errorList.toArray(errors);
		// errorList was empty on entry, so these errors all come from the create calls above;
		// sorting relies on GUIError being Comparable.
		if(errors.length > 1) {
			Arrays.sort(errors);
		}
		
		return errors;
	}

	private static MultiSplitPane
	createWorkArea()
	{
		// The work area's separators have handles, and its side panes can be collapsed.
		MultiSplitPane workArea = new MultiSplitPane();
		workArea.setCollapsible(true);
		workArea.setSeparatorRelief(false);
		workArea.setSeparatorHandle(true);
		return workArea;
	}

	////////////////////////////////////////////////////////////////////////
	// Message translation.
	////////////////////////////////////////////////////////////////////////
	
	private void
	translateMessages()
	{
		// With no translation elements there is no map and nothing is translated. Only preferences
		// sheets, panes, actions, menus, ribbons and the layout are passed through translate.
		Map messageMap = getMessageMap();
		if(messageMap == null) {
			return;
		}
						
		// preferencesSheetsSet <-- preferencesSheets
		for(GUIItemSpec elem : preferencesSheetsSet.values()) {
			elem.translate(messageMap);
		}
		
		// paneSet <-- pane
		for(GUIItemSpec elem : paneSet.values()) {
			elem.translate(messageMap);
		}
				
		// actionSet <-- action
		for(GUIItemSpec elem : actionSet.values()) {			
			elem.translate(messageMap);
		}
		
		// menuSet <-- menu
		for(GUIItemSpec elem : menuSet.values()) {
			elem.translate(messageMap);
		}

		// ribbonSet <-- ribbon
		for(GUIItemSpec elem : ribbonSet.values()) {
			elem.translate(messageMap);
		}
		
		// layoutSpec
		if(layout != null) {
			layout.translate(messageMap);
		}
	}
	
	private Map<String, String>
	getMessageMap()
	{
		// One map per translation element, in document order; when several exist, putAll lets a
		// later file's entry replace an earlier one for the same message text.
		int len = translationList.size();
		if(len == 0) {
			return null;
		}
		
		HashMap[] maps = new HashMap[len];
		
		for(int i = 0; i < len; ++i) {
			URL url = translationList.get(i).location;
			
			maps[i] = new HashMap<String, String>();
			initMessageMap(url, maps[i]);		
		}
		
		if(len == 1) {
			return maps[0];			
		}
		// else
		
		HashMap messageMap = new HashMap<String, String>();
		
		for(int i = 0; i < len; ++i) {
			messageMap.putAll(maps[i]);
		}

		return messageMap;
	}

	// Maps each message of url to its translation in the language of the
	// default locale.
	private static final void
	initMessageMap(URL url, Map<String, String> map)
	{
		// For ".../msgs_en.properties", first lands on 'e' and the '.' is two characters later, so
		// "en" is taken as the original language; a name like "msgs_eng.properties" fails the
		// length check and is ignored.
		String urlName = url.toExternalForm();
		if(!urlName.endsWith(".properties")) {
			return;
		}

		int first = urlName.lastIndexOf('_');
		if(first < 0) {
			return;
		}
		// else			
		++first;

		int last = urlName.indexOf('.', first);
		if(last != first + 2) {
			return;
		}
		// else

		// *individual* language code identifying the original "reference"
		// locale.
		String origLlang = urlName.substring(first, last);

		if(!LanguageType.isKnownLanguage(origLlang)) {
			return;
		}
		// else

		// Individual language code of the default locale.
		String lang = LocaleUtil.getIndividualLanguageCode(Locale.getDefault());
		// If the default locale already uses the original language, no translation is needed.
		if(origLlang.equals(lang)) {
			return;
		}
		// else

		Properties origProps = loadProperties(url);
		if(origProps == null) {
			return;
		}
		// else

		String altURLName = new StringBuilder()
		        .append(urlName.substring(0, first))
		        .append(lang)
		        .append(urlName.substring(last)) // From '.'
		        .toString();

		URL altURL = null;
		try {
			altURL = URLUtil.newURL(altURLName);
		} catch(MalformedURLException e) {}

		Properties altProps = null;

		// If that URL cannot be built or loaded, the raw base name of the alternate file is looked
		// up as a resource of this class's class loader.
		if(altURL == null || (altProps = loadProperties(altURL)) == null) {

			// Try to load the mapping file for the default language using
			// the ClassLoader.

			String rawName = URIComponent.getRawBaseName(altURLName);
			altURL = GUISpec.class.getClassLoader().getResource(rawName);
			if(altURL != null) {
				altProps = loadProperties(altURL);
			}
		}

		if(altProps == null) {
			return;
		}
		// else

		// Finally, build the message map.

		for(Map.Entry entry : origProps.entrySet()) {
			String altValue = altProps.getProperty((String) entry.getKey());
			if(altValue != null) {
				map.put((String) entry.getValue(), altValue);
			}
		}
	}

	// Returns null if not successful.
	private static final Properties
	loadProperties(URL url)
	{
		// Any IOException, whether opening or reading, yields null, which callers treat as a
		// missing file.
		Properties props = new Properties();

		try {
			loadProperties(url, props);
		} catch(IOException e) {
			return null;
		}

		return props;
	}
	
	private static final void
	loadProperties(URL url, Properties props)
	    throws IOException
	{		
		// If opening fails, the exception leaves before the try block; once the stream is open, it
		// is closed even if load fails.
		InputStream in = URLUtil.openStreamUseCache(url);
		
		try {						
			props.load(in);
		} finally {
			in.close();
		}
	}
		
	////////////////////////////////////////////////////////////////////////

	public void
	list(PrintWriter out)
	{
		// translationList

		int len = translationList.size();
		// Translations print in list order with one blank line before the first; the maps below
		// print sorted by key.
		for(int i = 0; i < len; ++i) {
			GUIItemSpec translation = translationList.get(i);
			if(i == 0) {
				out.println();
			}
			translation.list(out);
		}
		
		// commandSet

		listAll(commandSet, out);

		// propertySet, openedDocumentHookSet

		listAll(propertySet, out);
		listAll(openedDocumentHookSet, out);

		// preferencesSheetSet, preferencesSheetsSet

		listAll(preferencesSheetSet, out);
		listAll(preferencesSheetsSet, out);

		// partSet, toolSet, paneSet

		listAll(partSet, out);
		listAll(toolSet, out);
		listAll(paneSet, out);

		// actionSet

		listAll(actionSet, out);

		// statusBarSet, toolBarItemsSet, toolBarSet, ribbonItemsSet, 
		// ribbonSet, menuItemsSet, menuSet, menuBarSet

		listAll(statusBarSet, out);
		listAll(toolBarItemsSet, out);
		listAll(toolBarSet, out);
		listAll(ribbonItemsSet, out);
		listAll(ribbonSet, out);
		listAll(menuItemsSet, out);
		listAll(menuSet, out);
		listAll(menuBarSet, out);

		// layout

		if(layout != null) {
			out.println();
			layout.list(out);
		}
	}

	// Lists the items sorted by name.
	private static final void
	listAll(Map<String, GUIItemSpec> set, PrintWriter out)
	{
		// An empty map prints nothing; each item gets a blank line before it, and keys are ordered
		// with String.compareTo.
		int len = set.size();
		@SuppressWarnings("unchecked")
		Map.Entry<String, GUIItemSpec>[] entries = new Map.Entry[len]; 
		set.entrySet().toArray(entries);

		if(len > 1) {
			Arrays.sort(entries, new Comparator<Map.Entry<String, GUIItemSpec>>() {
				public int compare(Map.Entry<String, GUIItemSpec> e1,
				                   Map.Entry<String, GUIItemSpec> e2) {
					return e1.getKey().compareTo(e2.getKey());
				}
			});
		}

		for(int i = 0; i < len; ++i) {
			GUIItemSpec elem = entries[i].getValue();
			out.println();
			elem.list(out);
		}
	}
	
	////////////////////////////////////////////////////////////////////////
	
	// Document location.
	private URL specURL;

	// Parsing state.		
	private Stack<Locator> locatorStack;
	
	// Parsing state: stack of <?if ...?>*<?endif?> groups.
	private static final String EXCLUDING = "EXCLUDING";
	
	// A stack of:
	//	- Boolean.TRUE: skip text and markup until next <?else?> or <?endif?>
	// 	- Boolean.FALSE: do not skip text and markup FOR NOW (until next 
	// 		<?else?> or <?endif?>).
	//	- EXCLUDING: skip text and markup until corresponding <?endif?> 
	// 		(because this <?if ...?> is nested in some <?if ...?>*<?else?>
	//	 	group to be skipped or in some <?if ...?> that evaluates to false).
	private Stack<Object> excludeStack;
	
	/**
	 * True when the top of excludeStack is TRUE or EXCLUDING; recomputed after every processing
	 * instruction so the element and text handlers only test this flag.
	 */
	private boolean excluding;

	// Parsing state
	private Stack<GUIItemLoad> loaderStack;
	
	/**
	 * Set before each document is parsed and cleared by the first gui element, which is then
	 * accepted as the root.
	 */
	private boolean expectGUI;
	/**
	 * Text buffer shared by all elements; it only grows and is reused after each tag.
	 */
	private char[] chars;
	/**
	 * Number of valid characters in chars; reset to zero after every start and end tag.
	 */
	private int charCount;

	// Parsed items.
	
	ArrayList<TranslationSpec> translationList;

	/**
	 * Filled by the item loaders during parsing; listAll prints each map ordered by its keys.
	 */
	HashMap<String, GUIItemSpec> commandSet;
	HashMap<String, GUIItemSpec> propertySet;
	HashMap<String, GUIItemSpec> openedDocumentHookSet;
	HashMap<String, GUIItemSpec> preferencesSheetSet;
	HashMap<String, GUIItemSpec> preferencesSheetsSet;

	HashMap<String, GUIItemSpec> partSet;
	HashMap<String, GUIItemSpec> toolSet;
	HashMap<String, GUIItemSpec> paneSet;
	HashMap<String, GUIItemSpec> actionSet;

	HashMap<String, GUIItemSpec> statusBarSet;
	HashMap<String, GUIItemSpec> toolBarItemsSet;
	HashMap<String, GUIItemSpec> toolBarSet;
	HashMap<String, GUIItemSpec> ribbonItemsSet;
	HashMap<String, GUIItemSpec> ribbonSet;
	HashMap<String, GUIItemSpec> menuItemsSet;
	HashMap<String, GUIItemSpec> menuSet;
	HashMap<String, GUIItemSpec> menuBarSet;

	/**
	 * Null until a layout element is parsed or layout() creates a default.
	 */
	LayoutSpec layout;

	/**
	 * Shared by parsing and layout; load clears it, while merge and layout refuse to run when it
	 * is non-empty.
	 */
	ArrayList<GUIError> errorList;
}
