/*
 * Tests that copyChars, with a node selection from the SELECTED mark to the SELECTED2 mark over
 * two empty elements that come before any text, still completes and records an empty string as its
 * last copied text.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xmledit.cmd.TestViews;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The copyChars command: the characters of the selected nodes.
 */
class CopyCharsTest {
    @Test
    void selectedElementsWithoutTextBeforeAnyTextCopyNothing() throws Exception {
        Document doc = new DocumentLoader().load(new InputSource(new StringReader(
            "<doc><a/><b/><p>text</p></doc>")));
        DocumentView view = TestViews.show(doc);
        MarkManager marks = view.getMarkManager();
        Element root = doc.getRootElement();
        // The selection spans the empty a and b elements; the p holding "text" comes after the
        // SELECTED2 node.
        marks.set("SELECTED", root.getChildElement(0));
        marks.set("SELECTED2", root.getChildElement(1));

        assertTrue(CommandResult.isDone(TestViews.run(view, "copyChars", null)));
        // The copied text is read from the command instance held by the view's registry, so the
        // cast expects a CopyChars registered under this name.
        CopyChars copyChars = (CopyChars) view.getCommandRegistry().getCommand("copyChars");
        assertEquals("", copyChars.getLastCopiedText());
    }
}
