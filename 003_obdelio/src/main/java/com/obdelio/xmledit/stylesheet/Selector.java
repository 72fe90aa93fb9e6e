/*
 * Decides whether an element, or a node attached to it, satisfies a compiled CSS selector: a chain
 * of matchers, each pairing a move through the element tree with a set of tests that must all
 * pass. The constructor sorts each matcher's tests into canonical order with TestCompare and packs
 * the CSS specificity counts into one int. equals later compares tests position by position, so it
 * depends on that sorting. match walks the matchers in array order, moving from the start element
 * to its parent, previous element or an ancestor as each subject says, then runs test on the
 * element it reaches. Attribute tests can fall back to default values from the document's DTD,
 * property tests read the node's properties, and structural tests look at siblings and children.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Defines a CSS style rule (aka a selector).
 */
public final class Selector
{
    /**
     * How match moves before running a matcher's tests: CURRENT stays on the element, PARENT and
     * PREDECESSOR step once to the parent or previous element, and ANCESTOR climbs to the nearest
     * ancestor whose tests pass.
     */
    public static enum Subject {
        CURRENT,
        PARENT,
        PREDECESSOR,
        ANCESTOR
    }

    /**
     * The declared order of these literals is significant: TestCompare sorts tests of different
     * types by ordinal, so reordering or inserting literals changes the canonical test order, and
     * with it the result of equals between selectors built from differently ordered tests.
     */
    public static enum TestType {
        ELEMENT_NAME_IS,
        ELEMENT_NAMESPACE_IS,
        IS_FIRST_CHILD,
        HAS_ATTRIBUTE,
        ATTRIBUTE_EQUALS,
        ATTRIBUTE_CONTAINS,
        ATTRIBUTE_DASH_MATCH,
        LANGUAGE_IS,

        // CSS3 -----

        IS_LAST_CHILD,
        IS_FIRST_OF_TYPE,
        IS_LAST_OF_TYPE,

        HAS_PROPERTY,
        PROPERTY_EQUALS,

        ATTRIBUTE_STARTS_WITH,
        ATTRIBUTE_ENDS_WITH,
        ATTRIBUTE_HAS_SUBSTRING,

        CONTAINS_PI,
        CONTAINS_ELEMENT,

        IS_ROOT,
        IS_EMPTY,

        PROPERTY_STARTS_WITH,
        PROPERTY_ENDS_WITH,
        PROPERTY_HAS_SUBSTRING
    }

    /**
     * Only one of the two shapes is filled: name and value serve the element, attribute, language
     * and property tests, while args is used only by CONTAINS_PI (String targets) and
     * CONTAINS_ELEMENT (Name patterns). negated inverts the test's outcome after it has been
     * evaluated.
     */
    public static final class Test {
        public final TestType type;
        public final Name name;
        public final String value;
        public final Object[] args;
        public final boolean negated;

        /**
         * For name and attribute tests value is null; for LANGUAGE_IS only value is read, and for
         * HAS_PROPERTY only name.
         */
        public Test(TestType type, Name name, String value, boolean negated) {
            this.type  = type;
            this.name  = name;
            this.value = value;
            this.args = null;
            this.negated = negated;
        }

        /**
         * args is kept as given, and TestCompare and test cast its elements to String or Name
         * according to type.
         */
        public Test(TestType type, Object[] args, boolean negated) {
            this.type  = type;
            this.name  = null;
            this.value = null;
            this.args = args;
            this.negated = negated;
        }
    }

    /**
     * All tests of a matcher must pass against the element reached through subject; tests is
     * sorted in place by the Selector constructor.
     */
    public static final class Matcher {
        public final Subject subject;
        public final Test[] tests;
	    
        public Matcher(Subject subject, Test[] tests) {
            this.subject = subject;
            this.tests = tests;
        }
    }

    /**
     * The parameter kept in pseudoElementParameter goes with the chosen literal; the selector
     * stores both but does not use them when matching.
     */
    public static enum PseudoElement {
        BEFORE,
        AFTER,
        COMMENT,
        PI,
        ATTRIBUTE;

        /**
         * Returns the lowercase CSS spelling, for example "processing-instruction" for PI rather
         * than the literal's own name.
         */
        public String toString() {
            switch (this) {
            case BEFORE: return "before";
            case AFTER:  return "after";
            case COMMENT: return "comment";
            case PI: return "processing-instruction";
            case ATTRIBUTE: return "attribute";
            default: return "???";
            }
        }
    }
	
    public static final Name CLASS = Name.get(Namespace.NONE, "class");
    public static final Name ID = Name.get(Namespace.NONE, "id");
    /**
     * Passed as a list of candidate names to AttributeUtil.lookupAttribute when a LANGUAGE_IS test
     * is evaluated.
     */
    public static final Name[] LANG_ATTR_NAMES = {
	Name.XML_LANG, Name.LANG
    };

    /**
     * Gives tests a total order: all non-negated tests first, then by TestType ordinal, then by
     * the fields that the type uses. For example a negated ELEMENT_NAME_IS sorts after a plain
     * IS_EMPTY, and two ATTRIBUTE_EQUALS tests on the same name are ordered by their value
     * strings.
     */
    public static final class TestCompare implements Comparator<Test> {
        public TestCompare() {
        }

        public int compare(Test t1, Test t2) {
            if (t1.negated == t2.negated) {
                if (t1.type == t2.type) {
                    switch (t1.type) {
                    case ELEMENT_NAME_IS:
                    case ELEMENT_NAMESPACE_IS:
                    case HAS_ATTRIBUTE:
                        // Names are compared with Name.compareTo only; value is not consulted for
                        // these types.
                        return t1.name.compareTo(t2.name);
			    
                    case ATTRIBUTE_EQUALS:
                    case ATTRIBUTE_CONTAINS:
                    case ATTRIBUTE_DASH_MATCH:
                    case ATTRIBUTE_STARTS_WITH:
                    case ATTRIBUTE_ENDS_WITH:
                    case ATTRIBUTE_HAS_SUBSTRING: {
                        int d = t1.name.compareTo(t2.name);
                        if (d == 0) {
                            d = t1.value.compareTo(t2.value);
                        }
                        return d;
                    }
			    
                    case LANGUAGE_IS:
                        // Only the language string matters here, because name is not set for
                        // LANGUAGE_IS.
                        return t1.value.compareTo(t2.value);

                    case HAS_PROPERTY:
                        return t1.name.compareTo(t2.name);
			    
                    case PROPERTY_EQUALS: 
                    case PROPERTY_STARTS_WITH:
                    case PROPERTY_ENDS_WITH: 
                    case PROPERTY_HAS_SUBSTRING: {
                        int d = t1.name.compareTo(t2.name);
                        if (d == 0) {
                            d = t1.value.compareTo(t2.value);
                        }
                        return d;
                    }
			    
                    case CONTAINS_PI: {
                        // Shorter args arrays sort first; with equal lengths the first differing
                        // element decides, so ["a","b"] precedes ["a","c"].
                        int d = t1.args.length - t2.args.length;
                        for (int i = 0, n = t1.args.length;
                             d == 0 && i != n; ++i) {
                            d = ((String) t1.args[i]).compareTo((String) t2.args[i]);
                        }
                        return d;
                    }
			    
                    case CONTAINS_ELEMENT: {
                        int d = t1.args.length - t2.args.length;
                        for (int i = 0, n = t1.args.length;
                             d == 0 && i != n; ++i) {
                            d = ((Name) t1.args[i]).compareTo((Name) t2.args[i]);
                        }
                        return d;
                    }

                    case IS_FIRST_CHILD:
                    case IS_LAST_CHILD:
                    case IS_FIRST_OF_TYPE:
                    case IS_LAST_OF_TYPE:
                    case IS_ROOT:
                    case IS_EMPTY:
                        // Tests of these types carry no data, so two of the same type and negation
                        // are always equal.
                        return 0;
                    }

                    // Unreachable.
                    return 0;
		
                } else {
                    // Relies on the order in which the TestType
                    // enumeration literals are defined.
                    return t1.type.compareTo(t2.type);
                }

            } else {
                // Non-negated comes before negated.
                return t1.negated ? 1 : -1;
            }
        }
    }

    /**
     * One shared comparator instance; it has no fields, so sharing it between selectors needs no
     * care.
     */
    public static final TestCompare testCompare = new TestCompare();

    //---------------------------------------------------------------------------
    //
    //---------------------------------------------------------------------------

    public final Matcher[] matchers;
    /**
     * Stored inverted from the constructor flag; when false, getAttribute consults DTD default
     * values for attributes that are missing on the element.
     */
    private final boolean ignoreDefaultAttributeValues;

    private final PseudoElement pseudoElement;
    public final Object pseudoElementParameter;

    /**
     * Packed A, B and C counts computed once by initialize; also the base of hashCode.
     */
    private final int specificity;

    //---------------------------------------------------------------------------
    //
    //---------------------------------------------------------------------------

    /**
     * The specificity of a rule is calculated according to rules
     * defined in the CSS second recommendation, i.e.: the number of
     * #id attribute value tests in a given selector is added to A, the
     * number of other attribute value tests in a selector plus the
     * number of pseudoclasses is added to B, and the number of element
     * names in the selector is added to C.
     */
    public Selector(Matcher[] matchers,
                    boolean useDefaultAttributeValues,
                    PseudoElement pseudoElement, Object pseudoElementParameter ) {
        // The array and the Test arrays inside it are kept, not copied, and initialize reorders
        // each Test array in place, so the caller sees its tests sorted after construction.
        this.matchers = matchers;
        this.ignoreDefaultAttributeValues = !useDefaultAttributeValues;

        this.pseudoElement = pseudoElement;
        this.pseudoElementParameter = pseudoElementParameter;

        // Must run in the constructor because the sort it performs is what makes the positional
        // comparison in equals valid.
        this.specificity = initialize(matchers);
    }

    /**
     * Sorts every matcher's tests and counts them into A (id equality tests), B (other attribute,
     * property, language, containment and structural tests) and C (element names), summed across
     * all matchers. Negated tests count the same as plain ones.
     */
    private static int initialize(Matcher[] matchers) {
        int a = 0;
        int b = 0;
        int c = 0;

        for (int i = 0; i != matchers.length; ++i) {
            // Ensure that matchers are in canonic order.
		
            Test[] t = matchers[i].tests;
            // Two selectors whose tests were written in different orders end up with identical
            // arrays here, which equals relies on.
            Arrays.sort(t, testCompare);

            for (Test test : t) {
                switch (test.type) {
        
                case ELEMENT_NAME_IS:
                    c++;
                    break;
                    
                case HAS_ATTRIBUTE:
                case ATTRIBUTE_CONTAINS:
                case ATTRIBUTE_DASH_MATCH:
                case ATTRIBUTE_STARTS_WITH:
                case ATTRIBUTE_ENDS_WITH:
                case ATTRIBUTE_HAS_SUBSTRING:
		    
                case LANGUAGE_IS:

                case HAS_PROPERTY:
                case PROPERTY_EQUALS:
                case PROPERTY_STARTS_WITH:
                case PROPERTY_ENDS_WITH:
                case PROPERTY_HAS_SUBSTRING:
		    
                case CONTAINS_PI:
                case CONTAINS_ELEMENT:

                case IS_FIRST_CHILD:
                case IS_LAST_CHILD:
                case IS_FIRST_OF_TYPE:
                case IS_LAST_OF_TYPE:
		    
                case IS_ROOT:
                case IS_EMPTY:

                    // All the types listed above fall through to this single increment of B.
                    b++;
                    break;
        
                case ATTRIBUTE_EQUALS:
                    // Identity comparison, so only a test whose name is the very ID instance
                    // counts toward A; any other name object goes to B.
                    if (test.name == ID) {
                        a++;
                    } else {
                        b++;
                    }
                    break;
        
                // A namespace test adds nothing to any count.
                case ELEMENT_NAMESPACE_IS:
                    break;
                }
            }
        }

        // Packs the three counts in base N.
        final int N = 512;
        // With N = 512, a selector with one id test, two other tests and three element names
        // yields 1*262144 + 2*512 + 3 = 263171, so any A outweighs any B below 512. A count of 512
        // or more carries into the next field.
        return a*N*N + b*N + c;
    }
	    
    //---------------------------------------------------------------------------
    //
    //---------------------------------------------------------------------------

    public Matcher[] getMatchers() {
        // Returns the internal array itself, with tests already in sorted order.
        return matchers;
    }

    /**
     * Returns the CSS pseudoelement of this selector, if any.
     *
     * @return null or {@link PseudoElement#BEFORE},
     * {@link PseudoElement#AFTER}, {@link PseudoElement#COMMENT},
     * {@link PseudoElement#PI} or {@link PseudoElement#ATTRIBUTE}.
     */
    public PseudoElement getPseudoElement() {
        return pseudoElement;
    }

    /**
     * Returns the parameter of the CSS pseudoelement
     * returned by {@link #getPseudoElement}.
     */
    public Object getPseudoElementParameter() {
        return pseudoElementParameter;
    }

    public int getSpecificity() {
        return specificity;
    }
    
    /**
     * The element serves both as the place to walk from and as the node whose properties the first
     * CURRENT matcher reads.
     */
    public boolean match(Element current) {
        return match(current, current);
    }

    /**
     * node is used only by the property tests of a CURRENT matcher; once that matcher passes, node
     * is reset to the element so later CURRENT matchers read the element's own properties. Any
     * matcher that fails, or any step that runs past the tree, ends the whole match with false.
     */
    public boolean match(Element current, Node node) {
        for (int i = 0, n = matchers.length; i != n; ++i) {
            Matcher matcher = matchers[i];

            switch (matcher.subject) {
            case CURRENT:
                if (!test(current, node, matcher.tests)) {
                    return false;
                }
                node = current;
                break;

            case PARENT:
                // current is reassigned, so later matchers continue from the parent rather than
                // from the original element.
                current = current.getParentElement();
                if (current == null || !test(current, current, matcher.tests)) {
                    return false;
                }
                break;
                
            case PREDECESSOR:
                // Steps to the previous element, which getPreviousElement supplies; if there is
                // none the match fails.
                current = current.getPreviousElement();
                if (current == null || !test(current, current, matcher.tests)) {
                    return false;
                }
                break;

            case ANCESTOR:
                // Stops at the first ancestor whose tests pass; later matchers continue from that
                // ancestor, and a higher ancestor is not tried if they then fail.
                do {
                    current = current.getParentElement();
                    if (current == null) {
                        return false;
                    }
                } while (!test(current, current, matcher.tests));
                break;
            }
        }
	
        // Reached when every matcher passed, including when matchers is empty.
        return true;
    }

    /**
     * Evaluates the tests in order and returns false at the first one that fails after negation is
     * applied, so later tests are not evaluated; an empty array passes. element supplies names,
     * attributes and tree position, while node supplies properties.
     */
    private boolean test(Element element, Node node, Test[] tests) {
        for (Test test : tests) {
            boolean testOk = true;

            switch (test.type) {
    
            case ELEMENT_NAME_IS: {
                Name name = element.getName();
                // Matches when the Name instance is the same, or when the test's namespace is
                // ANY_NAMESPACE and the local parts agree, so a wildcard test on "p" accepts p in
                // any namespace.
                if (!(name == test.name ||
                      (test.name.namespace == Namespace.ANY_NAMESPACE &&
                       name.localPart.equals(test.name.localPart)))) {
                    testOk = false;                    
                }
                break;
            }
            
            case ELEMENT_NAMESPACE_IS:
                // Compared by identity on the namespace objects, not by namespace URI text.
                if (element.getName().namespace != test.name.namespace) {
                    testOk = false;
                }
                break;
            
            case HAS_ATTRIBUTE: {
                // First looks up the exact name, including DTD defaults when those are enabled;
                // the wildcard scan below runs only when that lookup finds nothing.
                String value = getAttribute(element, test.name);
                if (value == null) {
                    // With ANY_NAMESPACE the exact lookup would fail, so every attribute on the
                    // element is scanned by local part; this scan sees only attributes actually
                    // present, not DTD defaults.
                    if (test.name.namespace == Namespace.ANY_NAMESPACE) {
                        boolean found = false;
                        String match = test.name.localPart;
                        for (Iterator<Attribute> i = element.getAttributes();
                             i.hasNext(); ) {
                            if (i.next().name.localPart.equals(match)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            testOk = false;
                        }
                    } else {
                        testOk = false;                        
                    }
                }
                break;
            }

            // Exact, case-sensitive string equality; the same exact-then-wildcard lookup pattern
            // is repeated by each attribute test that follows.
            case ATTRIBUTE_EQUALS: {
                String value = getAttribute(element, test.name);
                if (value != null) {
                    if (!value.equals(test.value)) {
                        testOk = false;                        
                    }
                } else {
                    if (test.name.namespace == Namespace.ANY_NAMESPACE) {
                        boolean found = false;
                        String match = test.name.localPart;
                        for (Iterator<Attribute> i = element.getAttributes();
                             i.hasNext(); ) {
                            Attribute attr = i.next();
                            if (attr.name.localPart.equals(match) &&
                                attr.value.equals(test.value)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            testOk = false;
                        }
                    } else {
                        testOk = false;                        
                    }
                }
                break;
            }
            
            case ATTRIBUTE_CONTAINS: {
                String value = getAttribute(element, test.name);
                if (value != null) {
                    // Matches whole whitespace-separated words, so "b" matches "a b" but not "ab".
                    if (!containsWord(value, test.value)) {
                        testOk = false;
                    }
                } else {
                    if (test.name.namespace == Namespace.ANY_NAMESPACE) {
                        boolean found = false;
                        String match = test.name.localPart;
                        for (Iterator<Attribute> i = element.getAttributes();
                             i.hasNext(); ) {
                            Attribute attr = i.next();
                            if (attr.name.localPart.equals(match) &&
                                containsWord(attr.value, test.value)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            testOk = false;
                        }
                    } else {
                        testOk = false;                        
                    }
                }
                break;
            }

            case ATTRIBUTE_DASH_MATCH: {
                String value = getAttribute(element, test.name);
                if (value != null) {
                    // Matches the value itself or a dash-prefixed form, for example "en" against
                    // "en" or "en-US".
                    if (!containsField(value, test.value)) {
                        testOk = false;                        
                    }
                } else {
                    if (test.name.namespace == Namespace.ANY_NAMESPACE) {
                        boolean found = false;
                        String match = test.name.localPart;
                        for (Iterator<Attribute> i = element.getAttributes();
                             i.hasNext(); ) {
                            Attribute attr = i.next();
                            if (attr.name.localPart.equals(match) &&
                                containsField(attr.value, test.value)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            testOk = false;
                        }
                    } else {
                        testOk = false;                        
                    }
                }
                break;
            }

            case ATTRIBUTE_STARTS_WITH: {
                String value = getAttribute(element, test.name);
                if (value != null) {
                    // An empty test value matches any present attribute, since every string starts
                    // with "".
                    if (!value.startsWith(test.value)) {
                        testOk = false;                        
                    }
                } else {
                    if (test.name.namespace == Namespace.ANY_NAMESPACE) {
                        boolean found = false;
                        String match = test.name.localPart;
                        for (Iterator<Attribute> i = element.getAttributes();
                             i.hasNext(); ) {
                            Attribute attr = i.next();
                            if (attr.name.localPart.equals(match) &&
                                attr.value.startsWith(test.value)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            testOk = false;
                        }
                    } else {
                        testOk = false;                        
                    }
                }
                break;
            }
            
            case ATTRIBUTE_ENDS_WITH: {
                String value = getAttribute(element, test.name);
                if (value != null) {
                    if (!value.endsWith(test.value)) {
                        testOk = false;                        
                    }
                } else {
                    if (test.name.namespace == Namespace.ANY_NAMESPACE) {
                        boolean found = false;
                        String match = test.name.localPart;
                        for (Iterator<Attribute> i = element.getAttributes();
                             i.hasNext(); ) {
                            Attribute attr = i.next();
                            if (attr.name.localPart.equals(match) &&
                                attr.value.endsWith(test.value)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            testOk = false;
                        }
                    } else {
                        testOk = false;                        
                    }
                }
                break;
            }

            case ATTRIBUTE_HAS_SUBSTRING: {
                String value = getAttribute(element, test.name);
                if (value != null) {
                    // Plain substring search with indexOf; a non-negative index means found.
                    if (!(value.indexOf(test.value) >= 0)) {
                        testOk = false;                        
                    }
                } else {
                    if (test.name.namespace == Namespace.ANY_NAMESPACE) {
                        boolean found = false;
                        String match = test.name.localPart;
                        for (Iterator<Attribute> i = element.getAttributes();
                             i.hasNext(); ) {
                            Attribute attr = i.next();
                            if (attr.name.localPart.equals(match) &&
                                (attr.value.indexOf(test.value) >= 0)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            testOk = false;
                        }
                    } else {
                        testOk = false;                        
                    }
                }
                break;
            }

            case LANGUAGE_IS: {
                // The value comes from AttributeUtil.lookupAttribute with LANG_ATTR_NAMES and a
                // null fallback; a null result fails the test.
                String attr =
                    AttributeUtil.lookupAttribute(element, LANG_ATTR_NAMES, null);
                if (!(attr != null &&
                      attr.trim().regionMatches(true, 0, test.value, 0, test.value.length()))) {
                    testOk = false;
                }
                break;
            }

            case HAS_PROPERTY:
                // Properties are read from node, which may differ from element only for the first
                // CURRENT matcher.
                if (!node.hasProperty(test.name)) {
                    testOk = false;
                }
                break;
            
            case PROPERTY_EQUALS: {
                Object value = node.getProperty(test.name);
                // The property's toString form is compared, so any property object can match a
                // string value; a missing property fails.
                if (!(value != null && test.value.equals(value.toString()))) {
                    testOk = false;                    
                }
                break;
            }

            case PROPERTY_STARTS_WITH: {
                Object value = node.getProperty(test.name);
                if (!(value != null && value.toString().startsWith(test.value))) {
                    testOk = false;                    
                }
                break;
            }
            
            case PROPERTY_ENDS_WITH: {
                Object value = node.getProperty(test.name);
                if (!(value != null && value.toString().endsWith(test.value))) {
                    testOk = false;                    
                }
                break;
            }
            
            case PROPERTY_HAS_SUBSTRING: {
                Object value = node.getProperty(test.name);
                if (!(value != null && value.toString().indexOf(test.value) >= 0)) {
                    testOk = false;                    
                }
                break;
            }
            
            // Passes when any direct child processing instruction has a target equal to one of the
            // args strings; deeper descendants are not examined.
            case CONTAINS_PI: {
                boolean found = false;
                
                Node n = element.getFirstChild();
                for ( ; n != null; n = n.getNextSibling()) {
                    if (n.getType() == Node.Type.PROCESSING_INSTRUCTION) {
                        String targetName =
                            ((ProcessingInstruction) n).getTarget();

                        // The inner break leaves only this loop, so the found check below is
                        // needed to stop scanning further siblings.
                        for (Object target : test.args) {
                            if (targetName.equals(target)) {
                                found = true;
                                break;
                            }
                        }

                        if (found) {
                            break;
                        }
                    }
                }

                if (!found) {
                    testOk = false;
                }
                break;
            }
		
            // Like CONTAINS_PI but over direct child elements, with each args Name able to be a
            // namespace wildcard through nameMatches.
            case CONTAINS_ELEMENT: {
                boolean found = false;
                
                Node n = element.getFirstChild();
                for ( ; n != null; n = n.getNextSibling()) {
                    if (n.getType() == Node.Type.ELEMENT) {
                        Name name = ((Element) n).getName();

                        for (Object p : test.args) {
                            if (nameMatches(name, (Name) p)) {
                                found = true;
                                break;
                            }
                        }

                        if (found) {
                            break;
                        }
                    }
                }
			
                if (!found) {
                    testOk = false;
                }
                break;
            }

            case IS_FIRST_CHILD:
                // Only elements count, so text or comments before this element do not stop it
                // being first.
                if (element.getPreviousElement() != null) {
                    testOk = false;
                }
                break;
		
            case IS_LAST_CHILD:
                if (element.getNextElement() != null) {
                    testOk = false;
                }
                break;

            case IS_FIRST_OF_TYPE: {
                Name name = element.getName();
		    
                // Walks back over every preceding sibling, skipping non-elements, and fails on any
                // element whose Name is the same instance; no namespace wildcard applies here.
                Node n = element.getPreviousSibling();
                while (n != null) {
                    if (n instanceof Element) {
                        if (((Element) n).getName() == name) {
                            testOk = false;
                            break;
                        }
                    }
                    n = n.getPreviousSibling();
                }
                break;
            }

            case IS_LAST_OF_TYPE: {
                Name name = element.getName();

                // The mirror of IS_FIRST_OF_TYPE, walking forward through the following siblings.
                Node n = element.getNextSibling();
                while (n != null) {
                    if (n instanceof Element) {
                        if (((Element) n).getName() == name) {
                            testOk = false;
                            break;
                        }
                    }
                    n = n.getNextSibling();
                }
                break;
            }

            case IS_ROOT:
                // True for an element with no parent element, which is decided by getParentElement
                // alone.
                if (element.getParentElement() != null) {
                    testOk = false;
                }
                break;

            // A child element or any text of non-zero length makes the element non-empty;
            // comments, processing instructions and zero-length text nodes are ignored, while
            // whitespace-only text does count as content.
            case IS_EMPTY: {
                boolean empty = true;
                Node n = element.getFirstChild();
                while (n != null) {
                    Node.Type type = n.getType();

                    if (type == Node.Type.ELEMENT) {
                        empty = false;
                        break;
                    } else if (type == Node.Type.TEXT) {
                        if (((Text) n).getTextLength() > 0) {
                            empty = false; 
                            break;
                        }
                    }

                    n = n.getNextSibling();
                }

                if (!empty) {
                    testOk = false;
                }
                break;
            }
            }

            // Negation applies to the finished result, so a negated IS_ROOT passes for every
            // element that has a parent element.
            if (test.negated) {
                testOk = testOk ? false : true;
            }

            if (!testOk) {
                return false;
            }
        }
	
        return true;
    }

    /**
     * True when n1 and n2 are the same instance, or when n2 has ANY_NAMESPACE and the local parts
     * are equal; the wildcard is read only from the second argument.
     */
    private static boolean nameMatches(Name n1, Name n2) {
        if (n1 == n2) {
            return true;
        } else {
            if (n2.namespace == Namespace.ANY_NAMESPACE &&
                n1.localPart.equals(n2.localPart)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns the element's own attribute value when present; otherwise, if defaults are enabled,
     * follows document, DOCUMENT_TYPE_PROPERTY, element type and attribute default, returning null
     * as soon as any link is absent, and formats the default value for this element.
     */
    private String getAttribute(Element element, Name name) {
        String value = element.getAttribute(name);

        if (!ignoreDefaultAttributeValues && value == null) {
            Document document = element.getDocument();
            if (document == null) {
                return null;
            }

            DocumentType dt =
                (DocumentType)
                document.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
            if (dt == null) {
                return null;
            }

            ElementType et = dt.getElementType(element);
            if (et == null) {
                return null;
            }

            Data dv = et.getAttributeDefaultValue(name);
            if (dv == null) {
                return null;
            }

            value = dv.formatData(element);
        }
	
        return value;
    }

    /**
     * Finds item as a whole word bounded by the string's ends or XML whitespace. For value "a ab
     * b" and item "b", the first hit at index 3 follows 'a' and is rejected, then the hit at 5
     * follows a space and ends the string, so the result is true.
     */
    private static boolean containsWord(String value, String item) {
        // Try each occurrence, as an earlier one may be part of a longer word.
        int start = value.indexOf(item);
        while (start >= 0) {
            int end = start + item.length();
            if ((start == 0 ||
                 XMLText.isXMLSpace(value.charAt(start-1))) &&
                (end == value.length() ||
                 XMLText.isXMLSpace(value.charAt(end)))) {
                return true;
            }

            // An empty item makes indexOf return each index up to the length in turn; this check
            // ends the loop there instead of searching again.
            if (start == value.length()) {
                break;
            }
            start = value.indexOf(item, start + 1);
        }
	
        return false;
    }

    /**
     * Requires item at the very start of value, followed by the end or a '-'. For "en-US" and
     * "en", start is 0, end is 2 and charAt(2) is '-', giving true; "fr-en" gives a start of 3 and
     * returns false.
     */
    private static final boolean containsField(String value, String item) {
        int start = value.indexOf(item);
        if (start < 0) {
            return false;
        }

        // A match anywhere other than index 0 is rejected, so only a prefix counts.
        if (start != 0) {
            return false;
        }

        int end = start + item.length();
        if (end == value.length() ||
            value.charAt(end) == '-') {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the matchers position by position: subject, then each test's type, negation, name
     * identity, null-aware value equality and args content. Because the constructor sorted every
     * Test array, selectors written with the same tests in a different order still compare equal.
     */
    public boolean equals(Object o) {
        if (o != null && (o instanceof Selector)) {
            Selector sel = (Selector) o;
            int n = matchers.length;

            if (!(sel.matchers.length == n &&
                  sel.pseudoElement == pseudoElement)) {                
                return false;
            }

            // The block runs only when both parameters are null or the first equals the second;
            // any other combination falls through to return false.
            if (!((pseudoElementParameter == null &&
                   sel.pseudoElementParameter != null)
                  || (pseudoElementParameter != null &&
                      !pseudoElementParameter.equals(sel.pseudoElementParameter)))) {
                for (int i = 0; i < n; ++i) {
                    Matcher m1 = matchers[i];
                    Matcher m2 = sel.matchers[i];

                    if (!(m2.subject == m1.subject)) {
                        return false;
                    }

                    int tn = m1.tests.length;
                    if (!(m2.tests.length == tn)) {
                        return false;
                    }

                    for (int j = 0; j < tn; ++j) {
                        Test t1 = m1.tests[j];
                        Test t2 = m2.tests[j];

                        if (!(t2.type == t1.type &&
                              t2.negated == t1.negated &&
                              t2.name == t1.name &&
                              !((t1.value == null && t2.value != null)
                                || (t2.value == null && t1.value != null)
                                || !(t1.value == null || t1.value.equals(t2.value))) &&
                              Arrays.equals(t1.args, t2.args))) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
    
        return false;
    }

    /**
     * Adds the pseudo-element ordinal in the place above the three specificity fields, so AFTER
     * (ordinal 1) adds 512*512*512 = 134217728. Equal selectors have equal tests and
     * pseudo-elements, hence equal specificity and equal hashes.
     */
    public int hashCode() {
        int h = specificity;

        if (pseudoElement != null) {
            h += pseudoElement.ordinal()*512*512*512;
        }

        return h;
    }
}
