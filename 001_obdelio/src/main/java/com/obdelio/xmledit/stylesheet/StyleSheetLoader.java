package com.obdelio.xmledit.stylesheet;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.cssparser.AttributeSelector;
import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.cssparser.Pseudo;
import com.obdelio.xmledit.cssparser.SelectorComponent;
import com.obdelio.xmledit.cssparser.SimpleSelector;
import com.obdelio.xmledit.cssparser.TypeSelector;
import com.obdelio.xmledit.cssparser.ValueComponent;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.StyleSheetInfo;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads and parses a CSS style sheet &mdash; more precisely: builds a
 * StyleSheet using data loaded from a raw CSS style sheet.
 * See {@link StyleSheet} for more information.
 * @see StyleSheet
 */
public final class StyleSheetLoader extends StyleParser
{
    //
    // Built-in rules
    //

    private static final Object builtInRulesLock = new Object();
    /**
     * True only while the rules from builtin.css are in place: set after useDefaultBuiltInRules
     * succeeds and cleared by a successful setBuiltInRules. This field and the three below are
     * read and written only under builtInRulesLock.
     */
    private static boolean usingDefaultBuiltInRules;
    private static URL builtInRulesURL; // may be null
    private static StyleSheet builtInScreenRules; // null if builtInRulesURL == null
    private static StyleSheet builtInPrintRules; // null if builtInRulesURL == null

    /**
     * Designate builtin.css as the set of built-in style rules to be used
     * to compute the final value of the style properties of an element
     * &mdash; unless another URL is specified by a later call to
     * setBuiltInRules.
     *
     * @see #usingDefaultBuiltInRules
     */
    public static void useDefaultBuiltInRules()
    {
	synchronized( builtInRulesLock ) {
	    if( !usingDefaultBuiltInRules ) {
		// The sheet is not reparsed when builtin.css is already in use. If loading fails, the flag
		// stays false and the previous rules are kept.
		if( doSetBuiltInRules(StyleSheetLoader.class.getResource(
					  "builtin.css")) )
		    usingDefaultBuiltInRules = true;
	    }
	}
    }

    /**
     * Tell whether useDefaultBuiltInRules was the most recent method called
     * to set the built-in rules.
     *
     * @see #useDefaultBuiltInRules
     */
    public static boolean usingDefaultBuiltInRules()
    {
	synchronized( builtInRulesLock ) {
	    return usingDefaultBuiltInRules;
	}
    }

    /**
     * Set the URL of the style sheet to use as the set of built-in style
     * rules to be used to compute the final value of the style
     * properties of an element of the displayed XML document.
     *
     * @param url the URL of the built-in style sheet &mdash; can be null in
     * which case no built-in style rules are used
     * @return false if a problem occurred
     * @see #getBuiltInRules
     * @see #usingDefaultBuiltInRules
     */
    public static boolean setBuiltInRules(URL url)
    {
	synchronized( builtInRulesLock ) {
	    // On failure nothing changes: neither the flag nor the previous rules.
	    if( doSetBuiltInRules(url) ) {
		usingDefaultBuiltInRules = false;
		return true;
	    } else
		return false;
	}
    }

    /**
     * Returns the URL of the style sheet to use as the set of built-in style
     * rules to be used to compute the final value of the style
     * properties of an element of the displayed XML document.
     * This URL was most recently set by use of {@link #setBuiltInRules
     * setBuiltInRules}.
     *
     * @see #setBuiltInRules
     * @see #usingDefaultBuiltInRules
     */
    public static URL getBuiltInRules()
    {
	synchronized( builtInRulesLock ) {
	    return builtInRulesURL;
	}
    }

    /**
     * Runs with builtInRulesLock held. It parses the URL once for screen, and a second time for
     * print only when the sheet names the print medium. An IOException or any parser warning
     * rejects the whole sheet and leaves the previous built-in rules in place. A null URL clears
     * the rules and always succeeds.
     */
    private static boolean doSetBuiltInRules(URL builtInRulesURL)
    {
	StyleSheet screenRules = null;
	StyleSheet printRules = null;

	if( builtInRulesURL != null ) {
	    StyleSheetLoader loader = new StyleSheetLoader();
	    String source = null;
	    StyleSheet s = null;

	    try {
		source = ParseUtil.loadSource(builtInRulesURL);
		// The built-in argument is null, so the new built-in sheet never contains the rules it is
		// replacing.
		s = loader.load(source, builtInRulesURL, null, null);
	    } catch( IOException ignored ) {
	    }

	    // Here a warning counts as failure, whereas sheets loaded through load(StyleSheetInfo,
	    // ...) only report their warnings.
	    if( s == null || loader.getWarnings().length > 0 )
		return false;
	    else {
		printRules = s;
		// With no print-specific rules, screen and print share the same StyleSheet object.
		screenRules = s;
	    }

	    // beginStyleSheet and beginMedia record every medium they see, including skipped ones.
	    // That is what lets print-only rules be detected after a screen parse.
	    String[] otherMedia = s.getOtherMedia();

	    if( otherMedia != null &&
		StringList.contains(otherMedia, PRINT[0]) ) {
		// The same loader can be reused because load clears the warnings and resets its per-load
		// state.
		loader.setHandledMedia(PRINT);
		s = null;

		try {
		    s = loader.load(source, builtInRulesURL, null, null);
		} catch( IOException ignored ) {
		}

		if( s == null || loader.getWarnings().length > 0 )
		    return false;
		else
		    printRules = s;
	    }
	}

	// These three fields are assigned together and only on success, so the screen and print rules
	// always come from the same URL.
	StyleSheetLoader.builtInRulesURL = builtInRulesURL;
	StyleSheetLoader.builtInScreenRules = screenRules;
	StyleSheetLoader.builtInPrintRules = printRules;

	return true;
    }

    //
    // Default-level handled media
    //

    private static final Object defaultHandledMediaLock = new Object();

    /**
     * The medium handled by default by all style sheet loaders.
     *
     * @see #setDefaultHandledMedia
     */
    public static final String XXE_MEDIUM = "obdelio-xml-editor";

    /**
     * This array is replaced as a whole and never modified in place. It is stored as given,
     * without the lowercasing that setHandledMedia applies, and getDefaultHandledMedia returns
     * this very array.
     */
    private static String[] defaultHandledMedia = { XXE_MEDIUM };

    /**
     * The medium that matches all output devices.
     */
    public static final String ALL_MEDIUM = "all";
    /**
     * The medium that matches all output devices using a computer screen (or
     * similar) for presentation.
     */
    public static final String SCREEN_MEDIUM = "screen";
    /**
     * The medium that matches paged material and for documents viewed on
     * screen in print preview mode.
     */
    public static final String PRINT_MEDIUM = "print";

    /**
     * Associate a set of default media (aka &quot;handled media&quot;)
     * with all StyleSheetLoader's.
     * Default value is set to { XXE_MEDIUM }.
     * @see #XXE_MEDIUM
     * @see #getDefaultHandledMedia
     */
    public static void setDefaultHandledMedia(String[] defaultHandledMedia)
    {
	// Null becomes an empty list, so containsHandledMedia can iterate without a null check.
	if( defaultHandledMedia == null )
	    defaultHandledMedia = StringList.EMPTY_LIST;

	synchronized( defaultHandledMediaLock ) {
	    StyleSheetLoader.defaultHandledMedia = defaultHandledMedia;
	}
    }

    /**
     * Get the default handled media. Default value is { XXE_MEDIUM }.
     * @see #setDefaultHandledMedia
     */
    public static String[] getDefaultHandledMedia()
    {
	synchronized( defaultHandledMediaLock ) {
	    return defaultHandledMedia;
	}
    }

    //
    // Built-in handled media
    //

    /**
     * Predefined built-in value for the set of <b>handled media</b>, ie: {
     * &quot;screen&quot; }.
     * @see #setHandledMedia
     * @see #PRINT
     */
    public static final String[] SCREEN = { SCREEN_MEDIUM };
    /**
     * Predefined built-in value for the set of <b>handled media</b>, ie: {
     * &quot;print&quot; }.
     * @see #setHandledMedia
     * @see #SCREEN
     */
    public static final String[] PRINT = { PRINT_MEDIUM };

    /**
     * This is never null or empty. It holds SCREEN after construction, or a lowercased copy made
     * by setHandledMedia.
     */
    private String[] handledMedia;

    /**
     * Creates a style sheet loader.
     * <br>
     * A style sheet loader contains a set of <b>handled media</b>.
     * The <b>handled media</b> associated with a style sheet loader is used
     * to discard &quot;irrelevant&quot; style rules while loading a raw
     * CSS style sheet. In other words, the StyleSheet object created
     * by this loader contains only the &quot;relevant&quot; style rules.
     * By default handledMedia = SCREEN.
     * @see #setHandledMedia
     */
    public StyleSheetLoader()
    {
	super();
	parser.setPseudoElementNames(PSEUDO_ELEMENT_NAMES);

	handledMedia = SCREEN;

	// addTest(Pseudo, ...) fills slot 0 with the pseudo-element kind and slot 1 with its argument:
	// an attribute Name or a processing-instruction target string.
	pseudoElementInfo = new Object[3];
    }

    /**
     * Associate a set of <b>handled media</b> with this loader.
     * The <b>handled media</b> associated with a style sheet loader is used
     * to discard &quot;irrelevant&quot; style rules while loading a raw
     * CSS style sheet. In other words, the StyleSheet object created
     * by this loader contains only the &quot;relevant&quot; style rules.
     * Set it to SCREEN for displaying and to PRINT for printing.
     * SCREEN is used if null or empty.
     *
     * @see #getHandledMedia
     */
    public void setHandledMedia(String[] handledMedia)
    {
	// Copying into a new array means later changes to the caller's array do not affect this
	// loader. A null entry throws a NullPointerException.
	if( handledMedia == null || handledMedia.length == 0 )
	    handledMedia = SCREEN;

	int len = handledMedia.length;
	String[] a = new String[len];

	for( int i = 0; i < len; ++i )
	    a[i] = handledMedia[i].toLowerCase();

	this.handledMedia = a;
    }

    /**
     * Returns the set of handled media associated with this loader.
     *
     * @see #setHandledMedia
     */
    public String[] getHandledMedia()
    {
	return handledMedia;
    }

    //
    // Loading / Parsing
    //

    private StyleSheet styleSheet; // used by CSS parser
    private boolean useDefaultAttributeValues;
    private ArrayList<Selector> selectors; // used by CSS parser

    /**
     * Load a new style sheet from the specified file.
     * This is a short-cut for: <code>load(file, null)</code>.
     *
     * @param file the file to load the style sheet from &mdash; must not
     * be null
     * @return the newly loaded StyleSheet
     * @exception IOException if a serious error is encountered
     */
    public StyleSheet load(File file) throws IOException
    {
	return load(file, null);
    }

    /**
     * Load a new style sheet from the specified file.
     *
     * @param file the file to load the style sheet from &mdash; must not
     * be null
     * @param media the default media of the style sheet
     * @return the newly loaded StyleSheet
     * @exception IOException if a serious error is encountered
     */
    public StyleSheet load(File file, String[] media) throws IOException
    {
	return load(FileUtil.fileToURL(file), media);
    }

    /**
     * Load a new style sheet from the specified URL.
     *
     * @param url the URL to load the style sheet from &mdash; must not
     * be null
     * @param media the default media of the style sheet
     * @return the newly loaded StyleSheet
     * @exception IOException if a serious error is encountered
     */
    public StyleSheet load(URL url, String[] media) throws IOException
    {
	String source = ParseUtil.loadSource(url);
	return load(source, url, media);
    }

    /**
     * Load a new style sheet from the specified stream.
     *
     * @param in the stream to load the style sheet from &mdash; must not
     * be null
     * @param encoding the encoding used to decode the stream &mdash; see
     * ParseUtil.loadSource; can be null
     * @param base the URL to be used as the base URL of the stream
     * @param media the default media of the style sheet
     * @return the newly loaded StyleSheet
     * @exception IOException if a serious error is encountered
     */
    public StyleSheet load(InputStream in, String encoding,
			   URL base, String[] media) throws IOException
    {
	String source = ParseUtil.loadSource(in, encoding);
	return load(source, base, media);
    }

    /**
     * Load a new style sheet from the specified source.
     *
     * @param source the CSS source text of the style sheet
     * @param baseURL the URL to be used as the base URL of the source &mdash;
     * can be null
     * @param media the default media of the style sheet
     * @return the newly loaded StyleSheet
     * @exception IOException if a serious error is encountered
     */
    public StyleSheet load(String source, URL baseURL, String[] media)
	throws IOException
    {
	// The handled media are read at call time, so setHandledMedia must come before load to pick
	// the print or screen built-ins.
	StyleSheet builtInRules = builtInRules();
	return load(source, baseURL, media, builtInRules);
    }

    // Built-in rules matching the handled media of this loader.
    private StyleSheet builtInRules()
    {
	StyleSheet builtInRules;
	synchronized( builtInRulesLock ) {
	    // Any loader whose handled media include "print" gets the print built-ins. For example, {
	    // "screen", "print" } gets the print rules.
	    builtInRules =
		StringList.contains(handledMedia, PRINT_MEDIUM) ? 
		builtInPrintRules : builtInScreenRules;
	}
	return builtInRules;
    }

    /**
     * This method is not reentrant, because parser callbacks write into per-load fields. Built-in
     * rules are added before parsing, so they precede the sheet's own rules. The finally block
     * resets that state even when parse throws, so the loader can be reused.
     */
    public StyleSheet load(String source, URL baseURL, String[] media,
			   StyleSheet builtInRules)
	throws IOException
    {
	styleSheet = new StyleSheet();
	styleSheet.setURL(baseURL);
	styleSheet.setDefaultMedia(media);
	if( builtInRules != null )
	    styleSheet.addRules(builtInRules);

	// Namespace prefixes in selectors are looked up in the sheet being built.
	prefixToNS = styleSheet;
	// Warnings are cleared here, so getWarnings reports only the most recent load.
	warnings.clear();

	try {
	    parser.parse(source, baseURL, media);
	    styleSheet.rulesReady();
	    return styleSheet;
	} finally {
	    pseudoElementInfo[2] = pseudoElementInfo[1] = pseudoElementInfo[0] =
		null;
	    this.baseURL = null;
	    spec = null;

	    selectors = null;
	    useDefaultAttributeValues = false;
	    styleSheet = null;
	}
    }

    @Override
    public URL resolveURI(String uri, URL baseURL)
    {
	// Returns null instead of throwing on a malformed URI.
	try {
	    return XMLCatalogs.resolveURI(uri, baseURL);
	} catch( MalformedURLException e ) {
	    return null;
	}
    }

    @Override
    public boolean beginStyleSheet(URL baseURL, String href,
				   String[] media)
    {
	// Media are recorded before the check so that declined media also appear in getOtherMedia.
	styleSheet.addOtherMedia(media);
	if( !containsHandledMedia(media) ) {
	    return false;
	}

	// Without an href the given base is kept; otherwise the resolved href becomes the
	// base, which is null if resolution fails.
	if( href == null )
	    this.baseURL = baseURL;
	else
	    this.baseURL = resolveURI(href, baseURL);

	return true;
    }

    @Override
    public void endStyleSheet(URL baseURL, String href,
			      String[] media)
    {
	// Restores the base URL when leaving a nested style sheet.
	this.baseURL = baseURL;
    }

    @Override
    public boolean beginMedia(String[] media)
    {
	styleSheet.addOtherMedia(media);
	if( !containsHandledMedia(media) )
	    return false;
	else
	    return true;
    }

    /**
     * A media list matches if it is null or empty, or if "all" appears in it, in the handled media
     * or in the default handled media. Otherwise one of its media must be handled. For example,
     * with handledMedia { "print" }, { "screen", "print" } matches, but { "screen" } matches only
     * when the default handled media contain "screen".
     */
    private boolean containsHandledMedia(String[] media)
    {
	String[] defaultMedia = getDefaultHandledMedia();

	if( media == null || media.length == 0 ||
	    StringList.contains(media, ALL_MEDIUM) ||
	    StringList.contains(handledMedia, ALL_MEDIUM) ||
	    StringList.contains(defaultMedia, ALL_MEDIUM) )
	    return true;

	for( String medium : handledMedia ) {
	    if( StringList.contains(media, medium) )
		return true;
	}

	// Media listed in the default handled media are always handled.

	for( String medium : defaultMedia ) {
	    if( StringList.contains(media, medium) )
		return true;
	}

	return false;
    }

    @Override
    public boolean beginPage(String identifier, String pseudo)
    {
	// @page rules are not supported.
	return false;
    }

    @Override
    public boolean beginFontFace()
    {
	// The descriptors of @font-face are collected into spec and parsed in endFontFace.
	spec = new StyleSpec();
	return true;
    }

    @Override
    public void endFontFace()
    {
	try {
	    // Any exception becomes a warning; the font face is dropped and loading continues.
	    FontFace fontFace = FontFace.parse(spec);
	    styleSheet.addFontFace(fontFace);
	} catch( Exception e ) {
	    warning(Msg.msg("unsupportedFontFace",
			    ThrowableUtil.reason(e)));
	}

	spec = null;
    }

    @Override
    public void namespace(String prefix, String uri)
    {
	if( prefix == null )
	    prefix = "";

	styleSheet.addNamespacePrefix(prefix, uri);
    }

    @Override
    public void atRule(String name, String arguments, String block)
    {
	// @extension needs arguments, no block, and a dotted Java class name first. The remaining
	// arguments are passed to the class, or null if there are none. For example, "pkg.Ext x y"
	// gives class "pkg.Ext" with arguments { "x", "y" }.
	if( "extension".equals(name) ) {
	    String[] a;
	    if( arguments == null || block != null ||
		(a = StringUtil.splitArguments(arguments)).length == 0 ||
		!isJavaClassName(a[0]) ) {
		warning(Msg.msg("invalidAtExtension"));
		return;
	    }

	    String className = a[0];
	    String[] classArguments = null;

	    if( a.length > 1 ) {
		classArguments = new String[a.length-1];
		System.arraycopy(a, 1, classArguments, 0, classArguments.length);
	    }

	    StyleSheet.ExtensionInfo extensionInfo =
		new StyleSheet.ExtensionInfo(className, classArguments);
	    styleSheet.putExtensionInfo(extensionInfo);
	} else if( "use-default-attribute-values".equals(name) ) {
	    // The flag is captured when each Selector is built, so it affects only selectors parsed
	    // after this at-rule. load resets it.
	    useDefaultAttributeValues = true;
	}
    }

    private static final boolean isJavaClassName(String classname)
    {
	// Each dot-separated part must be a Java identifier; an empty part is rejected by
	// isJavaIdentifier.
	String[] a = StringUtil.split(classname, '.');
	if( a.length == 0 )
	    return false;

	for( int i = 0; i < a.length; ++i ) {
	    if( !isJavaIdentifier(a[i]) )
		return false;
	}

	return true;
    }

    private static final boolean isJavaIdentifier(String s)
    {
	int len = s.length();
	if( len == 0 )
	    return false;

	if( Character.isJavaIdentifierStart(s.charAt(0)) ) {
	    for( int i = 1; i < len; ++i ) {
		if( !Character.isJavaIdentifierPart(s.charAt(i)) )
		    return false;
	    }

	    return true;
	} else
	    return false;
    }

    @Override
    public void beginRule()
    {
	selectors = new ArrayList<Selector>();
	spec = new StyleSpec();
    }

    @Override
    public void selector(SelectorComponent[] components)
    {
	// Components are walked from last to first. The last component gets Subject.CURRENT, and each
	// earlier one gets the Subject picked by the combinator read on the previous step. So matchers
	// end up in reverse source order, with the subject element first.
	ArrayList<Selector.Matcher> matchers = new ArrayList<Selector.Matcher>();

	Selector.PseudoElement pseudoElement = null;
	Object pseudoElementArgument = null;

	Selector.Subject subject = Selector.Subject.CURRENT;
	ArrayList<Selector.Test> tests = new ArrayList<Selector.Test>();
	int len = components.length-1;

	for( int i = len; i >= 0; --i ) {
	    SelectorComponent slave = components[i];
	    boolean current = (i == len);

	    // If any test fails, the method returns without adding a Selector. Only this selector is
	    // dropped; the rule's other selectors are kept.
	    if( !addTest(slave.typeSelector, tests) )
		return;
	    for( SimpleSelector simpleSelector : slave.simpleSelectors ) {
		if( simpleSelector instanceof AttributeSelector ) {
		    if( !addTest((AttributeSelector)simpleSelector, tests) )
			return;
		} else if( simpleSelector instanceof Pseudo ) {
		    // The slots are cleared before each pseudo, so a kind left over from an earlier pseudo
		    // in the same component is not seen as a second pseudo-element.
		    pseudoElementInfo[2] = pseudoElementInfo[1] =
			pseudoElementInfo[0] = null;
		    if( !addTest((Pseudo)simpleSelector, current,
				 pseudoElementInfo, tests) )
			return;
		    // A selector may carry at most one pseudo-element; a second one drops the selector.
		    if( pseudoElementInfo[0] != null ) {
			if( pseudoElement != null ) {
			    warning(Msg.msg("multiplePseudoElements",
					    pseudoElement, pseudoElementInfo[0]));
			    return;
			}

			pseudoElement = (Selector.PseudoElement)pseudoElementInfo[0];
			pseudoElementArgument = pseudoElementInfo[1];
		    }
		} else if( simpleSelector instanceof TypeSelector ) {
		    if( !addTest((TypeSelector)simpleSelector, tests) )
			return;
		} else {
		    warning(Msg.msg("unknownSimpleSelector",
				    simpleSelector.getClass().getName()));
		    return;
		}
	    }

	    // The test array may be empty. For example, "*" with no default namespace yields a Matcher
	    // with no tests.
	    Selector.Test[] testArray = new Selector.Test[tests.size()];
	    tests.toArray(testArray);
	    matchers.add(new Selector.Matcher(subject, testArray));

	    if( i > 0 ) {
		tests = new ArrayList<Selector.Test>();
		switch( slave.combinator ) {
		case '>':
		    subject = Selector.Subject.PARENT;
		    break;
		case '+':
		    subject = Selector.Subject.PREDECESSOR;
		    break;
		default:
		    subject = Selector.Subject.ANCESTOR;
		    break;
		}
	    }
	}

	Selector.Matcher[] matcherArray = new Selector.Matcher[matchers.size()];
	matchers.toArray(matcherArray);
	Selector selector =
	    new Selector(matcherArray, useDefaultAttributeValues,
			 pseudoElement, pseudoElementArgument);
	selectors.add(selector);
    }

    private boolean addTest(TypeSelector typeSelector, List<Selector.Test> tests)
    {
	Selector.TestType type = null;
	Name name = null;

	// Without a prefix, an element name takes the namespace declared for the empty prefix, or else
	// matches any namespace. "|name" means no namespace and "*|name" means any namespace.
	if( typeSelector.elementPrefix == null ) {
	    Namespace ns = styleSheet.prefixToNamespace("");
	    if( ns == null )
		ns = Namespace.ANY_NAMESPACE;

	    if( typeSelector.elementName.charAt(0) == '*' ) {
		if( ns != Namespace.ANY_NAMESPACE ) {
		    // Only the namespace of this name is tested.
		    type = Selector.TestType.ELEMENT_NAMESPACE_IS;
		    name = Name.get(ns, "x");
		}

		// else no test is needed
	    } else {
		type = Selector.TestType.ELEMENT_NAME_IS;
		name = Name.get(ns, typeSelector.elementName);
	    }
	} else {
	    Namespace ns;
	    if( typeSelector.elementPrefix.length() == 0 ) {
		ns = Namespace.NONE;
	    } else if( typeSelector.elementPrefix.charAt(0) == '*' ) {
		ns = Namespace.ANY_NAMESPACE;
	    } else {
		ns = styleSheet.prefixToNamespace(typeSelector.elementPrefix);
		if( ns == null ) {
		    warning(Msg.msg("undeclaredPrefix", typeSelector.elementPrefix));
		    return false;
		}
	    }

	    if( typeSelector.elementName.charAt(0) == '*' ) {
		// [ns|*]
		if( ns != Namespace.ANY_NAMESPACE ) {
		    // Only the namespace of this name is tested.
		    type = Selector.TestType.ELEMENT_NAMESPACE_IS;
		    name = Name.get(ns, "x");
		}

		// else [*|*] needs no test
	    } else {
		// [ns|name] or [|name]
		type = Selector.TestType.ELEMENT_NAME_IS;
		name = Name.get(ns, typeSelector.elementName);
	    }
	}

	if( type != null ) {
	    Selector.Test test =
		new Selector.Test(type, name, null,
				  typeSelector.negated);
	    tests.add(test);
	}

	return true;
    }

    private boolean addTest(AttributeSelector attributeSelector,
			    List<Selector.Test> tests)
    {
	Selector.TestType type = null;
	Name name = null;
	String value = null;

	// "#v" becomes an equality test on Name.ID and ".v" a word-contains test on Name.CLASS.
	if( attributeSelector.name == null ) {
	    // #id or .class
	    if( attributeSelector.matcher == null ||
		attributeSelector.matcher.length() == 0 ||
		attributeSelector.value == null ) {
		warning(Msg.msg("invalidAttributeSelector"));
		return false;
	    }

	    switch( attributeSelector.matcher.charAt(0) ) {
	    case '#':
		type = Selector.TestType.ATTRIBUTE_EQUALS;
		name = Name.ID;
		break;
	    case '.':
		type = Selector.TestType.ATTRIBUTE_CONTAINS;
		name = Name.CLASS;
		break;
	    default:
		warning(Msg.msg("unknownAttributeSelector", attributeSelector.matcher));
		return false;
	    }

	    value = attributeSelector.value;
	} else {
	    // [name] or [prefix|name]
	    Namespace ns;
	    // An unprefixed attribute is in no namespace; the default namespace applies only to
	    // element names.
	    if( attributeSelector.prefix == null ) {
		ns = Namespace.NONE;
	    } else if( attributeSelector.prefix.length() == 0 ) {
		ns = Namespace.NONE;
	    } else if( attributeSelector.prefix.charAt(0) == '*' ) {
		ns = Namespace.ANY_NAMESPACE;
	    } else {
		ns = styleSheet.prefixToNamespace(attributeSelector.prefix);
		if( ns == null ) {
		    warning(Msg.msg("undeclaredPrefix", attributeSelector.prefix));
		    return false;
		}
	    }

	    name = Name.get(ns, attributeSelector.name);

	    // With no matcher or no value, only the attribute's presence is tested.
	    if( attributeSelector.matcher == null ||
		attributeSelector.matcher.length() == 0 ||
		attributeSelector.value == null ) {
		type = Selector.TestType.HAS_ATTRIBUTE;
	    } else {
		// [name<matcher>"value"]
		switch( attributeSelector.matcher.charAt(0) ) {
		case '=':
		    type = Selector.TestType.ATTRIBUTE_EQUALS;
		    break;
		case '~':
		    type = Selector.TestType.ATTRIBUTE_CONTAINS;
		    break;
		case '|':
		    type = Selector.TestType.ATTRIBUTE_DASH_MATCH;
		    break;
		case '^':
		    type = Selector.TestType.ATTRIBUTE_STARTS_WITH;
		    break;
		case '$':
		    type = Selector.TestType.ATTRIBUTE_ENDS_WITH;
		    break;
		case '*':
		    type = Selector.TestType.ATTRIBUTE_HAS_SUBSTRING;
		    break;
		default:
		    warning(Msg.msg("unknownAttributeSelector", attributeSelector.matcher));
		    return false;
		}

		value = attributeSelector.value;
	    }
	}

	Selector.Test test =
	    new Selector.Test(type, name, value, attributeSelector.negated);
	tests.add(test);

	return true;
    }

    private boolean addTest(Pseudo pseudo, boolean current,
			    Object[] pseudoElementInfo, List<Selector.Test> tests)
    {
	Selector.TestType type = null;
	Name name = null;
	String value = null;
	Object[] a = null;
	boolean unknown = false;
	boolean malformed = false;

	if( pseudo.identifier != null ) {
	    // :identifier

	    String id = pseudo.identifier;
	    // Pseudo-elements are allowed only on the last component. The other identifiers become
	    // tests that may appear on any component.
	    if( id.equals("before") ) {
		if( !current ) {
		    warning(Msg.msg("pseudoElementNotAllowed", "before"));
		    return false;
		}

		pseudoElementInfo[0] = Selector.PseudoElement.BEFORE;
	    } else if( id.equals("after") ) {
		if( !current ) {
		    warning(Msg.msg("pseudoElementNotAllowed", "after"));
		    return false;
		}

		pseudoElementInfo[0] = Selector.PseudoElement.AFTER;
	    } else if( id.equals("first-child") ) {
		type = Selector.TestType.IS_FIRST_CHILD;
	    } else if( id.equals("last-child") ) {
		type = Selector.TestType.IS_LAST_CHILD;
	    } else if( id.equals("first-of-type") ) {
		type = Selector.TestType.IS_FIRST_OF_TYPE;
	    } else if( id.equals("last-of-type") ) {
		type = Selector.TestType.IS_LAST_OF_TYPE;
	    } else if( id.equals("root") ) {
		type = Selector.TestType.IS_ROOT;
	    } else if( id.equals("empty") ) {
		type = Selector.TestType.IS_EMPTY;
	    } else if( id.equals("comment") ) {
		if( !current ) {
		    warning(Msg.msg("pseudoElementNotAllowed", "comment"));
		    return false;
		}

		pseudoElementInfo[0] = Selector.PseudoElement.COMMENT;
	    } else if( id.equals("processing-instruction") ) {
		if( !current ) {
		    warning(Msg.msg("pseudoElementNotAllowed",
				    "processing-instruction"));
		    return false;
		}

		pseudoElementInfo[0] = Selector.PseudoElement.PI;
	    } else if( id.equals("attribute") ) {
		if( !current ) {
		    warning(Msg.msg("pseudoElementNotAllowed", "attribute"));
		    return false;
		}

		pseudoElementInfo[0] = Selector.PseudoElement.ATTRIBUTE;
	    } else {
		unknown = true;
	    }
	} else {
	    // :functionName(functionArguments)
	    String name2 = pseudo.functionName;
	    ValueComponent[] args = pseudo.functionArguments;

	    if( "attribute".equals(name2) ) {
		if( !current ) {
		    warning(Msg.msg("pseudoElementNotAllowed", "attribute"));
		    return false;
		}

		pseudoElementInfo[0] = Selector.PseudoElement.ATTRIBUTE;

		// ":attribute()" with no argument is accepted, and slot 1 then stays null.
		if( args.length == 1 ) {
		    Name attributeName = toName(args[0], true);
		    if( attributeName == null )
			malformed = true;
		    else
			pseudoElementInfo[1] = attributeName;
		} else if( args.length != 0 ) {
		    malformed = true;
		}
	    } else if( "processing-instruction".equals(name2) ) {
		if( !current ) {
		    warning(Msg.msg("pseudoElementNotAllowed",
				    "processing-instruction"));
		    return false;
		}

		pseudoElementInfo[0] = Selector.PseudoElement.PI;

		if( args.length == 1 ) {
		    switch( args[0].type ) {
		    case ValueComponent.IDENTIFIER:
		    case ValueComponent.STRING:
			pseudoElementInfo[1] = args[0].stringValue;
			break;
		    default:
			malformed = true;
			break;
		    }
		} else if( args.length != 0 ) {
		    malformed = true;
		}
	    } else if( "property".equals(name2) ) {
		Name attributeName = null;
		String attributeValue = null;
		Selector.TestType testType = Selector.TestType.PROPERTY_EQUALS;

		// :property takes 1 to 3 arguments. With 2 or 3, the last one is the value; with 3, the
		// middle one is a matcher keyword. For example, :property(p, starts-with, "x") gives
		// PROPERTY_STARTS_WITH with value "x", and :property(p) gives HAS_PROPERTY.
		switch( args.length ) {
		case 1:
		    // :property(name)
		    break;
		case 2:
		    // :property(name, value)
		    break;
		case 3:
		    // :property(name, matcher, value)
		    if( args[1].type != ValueComponent.IDENTIFIER )
			malformed = true;
		    else {
			String matcher = args[1].stringValue;
			if( "starts-with".equals(matcher) )
			    testType = Selector.TestType.PROPERTY_STARTS_WITH;
			else if( "ends-with".equals(matcher) )
			    testType = Selector.TestType.PROPERTY_ENDS_WITH;
			else if( "contains".equals(matcher) )
			    testType = Selector.TestType.PROPERTY_HAS_SUBSTRING;
			else if( "equals".equals(matcher) )
			    testType = Selector.TestType.PROPERTY_EQUALS;
			else
			    malformed = true;
		    }
		    break;
		default:
		    malformed = true;
		    break;
		}

		if( args.length > 1 && args.length <= 3 ) {
		    switch( args[args.length-1].type ) {
		    case ValueComponent.IDENTIFIER:
		    case ValueComponent.STRING:
			attributeValue = args[args.length-1].stringValue;
			break;
		    default:
			malformed = true;
			break;
		    }
		}

		if( args.length >= 1 && args.length <= 3 ) {
		    attributeName = toName(args[0], true);
		    if( attributeName == null )
			malformed = true;
		}

		if( !malformed ) {
		    if( attributeValue == null ) {
			type = Selector.TestType.HAS_PROPERTY;
		    } else {
			type = testType;
			value = attributeValue;
		    }

		    name = attributeName;
		}
	    } else if( "contains-processing-instruction".equals(name2) ) {
		int count = args.length;
		if( count >= 1 ) {
		    Object[] b = new Object[count];
		    for( int i = 0; i < count; ++i ) {
			switch( args[i].type ) {
			case ValueComponent.IDENTIFIER:
			case ValueComponent.STRING:
			    b[i] = args[i].stringValue;
			    break;
			default:
			    malformed = true;
			    break;
			}

			if( malformed )
			    break;
		    }

		    if( !malformed ) {
			type = Selector.TestType.CONTAINS_PI;
			// Sorting makes the argument order irrelevant. Arrays.sort requires the elements to be
			// mutually comparable.
			if( count > 1 )
			    Arrays.sort(b);
			a = b;
		    }
		} else {
		    malformed = true;
		}
	    } else if( "contains-element".equals(name2) ) {
		int count = args.length;
		if( count >= 1 ) {
		    Object[] b = new Object[count];
		    for( int i = 0; i < count; ++i ) {
			b[i] = toName(args[i], false);
			if( b[i] == null ) {
			    malformed = true;
			    break;
			}
		    }

		    if( !malformed ) {
			type = Selector.TestType.CONTAINS_ELEMENT;
			if( count > 1 )
			    Arrays.sort(b);
			a = b;
		    }
		} else {
		    malformed = true;
		}
	    } else if( "lang".equals(name2) ) {
		if( args.length == 1 ) {
		    switch( pseudo.functionArguments[0].type ) {
		    case ValueComponent.IDENTIFIER:
		    case ValueComponent.STRING:
			type = Selector.TestType.LANGUAGE_IS;
			value = pseudo.functionArguments[0].stringValue;
			break;
		    default:
			malformed = true;
			break;
		    }
		} else {
		    malformed = true;
		}
	    } else {
		unknown = true;
	    }
	}

	// An unknown or malformed pseudo produces a warning and drops the selector.
	if( unknown || malformed ) {
	    String which = (pseudo.identifier != null) ?
		pseudo.identifier : pseudo.functionName;

	    if( unknown )
		warning(Msg.msg("unknownPseudo", which));
	    else
		warning(Msg.msg("malformedPseudo", which));
	    return false;
	}

	if( type != null ) {
	    Selector.Test test =
		(a != null) ?
		new Selector.Test(type, a,
				  pseudo.negated) :
		new Selector.Test(type, name, value,
				  pseudo.negated);
	    tests.add(test);
	}

	return true;
    }

    /**
     * Returns null on failure, never throws. For the first accepted type, the prefix picks the
     * namespace and "*|" is refused for attributes. For the other two types, attributes get no
     * namespace and elements get the default namespace or any.
     */
    private Name toName(ValueComponent argument, boolean attribute)
    {
	boolean failed = false;
	Namespace ns = null;
	String localName = null;

	switch( argument.type ) {
	case ValueComponent.QUALIFIED_NAME:
	    if( argument.prefix == null ) {
		ns = Namespace.NONE;
	    } else {
		if( argument.prefix.length() == 0 ) {
		    ns = Namespace.NONE;
		} else if( argument.prefix.charAt(0) == '*' ) {
		    if( attribute )
			failed = true;
		    else
			ns = Namespace.ANY_NAMESPACE;
		} else {
		    ns = styleSheet.prefixToNamespace(argument.prefix);
		    if( ns == null ) {
			warning(Msg.msg("undeclaredPrefix", argument.prefix));
			failed = true;
		    }
		}
	    }

	    localName = argument.stringValue;
	    if( !XMLText.isNCName(localName) )
		failed = true;

	    break;
	case ValueComponent.IDENTIFIER:
	case ValueComponent.STRING:
	    if( attribute ) {
		// Attribute without prefix => Namespace.NONE.
		ns = Namespace.NONE;
	    } else {
		ns = styleSheet.prefixToNamespace("");
		if( ns == null )
		    ns = Namespace.ANY_NAMESPACE;
	    }

	    localName = argument.stringValue;
	    // This check is looser than the NCName check above: the name may contain ':'.
	    if( !XMLText.isName(localName) ) // allows ':' in the name
		failed = true;
	    break;
	default:
	    failed = true;
	    break;
	}

	Name name = null;
	if( !failed )
	    name = Name.get(ns, localName);

	return name;
    }

    @Override
    public void endRule()
    {
	// A rule whose selectors were all dropped adds nothing. Every selector after the first gets
	// its own copy of spec, so no two rules share one StyleSpec.
	int n = selectors.size();
	if( n > 0 ) {
	    styleSheet.addRule(selectors.get(0), spec);
	    for( int i = 1; i < n; ++i )
		styleSheet.addRule(selectors.get(i), spec.copy());
	}

	selectors = null;
	spec = null;
    }

    //
    // Convenience method
    //

    /**
     * Convenience method used to load a style sheet. Errors and warnings
     * are reported using commandEnv.
     * For example, if there is no parent dialog, errors are reported using
     * {@link CommandEnv#reportError(String)}.
     *
     * @param info a StyleSheetInfo giving where to load the style sheet from
     * @param commandEnv current command environment &mdash; used both to get
     * the parent dialog if present and to report errors and warnings
     * @return the newly loaded StyleSheet, or null if a problem occurred
     */
    public static StyleSheet load(StyleSheetInfo info, CommandEnv commandEnv)
    {
	return load(info, commandEnv, null);
    }

    /**
     * When message is non-null it needs at least one slot; it receives the error text only when
     * loading fails. Warnings are reported but never make this method return null. The new loader
     * handles SCREEN, and info.content, when present, is parsed instead of fetching info.url.
     */
    public static StyleSheet load(StyleSheetInfo info, CommandEnv commandEnv, String[] message)
    {
	StyleSheetLoader loader = new StyleSheetLoader();
	StyleSheet styleSheet = null;
	String s = null;

	try {
	    if( info.content == null )
		styleSheet = loader.load(info.url, null);
	    else
		styleSheet = loader.load(info.content, info.url, null);
	} catch( Exception e ) {
	    // The reason is kept for the error message, and styleSheet stays null.
	    s = ThrowableUtil.reason(e);
	}

	if( styleSheet == null ) {
	    String error = Msg.msg("cannotLoadStyleSheet",
				   URLUtil.toLabel(info.url),
				   s);
	    if( message != null )
		message[0] = error;

	    Component dialogParent = commandEnv.getDialogParent(null);
	    if( dialogParent != null )
		Alert.showError(dialogParent, error);
	    else
		commandEnv.reportError(error);
	} else {
	    Warning[] warnings = loader.getWarnings();
	    if( warnings.length > 0 ) {
		StringBuilder sb = new StringBuilder();

		for( Warning warning : warnings ) {
		    Warning.toString(warning.url, warning.lineNumber, warning.columnNumber,
				     warning.message, sb);
		    sb.append("\n\n");
		}

		s = Msg.msg("styleSheetHasErrors", URLUtil.toLabel(info.url));

		Component dialogParent = commandEnv.getDialogParent(null);
		if( dialogParent != null )
		    Alert.showWarning(dialogParent, s, sb.toString(), true, 10, 50);
		else
		    commandEnv.reportWarning(s+"\n"+sb.toString());
	    }
	}

	return styleSheet;
    }

    //
    // Constructor
    //

    private static final String[] PSEUDO_ELEMENT_NAMES = {
	"first-line",
	"first-letter",
	"before",
	"after",
	"attribute",
	"comment",
	"processing-instruction",
    };

    private Object[] pseudoElementInfo;
}
