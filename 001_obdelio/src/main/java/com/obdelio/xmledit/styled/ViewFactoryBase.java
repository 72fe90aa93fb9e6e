/*
 * Creates the views of a document's nodes. With no style sheet it builds tree views; with one, it
 * cascades StyleSpecs (intrinsic stylers before, the sheet, intrinsic stylers after) into shared
 * Style objects and per-view ViewParameters, which it hands to abstract create methods that
 * subclasses implement. setStyleSheet clears all per-sheet state, records which attributes,
 * children and siblings each rule's style reads, and loads extension classes. attributeChanged and
 * treeChanged check those dependency tables to decide whether an edit forces a rebuild.
 * specToStyle first resolves each property's concatenate() or invoke() value through callFunction.
 * Scratch specs, a lookup probe and the invoke argument array are shared between calls.
 */
package com.obdelio.xmledit.styled;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xml.xpath.StringVariant;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xmledit.edit.DirectionalityFinder;
import com.obdelio.xmledit.stylesheet.Rule;
import com.obdelio.xmledit.stylesheet.Selector;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleSpecs;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.stylesheet.StyleValueParser;
import com.obdelio.xmledit.view.BidiExtension;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TreeViewFactory;
import com.obdelio.xmledit.view.ViewFactory;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Image;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class of the view factories whose views are styled using a
 * style sheet. Formatting properties found in the style sheet are
 * converted to Style and ViewParameters objects, which are then used
 * to create text, comment, processing-instruction and element views.
 * When no style sheet is set, tree views are created.
 *
 * @see com.obdelio.xmledit.stylesheet.StyleSheet
 * @see com.obdelio.xmledit.stylesheet.StyleSpec
 *
 * @see com.obdelio.xmledit.styled.Style
 * @see com.obdelio.xmledit.styled.ViewParameters
 */
public abstract class ViewFactoryBase extends TreeViewFactory
{
    /**
     * Kinds of dependency of the style of an element on the organization
     * of the children of its parent:
     * <table border="1">
     * <tr valign="top"><td>FIRST_CHILD</td><td>first child is added/removed</td></tr>
     * <tr valign="top"><td>LAST_CHILD</td><td>last child is added/removed</td></tr>
     * <tr valign="top"><td>CHILD</td><td><em>any</em> child is added/removed</td></tr>
     * </table>
     */
    protected enum When
    {
        /**
         * CHILD also results when FIRST_CHILD and LAST_CHILD are both registered for the same
         * name, because addSiblingDependency merges two different kinds into CHILD.
         */
        FIRST_CHILD, LAST_CHILD, CHILD;
    }

    /**
     * Minimum font size (in points). Equals 6.
     */
    public static final int MIN_FONT_SIZE = 6;

    /**
     * Maximum font size (in points). Equals 144.
     */
    public static final int MAX_FONT_SIZE = 144;

    /**
     * Default style applicable to all elements unless
     * overriden by the style sheet.
     */
    protected Style defaultStyle;

    /**
     * The manager for the model-driven Custom views.
     */
    protected CustomViewManager customViewManager;

    /**
     * The style sheet.
     */
    protected StyleSheet styleSheet;

    /**
     * Typically, true within ViewFactoryBase.beginRebuildView and
     * ViewFactoryBase.endRebuildView.
     */
    protected boolean useRebuildExprContext;

    /**
     * ExprContext which is only created when the view factory rebuilds
     * part of the view and which is used only to evaluate XPath
     * expressions within style sheets.
     */
    protected ExprContextImpl rebuildExprContext;

    /**
     * Caches already used Style objects.
     */
    protected HashMap<Style, Style> sharedStyles;

    /**
     * Dependencies on attributes.
     */
    protected HashMap<AttributeDependency, AttributeDependency> dependOnAttribute;

    /**
     * Dependencies on children.
     */
    protected IdentityHashMap<Name, Name> dependOnChildren;

    /**
     * Dependencies on siblings.
     */
    protected IdentityHashMap<Name, When> dependOnSiblings;

    /**
     * True if there are dependencies on children or on siblings.
     */
    protected boolean hasStructureDependencies;

    /**
     * Parses the strings computed by concatenate().
     */
    protected StyleValueParser styleValueParser;

    /**
     * Extensions specified by @extension() declarations.
     */
    protected Class<?>[] extensionClasses;

    /**
     * Instances of the extension classes.
     */
    protected Object[] extensions;

    /**
     * Extension methods specified using invoke(). Value type is Object[2]
     * (method, extension instance).
     */
    protected HashMap<String, Object[]> extensionMethods;

    /**
     * Intrinsic StyleSpecs to merge before the "standard" StyleSpec found 
     * in the style sheet.
     */
    protected StyleSpecs[] stylersBefore;

    /**
     * Intrinsic StyleSpecs to merge after the "standard" StyleSpec found
     * in the style sheet.
     */
    protected StyleSpecs[] stylersAfter;

    /**
     * Scratch spec reused by createTextView and createTextNodeView; it is cleared before each use,
     * so nothing computed into it survives the next call. It is also slot 0 of scratchSpecs.
     */
    private StyleSpec scratchSpec = new StyleSpec();
    /**
     * Three slots filled by findStyleSpec for an element: slot 0 for the element itself, slot 1
     * for its marker content (flag bit 2) and slot 2 for its after content (flag bit 4).
     * createElementView clears all three before each cascade.
     */
    private StyleSpec[] scratchSpecs = { scratchSpec, new StyleSpec(), new StyleSpec() };

    /*-------------------------------------------------------------
     * ViewFactoryBase
     *-------------------------------------------------------------*/

    /**
     * Creates a ViewFactoryBase.
     */
    protected ViewFactoryBase(DocumentView docView)
    {
	// The superclass keeps the document view; docView and doc are inherited fields used throughout
	// this class.
	super(docView);

        // Created through an overridable method while the superclass part of the object is being
        // constructed, so an override runs before any subclass field initializers and must not
        // depend on them.
        customViewManager = createCustomViewManager();

        defaultStyle = new Style();
        
        // Chained assignment gives all four paddings the value 5 in the default style. Root
        // elements copy this style, so these values are in effect wherever the style sheet sets no
        // padding.
        defaultStyle.paddingLeft = defaultStyle.paddingRight = 
            defaultStyle.paddingTop = defaultStyle.paddingBottom = 5;

        // The default FontSpec is also the reference for font-size keywords such as medium, small
        // and xx-large in specToStyle, and for font-family normal.
        defaultStyle.fontSpec = FontSpec.getDefault();

        // White background and black text are the values restored by the keyword normal for
        // background-color and color in specToStyle.
        defaultStyle.backgroundColor = Color.white;
        defaultStyle.color = Color.black;

	// Overridable hook, so a subclass can supply its own table; clearSharedStyles later empties
	// whatever map it created.
	initSharedStyles();

        // The three dependency tables are created once here and only cleared afterwards by
        // resetStyleSheetState, so they are never null after construction.
        dependOnAttribute = new HashMap<AttributeDependency,AttributeDependency>();
        dependOnChildren = new IdentityHashMap<Name,Name>();
        dependOnSiblings = new IdentityHashMap<Name,When>();
    }
    
    /**
     * Creates the CustomViewManager for this view factory.
     *
     * @return a CustomViewManager.
     */
    protected CustomViewManager createCustomViewManager()
    {
       // Subclasses override this to supply a specialized manager; it is called from the
       // constructor.
       return new CustomViewManager(this);
    }

    /**
     * Initializes the table of shared styles.
     */
    protected void initSharedStyles()
    {
	// Key and value are the same Style, so the map works as an interning table: get with an equal
	// Style returns the first instance that was registered.
	sharedStyles = new HashMap<Style,Style>();
    }

    /**
     * Clears the table of shared styles.
     */
    protected void clearSharedStyles()
    {
	// Emptying the table drops the canonical instances, so styles computed afterwards no longer
	// compare identical to earlier ones.
	sharedStyles.clear();
    }

    /**
     * Sets the default style.
     * 
     * @param defaultStyle default style.
     */
    public void setDefaultStyle(Style defaultStyle)
    {
        // Only stores the reference; views already built keep their old styles until
        // applyStyleDefaults rebuilds them.
        this.defaultStyle = defaultStyle;
    }

    /**
     * Returns the default style.
     * 
     * @return default style.
     */
    public Style getDefaultStyle()
    {
        // The returned object is live; changes to it take effect only after applyStyleDefaults.
        return defaultStyle;
    }

    /**
     * When the default style is changed, this method must be invoked
     * for the change to take place: it rebuilds the view of the document.
     */
    public void applyStyleDefaults()
    {
        // Before setDocument has been called there is no document and so nothing to rebuild.
        if (doc != null) {
            docView.rebuildView(doc.getRootElement());
        }
    }

    /**
     * Returns the associated style sheet.
     *
     * @return associated style sheet. May be null.
     */
    public StyleSheet getStyleSheet()
    {
        return styleSheet;
    }

    /**
     * Sets the associated style sheet and rebuilds the view of the
     * document.
     */
    public void setStyleSheet(StyleSheet styleSheet)
    {
        // The field is set before resetStyleSheetState and analyzeDependencies run, because both
        // read it; a null sheet leaves every table empty and makes every create method fall back
        // to tree views.
        this.styleSheet = styleSheet;

	// Drops everything derived from the previous sheet, including intrinsic stylers added through
	// addIntrinsicStyleSpecs, so callers must add those again after every call to this method.
	resetStyleSheetState();

	if (styleSheet != null) {
            // Registers, for elements of any name, a dependency on xml:base. hasDependency finds
            // it on its fourth probe, so changing xml:base on any element triggers a rebuild.
            AttributeDependency dep = new AttributeDependency(null, null,
                                                              Namespace.XML, "base");
            dependOnAttribute.put(dep, dep);

            // Must follow the reset and the xml:base entry; it adds to the same tables and sets
            // hasStructureDependencies.
            analyzeDependencies();

	    // Needed by callFunction to turn the string produced by concatenate() back into a
	    // StyleValue; it is null whenever no sheet is set.
	    styleValueParser = new StyleValueParser();
	    initExtensions();

            // Font faces declared in the sheet are registered before the rebuild below, so fonts
            // they define are known when styles are computed.
            FontFaces.register(this.styleSheet.getFontFaces(), this);
	}

        // Behavior of view factory has changed (probably).
        if (doc != null) {
            // The rebuild happens even when the sheet was set to null, which switches the whole
            // document back to tree views.
            docView.rebuildView(doc.getRootElement());
        }
    }
    
    /**
     * Resets style sheet state when a new one is set.
     */
    protected void resetStyleSheetState()
    {
        // Every field derived from a style sheet is returned to its initial state here, so nothing
        // computed from the old sheet can leak into views built from the new one.
        customViewManager.reset();
        useRebuildExprContext = false;
        // A context cached by a rebuild in progress is dropped too; evalXPath creates a new one on
        // demand.
        rebuildExprContext = null;
        
	// Shared styles were computed from the old sheet, so they must not be handed out again.
	clearSharedStyles();
        dependOnAttribute.clear();
        dependOnChildren.clear();
        dependOnSiblings.clear();
        // Recomputed by analyzeDependencies; until then treeChanged exits at once.
        hasStructureDependencies = false;

	styleValueParser = null;
	extensionClasses = null;
	extensions = null;
	extensionMethods = null;

        stylersAfter = null;
        stylersBefore = null;
    }
    
    /**
     * Instantiates the extension classes declared in the style sheet.
     * Stops at the first extension which cannot be instantiated.
     */
    protected void initExtensions()
    {
	// A sheet without @extension declarations yields null, and the method returns with
	// extensionClasses and extensionMethods still null.
	StyleSheet.ExtensionInfo[] infos = styleSheet.getAllExtensionInfo();
	if (infos == null) {
	    return;
	}

	// Extensions are instantiated in declaration order; invokeExtension later searches them in
	// that same order.
	for (StyleSheet.ExtensionInfo info : infos) {
	    Class<?> clas;
	    try {
		// Class.forName uses this class's loader; any failure, including linkage errors, is caught
		// as Throwable.
		clas = Class.forName(info.className);
	    } catch (Throwable ex) {
		reportError("cannot load @extension class " + info.className, ex);
		// Breaking, not continuing, keeps extensions created so far and skips every later
		// declaration in the sheet.
		break;
	    }

	    Constructor<?> cons;
	    try {
		// An extension must declare a public constructor (String[], ViewFactoryBase);
		// getConstructor finds only public ones.
		cons = clas.getConstructor(String[].class, ViewFactoryBase.class);
	    } catch (Exception ex) {
		reportError("constructor " + info.className + 
                            "(String[], ViewFactoryBase) not found", ex);
		break;
	    }

	    Object extension; 
	    try {
		// The declaration's parameters are passed as the String[] argument, and this factory as
		// the second argument.
		extension = cons.newInstance(info.parameters, this);
	    } catch (Throwable ex) {
		reportError("cannot invoke constructor " + info.className + 
			    "(String[], ViewFactoryBase)", ex);
		break;
	    }

	    // extensionClasses and extensions are parallel arrays that grow by one element per
	    // extension, so index i of one always matches index i of the other.
	    if (extensionClasses == null) {
		extensionClasses = new Class<?>[] { clas };
		extensions = new Object[] { extension };
	    } else {
		int n = extensionClasses.length;

		Class<?>[] tmp1 = new Class<?>[n+1];
		System.arraycopy(extensionClasses, 0, tmp1, 0, n);
		tmp1[n] = clas;
		extensionClasses = tmp1;

		Object[] tmp2 = new Object[n+1];
		System.arraycopy(extensions, 0, tmp2, 0, n);
		tmp2[n] = extension;
		extensions = tmp2;
	    }
	}

	// The method cache exists only when at least one extension loaded; invokeExtension reads it
	// only inside its extensionClasses != null branch.
	if (extensionClasses != null) {
	    extensionMethods = new HashMap<String,Object[]>();
	}
    }

    /**
     * Prints an error concerning the style sheet on System.err.
     */
    protected void reportError(String message, Throwable ex)
    {
	// The message starts with the sheet URL; the cause, when present, follows on the same line
	// after a colon.
	System.err.print("style sheet '" + styleSheet.getURL() + "': " + message);
	if (ex == null) {
	    System.err.println();
	} else {
	    System.err.println(": " + ThrowableUtil.detailedReason(ex));
	}
    }

    /**
     * Collects the dependencies on attributes, children and siblings
     * implied by the rules of the style sheet.
     */
    protected void analyzeDependencies()
    {
        // Each rule's selector is walked compound by compound. The loop fills dependOnSiblings,
        // dependOnChildren and dependOnAttribute, then scans the rule's StyleSpec for attribute
        // reads.
        for (Rule rule : styleSheet.getRules()) {
            // Compounds come in the order the Selector stores them; the subject field of compound
            // i+1 tells how it relates to compound i, which is how the parent and predecessor
            // cases below are detected.
            Selector.Matcher[] matchers = rule.getSelector().matchers;
            int n = matchers.length;

            for (int i = 0; i < n; ++i) {
                Selector.Test[] tests = matchers[i].tests;
                // The element half (namespace, local part) of every attribute dependency found in
                // this compound. It comes from the compound's first test only, so a compound
                // starting with something other than a name or namespace test yields the wildcard
                // half.
                AttributeDependency dep = getAttributeDependent(tests);

                for (Selector.Test test : tests) {
                    switch (test.type) {
                    case IS_FIRST_CHILD:
                    case IS_LAST_CHILD:
                    case IS_FIRST_OF_TYPE:
                    case IS_LAST_OF_TYPE:
                        // Position tests are tied to the element name tested first in the
                        // compound. For example a compound matching first-child elements named
                        // item records FIRST_CHILD for item.
                        Name name = getMatchedName(tests);
                        if (name != null) {
                            // test applies to first tested name in compound
                            
                            When when;
                            // first-of-type and last-of-type map to CHILD, because inserting or
                            // removing any sibling can change which element is first or last of
                            // its type.
                            switch (test.type) {
                            case IS_FIRST_CHILD:
                                when = When.FIRST_CHILD; break;
                            case IS_LAST_CHILD:
                                when = When.LAST_CHILD; break;
                            default:
                                when = When.CHILD; break;
                            }
                            // The compound names no element, so the test can only be tied to the
                            // parent compound. For example, if the compound at i has no name test
                            // and compound i+1 is its PARENT naming list, list is recorded as
                            // depending on its children.
                            addSiblingDependency(name, when);
                        } else if (i + 1 < n && 
                                   matchers[i+1].subject == Selector.Subject.PARENT) {
                            // test applies to (implied) first tested name in
                            // first compound that follows (on the parent side)
                            
                            name = getMatchedName(matchers[i+1].tests);
                            if (name != null) {
                                dependOnChildren.put(name, name);
                            }
                        }
                        break;
                        
                    // All seven attribute tests record a dependency of the compound's element on
                    // the tested attribute.
                    case HAS_ATTRIBUTE:
                    case ATTRIBUTE_EQUALS:
                    case ATTRIBUTE_CONTAINS:
                    case ATTRIBUTE_DASH_MATCH:
                    case ATTRIBUTE_STARTS_WITH:
                    case ATTRIBUTE_ENDS_WITH:
                    case ATTRIBUTE_HAS_SUBSTRING:
                        {
                            Namespace ns = test.name.namespace;
                            // ANY_NAMESPACE becomes null, which in AttributeDependency means any
                            // namespace, the same form hasDependency probes with.
                            if (ns == Namespace.ANY_NAMESPACE) {
                                ns = null;
                            }
                            
                            addDependency(dep.elementNS, dep.elementLP,
                                          ns, test.name.localPart);
                        }
                        break;
                        
                    case LANGUAGE_IS:
                        // A language test reads xml:lang, so it is recorded as a dependency on
                        // that attribute.
                        addDependency(dep.elementNS, dep.elementLP,
                                      Namespace.XML, "lang");
                        break;
                        
                    case IS_EMPTY:
                    case CONTAINS_PI:
                    case CONTAINS_ELEMENT:
                        // These tests look at the element's own content, so the named element is
                        // recorded as depending on its children; without an element name nothing
                        // is recorded.
                        name = getMatchedName(tests);
                        if (name != null) {
                            dependOnChildren.put(name, name);
                        }
                        break;

		    // ELEMENT_NAME_IS, ELEMENT_NAMESPACE_IS and the other
		    // tests imply no dependency.
                    default:
                        break;
                    }
                }

                // A following PREDECESSOR compound means the match depends on the element just
                // before; CHILD is registered so that any sibling insertion or removal around the
                // named element triggers restyling.
                if (i + 1 < n &&
		    matchers[i+1].subject == Selector.Subject.PREDECESSOR) {
		    // Any new sibling inserted immediately before
		    // matched element, triggers restyling of matched
		    // element.
		    
		    Name name = getMatchedName(tests);
		    if (name != null) {
			addSiblingDependency(name, When.CHILD);
		    }
                }
            } // for matchers

            // The StyleSpec's own values can read attributes too. The element half comes from
            // matchers[0]; a selector with no compounds depends on any element.
            StyleSpec spec = rule.getStyleSpec();
            AttributeDependency dep;
            if (n > 0) {
                dep = getAttributeDependent(matchers[0].tests);
            } else {
                dep = new AttributeDependency(null, null, null, null);
            }
            
            // display: view() and display: invoke() may read any attribute, so one wildcard
            // dependency replaces the field-by-field scan.
            boolean any = false;
            if (spec.display != null && 
                spec.display.type == StyleValue.Type.FUNCTION) {
                
                String name = spec.display.string;
                if ("view".equals(name) || "invoke".equals(name)) {
                    // Any attribute value (of selected element) "can
                    // have impact on style", cannot be used to track
                    // dependencies.
                    
                    any = true;
                }
            }
            
            if (any) {
                // Null attribute namespace and local part match any attribute of the element in
                // hasDependency.
                addDependency(dep.elementNS, dep.elementLP, null, null);
            } else {
                // Reads every StyleValue field of the spec by reflection through the field list
                // kept in ViewFactoryUtil, collecting attr() and XPath attribute references from
                // each non-null value.
                for (int k = 0; k < ViewFactoryUtil.STYLE_SPEC_FIELD_COUNT; ++k) {
                    Field field = ViewFactoryUtil.STYLE_SPEC_FIELDS[k];
                    StyleValue val;
                    try {
                        val = (StyleValue) field.get(spec);
                    } catch (IllegalAccessException ex) {
                        // Cannot happen.
                        
                        val = null;
                        ex.printStackTrace();
                    }
                    
                    if (val != null) {
                        addAttributeDependencies(val, styleSheet, 
                                                 dep, dependOnAttribute);
                    }
                }
            }
        } // for rules
        
        // Computed once at the end; treeChanged and hasDependencyOnChildren return early when this
        // is false.
        hasStructureDependencies = (dependOnChildren.size() > 0 || 
                                    dependOnSiblings.size() > 0);
    }

    /**
     * Returns the element part of an attribute dependency for the
     * first test of a compound selector.
     */
    protected static final AttributeDependency getAttributeDependent(Selector.Test[] tests)
    {
        // An empty compound, or one whose first test is neither a name nor a namespace test,
        // returns the all-null dependency that matches every element.
        if (tests.length > 0) {
            Selector.Test test = tests[0];

            switch (test.type) {
            // A name test with ANY_NAMESPACE keeps only the local part, for example *|para gives
            // (null, para).
            case ELEMENT_NAME_IS:
                {
                    Namespace ns = test.name.namespace;
                    if (ns == Namespace.ANY_NAMESPACE) {
                        ns = null;
                    }

                    return new AttributeDependency(ns, test.name.localPart,
                                                   null, null);
                }

            // A namespace-only test keeps the namespace and leaves the local part null, matching
            // every element of that namespace.
            case ELEMENT_NAMESPACE_IS:
                return new AttributeDependency(test.name.namespace, null,
                                               null, null);

            default:
                break;
            }
        }

        return new AttributeDependency(null, null, null, null);
    }

    /**
     * Returns the element name tested by the first test of a compound
     * selector, if any; null otherwise.
     */
    protected static final Name getMatchedName(Selector.Test[] tests)
    {
        // Only a leading ELEMENT_NAME_IS test counts; a name test placed later in the compound
        // returns null.
        if (tests.length > 0) {
            Selector.Test test = tests[0];
            if (test.type == Selector.TestType.ELEMENT_NAME_IS) {
                return test.name;
            }
        }

        return null;
    }

    /**
     * Registers a dependency on siblings. Two different kinds of 
     * dependency for the same name are merged into CHILD.
     */
    protected void addSiblingDependency(Name name, When when)
    {
        // Merging: registering the same kind twice leaves the entry alone; a different kind stored
        // for that name (including CHILD) gives CHILD. For example FIRST_CHILD then LAST_CHILD for
        // item stores CHILD, and CHILD then FIRST_CHILD stays CHILD.
        When bu = dependOnSiblings.get(name);
        if (when == bu) {
            return;
        } else if (bu != null) {
            when = When.CHILD;
        }
        
        dependOnSiblings.put(name, when);
    }

    /**
     * Adds to <code>table</code> the attribute dependencies found in
     * the specified style value.
     */
    protected static final void addAttributeDependencies
        (StyleValue val, StyleSheet styleSheet, AttributeDependency dep,
         HashMap<AttributeDependency,AttributeDependency> table)
    {
        // Walks a StyleValue tree: ATTRIBUTE leaves record a dependency, XPATH leaves are scanned
        // as text, and LIST, COUNTER, COUNTERS and FUNCTION values recurse into their list of
        // arguments.
        switch (val.type) {
        case ATTRIBUTE:
            Namespace ns = val.name.namespace;
            if (ns == Namespace.ANY_NAMESPACE) {
                ns = null;
            }

            // The element half is taken from dep, so an attr(href) inside a rule whose subject is
            // named link records (link's namespace, link, attribute namespace, href).
            AttributeDependency key =
                new AttributeDependency(dep.elementNS, dep.elementLP, 
                                        ns, val.name.localPart);
            table.put(key, key);
            break;

        case XPATH:
            addAttributeDependencies(val.string, styleSheet, dep, table);
            break;

        case LIST:
        case COUNTER:
        case COUNTERS:
        case FUNCTION:
            StyleValue[] vals = val.list;
            
            for (StyleValue giv : vals) {
                addAttributeDependencies(giv, styleSheet, dep, table);
            }
            break;

        default:
            break;
        }
    }

    protected static final Pattern XPATH_ATTRIBUTE_PATTERN =
	     Pattern.compile("(@|(attribute::))([\\p{L}_:][\\p{L}_:\\p{N}\\.\\-]*)");

    /**
     * Adds to <code>table</code> the attributes referenced in the
     * specified XPath expression.
     */
    protected static final void addAttributeDependencies
        (String xpath, StyleSheet styleSheet, AttributeDependency dep,
         HashMap<AttributeDependency,AttributeDependency> table)
    {
        // Very conservative implementation.

        if (xpath == null || 
            (xpath.indexOf('@') < 0 && xpath.indexOf("attribute::") < 0)) {
            // The cheap indexOf test skips the regex for expressions that cannot contain an
            // attribute reference.
            return;
        }

	// Every match in the expression is recorded, including text that only looks like an attribute
	// reference, such as an @ inside a string literal; extra entries only cause extra rebuilds.
	Matcher m = XPATH_ATTRIBUTE_PATTERN.matcher(xpath);
	while (m.find()) {
	    String name = m.group(3);
	    if (name == null) {
		continue;
	    }

	    // Prefixes are resolved through the style sheet; names that Name.parse cannot resolve are
	    // skipped.
	    Name attrName = Name.parse(name, true, styleSheet);
	    if (attrName == null) {
		continue;
	    }

            AttributeDependency key =
                new AttributeDependency(dep.elementNS, dep.elementLP,
                                        attrName.namespace, 
                                        attrName.localPart);
            table.put(key, key);
	}            
    }

    /**
     * <p>Additional attribute-to-style dependency:
     * <ul>
     * <li>If <code>elementNS</code> is non-null then style applies
     * to elements having this namespace.</li>
     * <li>If <code>elementLP</code> is non-null then style applies
     * to elements having this local part.</li>
     * <li>If <code>attributeNS</code> is null then the dependency is on
     * attributes of any namespace.</li>
     * <li>If <code>attributeLP</code> is null then the dependency is on
     * attributes of any local part.</li>
     * </ul>
     *
     * @param elementNS namespace of elements style applies to. May be null.
     * @param elementLP local part of elements style applies to. May be null.
     * @param attributeNS namespace of attribute style has dependency on. 
     *	May be null.
     * @param attributeLP local part of attribute style has dependency on.
     *  May be null.
     */
    public void addDependency(Namespace elementNS, String elementLP, 
                              Namespace attributeNS, String attributeLP)
    {
        // Stored as both key and value, so the map behaves as a set; adding an equal dependency
        // twice keeps one entry.
        AttributeDependency dep =
            new AttributeDependency(elementNS, elementLP, attributeNS, attributeLP);
        dependOnAttribute.put(dep, dep);
    }

    /**
     * Removes a dependency.
     */
    public void removeDependency(Namespace elementNS, String elementLP, 
                                 Namespace attributeNS, String attributeLP)
    {
        // Removal needs exactly the four values the dependency was added with; a wildcard does not
        // remove specific entries.
        AttributeDependency dep =
            new AttributeDependency(elementNS, elementLP, attributeNS, attributeLP);
        dependOnAttribute.remove(dep);
    }

    // Reused key for lookups in dependOnAttribute.
    protected AttributeDependency attrDependencyProbe =
        new AttributeDependency(null, null, null, null);

    /**
     * Is there any dependency that matches some element whose name
     * is <code>elementName</code>; some attribute whose name is 
     * <code>attributeName</code> ?
     */
    public boolean hasDependency(Name elementName, Name attributeName)
    {
	// Tries 16 keys, from most to least specific. Attribute halves are tried in the order exact,
	// any-namespace, any-local-part, fully any; for each, element halves follow the same order.
	// For example the xml:base entry added by setStyleSheet is (null, null, XML, base) and is
	// found on the fourth probe whenever xml:base changes on any element.
	Namespace elementNS = elementName.namespace;
	String elementLP = elementName.localPart;
	Namespace attrNS = attributeName.namespace;
	String attrLP = attributeName.localPart;

	// The shared probe is mutated in place and only passed to containsKey, so it is never stored
	// in the map; concurrent calls would overwrite each other's fields.
	AttributeDependency dep = attrDependencyProbe;

	// Check most specific to most general.

	dep.attributeNS = attrNS; dep.attributeLP = attrLP;
	dep.elementNS = elementNS; dep.elementLP = elementLP;
	if (dependOnAttribute.containsKey(dep)) {
		return true;
	}
	dep.elementNS = null; dep.elementLP = elementLP;
	if (dependOnAttribute.containsKey(dep)) {
		return true;
	}
	dep.elementNS = elementNS; dep.elementLP = null;
	if (dependOnAttribute.containsKey(dep)) {
		return true;
	}
	dep.elementNS = null; dep.elementLP = null;
	if (dependOnAttribute.containsKey(dep)) {
		return true;
	}

	dep.attributeNS = null; dep.attributeLP = attrLP;
	dep.elementNS = elementNS; dep.elementLP = elementLP;
	if (dependOnAttribute.containsKey(dep)) {
		return true;
	}
	dep.elementNS = null; dep.elementLP = elementLP;
	if (dependOnAttribute.containsKey(dep)) {
		return true;
	}
	dep.elementNS = elementNS; dep.elementLP = null;
	if (dependOnAttribute.containsKey(dep)) {
		return true;
	}
	dep.elementNS = null; dep.elementLP = null;
	if (dependOnAttribute.containsKey(dep)) {
		return true;
	}

	dep.attributeNS = attrNS; dep.attributeLP = null;
	dep.elementNS = elementNS; dep.elementLP = elementLP;
	if (dependOnAttribute.containsKey(dep)) {
		return true;
	}
	dep.elementNS = null; dep.elementLP = elementLP;
	if (dependOnAttribute.containsKey(dep)) {
		return true;
	}
	dep.elementNS = elementNS; dep.elementLP = null;
	if (dependOnAttribute.containsKey(dep)) {
		return true;
	}
	dep.elementNS = null; dep.elementLP = null;
	if (dependOnAttribute.containsKey(dep)) {
		return true;
	}

	dep.attributeNS = null; dep.attributeLP = null;
	dep.elementNS = elementNS; dep.elementLP = elementLP;
	if (dependOnAttribute.containsKey(dep)) {
		return true;
	}
	dep.elementNS = null; dep.elementLP = elementLP;
	if (dependOnAttribute.containsKey(dep)) {
		return true;
	}
	dep.elementNS = elementNS; dep.elementLP = null;
	if (dependOnAttribute.containsKey(dep)) {
		return true;
	}
	dep.elementNS = null; dep.elementLP = null;
	if (dependOnAttribute.containsKey(dep)) {
		return true;
	}

	return false;
    }

    /**
     * <p>Additional dependency on children:
     * <ul>
     * <li>If <code>ns</code> is null, style applies to all elements
     * whose local part equals <code>localPart</code>.</li>
     *
     * <li>If <code>localPart</code> is null, style applies to all
     * elements whose namespace equals <code>ns</code>.</li>
     *
     * <li>If both are null, style applies to all elements.</li>
     * </ul>
     *
     * @param ns Namespace of elements style has dependency on. 
     * May be null.
     *
     * @param localPart Local part of elements style has dependency on.
     * May be null.
     */
    public void addDependencyOnChildren(Namespace ns, String localPart)
    {
        // Nulls become the wildcard forms so that dependOnChildren(Element) can find the entry
        // with its *:localPart, namespace:* and *:* lookups.
        if (ns == null) {
            ns = Namespace.ANY_NAMESPACE;
        }
        if (localPart == null) {
            localPart = Name.ANY_LOCAL_PART;
        }

        // The map compares keys by identity, so a lookup succeeds only when Name.get returns the
        // same instance for the same namespace and local part.
        Name name = Name.get(ns, localPart);
        dependOnChildren.put(name, name);

        // Set unconditionally, so treeChanged starts checking structure even if
        // analyzeDependencies found nothing.
        hasStructureDependencies = true;
    }

    /**
     * Removes a dependency.
     *
     * @see #addDependencyOnChildren
     */
    public void removeDependencyOnChildren(Namespace ns, String localPart)
    {
        if (ns == null) {
            ns = Namespace.ANY_NAMESPACE;
        }
        if (localPart == null) {
            localPart = Name.ANY_LOCAL_PART;
        }

        Name name = Name.get(ns, localPart);
        dependOnChildren.remove(name);

        // Recomputed from both tables, because sibling dependencies alone keep structure checks
        // enabled.
        hasStructureDependencies = (dependOnChildren.isEmpty() == false ||
                                    dependOnSiblings.isEmpty() == false);
    }

    /**
     * Is there a dependency on children registered for
     * <code>ns, localPart</code>?
     *
     * @see #addDependencyOnChildren
     */
    public boolean hasDependencyOnChildren(Namespace ns, String localPart)
    {
        // Cheap exit when neither table holds anything. This checks only an exact entry for the
        // normalized name, with none of the wildcard fallbacks that dependOnChildren(Element)
        // uses.
        if (!hasStructureDependencies) {
            return false;
        } else {
            if (ns == null) {
                ns = Namespace.ANY_NAMESPACE;
            }
            if (localPart == null) {
                localPart = Name.ANY_LOCAL_PART;
            }

            Name name = Name.get(ns, localPart);
            return dependOnChildren.containsKey(name);
        }
    }

    /**
     * Returns the manager for the model-driven Custom views.
     * @see com.obdelio.xmledit.styled.CustomViewManager
     */
    public CustomViewManager getCustomViewManager()
    {
       return customViewManager;
    }

    /**
     * Adds intrinsic style specifications to be merged before the 
     * "standard" StyleSpec found in the style sheet.
     */
    public void addIntrinsicStyleSpecs(StyleSpecs styler)
    {
        // Without the flag the stylers are merged before the style sheet's own specs.
        addIntrinsicStyleSpecs(styler, false);
    }

    /**
     * Adds intrinsic style specifications to be merged before or after 
     * the "standard" StyleSpec found in the style sheet.
     */
    public void addIntrinsicStyleSpecs(StyleSpecs styler, boolean after)
    {
        // Stylers are applied in the order they were added; a null array means none, which the
        // create methods test before looping.
        if (after) {
            if (stylersAfter == null) {
                stylersAfter = new StyleSpecs[] { styler };
            } else {
                stylersAfter = ArrayUtil.append(stylersAfter, styler);
            }
        } else {
            if (stylersBefore == null) {
                stylersBefore = new StyleSpecs[] { styler };
            } else {
                stylersBefore = ArrayUtil.append(stylersBefore, styler);
            }
        }
    }

    /**
     * Returns the intrinsic style specifications merged after (or before)
     * the style sheet ones. May be null.
     */
    public StyleSpecs[] getAllIntrinsicStyleSpecs(boolean after)
    {
        // Returns the live array, or null when none were added since the last setStyleSheet.
        return (after ? stylersAfter : stylersBefore);
    }

    /**
     * Returns a Style object similar to <code>style</code> but shared
     * with any similar style made available through a previous call
     * to this method.
     */
    public Style shareStyle(Style style)
    {
	// The first Style registered for an equality class becomes the canonical instance and is
	// returned for every later equal Style. A shared Style can be used by many views, so it must
	// not be modified after sharing.
	Style shared = sharedStyles.get(style);
	if (shared == null) {
	    // Returns the argument itself when it is new, so the caller's object becomes the canonical
	    // one.
	    sharedStyles.put(style, style);
	    shared = style;
	}

	return shared;
    }

    /**
     * Returns a shared Style object similar to <code>style</code> but
     * having its box reset. Returns <code>style</code> itself if it has
     * no box and is already shared.
     */
    public Style resetBox(Style style)
    {
	// Copies before resetting, so a shared instance is never modified. An unshared style without a
	// box is copied too, and the copy is shared. Only a shared style without a box is returned as
	// is.
	if (style.hasBox() || !sharedStyles.containsKey(style)) {
	    style = style.copy();
	    style.resetBox();
	    
	    style = shareStyle(style);
	}

	return style;
    }

    /*-------------------------------------------------------------
     * TreeViewFactory overrides
     *-------------------------------------------------------------*/

    @Override
    public void setDocument(Document doc)
    {
        // The custom view manager is given the same document so that its per-element data follows
        // the same document.
        super.setDocument(doc);
        customViewManager.setDocument(doc);
    }

    /**
     * For the duration of a rebuild one XPath context is created lazily and reused; resetting it
     * here makes each rebuild start with a new one.
     */
    @Override
    public void beginRebuildView(Node node)
    {
        useRebuildExprContext = true;
        rebuildExprContext = null;
    }

    /**
     * Leaving rebuild mode makes evalXPath create a context per evaluation again.
     */
    @Override
    public void endRebuildView(Node node)
    {
        useRebuildExprContext = false; 
        rebuildExprContext = null;
    }

    /**
     * Decides whether an attribute edit forces a rebuild of the element's view: always for tree
     * views, otherwise only when a registered attribute dependency matches or a directionality
     * change requires it.
     */
    @Override
    public ViewFactory.Effect attributeChanged(AttributeEvent event, int listenerIndex)
    {
        if (styleSheet == null) {
            return super.attributeChanged(event, listenerIndex);
        }

        // The element's view is stored as document-listener data under this factory's listener
        // index.
        Element elem = event.getElementSource();
        ElementView view = (ElementView)
            elem.getDocumentListenerData(listenerIndex);
        if (view == null) {
            // An attribute was changed for an element whose view hasn't
            // been created yet.
            return ViewFactory.Effect.SKIP;
        }
        
        if (view.isTreeView()) {
            return ViewFactory.Effect.REBUILD;
        }
        
        Name name = event.getName();
        // Checks the element name and attribute name against all 16 wildcard combinations in
        // dependOnAttribute.
        if (hasDependency(elem.getName(), name)) {
            return ViewFactory.Effect.REBUILD;
        }
        
        // A null result means the attribute has no directionality effect, and the edit is skipped.
        ViewFactory.Effect result = 
            directionalityAttributeChanged(elem, name);
        if (result != null) {
            return result;
        }
        
        return ViewFactory.Effect.SKIP;
    }

    /**
     * Decides whether a child insertion or removal under an element can change styles that depend
     * on document structure. The checks run in order: the element's own content dependencies, the
     * element that gained or lost first-child or last-child status, then any child with a CHILD
     * dependency.
     */
    @Override
    public boolean treeChanged(TreeEvent event, int listenerIndex)
    {
        if (styleSheet == null) {
            return super.treeChanged(event, listenerIndex);
        }

        if (!hasStructureDependencies) {
            return false;
        }
        
        Element elem = event.getElementSource();
        ElementView view = (ElementView)
            elem.getDocumentListenerData(listenerIndex);
        // Without a styled view, or with a tree view, structure cannot affect any computed style.
        if (view == null || view.isTreeView()) {
            // No view created yet for this element or element displayed
            // as a tree.
            
            return false;
        }

        // Content edited by an embedded editor is never checked against structure dependencies.
        if (elementHasEmbeddedEditor(elem)) {
            return false;
        }
        
        // The element's own style depends on its content, for example when a rule tests for
        // emptiness, so any child change counts.
        if (dependOnChildren(elem)) {
            return true;
        }
        
        Node oldChild = event.getOldChild();
        Node newChild = event.getNewChild();
        // Only element children take part in sibling position tests, so adding or removing text,
        // comments or PIs skips the sibling checks.
        if ((oldChild != null && oldChild.getType() == Node.Type.ELEMENT) ||
            (newChild != null && newChild.getType() == Node.Type.ELEMENT)) {
            Node firstChild = null;
            Node lastChild = null;
            
            Node beforeChild = event.getBeforeChild();
            switch (event.getType()) {
            case CHILD_ADDED:
                // Appended at the end: the previous sibling of the new child was the last child
                // and just lost that status. For example appending c after [a, b] checks b.
                if (beforeChild == null) {
                    // New lastChild (newChild.getPreviousSibling()
                    // could be null).
                    
                    lastChild = newChild.getPreviousSibling();
                } else if (newChild == elem.getFirstChild()) {
                    // New firstChild.
                    
                    firstChild = beforeChild;
                }
                break;
                
            case CHILD_REMOVED:
                // The removed child was last, so the element's current last child just gained that
                // status. For example removing c from [a, b, c] checks b.
                if (beforeChild == null) {
                    // Removed child was the last one.
                    
                    lastChild = elem.getLastChild();
                } else if (beforeChild == elem.getFirstChild()) {
                    firstChild = beforeChild;
                }
                break;

            default:
                break;
            }
            
            // Only an exact FIRST_CHILD or LAST_CHILD entry is tested here; names recorded as
            // CHILD are caught by the loop below.
            if (firstChild != null) {
                When when = dependOnSiblings(firstChild);
                if (when == When.FIRST_CHILD) {
                    return true;
                }
            }
            
            if (lastChild != null) {
                When when = dependOnSiblings(lastChild);
                if (when == When.LAST_CHILD) {
                    return true;
                }
            }
            
            // Any child whose name has a CHILD dependency makes the change relevant. This scan is
            // linear in the number of children and runs on every element insertion or removal
            // under a styled element.
            for (Node child = elem.getFirstChild(); child != null;
                 child = child.getNextSibling()) {
                if (dependOnSiblings(child) == When.CHILD) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * <p>Tells whether the specified element has an embedded editor.
     * When this method returns true, changes in the children of
     * <code>elem</code> are not checked against structure dependencies.
     *
     * @param elem an element. Never null.
     * @return false by default.
     */
    protected boolean elementHasEmbeddedEditor(Element elem)
    {
        return false;
    }

    /**
     * Checks whether there is any content-based dependency on the
     * specified element.
     */
    protected final boolean dependOnChildren(Element elem)
    {
        // Tries the exact name, then *:localPart, then namespace:*, then *:*. For example an h:p
        // element matches an entry added with addDependencyOnChildren(null, "p") on the second
        // lookup.
        Name name = elem.getName();
        if (dependOnChildren.containsKey(name)) {
            return true;
        } else {
            // Try <*:localPart>
            
            Name key = Name.get(Namespace.ANY_NAMESPACE, name.localPart);
            if (dependOnChildren.containsKey(key)) {
                return true;
            } else {
                // Try <namespace:*>
                
                key = Name.get(name.namespace, Name.ANY_LOCAL_PART);
                if (dependOnChildren.containsKey(key)) {
                    return true;
                } else {
                    // Try <*:*>
                    
                    key = Name.ANY_NAME;
                    return dependOnChildren.containsKey(key);
                }
            }
        }
    }

    /**
     * Checks for "immediate" siblings dependency on the specified
     * node.
     */
    protected final When dependOnSiblings(Node node)
    {
        // Non-element nodes never have sibling dependencies. Only the exact name and *:localPart
        // are tried, which is enough for what analyzeDependencies records, since getMatchedName
        // returns only names from name tests.
        if (!(node instanceof Element)) {
            return null;
        }

        Name name = ((Element) node).getName();
        When val = dependOnSiblings.get(name);
        if (val != null) {
            return val;
        } else {
            // Try <*:localPart>

            Name key = Name.get(Namespace.ANY_NAMESPACE, name.localPart);
            return dependOnSiblings.get(key);
        }
    }

    /**
     * Text nodes normally reuse their parent's shared style as is. Read-only text gets a style
     * computed from its own spec.
     */
    @Override
    public TextNodeView createTextView(Text text, ElementView parent)
    {
       if (styleSheet == null) {
          return createTreeTextView(text, parent);
       }

       // A non-root text node whose parent has no view gets no view either.
       if (parent == null) {
          return null;
       } else if (parent.isTreeView()) {
          return createTreeTextView(text, parent);
       } else if (((ElementViewBase) parent).isCustomView()) {
          return null;
       }

       Style style = ((ElementViewBase) parent).getStyle();

       // Only the sheet's spec is consulted for read-only text; intrinsic stylers are not applied
       // here.
       if (text.hasProperty(Constants.READ_ONLY_PROPERTY)) {
          // Read-only text is styled using its own style spec.
          
          StyleSpec spec = scratchSpec;
          spec.clear();
          styleSheet.findStyleSpec(text, spec);

          // The parent's display is passed so that display: inherit resolves; the text's parent
          // element is the context for attr() and XPath values.
          style = specToStyle(spec, style,
                              ((ElementViewBase) parent).getDisplay().toKeyword(),
                              text.getParentElement(),
                              new ViewParameters());
          style = shareStyle(style);
       }

       return createStyledTextView(style, text, parent);
    }
    
    /**
     * Invoked by createTextView when no style sheet is associated
     * to this view factory.
     */
    protected TextNodeView createTreeTextView(Text text, ElementView parent)
    {
       return super.createTextView(text, parent);
    }

    /**
     * Subclasses receive an already shared style.
     */
    protected abstract TextNodeView createStyledTextView(Style style,
                                                         Text text, ElementView parent);

    @Override
    public TextNodeView createCommentView(Comment comment, ElementView parent)
    {
       // Comments and PIs follow the same rules as text: tree views without a sheet or under a
       // tree parent, and no view without a parent view.
       if (styleSheet == null) {
          return createTreeCommentView(comment, parent);
       }

       if (parent == null) {
          return null;
       } else if (parent.isTreeView()) {
          return createTreeCommentView(comment, parent);           
       }
       
       return createTextNodeView(comment, parent);
    }

    @Override
    public TextNodeView createProcessingInstructionView(ProcessingInstruction pi,
                                                        ElementView parent)
    {
       if (styleSheet == null) {
          return createTreePIView(pi, parent);
       }

       if (parent == null) {
          return null;
       } else if (parent.isTreeView()) {
          return createTreePIView(pi, parent);           
       }
       
       return createTextNodeView(pi, parent);
    }
    
    /**
     * Styles a comment or processing instruction from its own cascaded spec. Both branches run the
     * same three-stage cascade; the casts are needed because the overload of findStyleSpec is
     * chosen by the static argument type.
     */
    protected TextNodeView createTextNodeView(TextNode node, ElementView parent)
    {
       if (((ElementViewBase) parent).isCustomView()) {
          return null;
       }
       
       StyleSpec spec = scratchSpec;
       // findStyleSpec accumulates into the spec it receives, so leftovers from the previous call
       // are cleared first.
       spec.clear();
       if (node.getType() == Node.Type.COMMENT) {
          Comment comment = (Comment) node;

          if (stylersBefore != null) {
             for (StyleSpecs s : stylersBefore) {
                s.findStyleSpec(comment, spec);
             }
          }

          styleSheet.findStyleSpec(comment, spec);
          
          if (stylersAfter != null) {
             for (StyleSpecs s : stylersAfter) {
                s.findStyleSpec(comment, spec);
             }
          }
       } else {
          // Every TextNode that is not a comment is treated as a processing instruction; only
          // those two kinds reach this method from the create methods above.
          ProcessingInstruction pi = (ProcessingInstruction) node;

          if (stylersBefore != null) {
             for (StyleSpecs s : stylersBefore) {
                s.findStyleSpec(pi, spec);
             }
          }

          styleSheet.findStyleSpec(pi, spec);
             
          if (stylersAfter != null) {
             for (StyleSpecs s : stylersAfter) {
                s.findStyleSpec(pi, spec);
             }
          }
       }

       Style parentStyle = ((ElementViewBase) parent).getStyle();
       StyleValue.Keyword parentDisplay =
          ((ElementViewBase) parent).getDisplay().toKeyword();

       // Parameters are per view and never shared; only the style goes through shareStyle.
       ViewParameters params = new ViewParameters();
       Style style = specToStyle(spec, parentStyle, parentDisplay,
                                 node.getParentElement(), params);
       style = shareStyle(style);

       return createStyledTextNodeView(style, params, spec, node, parent);
    }

    protected TextNodeView createTreeCommentView(Comment node, ElementView parent)
    {
       return super.createCommentView(node, parent);           
    }

    protected TextNodeView createTreePIView(ProcessingInstruction node,
                                            ElementView parent)
    {
       return super.createProcessingInstructionView(node, parent);           
    }
    
    protected abstract TextNodeView createStyledTextNodeView
       (Style style, ViewParameters params, StyleSpec spec,
        TextNode node, ElementView parent);

    /**
     * Computes an element's style and the styles of its marker and after content, then builds the
     * view. A root element starts from the default style with a BLOCK parent display, and its
     * final display is restricted to a few kinds.
     */
    @Override
    public ElementView createElementView(Element elem, ElementView parent)
    {
	if (styleSheet == null) {
	    return createTreeElementView(elem, parent);
	}

        Style parentStyle = null;
        // For the root these defaults stay in place: specToStyle substitutes defaultStyle for the
        // null parent style, and display: inherit resolves to BLOCK.
        StyleValue.Keyword parentDisplay = StyleValue.Keyword.BLOCK;

        Element parentElem = elem.getParentElement();
        if (parentElem != null) {
            // A non-root element whose parent has no view gets no view.
            if (parent == null) {
		return null;
            } else if (!(parent instanceof ElementViewBase)) {
                // Parent view is not a styled view.
                
                return createTreeElementView(elem, parent);
            } else {
                if (((ElementViewBase) parent).isCustomView()) {
                    return null;
                }

                parentStyle = ((ElementViewBase) parent).getStyle();
                parentDisplay = ((ElementViewBase) parent).getDisplay().toKeyword();
            }
        }

        Style style, markerStyle, afterStyle;
        ViewParameters params, markerParams, afterParams;

        // All three slots are cleared because each findStyleSpec call only adds to them.
        scratchSpecs[0].clear();
        scratchSpecs[1].clear();
        scratchSpecs[2].clear();

        // Flag bits returned by each stage are OR-ed, so marker or after content found by any
        // stage is kept.
        int specs = 0;

        if (stylersBefore != null) {
            for (StyleSpecs s : stylersBefore) {
                specs |= s.findStyleSpec(elem, scratchSpecs);
            }
        }
        specs |= styleSheet.findStyleSpec(elem, scratchSpecs);
        if (stylersAfter != null) {
            for (StyleSpecs s : stylersAfter) {
                specs |= s.findStyleSpec(elem, scratchSpecs);
            }
        }

        StyleSpec spec = scratchSpecs[0];
        params = new ViewParameters();
        style = specToStyle(spec, parentStyle, parentDisplay, elem, params);
	style = shareStyle(style);

        // Bit 2: scratchSpecs[1] has been filled; bit 4: scratchSpecs[2].

        StyleSpec markerSpec = null;
        markerStyle = null;
        markerParams = null;
        // The marker's parent style and display are the element's own, so marker content inherits
        // from the element and not from the element's parent.
        if ((specs & 2) != 0) {
            markerSpec = scratchSpecs[1];
            markerParams = new ViewParameters();
            markerStyle = specToStyle(markerSpec, style, params.display,
                                      elem, markerParams);
            markerStyle = shareStyle(markerStyle);
        }

        StyleSpec afterSpec = null;
        afterStyle = null;
        afterParams = null;
        // After content is computed the same way as marker content, from slot 2.
        if ((specs & 4) != 0) {
            afterSpec = scratchSpecs[2];
            afterParams = new ViewParameters();
            afterStyle = specToStyle(afterSpec, style, params.display,
                                     elem, afterParams);
            afterStyle = shareStyle(afterStyle);
        }

        // The clamp runs after the marker and after styles were computed, so those saw the
        // element's display before the mapping.
        if (parentElem == null) {
            // Root element: only a few kinds of display are allowed.
            
            switch (params.display) {
            case BLOCK:
            case LIST_ITEM:
            case CUSTOM:      
                break;
                
            // For example a root with display: none or a table-column display is shown as a tree.
            case TREE:
            case INLINE_TREE:
            case NONE:
            case TABLE_COLUMN_GROUP:
            case TABLE_COLUMN:
                params.display = StyleValue.Keyword.TREE;
                break;
                
            // Any table part on the root becomes a whole table.
            case TABLE:
            case SUBTABLE:
            case INLINE_TABLE:
            case TABLE_HEADER_GROUP:
            case TABLE_FOOTER_GROUP:
            case TABLE_ROW_GROUP:
            case TABLE_ROW:
                params.display = StyleValue.Keyword.TABLE;
                break;

            // Everything else, such as inline or table-cell, becomes a block.
            default:
                params.display = StyleValue.Keyword.BLOCK;
                break;
            }
        }

	return createElementView(style, params, spec, 
                                 markerStyle, markerParams, markerSpec,
                                 afterStyle, afterParams, afterSpec, elem, parent);
    }

    /**
     * Invoked by createElementView when no style sheet is associated
     * to this view factory.
     */
    protected ElementView createTreeElementView(Element elem, ElementView parent)
    {
       return super.createElementView(elem, parent);
    }

    /**
     * Creates a tree view if the parent view is a tree view, a styled
     * view otherwise.
     */
    protected ElementView createElementView(Style style, ViewParameters params, 
                                            StyleSpec spec,
                                            Style markerStyle, ViewParameters markerParams, 
                                            StyleSpec markerSpec,
                                            Style afterStyle, ViewParameters afterParams, 
                                            StyleSpec afterSpec,
                                            Element elem, ElementView parent)
    {
       // A child of a tree view is always a tree view, so once an element is shown as a tree all
       // its descendants are too.
       if (parent != null && parent.isTreeView()) {
          return createTreeElementView(elem, parent);
       }

       return createStyledElementView(style, params, spec, 
                                      markerStyle, markerParams, markerSpec,
                                      afterStyle, afterParams, afterSpec, 
                                      elem, parent);
    }
    
   /**
    * Creates the styled view of an element.
    */
    protected abstract ElementView createStyledElementView
       (Style style, ViewParameters params, StyleSpec spec,
        Style markerStyle, ViewParameters markerParams, StyleSpec markerSpec,
        Style afterStyle, ViewParameters afterParams, StyleSpec afterSpec,
        Element elem, ElementView parent);
    
    /**
     * Unregisters counter actions on <code>elem</code>.
     */
    protected void unregisterCounterActions(Element elem)
    {
       // Drops every counter action stored for the element in the custom view manager.
       customViewManager.removeCounterActions(elem);
    }
    
    /**
     * Registers counter actions on <code>elem</code>. Counter actions
     * are found in spec, markerSpec and afterSpec. Handles "inherit" /
     * "none" values.
     */
    protected void registerCounterActions(Element elem, StyleSpec spec, 
                                          StyleSpec markerSpec, StyleSpec afterSpec)
    {
        // Actions are added in this order: element reset, element increment, marker reset and
        // increment, after reset and increment. The parent supplies the actions copied for the
        // keyword inherit.
        Element parent = elem.getParentElement();
        
        if (spec.counterReset != null) {
            addCounterActions(elem, true, spec.counterReset, parent);
        }
        if (spec.counterIncrement != null) {
            addCounterActions(elem, false, spec.counterIncrement, parent);
        }
        if (markerSpec != null) {                           
            if (markerSpec.counterReset != null) {
                addCounterActions(elem, true, markerSpec.counterReset, parent);
            }
            if (markerSpec.counterIncrement != null) {
                addCounterActions(elem, false, markerSpec.counterIncrement, parent);
            }
        }
        if (afterSpec != null) {
            if (afterSpec.counterReset != null) {
                addCounterActions(elem, true, afterSpec.counterReset, parent);
            }
            if (afterSpec.counterIncrement != null) {
                addCounterActions(elem, false, afterSpec.counterIncrement, parent);
            }
        }
     }
    
    protected void addCounterActions(Element elem, boolean reset, StyleValue val, Element parent)
    {
       // A concatenate() or invoke() value is evaluated first; a missing result becomes NO_VALUE,
       // whose keyword falls to the default case.
       if (val.type == StyleValue.Type.FUNCTION) {
          val = callFunction(val, elem);
       }
       
       switch (val.keyword) {
       case NONE:
          break;

       // inherit stores the parent's action array returned by the manager for the element; a
       // parent with no actions leaves the element without any.
       case INHERIT:
          if (parent != null) {
             CounterAction[] actions =
                customViewManager.getCounterActions(parent);
             if (actions != null) {
                customViewManager.putCounterActions(elem, actions);
             }
          }
          break;

       default:
          // Only a LIST of name/number pairs is handled; a single value that is neither none nor
          // inherit records nothing.
          if (val.type == StyleValue.Type.LIST) {
             StyleValue[] list = val.list;
             int n = list.length;
             // Rounds the length down to an even number, so a trailing name without a number is
             // ignored. For example five items give n = 4 and the pairs (0,1) and (2,3).
             n = 2*(n/2);
                
             for (int i = 0; i < n; i += 2) {
                StyleValue name = list[i];
                StyleValue diff = list[i+1];

                String s = name.stringValue(elem);
                // Integer.MAX_VALUE is the not-an-integer sentinel; a pair whose name is not a
                // string or whose number is not an integer is skipped.
                int k = diff.intValue(elem, Integer.MAX_VALUE);

                if (s != null && k != Integer.MAX_VALUE) {
                   if (reset) {
                      // The value goes into the reset slot with Integer.MIN_VALUE in the increment
                      // slot, and the reverse for an increment. For example a reset of section to
                      // 0 stores (section, 0, MIN_VALUE).
                      customViewManager.putCounterAction
                         (elem, s, k, Integer.MIN_VALUE);
                   } else {
                      customViewManager.putCounterAction
                         (elem, s, Integer.MIN_VALUE, k);
                   }
                }
             }
          }
          break;
       }
    }

    /**
     * Creates the context used to evaluate the XPath expressions found
     * in the style sheet. This context defines global variable
     * <em>styleSheetURL</em>.
     *
     * @return a new ExprContextImpl.
     */
    protected ExprContextImpl createExprContext()
    {
	// Each context answers the global variable styleSheetURL and returns null for every other
	// global variable.
	return new ExprContextImpl()
	    {
		/**
		 * @param name <em>{""}styleSheetURL</em>.
		 */
		@Override
		public Variant getGlobalVariable(Name name, XNode context) 
				throws EvalException
		{
		    // Compared by identity, which works only when Name.get returns the same instance for
		    // the same name.
		    if (name == Name.get("styleSheetURL")) {
			URL url = ViewFactoryBase.this.styleSheet.getURL();
			// A sheet without a URL gives the empty string.
			String s = (url == null) ? "" : url.toExternalForm();
			return new StringVariant(s);
		    } else {
			return null;
		    }
		}
	    };
    }

    /**
     * Converts a content value to the text of a tool tip.
     *
     * @return tool tip text or null if empty.
     */
    protected final String contentToToolTip(StyleValue val, Element elem)
    {
        StyleValue[] list;
        
        // Normalizes the value to a list of items; a content() function contributes its arguments,
        // any other single value becomes a one-item list.
        switch (val.type) {
        case LIST:
            list = val.list;
            break;
            
        case FUNCTION:
            if ("content".equals(val.string)) {
                list = val.list;
            } else {
                list = new StyleValue[] { val };
            }
            break;
            
        default:
            list = new StyleValue[] { val };
            break;
        } 

        StringBuilder toolTip = new StringBuilder();

        // Each item is evaluated in turn and its text appended with no separator; items whose type
        // is not handled below add nothing.
        for (StyleValue giv : list) {
            if (giv.type == StyleValue.Type.FUNCTION) {
                // concatenate() and invoke() are evaluated here; other functions come back
                // unchanged and are matched by name below.
                giv = callFunction(giv, elem);
            }
            
            switch (giv.type) {
            case ATTRIBUTE:
                // A missing attribute contributes nothing.
                String s = elem.getAttribute(giv.name);
                if (s != null) {
                    toolTip.append(s);
                }
                break;
                
            case XPATH:
                s = evalXPath(giv.xpath, elem);
                if (s != null) {
                    toolTip.append(s);
                }
                break;
                
            case LIST:
                // A nested list recurses, and a null result (empty text) adds nothing.
                s = contentToToolTip(giv, elem);
                if (s != null) {
                    toolTip.append(s);
                }
                break;
                
            case FUNCTION:
                if ("element-label".equals(giv.string)) {
                    toolTip.append(StyleValue.nameToLabel(elem.getLocalName()));
                } else if ("element-local-name".equals(giv.string)) {
                    toolTip.append(elem.getLocalName());
                } else if ("element-name".equals(giv.string)) {
                    toolTip.append(elem.getName().format(false, elem));
                } else if ("element-namespace-uri".equals(giv.string)) {
                    toolTip.append(elem.getNamespace().uri);
                } else if ("decode-uri".equals(giv.string)) {
                    appendDecodedURI(elem, giv, toolTip);
                } else if ("property".equals(giv.string)) {
                    appendProperty(elem, giv, toolTip);
                }
                break;
                
            case STRING:
                toolTip.append(giv.string);
                break;
                
            default:
                // Only the quote keywords produce text; the second argument tells nativeQuote
                // whether the quote closes.
                switch (giv.keyword) {
                case OPEN_QUOTE:
                case CLOSE_QUOTE:
                    toolTip.append(ViewFactoryUtil.nativeQuote
                                   (elem, giv.keyword == StyleValue.Keyword.CLOSE_QUOTE, 
                                    0));
                    break;
                }
                break;
                
	    // Ignore everything else.
            }
        }
        
        String s = null;

        if (toolTip.length() > 0) {
            s = toolTip.toString();

            // For the tool tip to be HTMLified if there are multiple
            // lines of text.
            if (s.indexOf('\n') >= 0 && !s.startsWith("<html>")) {
                s = DialogUtil.multiLineToHTML(s);
            }
        }

        // Null, never an empty string, when the items produced no text.
        return s;
    }

    protected static final void appendDecodedURI(Element elem, StyleValue giv, StringBuilder toolTip)
    {
       // A null decoded URI adds nothing.
       String decoded = giv.invokeDecodeURI(elem);
       if (decoded != null) toolTip.append(decoded);
    }
    
    protected final void appendProperty(Element elem, StyleValue giv, StringBuilder toolTip)
    {
       // The style sheet is passed so that property() can be resolved against it; a null result
       // adds nothing.
       String property = giv.invokeProperty(elem, styleSheet);
       if (property != null) toolTip.append(property);
    }
    

    /**
     * Increments the start margin of a list item style in order to give
     * room to a list item marker displayed outside the content box.
     * Nothing is done if the marker is inside or if the start margin
     * is auto.
     *
     * @param listStyle list style used to create the marker. Never null.   
     *
     * @param maxCounterDigits minimum room for a textual marker.
     * Value 0 or less means that the marker is graphical.
     *
     * @param style list item style to correct. Never null.
     *
     * @return <code>style</code> if no correction was necessary. An
     * updated, shared version of <code>style</code>, otherwise.
     */
    protected Style adjustMarginForListMarker
        (ListStyle listStyle, int maxCounterDigits, Style style)
    {
	// Only markers placed outside, with a start margin that is not auto (auto is stored as -1),
	// are corrected. The start side is the left margin for LTR and the right margin for RTL.
	if (!listStyle.positionIsInside &&
	    ((style.direction == Style.Direction.LTR && style.marginLeft >= 0) ||
	     (style.direction == Style.Direction.RTL && style.marginRight >= 0))) {
	    int defaultMarkerOffset = ViewParameters.getDefaultMarkerOffset();
            FontMetrics fm = docView.getFontMetrics(style.fontSpec.font);

            int markerMargin;
	    // For a textual marker the room is the default offset plus the larger of 2ex in pixels and
	    // maxCounterDigits. For example with 2ex = 12 px and maxCounterDigits = 20 the margin
	    // grows by the offset plus 20.
	    if (maxCounterDigits > 0) {
                markerMargin = defaultMarkerOffset +
		    Math.max(ViewFactoryUtil.lengthToPixels(StyleValue.Type.LENGTH_EX,
                                                            2.0, fm), maxCounterDigits);
	    } else {
		// Graphical markers.
                markerMargin = defaultMarkerOffset + 
                    ViewFactoryUtil.lengthToPixels(StyleValue.Type.LENGTH_EX, 6.0, fm);
	    }

            // Copied before adding to the margin because the incoming style may be shared.
            style = style.copy();
            if (style.direction == Style.Direction.LTR) {
                style.marginLeft += markerMargin;
            } else {
                style.marginRight += markerMargin;
            }

            style = shareStyle(style);
	}

        return style;
    }

    /**
     * Modifies content expression by replacing the decimal style of
     * counters (or by adding a style to simple-counter() and
     * simple-counters()) with <code>listStyleType</code>.
     *
     * @param val any StyleValue. May be a LIST.
     *
     * @return a LIST made of the possibly modified items of
     * <code>val</code>. <code>val</code> itself is not modified.
     */
    protected static final StyleValue injectListStyleType
        (StyleValue val, StyleValue listStyleType)
    {
        // The item array is cloned so the caller's LIST keeps its own array.
        StyleValue[] list;
        if (val.type != StyleValue.Type.LIST) {
            list = new StyleValue[] { val };
        } else {
            list = val.list.clone();
        }
        
        int n = list.length;
        for (int i = 0; i < n; ++i) {
            val = list[i];

            switch (val.type) {
            case COUNTER:
            case COUNTERS:
                // today holds the last argument of counter() or counters(), which is the list
                // style type.
                StyleValue today = null;

                if (val.list != null && val.list.length > 0) {
                    // last argument of :counter and :counters()
                    today = val.list[val.list.length-1];
                }

                if (today != null) {
                    // Only a decimal style is replaced; any other explicit style is kept. For
                    // example counter(item, decimal) becomes counter(item, lower-roman) when
                    // listStyleType is lower-roman.
                    if (today.keyword == StyleValue.Keyword.DECIMAL) {
                        val = val.copy();
                        list[i] = val;

                        // inject/replace style type
                        val.list[val.list.length-1] = listStyleType;
                    }
                }
                break;

            case FUNCTION:
                if ("simple-counter".equals(val.string)) {
                    // simple-counter with exactly one argument gets the style appended as a second
                    // one, for example simple-counter(n) becomes simple-counter(n, lower-roman);
                    // with more arguments it is left alone.
                    if (val.list != null && val.list.length == 1) {
                        val = val.copy();
                        list[i] = val;

                        val.list = ArrayUtil.append(val.list, listStyleType);
                    }
                } else if ("simple-counters".equals(val.string)) {
                    // simple-counters needs exactly two arguments before the style is appended as
                    // the third.
                    if (val.list != null && val.list.length == 2) {
                        val = val.copy();
                        list[i] = val;

                        val.list = ArrayUtil.append(val.list, listStyleType);
                    }
                }
                break;

            // Otherwise: no change
            }
        } // for
        
        // Always returns a LIST, even when val was a single value.
        return StyleValue.createList(list);
    }

    /**
     * Converts specification of an element to a Style object.
     *
     * @param spec element specification to get data from. Never null.
     *
     * @param parentStyle style of parent of <code>elem</code>. May be 
     * null, in which case the default style is used.
     *
     * @param parentDisplay display of parent of <code>elem</code>.
     *
     * @param elem element to convert <code>spec</code> for.
     *
     * @param params receives the view parameters.
     *
     * @return resulting Style. Never shared.
     */
    public final Style specToStyle(StyleSpec spec,
				   Style parentStyle, 
                                   StyleValue.Keyword parentDisplay, Element elem,
                                   ViewParameters params)
    {
	Style style;
	// For the root, the default style serves both as the starting point and as the parent
	// consulted by inherit. Otherwise the parent style is copied and its non-inherited properties
	// reset, giving CSS-like inheritance.
	if (parentStyle == null) {
	    parentStyle = defaultStyle;
	    style = defaultStyle.copy(); 
	} else {
	    style = parentStyle.copy();
	    style.resetNonInherited();
	}

	specToStyle(spec, parentStyle, parentDisplay, elem, 
		    style, params);

	return style;
    }

    /**
     * Converts element specification to a Style object.
     * When calling this method, make sure that <code>style</code> has 
     * its non-inheritable properties reset. You can call
     * Style.resetNonInherited for instance.
     *
     * @param spec element specification to get data from. Never null.
     *
     * @param parentStyle Style object of parent of <code>elem</code>.
     * Not modified.
     *
     * @param parentDisplay display of parent of <code>elem</code>.
     *
     * @param elem element to convert <code>spec</code> for.
     *
     * @param style Where resulting Style object is stored. Modified.
     *
     * @param params receives the view parameters. Modified.
     */
    public final void specToStyle(StyleSpec spec, Style parentStyle,
				  StyleValue.Keyword parentDisplay, Element elem,
				  Style style, ViewParameters params)
    {
	// changed records whether any font property was given; without one, the copied FontSpec is
	// kept and no new FontSpec is created.
	boolean changed = false;

	FontSpec fs = parentStyle.fontSpec;
	String fontFamily = fs.family;
	int fontStyle = fs.style;
	int fontSize = fs.size;

	// font-family: a LIST picks a family through listToFontFamily, a string is used as is, normal
	// restores the default family, and inherit keeps the parent's.
	StyleValue val = spec.fontFamily;
	if (val != null) {
	    changed = true;

	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    switch (val.type) {
	    case LIST: 
		fontFamily = listToFontFamily(val);
		break;

	    case STRING:
		fontFamily = val.string;
		break;

	    case IDENTIFIER:
		switch (val.keyword) {
		case INHERIT:
		    break;

		case NORMAL:
		    fontFamily = defaultStyle.fontSpec.family;
		    break;

		default:
		    // Other identifiers, such as a generic family keyword, use their text as the family
		    // name.
		    fontFamily = val.string;
		    break;
		}
		break;
	    }
	}

	// Font style bits: 2 = italic, 1 = bold.

	val = spec.fontStyle;
	if (val != null) {
	    changed = true;

	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    // For example a bold parent (bits 1) with font-style italic gives 3, and font-style normal
	    // then clears bit 2 back to 1.
	    switch (val.keyword) {
	    case NORMAL:
		fontStyle = fontStyle & ~2;
		break;

	    case ITALIC:
		fontStyle = fontStyle | 2;
		break;
	    }
	}

	val = spec.fontWeight;
	if (val != null) {
	    changed = true;

	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    switch (val.keyword) {
	    case NORMAL:
		fontStyle = fontStyle & ~1;
		break;

	    case BOLD:
		fontStyle = fontStyle | 1;
		break;
	    }
	}

	// Sizes are computed in points, starting from the parent's size. For example 0.5in gives 36,
	// 1cm gives 28, 16px or the bare number 16 gives 12, 1.5em with a 12-point parent gives 18,
	// and 120% of 10 gives 12.
	val = spec.fontSize;
	if (val != null) {
	    changed = true;

	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    switch (val.type) {
	    case LENGTH_IN:
		fontSize = (int) Math.rint(val.number * 72.0);
		break;

	    case LENGTH_CM:
		fontSize = (int) Math.rint(val.number / 2.54 * 72.0);
		break;

	    case LENGTH_MM:
		fontSize = (int) Math.rint(val.number / 25.4 * 72.0);
		break;
		    
	    case LENGTH_PT:
		fontSize = (int) Math.rint(val.number);
		break;

	    case LENGTH_PC:
		fontSize = (int) Math.rint(val.number * 12.0);
		break;

	    case LENGTH_EM:
		// Relative to the font size of the parent element.
		fontSize = (int) Math.rint(val.number * fontSize);
		break;
                    
	    case LENGTH_EX:
		{
		    // Relative to the font of the parent element.
		    FontMetrics exFm = docView.getFontMetrics(fs.font);
		    // An ex is taken as half the parent font's ascent in pixels, then converted to points
		    // using the CSS resolution from FontSpec.
		    fontSize = (int) Math.rint(val.number * 
					       exFm.getAscent() / 2.0 / 
					       FontSpec.getCSSResolution() * 72.0);
		}
		break;

	    case LENGTH_PX:
	    case NUMBER:
		fontSize = (int) Math.rint(val.number / 96.0 * 72.0);
		break;

	    case PERCENTAGE:
		fontSize = (int) Math.rint(fontSize * val.number / 100.0);
		break;

	    default:
		switch (val.keyword) {
		case MEDIUM:
		    // Size keywords are offsets from the default font size; for example with a 12-point
		    // default, small is 10, large is 16 and xx-large is 24. larger and smaller add or
		    // subtract 2 from the parent's size.
		    fontSize = defaultStyle.fontSpec.size;
		    break;

		case SMALL:
		    fontSize = defaultStyle.fontSpec.size - 2;
		    break;

		case LARGE:
		    fontSize = defaultStyle.fontSpec.size + 4;
		    break;

		case X_SMALL:
		    fontSize = defaultStyle.fontSpec.size - 4;
		    break;

		case X_LARGE:
		    fontSize = defaultStyle.fontSpec.size + 8;
		    break;

		case XX_SMALL:
		    fontSize = defaultStyle.fontSpec.size - 6;
		    break;

		case XX_LARGE:
		    fontSize = defaultStyle.fontSpec.size + 12;
		    break;

		case LARGER:
		    fontSize += 2;
		    break;

		case SMALLER:
		    fontSize -=2;
		    break;
		}
		break;
	    }

	    // Every font-size value is clamped to 6..144 points, keywords included; for example
	    // xx-small with a 10-point default gives 4, raised to 6.
	    if (fontSize < MIN_FONT_SIZE) {
		fontSize = MIN_FONT_SIZE;
	    } else if (fontSize > MAX_FONT_SIZE) {
		fontSize = MAX_FONT_SIZE;
	    }
	}

	if (changed) {
	    style.fontSpec = FontSpec.get(fontFamily, fontStyle, fontSize);
	}

	// Metrics of the element's own, just computed font; from here on em and ex lengths are
	// relative to this font, unlike font-size which used the parent's.
	FontMetrics fm = docView.getFontMetrics(style.fontSpec.font);

	// Margins: inherit copies the parent's value, auto stores -1, and a length of 0 or more is
	// converted to pixels. Negative lengths and unknown values leave the reset value.
	val = spec.marginTop;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    switch (val.keyword) {
	    case INHERIT:
		style.marginTop = parentStyle.marginTop;
		break;

	    case AUTO:
		style.marginTop = -1;
		break;

	    default:
	    	if (val.isLength() && val.number >= 0) {
		    style.marginTop = 
			ViewFactoryUtil.lengthToPixels(val.type, val.number, fm);
	    	}
		break;
	    }
	}

	val = spec.marginRight;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    switch (val.keyword) {
	    case INHERIT:
		style.marginRight = parentStyle.marginRight;
		break;

	    case AUTO:
		style.marginRight = -1;
		break;

	    default:
	    	if (val.isLength() && val.number >= 0) {
		    style.marginRight = 
			ViewFactoryUtil.lengthToPixels(val.type, val.number, fm);
	    	}
		break;
	    }
	}

	val = spec.marginBottom;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    switch (val.keyword) {
	    case INHERIT:
		style.marginBottom = parentStyle.marginBottom;
		break;

	    case AUTO:
		style.marginBottom = -1;
		break;

	    default:
	    	if (val.isLength() && val.number >= 0) {
		    style.marginBottom = 
			ViewFactoryUtil.lengthToPixels(val.type, val.number, fm);
	    	}
		break;
	    }
	}

	val = spec.marginLeft;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    switch (val.keyword) {
	    case INHERIT:
		style.marginLeft = parentStyle.marginLeft;
		break;

	    case AUTO:
		style.marginLeft = -1;
		break;

	    default:
	    	if (val.isLength() && val.number >= 0) {
		    style.marginLeft = 
			ViewFactoryUtil.lengthToPixels(val.type, val.number, fm);
	    	}
		break;
	    }
	}

	// Paddings follow the margin rules but have no auto form.
	val = spec.paddingTop;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    if (val.keyword == StyleValue.Keyword.INHERIT) {
		style.paddingTop = parentStyle.paddingTop;
	    } else  if (val.isLength() && val.number >= 0) {
		style.paddingTop = 
		    ViewFactoryUtil.lengthToPixels(val.type, val.number, fm);
	    }
	}

	val = spec.paddingRight;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    if (val.keyword == StyleValue.Keyword.INHERIT) {
		style.paddingRight = parentStyle.paddingRight;
	    } else if (val.isLength() && val.number >= 0) {
		style.paddingRight = 
		       ViewFactoryUtil.lengthToPixels(val.type, val.number, fm);
	    }
	}

	val = spec.paddingBottom;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    if (val.keyword == StyleValue.Keyword.INHERIT) {
		style.paddingBottom = parentStyle.paddingBottom;
	    } else if (val.isLength() && val.number >= 0) {
		style.paddingBottom = 
		    ViewFactoryUtil.lengthToPixels(val.type, val.number, fm);
	    }
	}

	val = spec.paddingLeft;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    if (val.keyword == StyleValue.Keyword.INHERIT) {
		style.paddingLeft = parentStyle.paddingLeft;
	    } else if (val.isLength() && val.number >= 0) {
		style.paddingLeft = 
		    ViewFactoryUtil.lengthToPixels(val.type, val.number, fm);
	    }
	}

	// A null width value gives 0 in getBorderWidth, so a side without a width never draws.
	StyleValue zeroOrComputedBorderTopWidth =
	    spec.borderTopWidth;
        
        StyleValue zeroOrComputedBorderRightWidth =
	    spec.borderRightWidth;
        
        StyleValue zeroOrComputedBorderBottomWidth =
	    spec.borderBottomWidth;
        
        StyleValue zeroOrComputedBorderLeftWidth =
	    spec.borderLeftWidth;
        
	int zeroOrComputedBorderTopWidth0 =
	    getBorderWidth(zeroOrComputedBorderTopWidth, elem,
			   parentStyle, fm);
        
	int zeroOrComputedBorderRightWidth0 =
	    getBorderWidth(zeroOrComputedBorderRightWidth, elem,
			   parentStyle, fm);
        
	int zeroOrComputedBorderBottomWidth0 =
	    getBorderWidth(zeroOrComputedBorderBottomWidth, elem,
			   parentStyle, fm);
        
	int zeroOrComputedBorderLeftWidth0 =
	    getBorderWidth(zeroOrComputedBorderLeftWidth, elem,
			   parentStyle, fm);
	
	// Style keeps a single border width, the largest of the four sides; for example widths 1, 3, 0
	// and 2 give 3.
	style.borderWidth = maxBorderWidth
	    (zeroOrComputedBorderTopWidth0,
	     zeroOrComputedBorderRightWidth0,
	     zeroOrComputedBorderBottomWidth0,
	     zeroOrComputedBorderLeftWidth0);
	
	// A side whose width is 0 gets style NONE whatever border-style says, so setting a border
	// style alone draws no border.
	if (zeroOrComputedBorderTopWidth0 <= 0) {
	    style.borderTopStyle = Style.BorderStyle.NONE;
	} else {
	    style.borderTopStyle =
		getBorderStyle(spec.borderTopStyle, elem,
			       parentStyle.borderTopStyle);
	}
	
	if (zeroOrComputedBorderRightWidth0 <= 0) {
	    style.borderRightStyle = Style.BorderStyle.NONE;
	} else {
	    style.borderRightStyle =
		getBorderStyle(spec.borderRightStyle, elem,
			       parentStyle.borderRightStyle);
	}
	
	if (zeroOrComputedBorderBottomWidth0 <= 0) {
	    style.borderBottomStyle = Style.BorderStyle.NONE;
	} else {
	    style.borderBottomStyle =
		getBorderStyle(spec.borderBottomStyle, elem,
			       parentStyle.borderBottomStyle);
	}
	
	if (zeroOrComputedBorderLeftWidth0 <= 0) {
	    style.borderLeftStyle = Style.BorderStyle.NONE;
	} else {
	    style.borderLeftStyle =
		getBorderStyle(spec.borderLeftStyle, elem,
			       parentStyle.borderLeftStyle);
	}

        // color is computed before the border colors so that auto border colors pick up this
        // element's color.
        val = spec.color;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    switch (val.type) {
	    case COLOR:
		style.color = val.color;
		break;

	    case IDENTIFIER:
		switch (val.keyword) {
		case NORMAL:
		    style.color = defaultStyle.color;
		    break;

		default:
		    // Other identifiers go through colorValue; a name it cannot resolve leaves the
		    // inherited color.
		    Color c = val.colorValue();
		    if (c != null) {
			style.color = c;
		    }
		    break;
		}
		break;
	    }
	}

	// Border colors: inherit copies the parent's side, auto uses the element's color, transparent
	// stores null, other identifiers go through colorValue.
	val = spec.borderTopColor;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    switch (val.type) {
	    case COLOR:
		style.borderTopColor = val.color;
		break;

	    case IDENTIFIER:
		switch (val.keyword) {
		case INHERIT:
		    style.borderTopColor = parentStyle.borderTopColor;
		    break;

                case AUTO:
                    style.borderTopColor = style.color;
                    break;
                    
		case TRANSPARENT:
                    style.borderTopColor = null;
		    break;

                default:
                    Color c = val.colorValue();
                    if (c != null) {
                        style.borderTopColor = c;
                    }
                    break;
		}
		break;
	    }
	}

	val = spec.borderRightColor;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    switch (val.type) {
	    case COLOR:
		style.borderRightColor = val.color;
		break;

	    case IDENTIFIER:
		switch (val.keyword) {
		case INHERIT:
		    style.borderRightColor = parentStyle.borderRightColor;
		    break;

                case AUTO:
                    style.borderRightColor = style.color;
                    break;
                    
		case TRANSPARENT:
                    style.borderRightColor = null;
		    break;

                default:
                    Color c = val.colorValue();
                    if (c != null) {
                        style.borderRightColor = c;
                    }
                    break;
		}
		break;
	    }
	}

	val = spec.borderBottomColor;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    switch (val.type) {
	    case COLOR:
		style.borderBottomColor = val.color;
		break;

	    case IDENTIFIER:
		switch (val.keyword) {
		case INHERIT:
		    style.borderBottomColor = parentStyle.borderBottomColor;
		    break;

                case AUTO:
                    style.borderBottomColor = style.color;
                    break;
                    
		case TRANSPARENT:
                    style.borderBottomColor = null;
		    break;

                default:
                    Color c = val.colorValue();
                    if (c != null) {
                        style.borderBottomColor = c;
                    }
                    break;
		}
		break;
	    }
	}

	val = spec.borderLeftColor;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    switch (val.type) {
	    case COLOR:
		style.borderLeftColor = val.color;
		break;

	    case IDENTIFIER:
		switch (val.keyword) {
		case INHERIT:
		    style.borderLeftColor = parentStyle.borderLeftColor;
		    break;

                case AUTO:
                    style.borderLeftColor = style.color;
                    break;
                    
		case TRANSPARENT:
                    style.borderLeftColor = null;
		    break;

                default:
                    Color c = val.colorValue();
                    if (c != null) {
                        style.borderLeftColor = c;
                    }
                    break;
		}
		break;
	    }
	}

	// Each corner's inherit value is the parent's radii for that corner, or 0 when the parent has
	// no rounded corners. A corner for which getBorderRadius returns null is left as it was.
	if ((val = spec.borderTopLeftRadius) != null) {
	    int h = parentStyle.borderRadius == null ? 0 :
		parentStyle.borderRadius.topLeftH;
	    int v = parentStyle.borderRadius == null ? 0 :
		parentStyle.borderRadius.topLeftV;

	    int[] hv = getBorderRadius(val, elem, fm, 
				       h, v);
	    if (hv != null) {
		if (style.borderRadius == null) {
		    style.borderRadius = new BorderRadius();
		}

		style.borderRadius.initTopLeft(hv[0], hv[1]);
	    }
	}

	if ((val = spec.borderTopRightRadius) != null) {
	    int h = parentStyle.borderRadius == null ? 0 :
		parentStyle.borderRadius.topRightH;
	    int v = parentStyle.borderRadius == null ? 0 :
		parentStyle.borderRadius.topRightV;

	    int[] hv = getBorderRadius(val, elem, fm,
				       h, v);
	    if (hv != null) {
		if (style.borderRadius == null) {
		    style.borderRadius = new BorderRadius();
		}

		style.borderRadius.initTopRight(hv[0], hv[1]);
	    }
	}

	if ((val = spec.borderBottomRightRadius) != null) {
	    int h = parentStyle.borderRadius == null ? 0 :
		parentStyle.borderRadius.bottomRightH;
	    int v = parentStyle.borderRadius == null ? 0 :
		parentStyle.borderRadius.bottomRightV;

	    int[] hv = getBorderRadius(val, elem, fm,
				       h, v);
	    if (hv != null) {
		if (style.borderRadius == null) {
		    style.borderRadius = new BorderRadius();
		}

		style.borderRadius.initBottomRight(hv[0], hv[1]);
	    }
	}

	if ((val = spec.borderBottomLeftRadius) != null) {
	    int h = parentStyle.borderRadius == null ? 0 :
		parentStyle.borderRadius.bottomLeftH;
	    int v = parentStyle.borderRadius == null ? 0 :
		parentStyle.borderRadius.bottomLeftV;

	    int[] hv = getBorderRadius(val, elem, fm,
				       h, v);
	    if (hv != null) {
		if (style.borderRadius == null) {
		    style.borderRadius = new BorderRadius();
		}

		style.borderRadius.initBottomLeft(hv[0], hv[1]);
	    }
	}

	// A radius object with no rounded corner is dropped, so null means square corners.
	if (style.borderRadius != null &&
	    !style.borderRadius.hasRoundCorners()) {
	    style.borderRadius = null;
	}
	
	val = spec.textAlign;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    // Only left, right and center change the alignment; other keywords keep the value the
	    // style already had.
	    switch (val.keyword) {
	    case LEFT:
		style.textAlign = Style.TextAlign.LEFT;
		break;

	    case RIGHT:
		style.textAlign = Style.TextAlign.RIGHT;
		break;

	    case CENTER:
		style.textAlign = Style.TextAlign.CENTER;
		break;
	    }
	}

	val = spec.textIndent;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    // Negative indents are accepted, unlike margins and paddings.
	    if (val.isLength()) {
		style.textIndent = 
		    ViewFactoryUtil.lengthToPixels(val.type, val.number, fm);
	    }
	}

	val = spec.verticalAlign;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    switch (val.keyword) {
	    case INHERIT:
		style.verticalAlign = parentStyle.verticalAlign;
		break;

	    case BASELINE:
		style.verticalAlign = Style.VerticalAlign.BASELINE;
		break;

	    case SUB:
		style.verticalAlign = Style.VerticalAlign.SUB;
		break;

	    case SUPER:
		style.verticalAlign = Style.VerticalAlign.SUPER;
		break;

	    case TOP:
		style.verticalAlign = Style.VerticalAlign.TOP;
		break;

	    case TEXT_TOP:
		style.verticalAlign = Style.VerticalAlign.TEXT_TOP;
		break;

	    case MIDDLE:
		style.verticalAlign = Style.VerticalAlign.MIDDLE;
		break;

	    case BOTTOM:
		style.verticalAlign = Style.VerticalAlign.BOTTOM;
		break;

	    case TEXT_BOTTOM:
		style.verticalAlign = Style.VerticalAlign.TEXT_BOTTOM;
		break;
	    }
	}

	val = spec.lineHeight;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    // lineHeight is stored as a multiplier of the font height. For example 1.5 or 150% give
	    // 1.5, and 18px with fm.getHeight() = 15 gives 1.2; zero and negative values are ignored.
	    switch (val.type) {
	    case NUMBER:
		if (val.number > 0.0) {
		    style.lineHeight = val.number;
		}
		break;
	    case PERCENTAGE:
		if (val.number > 0.0) {
		    style.lineHeight = val.number / 100.0;
		}
		break;
	    case LENGTH_CM:
	    case LENGTH_EM:
	    case LENGTH_EX:
	    case LENGTH_IN:
	    case LENGTH_MM:
	    case LENGTH_PC:
	    case LENGTH_PT:
	    case LENGTH_PX:
		if (val.number > 0.0) {
		    float l = ViewFactoryUtil.lengthToPixels(val.type, val.number, fm);

		    style.lineHeight = (double) l / 
                        (double) fm.getHeight();
		}
		break;
	    default: 
		if (val.keyword == StyleValue.Keyword.NORMAL) {
		    style.lineHeight = Style.NORMAL_LINE_HEIGHT;
		} 
		break;
	    }
	}

	val = spec.whiteSpace;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    switch (val.keyword) {
	    case NORMAL:
		style.whiteSpace = Style.WhiteSpace.NORMAL;
		break;

	    case PRE:
		style.whiteSpace = Style.WhiteSpace.PRE;
		break;

	    case NOWRAP:
		style.whiteSpace = Style.WhiteSpace.NOWRAP;
		break;
	    }
	}

	// A list style is computed only when one of its three properties is given, starting from the
	// parent's list style or the default one.
	if (spec.listStyleType != null ||
	    spec.listStylePosition != null ||
	    spec.listStyleImage != null) {
	    ListStyle parentListStyle = parentStyle.listStyle;
	    if (parentListStyle == null) {
		parentListStyle = ListStyle.DEFAULT_LIST_STYLE;
	    }

	    ListStyle.Type t = parentListStyle.type;
	    boolean pos = parentListStyle.positionIsInside;
	    String imageSpec = parentListStyle.imageSpec;
	    Image image = parentListStyle.image;

	    val = spec.listStyleType;
	    if (val != null) {
		if (val.type == StyleValue.Type.FUNCTION) {
		    val = callFunction(val, elem);
		}

		switch (val.keyword) {
		case CIRCLE:
		    t = ListStyle.Type.CIRCLE;
		    break;

		case DECIMAL:
		    t = ListStyle.Type.DECIMAL;
		    break;

		case DISC:
		    t = ListStyle.Type.DISC;
		    break;

		case LOWER_ALPHA:
		    t = ListStyle.Type.LOWER_ALPHA;
		    break;

		case LOWER_ROMAN:
		    t = ListStyle.Type.LOWER_ROMAN;
		    break;

		case NONE:
		    t = ListStyle.Type.NONE;
		    break;

		case SQUARE:
		    t = ListStyle.Type.SQUARE;
		    break;

		case UPPER_ALPHA:
		    t = ListStyle.Type.UPPER_ALPHA;
		    break;

		case UPPER_ROMAN:
		    t = ListStyle.Type.UPPER_ROMAN;
		    break;
		}
	    }
	    
	    val = spec.listStylePosition;
	    if (val != null) {
		if (val.type == StyleValue.Type.FUNCTION) {
		    val = callFunction(val, elem);
		}

		switch (val.keyword) {
		case INSIDE:
		    pos = true;
		    break;

		case OUTSIDE:
		    pos = false;
		    break;
		}
	    }

	    val = spec.listStyleImage;
	    if (val != null) {
		// Any list-style-image value first clears the image, so a value that yields no image, such
		// as none, removes the parent's image.
		image = null;

		if (val.type == StyleValue.Type.FUNCTION) {
		    val = callFunction(val, elem);
		}

		switch (val.type) {
		case URI:
		    URL url = null;
		    
		    try {
			url = URLUtil.newURL(val.string);
		    } catch (MalformedURLException ex) {
		    }
		    if (url != null) {
			// imageSpec records a text form of the image source, which the comparison below uses
			// to tell list styles apart.
			imageSpec = url.toExternalForm();
			image = ImageResource.get(url);
		    }
		    break;

		case FUNCTION:
		    if ("icon".equals(val.string)) {
			StringBuilder spec2 = new StringBuilder();
			toString(val, elem, spec2);
			imageSpec = spec2.toString();
			image = ViewFactoryUtil.iconToImage(val.list, style);
		    }
		    break;
		}

		// Without an image the spec text is dropped too, so imageSpec and image are null together.
		if (image == null) {
		    imageSpec = null;
		}
	    }

	    // A new ListStyle is created only when the result differs from the parent's; otherwise
	    // style.listStyle keeps what the copy gave it.
	    if (t != parentListStyle.type ||
                !ObjectUtil.equals(imageSpec, parentListStyle.imageSpec) ||
		pos != parentListStyle.positionIsInside) {
		style.listStyle = new ListStyle(t, pos, imageSpec, image);
	    }
	}

	val = spec.display;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    // display: inherit takes the parent's display and the listed keywords are stored as is;
	    // any other keyword leaves params.display unchanged.
	    switch (val.type) {
	    case IDENTIFIER:
		switch (val.keyword) {
		case INHERIT:
		    params.display = parentDisplay;
		    break;

		case BLOCK:
		case INLINE:
		case INLINE_BLOCK:
		case LIST_ITEM:
		case MARKER:
		case TREE:
		case INLINE_TREE:
		case TABLE:
		case SUBTABLE:
		case INLINE_TABLE:
		case TABLE_HEADER_GROUP:
		case TABLE_FOOTER_GROUP:
		case TABLE_ROW_GROUP:
		case TABLE_ROW:
		case TABLE_CAPTION:
		case TABLE_CELL:
		case TABLE_COLUMN:
		case TABLE_COLUMN_GROUP:
		case NONE:
		    params.display = val.keyword;
		    break;
		}
		break;

	    case FUNCTION:
		// display: view(...) selects a custom view whose arguments are kept in customDisplaySpec.
		if ("view".equals(val.string)) {
		    params.display = StyleValue.Keyword.CUSTOM;
		    params.customDisplaySpec = val.list;
		}
		break;
	    }
	}

	// Depends on the display computed above.

	boolean inline = (params.display == StyleValue.Keyword.INLINE);

	// Without a text-decoration, an inline element takes its parent's decoration, so underlining
	// runs through inline children.
	val = spec.textDecoration;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    switch (val.keyword) {
	    case NONE:
		style.textDecoration = Style.TextDecoration.NONE;
		break;

	    case UNDERLINE:
		style.textDecoration = Style.TextDecoration.UNDERLINE;
		break;

	    case OVERLINE:
		style.textDecoration = Style.TextDecoration.OVERLINE;
		break;

	    case LINE_THROUGH:
		style.textDecoration = Style.TextDecoration.LINE_THROUGH;
		break;

	    case INHERIT:
		style.textDecoration = parentStyle.textDecoration;
		break;
	    }
	} else if (inline) {
	    style.textDecoration = parentStyle.textDecoration;
	}

	//
	// backgroundImage, backgroundColor
	//

	if (spec.backgroundImage != null) {
	    // A background image, gradient or inherited paint is computed before the color, so the
	    // color branch below can drop it for inline elements.
	    style.backgroundPaint = 
		getBackgroundPaint(spec, elem, fm, style, parentStyle);
	} else if (inline) {
	    style.backgroundPaint = parentStyle.backgroundPaint;
	}

	val = spec.backgroundColor;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    switch (val.type) {
	    case COLOR:
		style.backgroundColor = val.color;
		break;

	    case IDENTIFIER:
		switch (val.keyword) {
		case INHERIT:
		    style.backgroundColor = parentStyle.backgroundColor;
		    break;

		case NORMAL:
		    style.backgroundColor = defaultStyle.backgroundColor;
		    break;

                case TRANSPARENT:
                    style.backgroundColor = null;
                    break;

                default:
                    Color c = val.colorValue();
                    if (c != null) {
                        style.backgroundColor = c;
                    }
                    break;
		}
		break;
	    }

	    // An inline element with a background-color drops any background paint, including one
	    // computed from its own background-image just above.
	    if (inline) {
		style.backgroundPaint = null;
	    }
	} else if (inline) {
	    style.backgroundColor = parentStyle.backgroundColor;
	}

	// Direction is LTR unless the bidi extension is available and the document's directionality
	// finder reports right-to-left for this element.
	style.direction = Style.Direction.LTR;
	if (BidiExtension.isAvailable == Boolean.TRUE.booleanValue()) {
		DirectionalityFinder dirFinder =
		    (DirectionalityFinder) doc.getProperty
		    (com.obdelio.xmledit.edit.Constants.
		     DIRECTIONALITY_FINDER_PROPERTY);
		if (dirFinder != null) {
		    // 1 means right-to-left.
		    if (dirFinder.findDirectionality(elem, 0) == 1) {
			style.direction = Style.Direction.RTL;
		    }
		}

		// Only these displays flip their box horizontally; the margins, paddings and borders
		// computed above must already be in place when it runs.
		if (style.direction == Style.Direction.RTL) {
		    switch (params.display) {
		    case LIST_ITEM:
		    case BLOCK:
		    case INLINE_BLOCK:
		    case INLINE:
			style.horizontalFlipBox();
			break;
			
		    default:
			break;
		    }
		}
	}

	val = spec.markerOffset;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    // marker-offset: auto gives the default offset, fill gives Integer.MAX_VALUE as a
	    // sentinel, and a length of 0 or more is converted to pixels.
	    switch (val.keyword) {
	    case AUTO:
		params.markerOffset = ViewParameters.getDefaultMarkerOffset();
		break;

	    case FILL:
		params.markerOffset = Integer.MAX_VALUE;
		break;

	    default:
	    	if (val.isLength() && val.number >= 0) {
		    params.markerOffset = 
			ViewFactoryUtil.lengthToPixels(val.type, val.number, fm);
	    	}
		break;
	    }
	}

	val = spec.width;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    // Width forms: a positive percentage, a proportion written with *, a pair combining a
	    // percentage or length with a proportion, auto, or a positive length. For example 2* sets
	    // proportionalWidth to 2 and width to -1.
	    switch (val.type) {
	    case PERCENTAGE:
		int pct = (int) Math.rint(val.number);
		if (pct > 0) {
		    params.width = pct;
		    params.widthIsPercent = true;
                    params.proportionalWidth = -1;
		}
		break;
                
            case DIMENSION:
                int proportion = (int) Math.rint(val.number);
                if ("*".equals(val.string) && proportion >= 0) {
                    params.width = -1;
		    params.widthIsPercent = false;
                    params.proportionalWidth = proportion;
                }
                break;
                
            // Both halves of a pair are read into the same fields; for example 50% 1* gives width
            // 50 as a percentage with proportion 1, and 100px 0* keeps the 100 pixels and drops
            // the zero proportion.
            case LIST:
                if (val.list.length == 2) {
                    params.width = -1;
                    params.widthIsPercent = false;
                    params.proportionalWidth = -1;

                    for (int k = 0; k < 2; ++k) {
                        StyleValue length = val.list[k];

                        switch (length.type) {
                        case PERCENTAGE:
                            pct = (int) Math.rint(length.number);
                            if (pct > 0) {
                                params.width = pct;
                                params.widthIsPercent = true;
                            }
                            break;
                            
                        case DIMENSION:
                            proportion = (int) Math.rint(length.number);
                            if ("*".equals(length.string) && proportion >= 0) {
                                params.proportionalWidth = proportion;
                            }
                            break;
                            
                        default:
                            if (length.isLength() && length.number > 0) {
                                params.width = 
                                    ViewFactoryUtil.lengthToPixels(length.type,
                                                            length.number, fm);
                                params.widthIsPercent = false;
                            }
                            break;
                        }
                    }
    
                    // A zero proportion is dropped when an explicit width
                    // is given.
                    if (params.proportionalWidth == 0 && params.width > 0) {
                        params.proportionalWidth = -1;
                    }
                }
                break;

	    case IDENTIFIER:		
		switch (val.keyword) {
		case AUTO:
		    params.width = -1;
		    params.widthIsPercent = false;
                    params.proportionalWidth = -1;
		    break;
		}
		break;

	    default:
	    	if (val.isLength() && val.number > 0) {
		    params.width = 
                        ViewFactoryUtil.lengthToPixels(val.type, val.number, fm);
                    params.widthIsPercent = false;
                    params.proportionalWidth = -1;
	    	}
		break;
	    }
	}

	val = spec.height;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    // height: auto stores -1; only positive lengths are accepted.
	    switch (val.keyword) {
	    case AUTO:
		params.height = -1;
		break;

	    default:
	    	if (val.isLength() && val.number > 0) {
		    params.height = 
			ViewFactoryUtil.lengthToPixels(val.type, val.number, fm);
	    	}
		break;
	    }
	}

	val = spec.captionSide;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    // Only top and bottom are accepted for the caption side.
	    switch (val.keyword) {
	    case TOP:
	    case BOTTOM:
		params.captionSide = val.keyword;
		break;
	    }
	}

	val = spec.borderHorizontalSpacing;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    // Spacings must be non-negative lengths.
	    if (val.isLength() && val.number >= 0) {
		params.borderHorizontalSpacing = 
		    ViewFactoryUtil.lengthToPixels(val.type, val.number, fm);
	    }
	}

	val = spec.borderVerticalSpacing;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    if (val.isLength() && val.number >= 0) {
		params.borderVerticalSpacing = 
		    ViewFactoryUtil.lengthToPixels(val.type, val.number, fm);
	    }
	}

	val = spec.columnCount;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    // The number is truncated toward zero and must be positive; for example 2.7 gives 2 and
	    // 0.5 is rejected. startColumn below also accepts 0.
	    if (val.type == StyleValue.Type.NUMBER &&
		(int) val.number > 0) {
		params.columnCount = (int) val.number;
	    }
	}

        val = spec.rowSpan;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    if (val.type == StyleValue.Type.NUMBER &&
		(int) val.number > 0) {
		params.rowSpan = (int) val.number;
	    }
	}

	val = spec.columnSpan;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    if (val.type == StyleValue.Type.NUMBER &&
		(int) val.number > 0) {
		params.columnSpan = (int) val.number;
	    }
	}

        val = spec.startColumn;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    if (val.type == StyleValue.Type.NUMBER &&
		(int) val.number >= 0) {
		params.startColumn = (int) val.number;
	    }
	}

        val = spec.resizableColumns;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    // The yes/no properties set a boolean; any other keyword keeps the current value.
	    switch (val.keyword) {
            case NO:
                params.resizableColumns = false;
                break;
                
            case YES:
                params.resizableColumns = true;
                break;
	    }
	}

	val = spec.collapsible;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    switch (val.keyword) {
            case NO:
                params.collapsible = false;
                break;
                
            case YES:
                params.collapsible = true;
                break;
	    }
	}

	val = spec.collapsed;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    switch (val.keyword) {
            case NO:
                params.collapsed = false;
                break;
                
            case YES:
                params.collapsed = true;
                break;
	    }
	}

        
	val = spec.notCollapsibleHead;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    // The numbers of head and foot children that cannot be collapsed accept 0 and above,
	    // truncated to int.
	    if (val.type == StyleValue.Type.NUMBER &&
		(int) val.number >= 0) {
		params.notCollapsibleHead = (int) val.number;
	    }
	}

	val = spec.notCollapsibleFoot;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    if (val.type == StyleValue.Type.NUMBER &&
		(int) val.number >= 0) {
		params.notCollapsibleFoot = (int) val.number;
	    }
	}

        val = spec.collapsedContentAlign;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    // left and right are logical here: under RTL direction they swap, so this block must stay
	    // after the direction is computed.
	    switch (val.keyword) {
            case AUTO:
                params.collapsedContentAlign = null;
                break;
                
            case LEFT:
                params.collapsedContentAlign = (style.direction == Style.Direction.RTL ? 
                                                Style.TextAlign.RIGHT : Style.TextAlign.LEFT);
                break;
                
            case RIGHT:
                params.collapsedContentAlign = (style.direction == Style.Direction.RTL ? 
                                                Style.TextAlign.LEFT : Style.TextAlign.RIGHT);
                break;
                
            case CENTER:
                params.collapsedContentAlign = Style.TextAlign.CENTER;
                break;
	    }
	}

        val = spec.hideTags;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    switch (val.keyword) {
            case NO:
                params.hideTags = false;
                break;
                
            case YES:
                params.hideTags = true;
                break;
	    }
	}
    }

    /**
     * Returns the first generic family or the first installed family
     * found in the specified list; the first item of the list otherwise.
     */
    protected static final String listToFontFamily(StyleValue val)
    {
	// Strings and identifiers that are not generic keywords are looked up among the installed
	// families; a generic keyword reached first wins at once. For example for ("Alpha", "Beta",
	// serif) with only beta installed, the installed spelling of Beta is returned.
	assert val.type == StyleValue.Type.LIST;

	String listedFamily = null;
	String[] systemFamilies = null;
	int systemFamilyCount = 0;
	
	familyLoop:
	for (StyleValue giv : val.list) {
	    switch (giv.type) {
	    case STRING:
		break;

	    case IDENTIFIER:
		switch (giv.keyword) {
		case SANS_SERIF:
		case SERIF:
		case MONOSPACE:
		    listedFamily = giv.string;
		    // The labelled break leaves the whole loop, skipping the installed-family check.
		    break familyLoop;

		default: 
		    break;
		}
		break;

	    default:
		// Items that are neither strings nor identifiers are skipped.
		continue;
	    }

	    if (systemFamilies == null) {
		// The installed family list is fetched once, the first time an item needs it.
		systemFamilies = AWTUtil.getFontFamilies();
		systemFamilyCount = systemFamilies.length;
	    }

	    String requestedFamily = giv.string;
	    
	    for (int k = 0; k < systemFamilyCount; ++k) {
		// Matching ignores case and returns the installed spelling.
		if (systemFamilies[k].equalsIgnoreCase(requestedFamily)) {
		    listedFamily = systemFamilies[k];
		    break familyLoop;
		}
	    }
	}

	if (listedFamily == null) {
	    // When nothing matched, the first item's text is used even though that family is not
	    // installed.
	    listedFamily = val.list[0].string;
	}

	return listedFamily;
    }

    protected int getBorderWidth(StyleValue val, Element elem,
				 Style parentStyle, FontMetrics fm)
    {
	// A missing value gives 0. inherit takes the parent's single borderWidth, which is the largest
	// of its four sides.
	int bw = 0;

	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    switch (val.keyword) {
	    case INHERIT:
		bw = parentStyle.borderWidth;
		break;

	    case THICK:
		// Keyword widths are 4, 2 and 1, passed through AWTUtil.px before use.
		bw = AWTUtil.px(4);
		break;

	    case MEDIUM:
		bw = AWTUtil.px(2);
		break;

	    case THIN:
		bw = AWTUtil.px(1);
		break;

	    default:
	    	if (val.isLength() && val.number >= 0) {
		    bw = ViewFactoryUtil.lengthToPixels(val.type, val.number, fm);
	    	}
		break;
	    }
	}

	return bw;
    }

    protected static final int maxBorderWidth(int topWidth, int rightWidth,
					      int bottomWidth, int leftWidth)
    {
	// The largest of the four widths; negative values never exceed the top width.
	int width = topWidth;

	if (rightWidth > width) { 
	    width = rightWidth;
	}

	if (bottomWidth > width) {
	    width = bottomWidth;
	}

	if (leftWidth > width) {
	    width = leftWidth;
	}

	return width;
    }
    
    protected Style.BorderStyle getBorderStyle
       (StyleValue val, Element elem, Style.BorderStyle parentBorderStyle)
    {
       // A missing or unrecognized value gives NONE; gridline is an identifier compared by its
       // text because it is not a StyleValue keyword.
       Style.BorderStyle borderStyle = Style.BorderStyle.NONE;
        
       if (val != null) {
          if (val.type == StyleValue.Type.FUNCTION) {
             val = callFunction(val, elem);
          }
            
          switch (val.keyword) {
          case NONE: 
             borderStyle = Style.BorderStyle.NONE; 
             break;

          case INHERIT: 
             borderStyle = parentBorderStyle; 
             break;

          case SOLID:
             borderStyle = Style.BorderStyle.SOLID; 
             break;

          case DOTTED:
             borderStyle = Style.BorderStyle.DOTTED; 
             break;

          case DASHED:
             borderStyle = Style.BorderStyle.DASHED; 
             break;

          case DOUBLE: 
             borderStyle = Style.BorderStyle.DOUBLE; 
             break;

          case GROOVE: 
             borderStyle = Style.BorderStyle.GROOVE; 
             break;

          case RIDGE: 
             borderStyle = Style.BorderStyle.RIDGE; 
             break;

          case INSET: 
             borderStyle = Style.BorderStyle.INSET; 
             break;

          case OUTSET: 
             borderStyle = Style.BorderStyle.OUTSET; 
             break;

          default:
             if (val.type == StyleValue.Type.IDENTIFIER &&
                 "gridline".equals(val.string)) {
                borderStyle = Style.BorderStyle.GRIDLINE;
             }
             break;
          }
       }
            
       return borderStyle;
    }

    /**
     * Returns the horizontal and vertical radii of a corner, or null
     * if the corner is not rounded.
     */
    protected int[] getBorderRadius(StyleValue val, Element elem,
				    FontMetrics fm, int inheritedH, int inheritedV)
    {
	// A two-item list gives separate horizontal and vertical radii, and one value gives equal
	// radii. For example 10px 20% gives {10, -20}. A corner is rounded only when both radii are
	// non-zero, otherwise null is returned.
	int[] hv = null;

	if (val.type == StyleValue.Type.FUNCTION) {
	    val = callFunction(val, elem);
	}

	switch (val.type) {
	case LIST:
	    if (val.list.length == 2) {
		int h = doGetBorderRadius(val.list[0], elem, fm, inheritedH);
		int v = doGetBorderRadius(val.list[1], elem, fm, inheritedV);
		if (h != 0 && v != 0) {
		    hv = new int[] { h, v };
		}
	    }
	    break;

	default:
	    switch (val.keyword) {
	    case INHERIT:
		// inherit applies only when the parent's corner was rounded in both directions.
		if (inheritedH != 0 && inheritedV != 0) {
		    hv = new int[] { inheritedH, inheritedV };
		}
		break;

	    default:
		int r = doGetBorderRadius(val, elem, fm, inheritedH);
		if (r != 0) {
		    hv = new int[] { r, r };
		}
		break;
	    }
	    break;
	}

	return hv;
    }

    /**
     * Returns a radius in pixels, or a negative number for a percentage.
     */
    protected int doGetBorderRadius(StyleValue val, Element elem,
				    FontMetrics fm, int previousValue)
    {
	// Positive percentages are returned negated to tell them apart from pixel radii; 0% gives 0,
	// which means not rounded. Lengths are truncated, not rounded, to whole pixels.
	int radius = 0;

	if (val.type == StyleValue.Type.FUNCTION) {
	    val = callFunction(val, elem);
	}

	switch (val.type) {
	case PERCENTAGE:
	    radius = (int) Math.rint(val.number);
	    if (radius > 0) {
		radius = -radius;
	    }
	    break;

	default:
	    switch (val.keyword) {
	    case INHERIT:
		radius = previousValue;
		break;

	    default:
		if (val.isLength() && val.number > 0) {
		    float r = ViewFactoryUtil.lengthToPixels(val.type, val.number, fm);
		    radius = (int) r;
		}
		break;
	    }
	    break;
	}

	return radius;
    }

    protected BackgroundPaint getBackgroundPaint
           (StyleSpec spec, Element elem, FontMetrics fm, Style style, Style parentStyle)
    {
	// The caller runs this only when background-image is set. The result is null, a gradient, the
	// parent's non-image paint, or a BackgroundImage with its repeat and position.
	StyleValue val = spec.backgroundImage;
	assert val != null;

	if (val.type == StyleValue.Type.FUNCTION) {
	    val = callFunction(val, elem);
	}

	Image image = null;
	String imageSpec = null;
	
	// The parent's paint counts as an image only when it is a BackgroundImage; its fields are the
	// inherit values for image, repeat and position.
	BackgroundImage parentBackgroundImage = null;
	if (parentStyle.backgroundPaint != null &&
	    parentStyle.backgroundPaint instanceof BackgroundImage) {
	    parentBackgroundImage = 
		(BackgroundImage) parentStyle.backgroundPaint;
	}

	switch (val.type) {
	case URI:
	    URL url = null;
	    try {
		// A malformed URI is ignored, which leaves image null and gives no background paint.
		url = URLUtil.createURL(val.string);
	    } catch (MalformedURLException ex) {}
	    if (url != null) { 
		image = ImageResource.get(url);
                imageSpec = url.toExternalForm();
	    }
	    break;

	default:
	    switch (val.keyword) {
	    case INHERIT:
		// A parent paint that is not an image, such as a gradient, is returned as is; a parent
		// image is rebuilt below so that repeat and position can still be set.
		if (parentStyle.backgroundPaint != null) {
		    if (parentBackgroundImage == null) {
			return parentStyle.backgroundPaint;
		    } else {
			image = parentBackgroundImage.image;
                        imageSpec = parentBackgroundImage.imageSpec;
		    }
		}
		break;
	    }
	    break;

	case FUNCTION:
	    if ("icon".equals(val.string)) {
		image = ViewFactoryUtil.iconToImage(val.list, style);
		
		StringBuilder tmp = new StringBuilder();
		toString(val, elem, tmp);
		imageSpec = tmp.toString();
	    } else if ("linear-gradient".equals(val.string)) {
		// A gradient is returned directly; background-repeat and background-position do not apply
		// to it.
		return BackgroundGradient.fromStyleValue(val);
	    }
	    break;
	}

	// Values such as none, unloadable URIs and other functions give no paint.
	if (image == null) {
	    return null;
	}

	// Repeat defaults to both directions unless background-repeat says otherwise.
	BackgroundImage.Repeat repeat = BackgroundImage.Repeat.XY;
	val = spec.backgroundRepeat;
	if (val != null) {
	    if (val.type == StyleValue.Type.FUNCTION) {
		val = callFunction(val, elem);
	    }

	    switch (val.keyword) {
	    case INHERIT:
		if (parentBackgroundImage != null) {
		    repeat = parentBackgroundImage.repeat;
		}
		break;

	    case REPEAT_X:
		repeat = BackgroundImage.Repeat.X;
		break;

	    case REPEAT_Y:
		repeat = BackgroundImage.Repeat.Y;
		break;

	    case NO_REPEAT:
		repeat = BackgroundImage.Repeat.NO;
		break;
	    }
	}

	int backgroundImageXPos = 0;
	boolean backgroundImageXIsPercent = false;
	int backgroundImageYPos = 0;
	boolean backgroundImageYIsPercent = false;

	val = spec.backgroundPosition;
	if (val != null) {
	    if (val.keyword == StyleValue.Keyword.INHERIT) {
		if (parentBackgroundImage != null) {
		    backgroundImageXPos = parentBackgroundImage.xPos;
		    backgroundImageXIsPercent = parentBackgroundImage.xPercent;
		    backgroundImageYPos = parentBackgroundImage.yPos;
		    backgroundImageYIsPercent = parentBackgroundImage.yPercent;
		}
	    } else if (val.type == StyleValue.Type.LIST &&
		val.list.length == 2) {
		StyleValue giv = val.list[0];
		if (giv.type == StyleValue.Type.FUNCTION) {
		    giv = callFunction(giv, elem);
		}
		switch (giv.type) {
		case PERCENTAGE:
		    backgroundImageXPos = (int) Math.rint(giv.number);
		    if (backgroundImageXPos != 0) { 
			backgroundImageXIsPercent = true;
		    }
		    break;

		default:
		    if (giv.isLength()) {
			backgroundImageXPos = 
			    ViewFactoryUtil.lengthToPixels(giv.type, giv.number, fm);
		    }
		    break;
		}

		giv = val.list[1];
		if (giv.type == StyleValue.Type.FUNCTION) {
		    giv = callFunction(giv, elem);
		}
		switch (giv.type) {
		case PERCENTAGE:
		    backgroundImageYPos = (int) Math.rint(giv.number);
		    if (backgroundImageYPos != 0) {
			backgroundImageYIsPercent = true;
		    }
		    break;

		default:
		    if (giv.isLength()) {
			backgroundImageYPos = 
			    ViewFactoryUtil.lengthToPixels(giv.type, giv.number, fm);
		    }
		    break;
		}
	    }
	}

	return new BackgroundImage(image, imageSpec,
				   backgroundImageXPos, 
				   backgroundImageXIsPercent,
				   backgroundImageYPos, 
				   backgroundImageYIsPercent,
				   repeat);
    }

    /*-------------------------------------------------------------
     * StyleValue
     *-------------------------------------------------------------*/

    /**
     * Evaluates the specified FUNCTION StyleValue.
     *
     * @param val a StyleValue.Type.FUNCTION.
     *
     * @param elem context node for any XPath evaluation.
     *
     * @return the result of concatenate() or invoke(), or NO_VALUE if
     * there is no result. Other functions are returned as is.
     */
    protected StyleValue callFunction(StyleValue val, Node elem)
    {
	// concatenate() and invoke() are evaluated; any other function is returned unchanged. A
	// missing result becomes NO_VALUE rather than null, so callers can test its type and keyword
	// without a null check.
	assert val.type == StyleValue.Type.FUNCTION;

	if ("concatenate".equals(val.string)) {
	    // The concatenated text is parsed again as a style value; for example
	    // concatenate(attr(size), "pt") with size="12" gives 12pt, a point length.
	    String tmp = concatenate(val.list, elem);
	    StyleValue result = 
		styleValueParser.parse(tmp, val.baseURL, styleSheet);
	    return (result == null) ? StyleValue.NO_VALUE : result;
	} else if ("invoke".equals(val.string)) {
	    StyleValue result = invokeExtension(val.list, elem);
	    return (result == null) ? StyleValue.NO_VALUE : result;
	} else {
	    return val;
	}
    }

    // @return null if error.
    protected StyleValue invokeExtension(StyleValue[] args, Node elem)
    {
	// The first argument names the method; the rest become its StyleValue[] argument. Null is
	// returned on any failure, after an error is reported.
	if (args.length == 0) {
	    return null;
	}

	String methodName = args[0].stringValue();
	if (methodName == null) {
	    return null;
	}

	Method method = null;
	Object extension = null;

	Class<?> extensionClass = null;

	int k = methodName.lastIndexOf('.');
	// A dot that is neither first nor last splits a qualified name; for example a.b.C.m loads
	// class a.b.C and looks up its public method m. That method is called with a null target,
	// which Method.invoke accepts for static methods.
	if (k > 0 && k < methodName.length() - 1) {
	    // className.methodName():

	    String className = methodName.substring(0, k);
	    methodName = methodName.substring(k+1);

	    try {
		extensionClass = Class.forName(className);
		method = extensionClass.getMethod(methodName, invokeParamTypes);
	    } catch (Throwable ex) {
		method = null;
	    }
	} else if (extensionClasses != null) {
	    // methodName() looked up in the @extension classes:

	    Object[] tmp = extensionMethods.get(methodName);
	    if (tmp == null) {	
		for (int i = 0; i < extensionClasses.length; ++i) {
		    extensionClass = extensionClasses[i];

		    try {
			method = extensionClass.getMethod(methodName, invokeParamTypes);
		    } catch (Exception ex) {
			method = null;
		    }

		    if (method != null) {
			extension = extensions[i];
			break;
		    }
		}

		// The lookup result is cached even when no class had the method, so a missing method is
		// searched for once but reported on every call.
		extensionMethods.put(methodName,
				     new Object[] { method, extension });
	    } else {
		method = (Method) tmp[0];
		extension = tmp[1];
		if (extension != null) {
		    extensionClass = extension.getClass();
		}
	    }
	}

	// Also reached for an unqualified name when no extensions were loaded.
	if (method == null) {
	    reportError("did not find extension method " + methodName + 
			"(StyleValue[], Node, ViewFactoryBase)", null);
	    return null;
	}

	Object result;
	try {
	    StyleValue[] params = new StyleValue[args.length - 1];
	    System.arraycopy(args, 1, params, 0, params.length);

	    // The argument array is shared between calls; all three slots are overwritten before each
	    // invoke.
	    invokeParams[0] = params;
	    invokeParams[1] = elem;
	    invokeParams[2] = this;

	    result = method.invoke(extension, invokeParams);
	} catch (Exception ex) {
	    reportError("cannot invoke method " + extensionClass.getName() + "." + 
			methodName + "(StyleValue[], Node, ViewFactoryBase)", ex);
	    return null;
	}

	try {
	    // A null result passes the cast and is returned as null, which callFunction turns into
	    // NO_VALUE.
	    return (StyleValue) result;
	} catch (ClassCastException ex) {
	    reportError("method " + extensionClass.getName() + "." + methodName + 
			"(StyleValue[], Node, ViewFactoryBase)" + 
			" does not return a StyleValue", ex);
	    return null;
	}
    }

    /**
     * Required signature of an extension method: (StyleValue[], Node, ViewFactoryBase). getMethod
     * finds only public methods.
     */
    private static final Class<?>[] invokeParamTypes = new Class<?>[] {
	StyleValue[].class, Node.class, ViewFactoryBase.class 
    };
    private Object[] invokeParams = new Object[invokeParamTypes.length];

    /**
     * @param elem for any XPath evaluation.
     */
    protected String concatenate(StyleValue[] args, Node elem)
    {
	// Arguments are joined with no separator; spaces appear only between the items of a LIST
	// argument.
	StringBuilder tmp = new StringBuilder();
	for (int i = 0; i < args.length; ++i) {
	    toString(args[i], elem, tmp);
	}

	return tmp.toString();
    }

    protected void toString(StyleValue val, Node elem, StringBuilder tmp)
    {
	// Writes the text form of a style value, resolving attr(), XPath, concatenate() and invoke()
	// against the node. The text can be parsed again by callFunction.
	switch (val.type) {
	case ATTRIBUTE:
	    // For a non-element node, such as a comment or PI, the attribute is read from its parent
	    // element.
	    String name = (elem instanceof Element) ?
		((Element) elem).getAttribute(val.name) :
		elem.getParentElement().getAttribute(val.name);

	    if (name != null) { 
                tmp.append(name);
	    }
	    break;

	case XPATH:
	    String s = evalXPath(val.xpath, elem);
	    if (s != null) {
                tmp.append(s);
	    }
	    break;

	case LIST:
	    StyleValue[] giv = val.list;
	    for (int i = 0; i < giv.length; ++i) {
		if (i > 0) { 
		    tmp.append(' ');
		}
		toString(giv[i], elem, tmp);
	    }
	    break;

	case COUNTER:
	    // Counters are written back in their functional form, for example counter(n,decimal), so
	    // parsing the text gives a counter again.
	    tmp.append("counter(");
	    tmp.append(val.string);
	    tmp.append(',');
	    toString(val.list[0], elem, tmp);
	    tmp.append(')');
	    break;

	case COUNTERS:
	    tmp.append("counters(");
	    tmp.append(val.string);
	    tmp.append(',');
	    toString(val.list[0], elem, tmp);
	    tmp.append(',');
	    toString(val.list[1], elem, tmp);
	    tmp.append(')');
	    break;

	case FUNCTION:
	    if ("concatenate".equals(val.string)) {
		tmp.append(concatenate(val.list, elem));
		break;
	    } else if ("invoke".equals(val.string)) {
		val = invokeExtension(val.list, elem);
		if (val != null) {
		    toString(val, elem, tmp);
		}
		break;
	    }

	    // Any other function is written as name(arg,arg) with each argument converted recursively.
	    tmp.append(val.string);
	    tmp.append('(');
	    StyleValue[] args = val.list;
	    for (int i = 0; i < args.length; ++i) {
		if (i > 0) {
		    tmp.append(',');
		}
		toString(args[i], elem, tmp);
	    }
	    tmp.append(')');
	    break;

	default:
	    switch (val.type) {
	    case STRING:
		tmp.append(val.string);
		break;

	    case IDENTIFIER:
		tmp.append(val.string);
		break;

	    case LENGTH_CM: 
		// Numbers are appended in Java's double form, so 12 appears as 12.0, for example 12.0pt.
		tmp.append(val.number);
		tmp.append("cm");
		break;

	    case LENGTH_EM: 
		tmp.append(val.number);
		tmp.append("em");
		break;

	    case LENGTH_EX: 
		tmp.append(val.number);
		tmp.append("ex");
		break;

	    case LENGTH_IN:
		tmp.append(val.number);
		tmp.append("in");
		break;
		
	    case LENGTH_MM: 
		tmp.append(val.number);
		tmp.append("mm");
		break;

	    case LENGTH_PC: 
		tmp.append(val.number);
		tmp.append("pc");
		break;

	    case LENGTH_PT: 
		tmp.append(val.number);
		tmp.append("pt");
		break;

	    case LENGTH_PX: 
		tmp.append(val.number);
		tmp.append("px");
		break;

	    case NUMBER: 
		tmp.append(val.number);
		break;

	    case PERCENTAGE: 
		tmp.append(val.number);
		tmp.append("%");
		break;

	    case COLOR:
		Color c = val.color;
                // Colors are written as rgb(r,g,b); any alpha value is not written.
                tmp.append("rgb(");
                tmp.append(c.getRed());
                tmp.append(',');
                tmp.append(c.getGreen());
                tmp.append(',');
                tmp.append(c.getBlue());
                tmp.append(')');
		break;

	    case URI:
		tmp.append(val.string);
		break;

            case DIMENSION: 
                tmp.append(val.number);
                tmp.append(val.string);
                break;
		
            case NAME:
                Name n = val.name;
                Namespace ns = n.namespace;
                        
                // The prefix written depends on the namespace: *| for any namespace, xml| for XML,
                // none for no namespace, otherwise the first non-empty prefix the sheet maps to
                // it, or UNKNOWN| if there is none.
                if (ns == Namespace.ANY_NAMESPACE)
                    tmp.append("*|");
                else if (ns == Namespace.XML)
                    tmp.append("xml|");
                else if (ns != Namespace.NONE) {
                    String[] prefixes = (styleSheet == null) ? null :
                        styleSheet.namespaceToPrefixes(ns);

                    String prefix = null;
                    if (prefixes != null) {
                        for (String pfx : prefixes) {
                            if (pfx.length() > 0) {
                                prefix = pfx;
                                break;
                            }
                        }
                    }
                        
                    if (prefix == null) {
                        tmp.append("UNKNOWN|");
                    } else {
                        tmp.append(prefix);
                        tmp.append('|');
                    }
                }
                
                tmp.append(n.localPart);
		break;
		
	    case ANGLE_DEG:
		tmp.append(val.number);
		tmp.append("deg");
		break;

            case ANGLE_GRAD:
                tmp.append(val.number);
		tmp.append("grad");
                break;
                
            case ANGLE_RAD:
                tmp.append(val.number);
		tmp.append("rad");
                break;
                
	    case TIME_MS:
		tmp.append(val.number);
		tmp.append("ms");
		break;
		
	    case TIME_S:
		tmp.append(val.number);
		tmp.append("s");
		break;
		
	    case FREQUENCY_HZ:
		tmp.append(val.number);
		tmp.append("hz");
		break;

	    case FREQUENCY_KHZ:
		tmp.append(val.number);
		tmp.append("khz");
		break;

            // Ignore everything else.
	    }
	}
    }
    
    protected String evalXPath(StringExpr expr, XNode context)
    {
        ExprContextImpl xctx;
        // During a rebuild one context is created lazily and reused; outside a rebuild each
        // evaluation gets a new context from createExprContext.
        if (useRebuildExprContext) {
            if (rebuildExprContext == null) {
		rebuildExprContext = createExprContext();
            }
            xctx = rebuildExprContext;
        } else {
            xctx = createExprContext();
        }
	
        String value = null;
        try {
            value = expr.eval(context, xctx);
        } catch (EvalException ex) {
            // Evaluation errors are reported and give a null result, which callers treat as no
            // text.
            reportError("cannot evaluate XPath expression: " +
                        ThrowableUtil.reason(ex), null);
        }
        
        return value;
    }
}
