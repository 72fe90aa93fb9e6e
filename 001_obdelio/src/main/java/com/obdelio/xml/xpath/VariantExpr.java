/*
 * Evaluates compiled XPath 1.0 expressions: each subclass computes a Variant from a Focus holding
 * the context node, position, size and ExprContext. The public eval wraps a single node in a Focus
 * whose position and size are 1, and evalNodes insists on a node-set result and returns its nodes
 * in document order without duplicates. Operation implements the boolean, arithmetic and
 * comparison operators, with compare applying the XPath rules for node-sets. FunctionCall runs the
 * built-in library, found by function() in the FUNCTIONS table, while ExtensionCall converts
 * values to Java, invokes the first reflected method that accepts them and converts the result
 * back.
 */
package com.obdelio.xml.xpath;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * A compiled XPath 1.0 expression, whose value may be of any type. Created by
 * {@link ExprParser}.
 */
public abstract class VariantExpr {
    /**
     * Evaluates this expression, <code>node</code> being the context node, the context position
     * and size being 1.
     */
    public Variant eval(XNode node, ExprContext context) throws EvalException {
        // Focus.of supplies a fresh ExprContextImpl when context is null, so subclasses can always
        // use focus.context.
        return eval(Focus.of(node, context));
    }

    /*package*/ abstract Variant eval(Focus focus) throws EvalException;

    /**
     * Returns false if this expression never gives a node-set.
     */
    /*package*/ boolean canBeNodeSet() {
        // Overridden to return true by variable references, by id() and document() calls and by
        // extension calls.
        return false;
    }

    /*package*/ final XNode[] evalNodes(Focus focus) throws EvalException {
        // No conversion is attempted: a result such as the number from count(x) is an error here,
        // not an empty node-set.
        Variant value = eval(focus);
        if (!(value instanceof NodeSetVariant)) {
            throw new EvalException("'" + value + "' is not a node-set");
        }
        // nodes() reads a lazy iterator at most once and keeps the array for any later use of the
        // same value.
        return ((NodeSetVariant) value).nodes();
    }

    // -----------------------------------------------------------------------

    /**
     * The context node, position and size, and the context of the variables.
     */
    /*package*/ static final class Focus {
        public final XNode node;
        /**
         * position is 1-based and ranges up to size; last() and position() return size and
         * position as they stand.
         */
        public final int position;
        public final int size;
        public final ExprContext context;

        public Focus(XNode node, int position, int size, ExprContext context) {
            this.node = node;
            this.position = position;
            this.size = size;
            this.context = context;
        }

        /**
         * Starts an evaluation from one node, e.g. a pattern's id(...) start, with position and
         * size both 1.
         */
        public static Focus of(XNode node, ExprContext context) {
            return new Focus(node, 1, 1,
                             (context == null) ? new ExprContextImpl() : context);
        }
    }

    /*package*/ static final class Constant extends VariantExpr {
        private final Variant value;

        public Constant(Variant value) {
            this.value = value;
        }

        /**
         * The same Variant instance is returned on every evaluation.
         */
        Variant eval(Focus focus) {
            return value;
        }
    }

    /*package*/ static final class VariableRef extends VariantExpr {
        private final Name name;

        public VariableRef(Name name) {
            this.name = name;
        }

        Variant eval(Focus focus) throws EvalException {
            // The context node is passed along with the name; a null result means the variable is
            // not defined and is reported as an error.
            Variant value = focus.context.getGlobalVariable(name, focus.node);
            if (value == null) {
                throw new EvalException("undefined variable $" + name);
            }
            return value;
        }

        boolean canBeNodeSet() {
            // A variable may hold a value of any type, a node-set included.
            return true;
        }
    }

    // -----------------------------------------------------------------------
    // Operators
    // -----------------------------------------------------------------------

    /*package*/ static final int OR = 0, AND = 1,
        EQ = 2, NE = 3, LT = 4, LE = 5, GT = 6, GE = 7,
        PLUS = 8, MINUS = 9, MUL = 10, DIV = 11, MOD = 12, NEGATE = 13;

    /*package*/ static final class Operation extends VariantExpr {
        /**
         * One of OR to NEGATE; MOD and below select the branch in eval, anything else is a
         * comparison.
         */
        private final int operator;
        private final VariantExpr left;
        private final VariantExpr right; // null for NEGATE

        public Operation(int operator, VariantExpr left, VariantExpr right) {
            this.operator = operator;
            this.left = left;
            this.right = right;
        }

        Variant eval(Focus focus) throws EvalException {
            switch (operator) {
            case OR:
                // Java's short-circuit evaluates the right operand only when the left one does not
                // decide the result: false() or X evaluates X, true() or X does not.
                return new BooleanVariant(left.eval(focus).convertToBoolean() ||
                                          right.eval(focus).convertToBoolean());
            case AND:
                return new BooleanVariant(left.eval(focus).convertToBoolean() &&
                                          right.eval(focus).convertToBoolean());
            case NEGATE:
                // Only left is used; for NEGATE right is null and must not be evaluated.
                return new NumberVariant(-left.eval(focus).convertToNumber());
            case PLUS: case MINUS: case MUL: case DIV: case MOD:
                {
                    // Both operands become numbers first; DIV follows IEEE rules, so 1 div 0 is
                    // Infinity and 0 div 0 is NaN, and MOD uses Java's %, whose sign follows the
                    // dividend, so -5 mod 2 is -1.
                    double x = left.eval(focus).convertToNumber();
                    double y = right.eval(focus).convertToNumber();
                    switch (operator) {
                    case PLUS: return new NumberVariant(x + y);
                    case MINUS: return new NumberVariant(x - y);
                    case MUL: return new NumberVariant(x * y);
                    case DIV: return new NumberVariant(x / y);
                    default: return new NumberVariant(x % y);
                    }
                }
            default:
                // EQ to GE all reach this branch and are resolved by compare.
                return new BooleanVariant(compare(operator, left.eval(focus),
                                                  right.eval(focus)));
            }
        }
    }

    /**
     * Compares two values as specified by XPath 1.0: a node-set compared to another value gives
     * true if the comparison is true for the string-value of one of its nodes (for the boolean
     * value of the node-set when the other value is a boolean).
     */
    /*package*/ static boolean compare(int operator, Variant x, Variant y)
        throws EvalException {
        // When only the right operand is a node-set, the operands are swapped and the relational
        // operator mirrored so the node-set is always x: 3 < $n becomes $n > 3. EQ and NE are
        // symmetric and are left as they are.
        if (!(x instanceof NodeSetVariant) && y instanceof NodeSetVariant) {
            switch (operator) {
            case LT: operator = GT; break;
            case LE: operator = GE; break;
            case GT: operator = LT; break;
            case GE: operator = LE; break;
            }
            Variant swap = x;
            x = y;
            y = swap;
        }

        if (!(x instanceof NodeSetVariant)) {
            // Neither operand is a node-set, so plain value rules apply.
            return compareValues(operator, x, y);
        }

        XNode[] nodes = ((NodeSetVariant) x).nodes();
        if (y instanceof BooleanVariant) {
            // Against a boolean the node-set counts as its boolean value, non-empty being true, so
            // $empty = false() is true.
            return compareValues(operator, new BooleanVariant(nodes.length > 0), y);
        }

        Variant[] others;
        // Against another node-set, the string-values of y are computed once and each node of x is
        // tried against each of them; against a number or string, each node's string-value is
        // compared to y alone.
        if (y instanceof NodeSetVariant) {
            XNode[] nodes2 = ((NodeSetVariant) y).nodes();
            others = new Variant[nodes2.length];
            for (int i = 0; i < nodes2.length; ++i) {
                others[i] = new StringVariant(Variant.stringValue(nodes2[i]));
            }
        } else {
            others = new Variant[] { y };
        }

        // Returns on the first pair that satisfies the operator, so an empty node-set on either
        // side makes every comparison false, != included.
        for (XNode node : nodes) {
            Variant value = new StringVariant(Variant.stringValue(node));
            for (Variant other : others) {
                if (compareValues(operator, value, other)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean compareValues(int operator, Variant x, Variant y)
        throws EvalException {
        // Equality picks one conversion by priority: boolean if either side is a boolean, else
        // number if either is a number, else string. So '1.0' = 1 compares 1 with 1 and is true,
        // while '1.0' = '1' compares strings and is false.
        if (operator == EQ || operator == NE) {
            boolean equal;
            if (x instanceof BooleanVariant || y instanceof BooleanVariant) {
                equal = (x.convertToBoolean() == y.convertToBoolean());
            } else if (x instanceof NumberVariant || y instanceof NumberVariant) {
                // NaN equals nothing, so a non-numeric string = 5 is false and != 5 is true.
                equal = (x.convertToNumber() == y.convertToNumber());
            } else {
                equal = x.convertToString().equals(y.convertToString());
            }
            return (operator == EQ) ? equal : !equal;
        }

        // Relational operators always compare numbers, strings included; a NaN on either side
        // makes all four false.
        double a = x.convertToNumber();
        double b = y.convertToNumber();
        switch (operator) {
        case LT: return a < b;
        case LE: return a <= b;
        case GT: return a > b;
        default: return a >= b;
        }
    }

    // -----------------------------------------------------------------------
    // The XPath 1.0 function library
    // -----------------------------------------------------------------------

    /**
     * The names of the functions; then, for each function, its minimum and maximum number of
     * arguments (-1: no maximum).
     */
    private static final Object[] FUNCTIONS = {
        "last", 0, 0,
        "position", 0, 0,
        "count", 1, 1,
        "id", 1, 1,
        "local-name", 0, 1,
        "namespace-uri", 0, 1,
        "name", 0, 1,
        "string", 0, 1,
        "concat", 2, -1,
        "starts-with", 2, 2,
        "contains", 2, 2,
        "substring-before", 2, 2,
        "substring-after", 2, 2,
        "substring", 2, 3,
        "string-length", 0, 1,
        "normalize-space", 0, 1,
        "translate", 3, 3,
        "boolean", 1, 1,
        "not", 1, 1,
        "true", 0, 0,
        "false", 0, 0,
        "lang", 1, 1,
        "number", 0, 1,
        "sum", 1, 1,
        "floor", 1, 1,
        "ceiling", 1, 1,
        "round", 1, 1,
        // Extension: join(values, separator) joins the string-values of a node-set.
        "join", 2, 2,
        // XSLT: document(uri, base?) is the document at uri, resolved against the base URL of
        // the first node of base (default: the context node); empty if it cannot be loaded.
        "document", 1, 2
    };

    /**
     * Each index equals the position of its name in FUNCTIONS divided by 3, since function()
     * builds the call with i / 3; adding an entry means keeping both lists in the same order.
     */
    private static final int LAST = 0, POSITION = 1, COUNT = 2, ID = 3, LOCAL_NAME = 4,
        NAMESPACE_URI = 5, NAME = 6, STRING = 7, CONCAT = 8, STARTS_WITH = 9, CONTAINS = 10,
        SUBSTRING_BEFORE = 11, SUBSTRING_AFTER = 12, SUBSTRING = 13, STRING_LENGTH = 14,
        NORMALIZE_SPACE = 15, TRANSLATE = 16, BOOLEAN = 17, NOT = 18, TRUE = 19, FALSE = 20,
        LANG = 21, NUMBER = 22, SUM = 23, FLOOR = 24, CEILING = 25, ROUND = 26, JOIN = 27,
        DOCUMENT = 28;

    /**
     * Returns the call of built-in function <code>name</code>, or null if there is no such
     * function.
     *
     * @exception ParseException if the number of arguments is wrong
     */
    /*package*/ static VariantExpr function(String name, VariantExpr[] args)
        throws ParseException {
        // Scans the triples name, minimum, maximum: substring with 4 arguments fails as 4 > 3,
        // while concat with 5 passes because its maximum is -1.
        for (int i = 0; i < FUNCTIONS.length; i += 3) {
            if (FUNCTIONS[i].equals(name)) {
                int min = (Integer) FUNCTIONS[i+1];
                int max = (Integer) FUNCTIONS[i+2];
                if (args.length < min || (max >= 0 && args.length > max)) {
                    throw new ParseException("wrong number of arguments for function " +
                                             name + "()");
                }
                return new FunctionCall(i / 3, args);
            }
        }
        // A name that is not built in gives null rather than an exception.
        return null;
    }

    /*package*/ static final class FunctionCall extends VariantExpr {
        /**
         * Index of the function in the FUNCTIONS triples, one of LAST to DOCUMENT.
         */
        private final int function;
        private final VariantExpr[] args;

        public FunctionCall(int function, VariantExpr[] args) {
            this.function = function;
            this.args = args;
        }

        boolean canBeNodeSet() {
            // Only id() and document() produce node-sets; every other built-in gives a string,
            // number or boolean.
            return function == ID || function == DOCUMENT;
        }

        /*package*/ boolean isId() {
            return function == ID;
        }

        /**
         * A missing argument defaults to the context node's string-value, which gives string(),
         * string-length(), normalize-space() and number() their no-argument forms.
         */
        private String string(int i, Focus focus) throws EvalException {
            if (i >= args.length) {
                return Variant.stringValue(focus.node);
            }
            return args[i].eval(focus).convertToString();
        }

        /**
         * Has no default: every call site reads an index that the argument count check or a length
         * test guarantees.
         */
        private double number(int i, Focus focus) throws EvalException {
            return args[i].eval(focus).convertToNumber();
        }

        Variant eval(Focus focus) throws EvalException {
            switch (function) {
            case LAST:
                return new NumberVariant(focus.size);
            case POSITION:
                return new NumberVariant(focus.position);
            case COUNT:
                // count() needs a node-set; any other argument makes evalNodes throw.
                return new NumberVariant(args[0].evalNodes(focus).length);
            case ID:
                return id(focus);
            case DOCUMENT:
                return document(focus);
            case LOCAL_NAME:
            case NAMESPACE_URI:
            case NAME:
                return new StringVariant(name(focus));
            case STRING:
                return new StringVariant(string(0, focus));
            case CONCAT:
                {
                    StringBuilder buffer = new StringBuilder();
                    for (int i = 0; i < args.length; ++i) {
                        buffer.append(string(i, focus));
                    }
                    return new StringVariant(buffer.toString());
                }
            case STARTS_WITH:
                // As in Java, an empty second string is contained in and starts any string, so
                // both give true.
                return new BooleanVariant(string(0, focus).startsWith(string(1, focus)));
            case CONTAINS:
                return new BooleanVariant(string(0, focus).contains(string(1, focus)));
            case SUBSTRING_BEFORE:
            case SUBSTRING_AFTER:
                {
                    String s = string(0, focus);
                    String t = string(1, focus);
                    // An empty t is found at index 0, so substring-before gives '' and
                    // substring-after the whole of s.
                    int index = s.indexOf(t);
                    if (index < 0) {
                        return new StringVariant("");
                    }
                    return new StringVariant((function == SUBSTRING_BEFORE) ?
                                             s.substring(0, index) :
                                             s.substring(index + t.length()));
                }
            case SUBSTRING:
                {
                    String s = string(0, focus);
                    // substring('12345', 1.5, 2.6): start = round(1.5) = 2, end = 2 + round(2.6) =
                    // 5, first = 2, last = min(5, 6) = 5, giving characters 2 to 4, '234'. Without
                    // a length, end is infinite and the string runs to its end.
                    double start = round(number(1, focus));
                    double end = (args.length > 2) ?
                        start + round(number(2, focus)) : Double.POSITIVE_INFINITY;
                    // Clamping keeps the int casts inside the string: start -1 with length 3 gives
                    // end 2, first 1, last 2, so only the first character. Math.max and Math.min
                    // pass NaN through, and the test below then returns ''.
                    double first = Math.max(start, 1);
                    double last = Math.min(end, s.length() + 1);
                    if (!(first < last)) {
                        return new StringVariant("");
                    }
                    return new StringVariant(s.substring((int) first - 1, (int) last - 1));
                }
            case STRING_LENGTH:
                return new NumberVariant(string(0, focus).length());
            case NORMALIZE_SPACE:
                {
                    // Splits on space, tab, newline and carriage return, then joins the tokens
                    // with single spaces, so leading and trailing whitespace disappears.
                    StringTokenizer tokens =
                        new StringTokenizer(string(0, focus), " \t\n\r");
                    StringBuilder buffer = new StringBuilder();
                    while (tokens.hasMoreTokens()) {
                        if (buffer.length() > 0) {
                            buffer.append(' ');
                        }
                        buffer.append(tokens.nextToken());
                    }
                    return new StringVariant(buffer.toString());
                }
            case TRANSLATE:
                {
                    String s = string(0, focus);
                    String from = string(1, focus);
                    String to = string(2, focus);
                    StringBuilder buffer = new StringBuilder();
                    // Only the first occurrence of a character in from counts, as indexOf finds
                    // the first; characters of from past the end of to are removed, so
                    // translate('abc', 'abc', 'AB') gives 'AB'.
                    for (int i = 0; i < s.length(); ++i) {
                        char c = s.charAt(i);
                        int index = from.indexOf(c);
                        if (index < 0) {
                            buffer.append(c);
                        } else if (index < to.length()) {
                            buffer.append(to.charAt(index));
                        }
                    }
                    return new StringVariant(buffer.toString());
                }
            case BOOLEAN:
                return new BooleanVariant(args[0].eval(focus).convertToBoolean());
            case NOT:
                return new BooleanVariant(!args[0].eval(focus).convertToBoolean());
            case TRUE:
                return new BooleanVariant(true);
            case FALSE:
                return new BooleanVariant(false);
            case LANG:
                return new BooleanVariant(lang(string(0, focus), focus.node));
            case NUMBER:
                // With no argument the context node's string-value is converted, as
                // number(string(.)) would.
                return new NumberVariant((args.length == 0) ?
                                         Variant.toNumber(string(0, focus)) :
                                         number(0, focus));
            case SUM:
                {
                    double sum = 0;
                    for (XNode node : args[0].evalNodes(focus)) {
                        // Each node's string-value is converted, so one non-numeric node makes the
                        // whole sum NaN; an empty node-set gives 0.
                        sum += Variant.toNumber(Variant.stringValue(node));
                    }
                    return new NumberVariant(sum);
                }
            case FLOOR:
                return new NumberVariant(Math.floor(number(0, focus)));
            case CEILING:
                return new NumberVariant(Math.ceil(number(0, focus)));
            case ROUND:
                return new NumberVariant(round(number(0, focus)));
            default: // JOIN
                {
                    // Both arguments are evaluated first; a first argument that is not a node-set
                    // is returned as its string, with no separator added.
                    Variant values = args[0].eval(focus);
                    String separator = string(1, focus);
                    if (!(values instanceof NodeSetVariant)) {
                        return new StringVariant(values.convertToString());
                    }
                    StringBuilder buffer = new StringBuilder();
                    for (XNode node : ((NodeSetVariant) values).nodes()) {
                        if (buffer.length() > 0) {
                            buffer.append(separator);
                        }
                        buffer.append(Variant.stringValue(node));
                    }
                    return new StringVariant(buffer.toString());
                }
            }
        }

        /**
         * With an argument, the first node of the node-set in document order is named; an empty
         * node-set, or a node without a name, gives ''.
         */
        private String name(Focus focus) throws EvalException {
            XNode node = focus.node;
            if (args.length > 0) {
                XNode[] nodes = args[0].evalNodes(focus);
                node = (nodes.length == 0) ? null : nodes[0];
            }
            Name name = (node == null) ? null : node.name();
            if (name == null) {
                return "";
            }
            switch (function) {
            case LOCAL_NAME:
                return name.localPart;
            case NAMESPACE_URI:
                return name.namespace.uri;
            default:
                // Without a prefix map on the node, name() falls back to the Name's own toString.
                NamespacePrefixMap prefixMap = node.namespacePrefixMap();
                return (prefixMap == null) ? name.toString() :
                    name.format(node.type() != XNode.Type.ELEMENT, prefixMap);
            }
        }

        /**
         * Tokens come from the string-value of each node of a node-set argument, or from the
         * argument turned into a string, so id('a b') looks up 'a' and 'b'.
         */
        private Variant id(Focus focus) throws EvalException {
            ArrayList<String> ids = new ArrayList<String>();
            Variant value = args[0].eval(focus);
            if (value instanceof NodeSetVariant) {
                for (XNode node : ((NodeSetVariant) value).nodes()) {
                    addTokens(Variant.stringValue(node), ids);
                }
            } else {
                addTokens(value.convertToString(), ids);
            }

            // An ExprContextImpl supplies the table for the context node's document, which it can
            // keep between calls; any other context gets a table built anew on each call.
            XNode root = NodeSetExpr.root(focus.node);
            HashMap<String, Element> table = (focus.context instanceof ExprContextImpl) ?
                ((ExprContextImpl) focus.context).getIdTable(root) :
                ExprContextImpl.createIdTable(root);

            // Unknown ids are skipped; sortUnique puts the elements found in document order and
            // drops duplicates, so id('a a') gives one element.
            ArrayList<XNode> elements = new ArrayList<XNode>();
            for (String id : ids) {
                Element element = table.get(id);
                if (element != null) {
                    elements.add(element);
                }
            }
            return new NodeSetVariant(NodeSetExpr.sortUnique(elements));
        }

        private Variant document(Focus focus) throws EvalException {
            // The base is the context node, or the first node of the second argument; an empty
            // second argument leaves no base and so no document.
            XNode base = focus.node;
            if (args.length > 1) {
                XNode[] nodes = args[1].evalNodes(focus);
                base = (nodes.length > 0) ? nodes[0] : null;
            }

            Document doc = null;
            // Only a Node has a base URL to resolve against; any other XNode, or a malformed URL,
            // yields the empty node-set.
            if (base instanceof Node) {
                try {
                    doc = DocumentCache.getCache().getDocument(
                        URLUtil.createURL(((Node) base).getBaseURL(), string(0, focus)));
                } catch (MalformedURLException ignored) {
                }
            }
            return new NodeSetVariant((doc == null) ?
                NullNodeIterator.INSTANCE : new SingleNodeIterator(doc));
        }

        private static void addTokens(String s, ArrayList<String> list) {
            StringTokenizer tokens = new StringTokenizer(s, " \t\n\r");
            while (tokens.hasMoreTokens()) {
                list.add(tokens.nextToken());
            }
        }

        /**
         * Walks from the node up through its ancestors to the nearest xml:lang, which alone
         * decides. Case is ignored and a subtag is accepted: lang('en') is true for 'EN' and
         * 'en-US' but false for 'english'.
         */
        private static boolean lang(String lang, XNode node) {
            for (; node != null; node = node.parent()) {
                String value = node.attributeValue(Name.XML_LANG);
                if (value != null) {
                    value = value.trim();
                    return value.equalsIgnoreCase(lang) ||
                        value.regionMatches(true, 0, lang + "-", 0, lang.length() + 1);
                }
            }
            return false;
        }

        /**
         * Rounds half up: 2.5 gives 3 and -2.5 gives -2. Values from -0.5 up to below 0 give -0.0
         * instead of 0, while NaN and infinities come back as they are.
         */
        private static double round(double d) {
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return d;
            }
            if (d < 0 && d >= -0.5) {
                return -0.0;
            }
            return Math.floor(d + 0.5);
        }
    }

    // -----------------------------------------------------------------------
    // Extension functions
    // -----------------------------------------------------------------------

    /**
     * Calls a Java method. The arguments are converted to the types of the parameters
     * ({@link NodeIterator}, {@link XNode} or one of its subclasses, String, double, int,
     * boolean, {@link Variant}). A method having one more parameter than there are arguments
     * receives the context node as its first argument. The result is converted back: a
     * NodeIterator, an XNode or an XNode array gives a node-set, a String a string, a Number a
     * number, a Boolean a boolean.
     */
    /*package*/ static final class ExtensionCall extends VariantExpr {
        private final Object target;
        private final Method[] methods; // in order of preference
        private final VariantExpr[] args;

        public ExtensionCall(Object target, Method[] methods, VariantExpr[] args) {
            this.target = target;
            this.methods = methods;
            this.args = args;
        }

        boolean canBeNodeSet() {
            return true;
        }

        /**
         * All arguments are evaluated once, before any method is tried, so every candidate sees
         * the same values.
         */
        Variant eval(Focus focus) throws EvalException {
            Variant[] values = new Variant[args.length];
            for (int i = 0; i < args.length; ++i) {
                values[i] = args[i].eval(focus);
            }

            // Methods are tried in array order, and the first whose parameters all accept the
            // values is invoked even if a later one would fit better.
            for (Method method : methods) {
                Class<?>[] types = method.getParameterTypes();
                Object[] javaArgs = new Object[types.length];
                // shift counts the leading parameters that have no argument; each receives the
                // context node as a one-node node-set, so a method (XNode, String) called with one
                // argument gets the context node first and the argument second.
                int shift = types.length - values.length;
                boolean match = true;
                for (int i = 0; i < types.length && match; ++i) {
                    Variant value = (i < shift) ?
                        new NodeSetVariant(new XNode[] { focus.node }) : values[i - shift];
                    javaArgs[i] = toJava(types[i], value);
                    // A parameter that cannot take its value ends the loop and the next method is
                    // tried; the private NO_MATCH sentinel leaves null free to be passed, as it is
                    // to an XNode parameter given an empty node-set.
                    match = (javaArgs[i] != NO_MATCH);
                }
                if (!match) {
                    continue;
                }

                Object result;
                try {
                    result = method.invoke(target, javaArgs);
                } catch (InvocationTargetException e) {
                    // An exception thrown inside the method is wrapped in an EvalException that
                    // keeps it as the cause.
                    Throwable cause = e.getCause();
                    EvalException error = new EvalException(method.getName() + ": " + cause);
                    error.initCause(cause);
                    throw error;
                } catch (IllegalAccessException e) {
                    throw new EvalException(method.getName() + ": " + e.getMessage());
                }
                // The declared return type is passed so that a null result still gets a value of
                // the right kind.
                return toVariant(method.getReturnType(), result);
            }
            // Reached only when no method accepts the values; methods[0] supplies the name for the
            // message, so the array must hold at least one method.
            throw new EvalException("no method " + methods[0].getName() +
                                    " accepts these arguments");
        }

        /**
         * Marks a rejected conversion; compared by identity.
         */
        private static final Object NO_MATCH = new Object();

        private static Object toJava(Class<?> type, Variant value) throws EvalException {
            // A NodeIterator parameter accepts only node-sets and gets a fresh iterator over the
            // stored nodes.
            if (type == NodeIterator.class) {
                return (value instanceof NodeSetVariant) ? value.convertToNodeSet() : NO_MATCH;
            }
            // An XNode parameter, or one of a subclass, takes the first node in document order;
            // the method is rejected if that node is not an instance of the parameter's class.
            if (XNode.class.isAssignableFrom(type)) {
                if (!(value instanceof NodeSetVariant)) {
                    return NO_MATCH;
                }
                XNode[] nodes = ((NodeSetVariant) value).nodes();
                if (nodes.length == 0) {
                    return null;
                }
                return type.isInstance(nodes[0]) ? nodes[0] : NO_MATCH;
            }
            // String, number, int and boolean parameters accept a value of any type, since every
            // Variant converts to these.
            if (type == String.class) {
                return value.convertToString();
            }
            if (type == Double.TYPE || type == Double.class) {
                return value.convertToNumber();
            }
            if (type == Integer.TYPE || type == Integer.class) {
                // The cast truncates toward zero and turns NaN into 0: 2.9 becomes 2 and -2.9
                // becomes -2.
                return (int) value.convertToNumber();
            }
            if (type == Boolean.TYPE || type == Boolean.class) {
                return value.convertToBoolean();
            }
            // A Variant parameter, or one of a subclass such as NodeSetVariant, receives the value
            // itself when its class fits.
            if (type.isInstance(value)) {
                return value;
            }
            return NO_MATCH;
        }

        private static Variant toVariant(Class<?> type, Object result) {
            // A null result is an empty node-set for a declared NodeIterator, XNode or XNode array
            // type, and '' for any other type, a Double included.
            if (result == null) {
                if (type == NodeIterator.class || XNode.class.isAssignableFrom(type) ||
                    type == XNode[].class) {
                    return new NodeSetVariant(new XNode[0]);
                }
                return new StringVariant("");
            }
            if (result instanceof Variant) {
                return (Variant) result;
            }
            if (result instanceof NodeIterator) {
                // An iterator is read lazily and an XNode array is wrapped in one, so their nodes
                // are sorted and made unique when first used; a single node needs neither step.
                return new NodeSetVariant((NodeIterator) result);
            }
            if (result instanceof XNode) {
                return new NodeSetVariant(new XNode[] { (XNode) result });
            }
            if (result instanceof XNode[]) {
                return new NodeSetVariant(new ArrayNodeIterator((XNode[]) result));
            }
            if (result instanceof Number) {
                return new NumberVariant(((Number) result).doubleValue());
            }
            if (result instanceof Boolean) {
                return new BooleanVariant((Boolean) result);
            }
            // Any other object, a Character for example, becomes the string given by its toString.
            return new StringVariant(result.toString());
        }
    }
}
