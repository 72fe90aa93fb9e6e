/*
 * Builds a root with children a and b, then checks element() pointers: an unknown scheme part is
 * skipped, an out-of-range step gives null, and a syntax error or a pointer with only unknown
 * schemes fails at construction.
 */
package com.obdelio.xml.xpointer;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class XPointerTest {
    @Test
    void resolvesElementSchemePointers() throws XPointerException {
        Document doc = new Document();
        Element root = new Element(Name.get("root"));
        doc.appendChild(root);
        root.appendChild(new Element(Name.get("a")));
        Element b = new Element(Name.get("b"));
        root.appendChild(b);

        // /1/2 is the second child of the root, b.
        Node[] nodes = new XPointer("unknown(x) element(/1/2)").findNodes(doc);
        assertArrayEquals(new Node[] {b}, nodes);

        assertNull(new XPointer("element(/1/3)").findNodes(doc));
        assertThrows(XPointerException.class, () -> new XPointer("element(/1/2"));
        assertThrows(XPointerException.class, () -> new XPointer("unknown(x)"));
    }
}
