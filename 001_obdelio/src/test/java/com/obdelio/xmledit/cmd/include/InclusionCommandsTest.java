/*
 * load writes the shared DTD and a named file into the temp directory, then loads it with
 * inclusions expanded and ignorable space guessed, as the editor does, and asserts there were no
 * errors. Each test loads a.xml, whose chapter c1 is the included content, and then a second
 * document that copies, pastes, updates or toggles inclusions of it. Results are checked on the
 * tree, on the saved markup and, for update, on the tree events it fires.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadOptions;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;
import com.obdelio.xml.xinclude.XInclude;
import com.obdelio.xmledit.cmd.TestViews;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Edit > Inclusion: Copy as Inclusion then Paste After, and Update Inclusions, on documents
 * loaded with their inclusions and white space as the editor loads them.
 */
class InclusionCommandsTest {
    @TempDir
    Path dir;

    /**
     * The DTD is rewritten on every call with the same content.
     */
    private Document load(String name, String body) throws Exception {
        Files.writeString(dir.resolve("book.dtd"),
            "<!ELEMENT book (title, (para | chapter)*)>\n" +
            "<!ELEMENT chapter (title, para*)>\n<!ATTLIST chapter id ID #IMPLIED>\n" +
            "<!ELEMENT title (#PCDATA)>\n<!ELEMENT para (#PCDATA)>\n");
        Path file = dir.resolve(name);
        Files.writeString(file, "<!DOCTYPE book SYSTEM \"book.dtd\">\n" + body);
        ArrayList<LoadError> errors = new ArrayList<LoadError>();
        Document doc = LoadDocument.load(file.toUri().toURL(),
            LoadOptions.INCLUSIONS | LoadOptions.GUESS_IGNORABLE_SPACE, null, errors,
            new ArrayList<LoadError>());
        assertTrue(errors.isEmpty(), errors.toString());
        return doc;
    }

    /**
     * The white space between elements is ignorable in element content, so with space guessing the
     * chapter keeps only its title and para.
     */
    private static final String CHAPTER =
        "<book><title>A</title>\n <chapter id='c1'>\n  <title>One</title>\n  <para>p</para>\n" +
        " </chapter>\n</book>";

    @Test
    void aChapterCopiedAsAnInclusionIsPastedAsThatInclusion() throws Exception {
        Document a = load("a.xml", CHAPTER);
        DocumentView viewA = TestViews.show(a);
        // Without white space nodes, index 1 of book is the chapter.
        viewA.getMarkManager().set("SELECTED", a.getRootElement().getChildElement(1));
        assertTrue(CommandResult.isDone(TestViews.run(viewA, "copyAsInclusion", null)));

        Document b = load("b.xml", "<book><title>B</title>\n <para>b</para>\n</book>");
        DocumentView viewB = TestViews.show(b);
        // Index 1 is the para of b, so the pasted inclusion becomes child 2.
        viewB.getMarkManager().set("SELECTED", b.getRootElement().getChildElement(1));
        assertTrue(CommandResult.isDone(TestViews.run(viewB, "paste", "after")));

        Element pasted = b.getRootElement().getChildElement(2);
        assertTrue(pasted.getInclusion() instanceof XInclude);
        // Only title and para remain: the included space was dropped.
        assertEquals(2, pasted.getChildCount());
        // The included content cannot be edited in place.
        assertTrue(pasted.getChildElement(1).isReadOnly());
        StringWriter out = new StringWriter();
        SaveDocument.save(b, out, new SaveOptions());
        // Any prefix is accepted on the include element; href must be a file URL ending in a.xml
        // and xpointer the chapter's ID.
        assertTrue(out.toString().matches("(?s).*<(\\w+):include href=\"file:[^\"]*/a.xml\"" +
                                          " xpointer=\"c1\".*"), out.toString());
    }

    @Test
    void updatedInclusionsLoseTheirSpaceAndLeaveTheTreeUnedited() throws Exception {
        // a.xml must exist for c.xml to resolve its inclusion; the returned document is not
        // needed.
        load("a.xml", CHAPTER);
        Document c = load("c.xml", "<book xmlns:xi='http://www.w3.org/2001/XInclude'>" +
                          "<title>C</title>\n <xi:include href='a.xml' xpointer='c1'/>\n</book>");
        DocumentView view = TestViews.show(c);
        // A one-slot array lets the anonymous listener increment the count.
        int[] treeChanges = new int[1];
        c.addDocumentListener(new com.obdelio.xml.doc.DocumentListener() {
            public void editStarted(com.obdelio.xml.doc.EditEvent e, int i) {}
            public void editCompleted(com.obdelio.xml.doc.EditEvent e, int i) {}
            public void textChanged(com.obdelio.xml.doc.TextEvent e, int i) {}
            public void treeChanged(com.obdelio.xml.doc.TreeEvent e, int i) { ++treeChanges[0]; }
            public void inclusionUpdated(com.obdelio.xml.doc.InclusionUpdatedEvent e, int i) {}
            public void attributeChanged(com.obdelio.xml.doc.AttributeEvent e, int i) {}
            public void processingInstructionChanged(
                com.obdelio.xml.doc.ProcessingInstructionEvent e, int i) {}
            public void eventHappened(com.obdelio.xml.doc.DocumentEvent e, int i) {}
        }, false);

        assertTrue(CommandResult.isDone(TestViews.run(view, "updateInclusions", null)));
        Element updated = c.getRootElement().getChildElement(1);
        assertTrue(updated.getInclusion() instanceof XInclude);
        assertEquals(2, updated.getChildCount());
        // Updating left the tree as it was, so no tree change was reported.
        assertEquals(0, treeChanges[0]);
    }

    @Test
    void reincludeAllReinstatesEachDirectiveAndSelectsTheFirstInclusion() throws Exception {
        load("a.xml", CHAPTER);
        Document c = load("c.xml", "<book xmlns:xi='http://www.w3.org/2001/XInclude'>" +
                          "<title>C</title>\n <xi:include href='a.xml' xpointer='c1'/>\n" +
                          " <xi:include href='a.xml' xpointer='c1'/>\n</book>");
        DocumentView view = TestViews.show(c);
        // [all] acts on every inclusion; the first becomes an ordinary element with no inclusion.
        assertTrue(CommandResult.isDone(TestViews.run(view, "uninclude", "[all]")));
        assertNull(c.getRootElement().getChildElement(1).getInclusion());

        assertTrue(CommandResult.isDone(TestViews.run(view, "reinclude", "[all]")));
        Element first = c.getRootElement().getChildElement(1);
        assertTrue(first.getInclusion() instanceof XInclude);
        assertTrue(c.getRootElement().getChildElement(2).getInclusion() instanceof XInclude);
        // The selection is the very element that was reincluded first.
        assertSame(first, view.getMarkManager().getSelected().getNode());
    }
}
