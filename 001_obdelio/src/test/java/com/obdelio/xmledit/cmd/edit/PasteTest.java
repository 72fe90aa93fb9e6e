/*
 * Copies an inline element into a document with a default namespace, pastes it at the caret inside
 * another paragraph's text, and checks the saved markup: the pasted element lands inside the split
 * text and is written without a prefix.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;
import com.obdelio.xmledit.cmd.TestViews;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Ctrl+V: an element copied then pasted at the caret.
 */
class PasteTest {
    @Test
    void anElementPastedAtTheCaretKeepsTheDocumentsPrefixes() throws Exception {
        Document doc = new DocumentLoader().load(new InputSource(new StringReader(
            "<doc xmlns='urn:d'><p>One <i>two</i></p><p>three</p></doc>")));
        DocumentView view = TestViews.show(doc);
        MarkManager marks = view.getMarkManager();
        Element root = doc.getRootElement();

        marks.set("SELECTED", root.getChildElement(0).getChildElement(0));
        assertTrue(CommandResult.isDone(TestViews.run(view, "copy", null)));
        // With no selection the paste goes to the caret.
        marks.remove("SELECTED");
        // Offset 2 splits "three" into "th" and "ree".
        marks.set("DOT", (TextNode) root.getChildElement(1).getFirstChild(), 2);
        assertTrue(CommandResult.isDone(TestViews.run(view, "paste", "toOrInto")));

        StringWriter out = new StringWriter();
        SaveDocument.save(doc, out, new SaveOptions());
        // The element comes out unprefixed in the document's own default namespace.
        assertTrue(out.toString().contains("<p>th<i>two</i>ree</p>"), out.toString());
    }
}
