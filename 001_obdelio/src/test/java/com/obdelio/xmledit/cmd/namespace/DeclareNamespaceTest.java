/*
 * Tests that declareNamespace, run on a view whose document holds a PrefixPreferences under the
 * namespace prefix map property, stores the declared default namespace and prefix bindings in
 * those preferences. It also checks that declarations breaking the namespace rules fail and leave
 * the stored bindings as they were.
 */
package com.obdelio.xmledit.cmd.namespace;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xmledit.cmd.TestViews;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The namespace prefixes of a document replaced by the declareNamespace command.
 */
class DeclareNamespaceTest {
    @Test
    void prefixesAreReplacedOnlyByValidDeclarations() {
        Document doc = new Document();
        doc.appendChild(new Element(Name.get("book")));
        DocumentView view = TestViews.show(doc);
        PrefixPreferences prefs = new PrefixPreferences();
        // The command reaches the preferences through this document property, so the property has
        // to be set before the command runs.
        view.getDocument().putProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY, prefs);

        // Both declarations travel in one argument, separated by a newline: the unprefixed xmlns
        // sets the default namespace and xmlns:x binds the prefix x.
        assertTrue(CommandResult.isDone(TestViews.run(view, "declareNamespace",
            "xmlns=\"urn:d\"\nxmlns:x=\"urn:x\"")));
        assertSame(Namespace.get("urn:x"), prefs.prefixToNamespace("x"));
        assertSame(Namespace.get("urn:d"), prefs.getDefaultNamespace());

        // Each entry breaks a rule of XML namespaces: a prefix beginning with "xml", a namespace
        // name containing a space, and the XML namespace bound to a prefix other than xml.
        for (String wrong : new String[] {
                "xmlns:xmlfoo=\"urn:y\"", "xmlns:y=\"urn with space\"",
                "xmlns:y=\"http://www.w3.org/XML/1998/namespace\"" }) {
            CommandResult result = TestViews.run(view, "declareNamespace", wrong);
            assertEquals(CommandResult.Status.FAILED, result.status, wrong);
        }
        // The preferences still print exactly the two valid declarations, so none of the failed
        // runs added or changed a binding.
        assertEquals("xmlns=\"urn:d\"\nxmlns:x=\"urn:x\"", prefs.toString());
    }
}
