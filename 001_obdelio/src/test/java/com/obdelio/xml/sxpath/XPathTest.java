/*
 * Exercises the XPath subset that fromString parses. On a hand-built tree, the tests check match
 * against single nodes, select from a context node, the ElementMatcher and AttributeMatcher
 * wrappers around path arrays, and which expressions are rejected. Prefixes resolve through
 * PREFIXES, so only x is usable in a path.
 */
package com.obdelio.xml.sxpath;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class XPathTest {
    static final Namespace NS = Namespace.get("urn:x");
    /**
     * Maps the prefix x to urn:x; every other prefix resolves to null.
     */
    static final PrefixToNamespace PREFIXES =
        prefix -> "x".equals(prefix) ? NS : null;

    @Test
    void selectsAndMatchesLikeIndentAndIdentityConstraintsUseIt() {
        // Builds a tree: root in urn:x holds code1 and sect, and sect holds code2, which has id c2
        // and text x. The code and sect elements are in no namespace.
        Document doc = new Document();
        Element root = new Element(Name.get(NS, "root"));
        doc.appendChild(root);
        Element code1 = new Element(Name.get("code"));
        Element sect = new Element(Name.get("sect"));
        Element code2 = new Element(Name.get("code"));
        code2.putAttribute(Name.get("id"), "c2");
        code2.appendChild(new Text("x"));
        root.appendChild(code1);
        root.appendChild(sect);
        sect.appendChild(code2);

        // match accepts a node that fits either branch of the union. code1 is a code under x:root,
        // code2 is a code under sect, and sect itself fits neither.
        XPath cdata = XPath.fromString("x:root/code | sect/code", PREFIXES);
        assertTrue(cdata.match(code1));
        assertTrue(cdata.match(code2));
        assertFalse(cdata.match(sect));

        // Only code2 has an id, so one attribute is selected. A new Attribute with the same owner,
        // name and value compares equal to it.
        XPath ids = XPath.fromString("//code/@id", PREFIXES);
        XNode[] selected = ids.select(doc);
        assertEquals(1, selected.length);
        assertEquals(new Attribute(code2, Name.get("id"), "c2"), selected[0]);

        // Selecting from the document finds both code elements, code1 before code2.
        assertArrayEquals(new XNode[] {code1, code2},
                          XPath.fromString("//code", PREFIXES).select(sect.getDocument()));
        // A relative path starts at the context node, here sect, so it finds only sect's child
        // code2.
        assertArrayEquals(new XNode[] {code2},
                          XPath.fromString("code", PREFIXES).select(sect));
        // The single text node is the x inside code2.
        assertEquals(1, XPath.fromString("//text()", PREFIXES).select(doc).length);

        assertTrue(new ElementMatcher(new XPath[] {XPath.fromString("x:*", PREFIXES)})
                   .match(root));
        // AttributeMatcher is given the owner element and attribute name, not an Attribute node.
        assertTrue(new AttributeMatcher(new XPath[] {ids}).match(code2, Name.get("id")));
    }

    @Test
    void descendantAttributeStepTakesInTheContextElement() {
        Document doc = new Document();
        Element root = new Element(Name.get("root"));
        doc.appendChild(root);
        root.putAttribute(Name.get("id"), "r");
        Attribute id = new Attribute(root, Name.get("id"), "r");

        // The descendant step from root includes root itself, so root's own id is found.
        assertArrayEquals(new XNode[] {id}, XPath.fromString(".//@id", PREFIXES).select(root));
        // As a pattern, root//@id matches an attribute on root itself.
        assertTrue(XPath.fromString("root//@id", PREFIXES).match(id));
    }

    @Test
    void rejectsWhatItCannotParse() {
        // Each rejection returns null instead of throwing. The cases are an unbound prefix, a
        // trailing //, a predicate, an empty union, and, with the third argument true, even an
        // absolute /a.
        assertNull(XPath.fromString("y:code", PREFIXES));
        assertNull(XPath.fromString("a//", PREFIXES));
        assertNull(XPath.fromString("a[1]", PREFIXES));
        assertNull(XPath.fromString(" | ", PREFIXES));
        assertNull(XPath.fromString("/a", PREFIXES, true));
    }
}
