/*
 * Turns XPath 1.0 expression text and XSLT 1.0 patterns into trees of VariantExpr, NodeSetExpr and
 * PathPattern objects by recursive descent. next() is the tokenizer: it reads one token into
 * token, value and tokenStart, and uses the previous token to decide whether '*' and names like
 * div are operators. The parse methods, one per precedence level from 'or' down to primary
 * expressions, read these fields and call next() to consume a token. Prefixes are resolved while
 * parsing. Function names are also bound at parse time, either to the built-in library or to Java
 * methods found by reflection through the shared functionTables registry or a java: namespace URI.
 * The static entry points build one parser per string and call parseAll, which requires the whole
 * text to be consumed.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parses XPath 1.0 expressions and XSLT 1.0 patterns. The prefixes found in an expression are
 * resolved using a {@link PrefixToNamespace}; prefix <code>xml</code> is always bound.
 * <p>Besides the XPath 1.0 function library and <code>join(node-set, separator)</code>, an
 * expression may call Java methods. A function whose namespace was registered using
 * {@link #setSimpleFunctionTable} is a public method of the registered object. A function whose
 * namespace URI is <code>java:</code><i>class name</i> is a public static method of this
 * class. The name of the method is the local name of the function, or this name in camel case
 * (<code>docbook-version</code> calls <code>docbookVersion</code>).
 */
public final class ExprParser {
    /**
     * Shared by every parser in the process and read only at parse time, so a table registered
     * later does not change the methods already chosen for a parsed expression. The concurrent map
     * lets registration and parsing run on different threads.
     */
    private static final ConcurrentHashMap<Namespace, Object> functionTables =
        new ConcurrentHashMap<Namespace, Object>();

    /**
     * Token kinds, whose order matters: next() treats 7 to 19 (OPERATOR_NAME through
     * GREATER_EQUAL) as operators after which an operand must follow, and parseRelational maps
     * LESS to GREATER_EQUAL onto consecutive VariantExpr constants. START marks that no token has
     * been read yet.
     */
    private static final int START = -1, EOF = 0, LITERAL = 1, NUMBER = 2, NAME = 3,
        VARIABLE = 4, FUNCTION = 5, AXIS = 6, OPERATOR_NAME = 7, MULTIPLY = 8, SLASH = 9,
        DOUBLE_SLASH = 10, PIPE = 11, PLUS = 12, MINUS = 13, EQUAL = 14, NOT_EQUAL = 15,
        LESS = 16, LESS_EQUAL = 17, GREATER = 18, GREATER_EQUAL = 19, LPAREN = 20,
        RPAREN = 21, LBRACKET = 22, RBRACKET = 23, DOT = 24, DOUBLE_DOT = 25, AT = 26,
        COMMA = 27, DOUBLE_COLON = 28;

    /**
     * Only the characters from start up to end are tokenized; text may extend beyond end, which is
     * why the literal scan checks its closing quote against end.
     */
    private final String text;
    private final int start;
    private final int end;
    private final PrefixToNamespace prefixToNamespace;
    /**
     * Read only by nameTest; false keeps the XPath 1.0 rule for unprefixed element names.
     */
    private boolean allowDefaultNS;

    /**
     * Index of the next unread character; it is never reset, so an instance parses its range once.
     */
    private int pos;
    /**
     * The current token kind, its string value (literal text, name or number digits, or null for
     * symbols) and the offset where it begins; tokenStart is also the position that error()
     * reports.
     */
    private int token = START;
    private String value;
    private int tokenStart;

    /**
     * Creates a parser for the characters of <code>text</code> between <code>start</code>
     * included and <code>end</code> excluded.
     *
     * @param prefixToNamespace resolves the prefixes; may be null
     */
    public ExprParser(String text, int start, int end, PrefixToNamespace prefixToNamespace) {
        this.text = text;
        this.start = start;
        this.end = end;
        this.prefixToNamespace = prefixToNamespace;
        pos = start;
    }

    /**
     * If true, an element name without a prefix in a name test is in the default namespace of
     * the prefix map, and not in no namespace as specified by XPath 1.0.
     */
    public void setAllowDefaultNS(boolean allowDefaultNS) {
        this.allowDefaultNS = allowDefaultNS;
    }

    /**
     * Parses an expression whose value is a node-set.
     */
    public NodeSetExpr parseNodeSetExpr() throws ParseException {
        VariantExpr expr = parseAll();
        // This rejects only expressions whose tree already shows they cannot yield a node-set;
        // evaluation can still fail, as NodeSetExpr.eval documents.
        if (!expr.canBeNodeSet()) {
            throw error("not a node-set expression");
        }
        return new NodeSetExpr(expr);
    }

    // -----------------------------------------------------------------------

    public static NodeSetExpr parseNodeSetExpr(String s, PrefixToNamespace prefixToNamespace)
        throws ParseException {
        return parseNodeSetExpr(s, prefixToNamespace, false);
    }

    public static NodeSetExpr parseNodeSetExpr(String s, PrefixToNamespace prefixToNamespace,
                                               boolean allowDefaultNS)
        throws ParseException {
        return parser(s, prefixToNamespace, allowDefaultNS).parseNodeSetExpr();
    }

    public static StringExpr parseStringExpr(String s, PrefixToNamespace prefixToNamespace)
        throws ParseException {
        return parseStringExpr(s, prefixToNamespace, false);
    }

    public static StringExpr parseStringExpr(String s, PrefixToNamespace prefixToNamespace,
                                             boolean allowDefaultNS)
        throws ParseException {
        return new StringExpr(parser(s, prefixToNamespace, allowDefaultNS).parseAll());
    }

    public static BooleanExpr parseBooleanExpr(String s, PrefixToNamespace prefixToNamespace)
        throws ParseException {
        // Boolean and variant expressions always put unprefixed element names in no namespace,
        // because the default-namespace flag is fixed to false here.
        return new BooleanExpr(parser(s, prefixToNamespace, false).parseAll());
    }

    public static VariantExpr parseVariantExpr(String s, PrefixToNamespace prefixToNamespace)
        throws ParseException {
        return parser(s, prefixToNamespace, false).parseAll();
    }

    /**
     * Parses an XSLT 1.0 pattern.
     */
    public static PathPattern parsePattern(String s, PrefixToNamespace prefixToNamespace)
        throws ParseException {
        ExprParser parser = parser(s, prefixToNamespace, false);
        ArrayList<NodeSetExpr.Path> alternatives = new ArrayList<NodeSetExpr.Path>();
        // The whole text is first parsed as an ordinary expression; addAlternatives then checks
        // that the tree has the shape of a pattern and splits unions into alternatives in source
        // order, so 'a | b/c' gives two alternatives.
        parser.addAlternatives(parser.parseAll(), alternatives);
        return new PathPattern(alternatives.toArray(new NodeSetExpr.Path[alternatives.size()]));
    }

    /**
     * Registers the object whose public methods implement the functions of namespace
     * <code>namespace</code>. A null object unregisters the functions.
     */
    public static void setSimpleFunctionTable(Namespace namespace, Object functions) {
        // Registering again under the same namespace replaces the previous object.
        if (functions == null) {
            functionTables.remove(namespace);
        } else {
            functionTables.put(namespace, functions);
        }
    }

    private static ExprParser parser(String s, PrefixToNamespace prefixToNamespace,
                                     boolean allowDefaultNS) {
        ExprParser parser = new ExprParser(s, 0, s.length(), prefixToNamespace);
        parser.setAllowDefaultNS(allowDefaultNS);
        return parser;
    }

    // -----------------------------------------------------------------------
    // Expressions
    // -----------------------------------------------------------------------

    private VariantExpr parseAll() throws ParseException {
        // Reads the first token. Every parse method expects token to hold the next unconsumed
        // token, and it leaves token on the first token it did not use.
        next();
        VariantExpr expr = parseExpr();
        // Trailing text such as the ')' in 'a)' stops the descent without being consumed, so it is
        // reported here.
        if (token != EOF) {
            throw error("unexpected token");
        }
        return expr;
    }

    /**
     * Lowest precedence is 'or'. Each level parses its operands with the next higher level and
     * loops, so operators of one level group to the left: 'a or b or c' becomes (a or b) or c.
     */
    private VariantExpr parseExpr() throws ParseException {
        VariantExpr expr = parseAnd();
        while (isOperatorName("or")) {
            next();
            expr = new VariantExpr.Operation(VariantExpr.OR, expr, parseAnd());
        }
        return expr;
    }

    private VariantExpr parseAnd() throws ParseException {
        VariantExpr expr = parseEquality();
        while (isOperatorName("and")) {
            next();
            expr = new VariantExpr.Operation(VariantExpr.AND, expr, parseEquality());
        }
        return expr;
    }

    private VariantExpr parseEquality() throws ParseException {
        VariantExpr expr = parseRelational();
        while (token == EQUAL || token == NOT_EQUAL) {
            int operator = (token == EQUAL) ? VariantExpr.EQ : VariantExpr.NE;
            next();
            expr = new VariantExpr.Operation(operator, expr, parseRelational());
        }
        return expr;
    }

    private VariantExpr parseRelational() throws ParseException {
        VariantExpr expr = parseAdditive();
        while (token >= LESS && token <= GREATER_EQUAL) {
            // Relies on the VariantExpr comparison constants following LT in the same order as the
            // tokens LESS to GREATER_EQUAL: '>=' is token 19, 19 - 16 = 3, so the operator is LT +
            // 3.
            int operator = VariantExpr.LT + (token - LESS);
            next();
            expr = new VariantExpr.Operation(operator, expr, parseAdditive());
        }
        return expr;
    }

    private VariantExpr parseAdditive() throws ParseException {
        VariantExpr expr = parseMultiplicative();
        while (token == PLUS || token == MINUS) {
            int operator = (token == PLUS) ? VariantExpr.PLUS : VariantExpr.MINUS;
            next();
            expr = new VariantExpr.Operation(operator, expr, parseMultiplicative());
        }
        return expr;
    }

    private VariantExpr parseMultiplicative() throws ParseException {
        VariantExpr expr = parseUnary();
        // '*' arrives here as MULTIPLY, and div and mod as OPERATOR_NAME, only because next()
        // classifies them by the token before them.
        for (;;) {
            int operator;
            if (token == MULTIPLY) {
                operator = VariantExpr.MUL;
            } else if (isOperatorName("div")) {
                operator = VariantExpr.DIV;
            } else if (isOperatorName("mod")) {
                operator = VariantExpr.MOD;
            } else {
                return expr;
            }
            next();
            expr = new VariantExpr.Operation(operator, expr, parseUnary());
        }
    }

    private VariantExpr parseUnary() throws ParseException {
        // Unary minus may repeat, as in '--1', and binds looser than '|', so '-a | b' negates the
        // whole union, as the XPath grammar requires.
        if (token == MINUS) {
            next();
            return new VariantExpr.Operation(VariantExpr.NEGATE, parseUnary(), null);
        }

        VariantExpr expr = parsePath();
        while (token == PIPE) {
            next();
            VariantExpr other = parsePath();
            // Checked at parse time from the operand trees, so '1 | a' fails here rather than at
            // evaluation.
            if (!expr.canBeNodeSet() || !other.canBeNodeSet()) {
                throw error("the operands of '|' must be node-sets");
            }
            expr = new NodeSetExpr.Union(expr, other);
        }
        return expr;
    }

    private VariantExpr parsePath() throws ParseException {
        ArrayList<NodeSetExpr.Step> steps = new ArrayList<NodeSetExpr.Step>();

        // A lone '/' with no step after it selects just the root. The step is optional here but
        // required after '//'.
        if (token == SLASH) {
            next();
            if (startsStep()) {
                steps.add(parseStep());
                parseSteps(steps);
            }
            return path(true, null, steps);
        }
        if (token == DOUBLE_SLASH) {
            next();
            // '//' is shorthand for /descendant-or-self::node()/, so that step is inserted before
            // the step that follows.
            steps.add(descendantOrSelf());
            steps.add(parseStep());
            parseSteps(steps);
            return path(true, null, steps);
        }
        if (startsStep()) {
            steps.add(parseStep());
            parseSteps(steps);
            return path(false, null, steps);
        }

        // Not a location path: this is a filter expression, that is, a primary expression with
        // optional predicates and optional further steps, as in $v[1]/b or id('x')//p.
        VariantExpr expr = parsePrimary();
        VariantExpr[] predicates = parsePredicates();
        if (predicates.length > 0) {
            if (!expr.canBeNodeSet()) {
                throw error("predicates may only follow a node-set");
            }
            expr = new NodeSetExpr.Filter(expr, predicates);
        }
        if (token == SLASH || token == DOUBLE_SLASH) {
            if (!expr.canBeNodeSet()) {
                throw error("a location step may only follow a node-set");
            }
            // steps is still empty here. parseSteps consumes the leading '/' or '//' itself, and
            // the result is a relative path that starts from the nodes of expr.
            parseSteps(steps);
            expr = path(false, expr, steps);
        }
        return expr;
    }

    private static NodeSetExpr.Path path(boolean absolute, VariantExpr start,
                                         ArrayList<NodeSetExpr.Step> steps) {
        return new NodeSetExpr.Path(absolute, start,
                                    steps.toArray(new NodeSetExpr.Step[steps.size()]));
    }

    /**
     * A FUNCTION token counts as a step only for node-type tests such as text() or node(); any
     * other name followed by '(' is a function call that parsePrimary handles.
     */
    private boolean startsStep() {
        return token == NAME || token == AXIS || token == AT || token == DOT ||
            token == DOUBLE_DOT || (token == FUNCTION && nodeType(value) >= 0);
    }

    /**
     * Returns the index in TYPE_NAMES, which equals the NodeTest kind constant (node 0, text 1,
     * comment 2, processing-instruction 3), or -1 for any other name.
     */
    private static int nodeType(String name) {
        String[] names = NodeSetExpr.NodeTest.TYPE_NAMES;
        for (int i = 0; i < names.length; ++i) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Parses the steps which follow '/' or '//'.
     */
    private void parseSteps(ArrayList<NodeSetExpr.Step> steps) throws ParseException {
        // For '//' the descendant-or-self step is added before next() consumes the token, so
        // 'a/b//c' gives four steps: child a, child b, descendant-or-self::node(), child c.
        while (token == SLASH || token == DOUBLE_SLASH) {
            if (token == DOUBLE_SLASH) {
                steps.add(descendantOrSelf());
            }
            next();
            steps.add(parseStep());
        }
    }

    private static NodeSetExpr.Step descendantOrSelf() {
        return step(NodeSetExpr.DESCENDANT_OR_SELF);
    }

    /**
     * Builds a step on the given axis with the node() test and no predicates; it serves '.', '..'
     * and the implicit step of '//'.
     */
    private static NodeSetExpr.Step step(int axis) {
        return new NodeSetExpr.Step(
            axis, new NodeSetExpr.NodeTest(NodeSetExpr.NodeTest.NODE, axis, null, null),
            new VariantExpr[0]);
    }

    private NodeSetExpr.Step parseStep() throws ParseException {
        // '.' and '..' abbreviate self::node() and parent::node(). They are returned without
        // reading predicates, so a following '[' is left unconsumed and later reported as an
        // unexpected token.
        if (token == DOT || token == DOUBLE_DOT) {
            int axis = (token == DOT) ? NodeSetExpr.SELF : NodeSetExpr.PARENT;
            next();
            return step(axis);
        }

        int axis = NodeSetExpr.CHILD;
        if (token == AT) {
            axis = NodeSetExpr.ATTRIBUTE;
            next();
        } else if (token == AXIS) {
            // The index in AXIS_NAMES is the axis constant, so an unknown name such as 'sibling::'
            // gives -1.
            axis = Arrays.asList(NodeSetExpr.AXIS_NAMES).indexOf(value);
            if (axis < 0) {
                throw error("unknown axis \"" + value + "\"");
            }
            next();
            expect(DOUBLE_COLON);
        }

        NodeSetExpr.NodeTest test;
        if (token == NAME) {
            test = nameTest(value, axis);
            next();
        } else if (token == FUNCTION && nodeType(value) >= 0) {
            int kind = nodeType(value);
            next();
            expect(LPAREN);
            String target = null;
            // Only processing-instruction may carry a literal, which is its target. For text('a')
            // the literal is not consumed, so expect(RPAREN) fails.
            if (kind == NodeSetExpr.NodeTest.PI && token == LITERAL) {
                target = value;
                next();
            }
            expect(RPAREN);
            test = new NodeSetExpr.NodeTest(kind, axis, null, target);
        } else {
            throw error("node test expected");
        }

        return new NodeSetExpr.Step(axis, test, parsePredicates());
    }

    private NodeSetExpr.NodeTest nameTest(String name, int axis) throws ParseException {
        int kind = NodeSetExpr.NodeTest.NAME;
        // A bare '*' matches every node of the axis's principal type in any namespace; a null
        // namespace means any.
        if (name.equals("*")) {
            return new NodeSetExpr.NodeTest(kind, axis, null, null);
        }

        // colon > 0 because a name read by qName never starts with ':'. For 'p:*' the namespace is
        // that of p and the local name is null, which matches any local name. namespace() throws
        // if p is undeclared.
        int colon = name.indexOf(':');
        if (colon > 0) {
            String localName = name.substring(colon + 1);
            return new NodeSetExpr.NodeTest(kind, axis, namespace(name.substring(0, colon)),
                                            localName.equals("*") ? null : localName);
        }

        Namespace namespace = null;
        // Attribute names never take the default namespace. If the map has no binding for the
        // empty prefix, the test falls back to no namespace, not to any namespace.
        if (allowDefaultNS && axis != NodeSetExpr.ATTRIBUTE && prefixToNamespace != null) {
            namespace = prefixToNamespace.prefixToNamespace("");
        }
        return new NodeSetExpr.NodeTest(kind, axis,
                                        (namespace == null) ? Namespace.NONE : namespace, name);
    }

    private VariantExpr[] parsePredicates() throws ParseException {
        ArrayList<VariantExpr> predicates = new ArrayList<VariantExpr>();
        // Each bracket holds a full expression. Several predicates are parsed in order and applied
        // one after another during evaluation.
        while (token == LBRACKET) {
            next();
            predicates.add(parseExpr());
            expect(RBRACKET);
        }
        return predicates.toArray(new VariantExpr[predicates.size()]);
    }

    private VariantExpr parsePrimary() throws ParseException {
        VariantExpr expr;
        switch (token) {
        case VARIABLE:
            {
                // A '$p:*' value can occur because qName also reads prefix:*; it is rejected
                // because a variable needs a full name.
                int colon = value.indexOf(':');
                if (value.endsWith("*")) {
                    throw error("invalid variable name");
                }
                expr = new VariantExpr.VariableRef(
                    (colon < 0) ? Name.get(value) :
                    Name.get(namespace(value.substring(0, colon)), value.substring(colon + 1)));
                next();
            }
            break;
        case LPAREN:
            next();
            expr = parseExpr();
            expect(RPAREN);
            break;
        case LITERAL:
            expr = new VariantExpr.Constant(new StringVariant(value));
            next();
            break;
        case NUMBER:
            // The token text holds only digits and at most one '.', such as '3', '3.' or '.5', and
            // Double.parseDouble accepts each of these forms.
            expr = new VariantExpr.Constant(new NumberVariant(Double.parseDouble(value)));
            next();
            break;
        case FUNCTION:
            expr = parseFunctionCall();
            break;
        default:
            throw error("expression expected");
        }
        return expr;
    }

    private VariantExpr parseFunctionCall() throws ParseException {
        String name = value;
        // Saved so that an unknown function is reported at its name rather than at the token after
        // ')', since error() reads tokenStart.
        int nameStart = tokenStart;
        next();
        expect(LPAREN);
        ArrayList<VariantExpr> list = new ArrayList<VariantExpr>();
        // An empty argument list is allowed. Otherwise the arguments are full expressions
        // separated by commas, so 'f(a, )' fails inside parseExpr.
        if (token != RPAREN) {
            list.add(parseExpr());
            while (token == COMMA) {
                next();
                list.add(parseExpr());
            }
        }
        expect(RPAREN);
        VariantExpr[] args = list.toArray(new VariantExpr[list.size()]);

        VariantExpr call;
        int colon = name.indexOf(':');
        if (colon < 0) {
            // Unprefixed names are looked up only through VariantExpr.function, and prefixed names
            // only as Java extension functions; a null from either means the function is unknown.
            call = VariantExpr.function(name, args);
        } else {
            call = extensionCall(namespace(name.substring(0, colon)),
                                 name.substring(colon + 1), args);
        }
        if (call == null) {
            tokenStart = nameStart;
            throw error("unknown function " + name + "()");
        }
        return call;
    }

    private Namespace namespace(String prefix) throws ParseException {
        // The map is asked first, so it may rebind xml. Only when the map has no binding is xml
        // mapped to Namespace.XML; any other unbound prefix is an error.
        Namespace namespace = (prefixToNamespace == null) ? null :
            prefixToNamespace.prefixToNamespace(prefix);
        if (namespace == null && "xml".equals(prefix)) {
            namespace = Namespace.XML;
        }
        if (namespace == null) {
            throw error("undeclared prefix \"" + prefix + "\"");
        }
        return namespace;
    }

    /**
     * Returns the call of an extension function, or null if there is no such function.
     */
    private VariantExpr extensionCall(Namespace namespace, String localName,
                                      VariantExpr[] args) throws ParseException {
        // A registered table takes precedence over a java: URI for the same namespace.
        Object target = functionTables.get(namespace);
        Class<?> cls;
        if (target != null) {
            cls = target.getClass();
        } else if (namespace.uri.startsWith("java:")) {
            // Everything after the five characters 'java:' is the class name, with surrounding
            // spaces trimmed.
            cls = loadClass(namespace.uri.substring(5).trim());
        } else {
            return null;
        }

        StringBuilder javaName = new StringBuilder();
        // The first part is kept and each later part gets an upper-case first letter, so
        // 'docbook-version' gives 'docbookVersion'. Empty parts from '--' add nothing, so 'a--b'
        // gives 'aB'.
        for (String part : localName.split("-")) {
            javaName.append((javaName.length() == 0 || part.isEmpty()) ? part :
                            Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }

        // Methods taking the arguments come first, then those taking the context node too.
        ArrayList<Method> methods = new ArrayList<Method>();
        // extra is 0 for methods taking exactly the call's arguments and 1 for those taking one
        // more parameter. The first pass is added to methods before the second, which gives the
        // order that ExtensionCall receives.
        for (int extra = 0; extra <= 1; ++extra) {
            ArrayList<Method> list = new ArrayList<Method>();
            // getMethods returns only public methods, including inherited ones. Without a table
            // object, instance methods are skipped because there is no receiver to call them on.
            for (Method method : cls.getMethods()) {
                if ((method.getName().equals(localName) ||
                     method.getName().equals(javaName.toString())) &&
                    method.getParameterCount() == args.length + extra &&
                    (target != null || Modifier.isStatic(method.getModifiers()))) {
                    try {
                        // The class of a function table need not be public.
                        method.setAccessible(true);
                    } catch (RuntimeException ignored) {
                    }
                    list.add(method);
                }
            }
            // Prefer the parameters of the XPath types.
            list.sort(Comparator.comparingInt(ExprParser::otherTypeCount));
            methods.addAll(list);
        }
        if (methods.isEmpty()) {
            return null;
        }
        // target is null for static java: calls and is the registered object otherwise.
        return new VariantExpr.ExtensionCall(target, methods.toArray(new Method[0]), args);
    }

    /**
     * Counts parameters whose type is not NodeIterator, String, double, boolean or Variant. A
     * method taking (String, double) scores 0 and one taking (String, Object) scores 1, so the
     * first sorts ahead.
     */
    private static int otherTypeCount(Method method) {
        int count = 0;
        for (Class<?> type : method.getParameterTypes()) {
            if (type != NodeIterator.class && type != String.class && type != Double.TYPE &&
                type != Boolean.TYPE && type != Variant.class) {
                ++count;
            }
        }
        return count;
    }

    private Class<?> loadClass(String name) throws ParseException {
        // The context class loader may be null, and Class.forName with a null loader uses the
        // bootstrap loader. The second entry lets classes visible to this library be found when
        // the context loader cannot see them.
        ClassLoader[] loaders = {
            Thread.currentThread().getContextClassLoader(), ExprParser.class.getClassLoader()
        };
        for (ClassLoader loader : loaders) {
            try {
                // Initialization is requested, so static initializers run at parse time. A
                // LinkageError is caught like a missing class, and the next loader is tried.
                return Class.forName(name, true, loader);
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
        }
        throw error("class \"" + name + "\" not found");
    }

    /**
     * Converts a union of location paths to the alternatives of a pattern.
     */
    private void addAlternatives(VariantExpr expr, List<NodeSetExpr.Path> alternatives)
        throws ParseException {
        // Visiting left before right keeps source order: 'a | b | c' parses as (a | b) | c and
        // yields a, b, c.
        if (expr instanceof NodeSetExpr.Union) {
            addAlternatives(((NodeSetExpr.Union) expr).left, alternatives);
            addAlternatives(((NodeSetExpr.Union) expr).right, alternatives);
            return;
        }
        // A bare id('x') becomes a relative path with id('x') as its start and no steps, so it
        // passes the shape check below.
        if (isIdCall(expr)) {
            expr = new NodeSetExpr.Path(false, expr, new NodeSetExpr.Step[0]);
        }
        // Only paths with no start expression (plain relative or absolute paths) or with an id()
        // call as start are patterns; '$v/a' and '(a)/b' are rejected here.
        if (!(expr instanceof NodeSetExpr.Path) ||
            (((NodeSetExpr.Path) expr).start != null &&
             !isIdCall(((NodeSetExpr.Path) expr).start))) {
            throw error("not a pattern");
        }
        for (NodeSetExpr.Step step : ((NodeSetExpr.Path) expr).steps) {
            // Allowed steps are child and attribute steps, including their abbreviations, and the
            // bare descendant-or-self::node() that '//' inserts; that last kind may not carry
            // predicates.
            if (step.axis != NodeSetExpr.CHILD && step.axis != NodeSetExpr.ATTRIBUTE &&
                !(step.axis == NodeSetExpr.DESCENDANT_OR_SELF && step.test.isAnyNode() &&
                  step.predicates.length == 0)) {
                throw error("axis " + NodeSetExpr.AXIS_NAMES[step.axis] +
                            " is not allowed in a pattern");
            }
        }
        alternatives.add((NodeSetExpr.Path) expr);
    }

    private static boolean isIdCall(VariantExpr expr) {
        return (expr instanceof VariantExpr.FunctionCall) &&
            ((VariantExpr.FunctionCall) expr).isId();
    }

    // -----------------------------------------------------------------------
    // Tokens
    // -----------------------------------------------------------------------

    private boolean isOperatorName(String name) {
        // Names such as 'and' reach the parser as OPERATOR_NAME only where an operator is
        // expected, so an element named 'and' stays a NAME.
        return token == OPERATOR_NAME && value.equals(name);
    }

    private void expect(int expected) throws ParseException {
        if (token != expected) {
            // Callers pass only DOUBLE_COLON, LPAREN, RPAREN or RBRACKET, so every kind other than
            // the first three maps to ']'.
            String symbol = (expected == DOUBLE_COLON) ? "::" :
                ((expected == LPAREN) ? "(" : ((expected == RPAREN) ? ")" : "]"));
            throw error("'" + symbol + "' expected");
        }
        next();
    }

    private ParseException error(String message) {
        // The position is 1-based and relative to start. For 'a b' with start 0, 'b' begins at
        // offset 2 and is reported as position 3. The message quotes only the parsed range.
        return new ParseException(message + " at position " + (tokenStart - start + 1) +
                                  " in \"" + text.substring(start, end) + "\"");
    }

    private void next() throws ParseException {
        // After these tokens, '*' is a name test and a name is not an operator.
        boolean operatorExpected = token != START &&
            token != AT && token != DOUBLE_COLON && token != LPAREN && token != LBRACKET &&
            token != COMMA && !(token >= OPERATOR_NAME && token <= GREATER_EQUAL);

        // Only space, tab, CR and LF are skipped, which is the XPath whitespace set.
        while (pos < end && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
            ++pos;
        }
        tokenStart = pos;
        value = null;
        if (pos >= end) {
            token = EOF;
            return;
        }

        char c = text.charAt(pos);
        char c2 = (pos + 1 < end) ? text.charAt(pos + 1) : '\0';
        switch (c) {
        case '"': case '\'':
            {
                // There are no escapes: a literal ends at the next quote of the same kind, so
                // "it's" is one literal. The close >= end check catches a quote that lies beyond
                // the parsed range.
                int close = text.indexOf(c, pos + 1);
                if (close < 0 || close >= end) {
                    throw error("unterminated literal");
                }
                value = text.substring(pos + 1, close);
                pos = close + 1;
                token = LITERAL;
                return;
            }
        case '/': symbol((c2 == '/') ? DOUBLE_SLASH : SLASH); return;
        case '<': symbol((c2 == '=') ? LESS_EQUAL : LESS); return;
        case '>': symbol((c2 == '=') ? GREATER_EQUAL : GREATER); return;
        case '|': symbol(PIPE); return;
        case '+': symbol(PLUS); return;
        case '-': symbol(MINUS); return;
        case '=': symbol(EQUAL); return;
        case '(': symbol(LPAREN); return;
        case ')': symbol(RPAREN); return;
        case '[': symbol(LBRACKET); return;
        case ']': symbol(RBRACKET); return;
        case '@': symbol(AT); return;
        case ',': symbol(COMMA); return;
        case '!':
            if (c2 == '=') {
                symbol(NOT_EQUAL);
                return;
            }
            break;
        case ':':
            if (c2 == ':') {
                symbol(DOUBLE_COLON);
                return;
            }
            break;
        // '.' followed by a digit falls through to the number scan below, so '.5' is a number,
        // while '.' anywhere else is the self step.
        case '.':
            if (c2 == '.') {
                symbol(DOUBLE_DOT);
                return;
            }
            if (!Character.isDigit(c2)) {
                symbol(DOT);
                return;
            }
            break;
        case '*':
            if (operatorExpected) {
                symbol(MULTIPLY);
            } else {
                symbol(NAME);
                value = "*";
            }
            return;
        case '$':
            // The '$' is skipped first, so a space after it, as in '$ x', makes qName return null.
            ++pos;
            value = qName();
            if (value == null) {
                throw error("variable name expected");
            }
            token = VARIABLE;
            return;
        }

        // Reads digits, then an optional '.' and more digits; a second '.' or any other character
        // ends the number and starts the next token.
        if (c == '.' || (c >= '0' && c <= '9')) {
            while (pos < end && Character.isDigit(text.charAt(pos))) {
                ++pos;
            }
            if (pos < end && text.charAt(pos) == '.') {
                ++pos;
                while (pos < end && Character.isDigit(text.charAt(pos))) {
                    ++pos;
                }
            }
            value = text.substring(tokenStart, pos);
            token = NUMBER;
            return;
        }

        // Any remaining character must start a name. A '!' without '=' and a single ':' also
        // arrive here and fail.
        String name = qName();
        if (name == null) {
            throw error("unexpected character '" + c + "'");
        }
        value = name;
        // In 'a and b', an operator is expected after the NAME a, so 'and' becomes OPERATOR_NAME;
        // any other name in that place, as in 'a b', is an error.
        if (operatorExpected) {
            if (!name.equals("and") && !name.equals("or") && !name.equals("div") &&
                !name.equals("mod")) {
                throw error("operator expected");
            }
            token = OPERATOR_NAME;
            return;
        }

        // Looks ahead past whitespace without moving pos. A name followed by '(' is a function or
        // node-type test, one followed by '::' is an axis, and any other is a name test, so 'count
        // (x)' is still a FUNCTION.
        int p = pos;
        while (p < end && " \t\r\n".indexOf(text.charAt(p)) >= 0) {
            ++p;
        }
        if (p < end && text.charAt(p) == '(') {
            token = FUNCTION;
        } else if (text.startsWith("::", p) && p + 1 < end) {
            token = AXIS;
        } else {
            token = NAME;
        }
    }

    private void symbol(int kind) {
        token = kind;
        // Two-character symbols advance by 2; the caller has already checked the second character.
        pos += (kind == DOUBLE_SLASH || kind == LESS_EQUAL || kind == GREATER_EQUAL ||
                kind == NOT_EQUAL || kind == DOUBLE_COLON || kind == DOUBLE_DOT) ? 2 : 1;
    }

    /**
     * Reads an NCName, a QName or <i>prefix</i><code>:*</code>; returns null if there is no
     * name here.
     */
    private String qName() {
        int nameStart = pos;
        if (!readNCName()) {
            return null;
        }
        // The colon must not be followed by another ':', so 'child::a' stops at 'child' and leaves
        // '::' for the next token. If neither '*' nor an NCName follows, pos returns to the colon
        // and only the prefix is returned.
        if (pos + 1 < end && text.charAt(pos) == ':' && text.charAt(pos + 1) != ':') {
            int colon = pos;
            ++pos;
            if (text.charAt(pos) == '*') {
                ++pos;
            } else if (!readNCName()) {
                pos = colon;
            }
        }
        return text.substring(nameStart, pos);
    }

    private boolean readNCName() {
        // A name starts with a letter or '_' and continues with letters, digits, '.', '-', '_',
        // middle dot or non-spacing marks, so 'a-b' is one name and subtraction needs spaces, as
        // in 'a - b'.
        if (pos >= end ||
            !(Character.isLetter(text.charAt(pos)) || text.charAt(pos) == '_')) {
            return false;
        }
        ++pos;
        while (pos < end) {
            char c = text.charAt(pos);
            if (!(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' ||
                  c == '\u00B7' || Character.getType(c) == Character.NON_SPACING_MARK)) {
                break;
            }
            ++pos;
        }
        return true;
    }
}
