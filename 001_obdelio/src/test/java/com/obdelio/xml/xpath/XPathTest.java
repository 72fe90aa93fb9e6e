/*
 * Builds one small in-memory document before each test and checks XPath evaluation against it:
 * string and boolean results, node sets in document order, core and extra functions, variables,
 * Java extension functions, patterns and parse errors. The string and test helpers parse an
 * expression with the prefix map, then evaluate it at the document or at a given node with the
 * shared context. Each test therefore gets a fresh tree and a fresh context. Nodes picked out in
 * setUp, above all p3, serve as context nodes for relative paths.
 */
package com.obdelio.xml.xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixToNamespace;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class XPathTest {
    private static final Namespace X = Namespace.get("urn:x");
    /**
     * Only the prefix x is bound, and any other prefix maps to null, which is why "y:p" fails in
     * parseErrors.
     */
    private static final PrefixToNamespace PREFIXES =
        prefix -> "x".equals(prefix) ? X : null;

    private Document doc;
    /**
     * The third p (n="3", text "gamma"), the first p of the second sec; it is the context node for
     * relative paths and patterns.
     */
    private Element p3;
    /**
     * Recreated in setUp, so a global variable set by one test is not seen by the next.
     */
    private ExprContextImpl context;

    /**
     * <pre>&lt;doc xml:lang="en-US">&lt;!--c-->
     *   &lt;sec xml:id="a">&lt;title>One&lt;/title>
     *     &lt;p n="1">alpha&lt;/p>&lt;p n="2">beta&lt;/p>&lt;/sec>
     *   &lt;?xxe-remark r?>
     *   &lt;sec xml:id="b">&lt;title>Two&lt;/title>
     *     &lt;p n="3">gamma&lt;/p>&lt;x:q>q&lt;/x:q>&lt;/sec>
     * &lt;/doc></pre>
     */
    @BeforeEach
    public void setUp() {
        Element root = element("doc", null);
        // lang() at p3 finds this value by inheriting it from the root, so lang('en') is true
        // there.
        root.putAttribute(Name.XML_LANG, "en-US");
        root.putProperty(Constants.DECLARED_PREFIXES_PROPERTY,
                         new PrefixEntry[] { new PrefixEntry("x", X) });
        root.appendChild(new Comment("c"));
        Element sec1 = element("sec", null);
        // The xml:id values a and b are what id('x b') and the pattern id('b') resolve.
        sec1.putAttribute(Name.XML_ID, "a");
        sec1.appendChild(element("title", "One"));
        sec1.appendChild(p("1", "alpha"));
        sec1.appendChild(p("2", "beta"));
        root.appendChild(sec1);
        root.appendChild(new ProcessingInstruction("xxe-remark", "r"));
        Element sec2 = element("sec", null);
        sec2.putAttribute(Name.XML_ID, "b");
        sec2.appendChild(element("title", "Two"));
        sec2.appendChild(p3 = p("3", "gamma"));
        // The element's name is in namespace X, so //x:q matches it through PREFIXES.
        Element q = new Element(Name.get(X, "q"));
        q.appendChild(new Text("q"));
        sec2.appendChild(q);
        root.appendChild(sec2);
        doc = new Document();
        doc.appendChild(root);
        context = new ExprContextImpl();
    }

    private static Element element(String name, String text) {
        Element e = new Element(Name.get(name));
        if (text != null) {
            e.appendChild(new Text(text));
        }
        return e;
    }

    private static Element p(String n, String text) {
        Element p = element("p", text);
        p.putAttribute(Name.get("n"), n);
        return p;
    }

    /**
     * Parses the expression as a string expression and evaluates it at node; a node set gives the
     * string value of its first node.
     */
    private String string(String xpath, XNode node) throws Exception {
        return ExprParser.parseStringExpr(xpath, PREFIXES).eval(node, context);
    }

    private String string(String xpath) throws Exception {
        return string(xpath, doc);
    }

    /**
     * Evaluates at the document node, so absolute and relative paths start from the same place.
     */
    private boolean test(String xpath) throws Exception {
        return ExprParser.parseBooleanExpr(xpath, PREFIXES).eval(doc, context);
    }

    @Test
    public void pathsAndAxes() throws Exception {
        assertEquals("3", string("count(//p)"));
        assertEquals("Two", string("/doc/sec[2]/title"));
        // The predicate applies per parent: the last p of sec a has n=2 and the last p of sec b
        // has n=3 (x:q is not a p), so the join gives "2 3".
        assertEquals("2 3", string("join(//p[last()]/@n, ' ')"));
        // Here too [1] is per parent, one first p in each sec, whereas the parentheses on the next
        // line apply [1] to the whole set.
        assertEquals("2", string("count(//p[1])"));
        assertEquals("alpha", string("(//p)[1]"));
        assertEquals("beta", string("//sec[p/@n = '2']/p[position() > 1]"));
        assertEquals("q", string("//x:q"));
        // preceding-sibling is a reverse axis, so [last()] is the farthest sibling of the beta p:
        // its title "One".
        assertEquals("One", string("//p[. = 'beta']/preceding-sibling::*[last()]"));
        // Counted backwards from p3: beta is 1 and alpha is 2.
        assertEquals("alpha", string("preceding::p[2]", p3));
        assertEquals("r", string("preceding::processing-instruction('xxe-remark')[1]", p3));
        assertEquals("Two", string("../title", p3));
        assertEquals("sec", string("name(ancestor::*[1])", p3));
        // p3, its sec, doc and the document node make 4.
        assertEquals("4", string("count(ancestor-or-self::node())", p3));
        assertEquals("q", string("following-sibling::node()", p3));
        assertEquals("gamma", string("//sec[1]/following::p"));
        // The following axis of an attribute starts with the children of its owner, so the p nodes
        // come as alpha, beta, gamma and [2] is beta.
        assertEquals("beta", string("//sec[1]/@xml:id/following::p[2]"));
        assertEquals("c", string("/doc/comment()"));
        // Nine elements plus one comment and one processing instruction make 11; //node() does not
        // include the document node itself.
        assertEquals("11", string("count(//node()[not(self::text())])"));
        // xml:lang, two xml:id and three n attributes make 6.
        assertEquals("6", string("count(descendant-or-self::*/@*)"));
        assertEquals("0", string("count(/doc/namespace::*)"));

        // Element names without a prefix in the default namespace, as XPathSearch allows.
        String s = "/*/*/q | //@n[. = 3]";
        // The empty prefix maps to X, so once allowed the bare q means {urn:x}q; the attribute @n
        // stays in no namespace, and the number 3 matches n="3", giving 2 nodes.
        ExprParser parser = new ExprParser(s, 0, s.length(), prefix -> prefix.isEmpty() ? X : null);
        parser.setAllowDefaultNS(true);
        NodeIterator nodes = parser.parseNodeSetExpr().eval(doc, context);
        assertEquals(2, new NodeSetVariant(nodes).nodes().length);

        // A reverse axis gives the nodes in document order.
        NodeIterator iter = ExprParser.parseNodeSetExpr("ancestor::*", PREFIXES)
            .eval(p3, context);
        // doc comes first and sec second, then null ends the iterator.
        assertEquals("doc", iter.next().name().localPart);
        assertEquals("sec", iter.next().name().localPart);
        assertEquals(null, iter.next());
    }

    @Test
    public void functions() throws Exception {
        assertEquals("alpha-beta", string("concat(//p[1], '-', //p[2])"));
        // The start rounds to 2 and start plus length (4.1) rounds to 4, so the kept positions are
        // 2 to 4: "234".
        assertEquals("234", string("substring('12345', 1.5, 2.6)"));
        // Positions from 0 up to but not including 3 keep only 1 and 2: "12".
        assertEquals("12", string("substring('12345', 0, 3)"));
        assertEquals("1999", string("substring-before('1999/04/01', '/')"));
        assertEquals("04/01", string("substring-after('1999/04/01', '/')"));
        // a becomes A and b becomes B; c has no counterpart and is dropped: "BAr".
        assertEquals("BAr", string("translate('bar', 'abc', 'AB')"));
        assertEquals("a b c", string("normalize-space('  a \n b  c ')"));
        // round takes .5 toward positive infinity (2.5 to 3, -2.5 to -2), and round(-0.2) is
        // negative zero, so 1 div it is -Infinity.
        assertEquals("3 -2 -Infinity 2 -1", string("concat(round(2.5), ' ', round(-2.5), ' ', "
            + "1 div round(-0.2), ' ', floor(2.7), ' ', ceiling(-1.5))"));
        assertEquals("6", string("sum(//@n)"));
        assertEquals("1.5 NaN Infinity", string("concat(3 div 2, ' ', number('x'), ' ', 1 div 0)"));
        // The argument is split on white space; x matches no ID and b matches the second sec.
        assertEquals("Two", string("id('x b')/title"));
        assertEquals("q urn:x x:q 5", string("concat(local-name(//x:q), ' ', "
            + "namespace-uri(//x:q), ' ', name(//x:q), ' ', string-length('abcde'))"));
        // lang('en') is true at p3 through the inherited "en-US".
        assertEquals("true false", string("concat(lang('en') and starts-with('abc', 'ab'), ' ', "
            + "lang('fr'))", p3));
        assertEquals("One,Two", string("join(//title, ',')"));
    }

    @Test
    public void documentLoadsTheDocumentAtAURLRelativeToTheContext(@TempDir Path dir)
        throws Exception {
        Files.writeString(dir.resolve("b.xml"), "<r v='1'/>");
        Files.writeString(dir.resolve("a.xml"), "<a/>");
        // Loading from a file gives the element a base URI, against which document() resolves
        // relative URLs.
        Element a = new DocumentLoader().load(dir.resolve("a.xml").toFile()).getRootElement();

        assertEquals("1", string("document('b.xml')/r/@v", a));
        // A document that cannot be loaded gives an empty node set, not an error; the second
        // argument supplies the base node.
        assertEquals("0", string("count(document('missing.xml', .))", a));
    }

    @Test
    public void comparisons() throws Exception {
        // A node set equals a number if any node matches, and differs if any node does not, so
        // both this line and the next hold.
        assertTrue(test("//p/@n = 2"));
        assertTrue(test("//p/@n != 2"));
        assertTrue(test("//p/@n > 2 and not(//p/@n > 3)"));
        assertTrue(test("2 < //p/@n"));
        assertTrue(test("//p = 'beta'"));
        assertFalse(test("//title = //p"));
        // The n values are compared with themselves, while no p text equals 1, 2 or 3.
        assertTrue(test("//p/@n = //sec/p/@n and not(//p = //p/@n)"));
        // An empty node set is false as a boolean; 1 and '1.0' compare as numbers; 'x' is true as
        // a boolean.
        assertTrue(test("//nothing = false() and 1 = '1.0' and true() = 'x'"));
        // 'a' > 'b' compares as numbers, both NaN, so it is false.
        assertFalse(test("'a' = 'b' or 'a' > 'b' or 1 > 2"));
        // The result of mod takes the sign of the dividend: -7 mod 3 is -1.
        assertTrue(test("7 mod 3 = 1 and -7 mod 3 = -1 and 2 * 3 - 1 = 5"));
    }

    /**
     * Reached as j:twice, through the namespace that names this class after "java:".
     */
    public static String twice(String s) {
        return s + s;
    }

    /**
     * Called by a function without argument: receives the context node.
     */
    public double textLength(NodeIterator context) throws EvalException {
        // The iterator holds only the context node; for p3 the text "gamma" gives 5.
        XNode node = context.next();
        return string(node).length();
    }

    private static String string(XNode node) {
        return Variant.stringValue(node);
    }

    @Test
    public void variablesAndExtensions() throws Exception {
        // The variable holds a one-node set, so $v gives "gamma" and $v/@n gives "3".
        context.setGlobalVariable(Name.get("v"), new NodeSetVariant(new SingleNodeIterator(p3)));
        assertEquals("gamma 3", string("concat($v, ' ', $v/@n)"));
        // An undefined variable is accepted by the parser and fails only at evaluation, with a
        // message naming it.
        EvalException e = assertThrows(EvalException.class, () -> string("$undefined"));
        assertTrue(e.getMessage().contains("undefined"));

        // j names this class; any other prefix, such as t, maps to urn:table.
        PrefixToNamespace java = prefix -> Namespace.get(
            "j".equals(prefix) ? "java:" + XPathTest.class.getName() : "urn:table");
        assertEquals("abab", ExprParser.parseStringExpr("j:twice('ab')", java).eval(doc, null));
        // Binds urn:table to this instance, so t:text-length() calls textLength.
        ExprParser.setSimpleFunctionTable(Namespace.get("urn:table"), this);
        assertEquals("5", ExprParser.parseStringExpr("t:text-length()", java).eval(p3, null));
        // The class has no nope method, so the call is rejected when parsing.
        assertThrows(ParseException.class, () -> ExprParser.parseStringExpr("j:nope()", java));
    }

    @Test
    public void patterns() throws Exception {
        Node sec2 = p3.getParentElement();
        assertTrue(ExprParser.parsePattern("sec/p", PREFIXES).matches(p3, context));
        assertTrue(ExprParser.parsePattern("/doc//p[1]", PREFIXES).matches(p3, context));
        // p3 is the first p of its parent, not the second.
        assertFalse(ExprParser.parsePattern("p[2]", PREFIXES).matches(p3, context));
        // /sec matches only a sec that is a child of the document node, and the root here is doc.
        assertFalse(ExprParser.parsePattern("/sec", PREFIXES).matches(sec2, context));
        // id('b') is the second sec, so the union matches it.
        assertTrue(ExprParser.parsePattern("title | id('b')", PREFIXES).matches(sec2, context));
        assertTrue(ExprParser.parsePattern("id('b')/p", PREFIXES).matches(p3, context));
        assertTrue(ExprParser.parsePattern("/", PREFIXES).matches(doc, context));
        // (//p)[3] is p3 in document order; its @n is the attribute checked below.
        XNode attribute = XPathUtil.evalAsNodeSet("(//p)[3]/@n", doc)[0];
        assertTrue(ExprParser.parsePattern("p/@*", PREFIXES).matches(attribute, context));
        // A name test alone uses the child axis, which never reaches an attribute.
        assertFalse(ExprParser.parsePattern("p", PREFIXES).matches(attribute, context));
    }

    @Test
    public void parseErrors() {
        // An unclosed predicate, two names with no operator, an unbound prefix, an unknown
        // function, count with no argument, an unclosed literal, a missing operand and a missing
        // node test.
        String[] errors = {
            "//p[", "foo bar", "y:p", "unknown()", "count()", "'abc", "1 +", "child::"
        };
        for (String error : errors) {
            assertThrows(ParseException.class, () -> ExprParser.parseVariantExpr(error, PREFIXES),
                         error);
        }
        // A number is not a node set.
        assertThrows(ParseException.class, () -> ExprParser.parseNodeSetExpr("1 + 2", PREFIXES));
        // Patterns reject the ancestor axis.
        assertThrows(ParseException.class,
                     () -> ExprParser.parsePattern("ancestor::sec", PREFIXES));
    }
}
