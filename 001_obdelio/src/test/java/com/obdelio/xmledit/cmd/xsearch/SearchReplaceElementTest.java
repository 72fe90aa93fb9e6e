/*
 * Tests searchReplaceElement as a macro drives it, without its dialog: "find" with a search spec
 * selects the first match after the selected node, "replaceAgain" applies the stored replacement
 * to the current match and selects the next one, and "findAgain" repeats the search. It also
 * checks, through SearchReplaceHelper, that a replacement containing the searched text is applied
 * once per match, and that repeating with nothing stored fails.
 */
package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.TestViews;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The searchReplaceElement command run without its dialog, as a macro runs it.
 */
class SearchReplaceElementTest {
    @TempDir
    Path dir;

    @Test
    void aFindIsRepeatedAndItsReplacementAppliedWithoutTheDialog() throws Exception {
        DocumentView view = TestViews.load(dir, "<book id='b'><title>T</title><chapter>" +
            "<title>C</title><para>old one</para><note/><para>old two</para></chapter></book>");
        Element chapter = (Element) view.getDocument().getRootElement().getChild(1);
        // The search starts from chapter's title, so the first para, at index 1, is the first
        // match after it.
        view.selectNode(chapter.getChild(0));

        // Search para elements whose text contains "old"; replace "old" by "new".
        String spec = "para - - - #text *= old\n- - - - - - *= new";
        // The find is remembered by the command, which lets the later replaceAgain and findAgain
        // runs work without a spec.
        assertTrue(CommandResult.isDone(
            TestViews.run(view, "searchReplaceElement", "find " + spec)));
        assertSame(chapter.getChild(1), view.getSelectedNode());

        assertTrue(CommandResult.isDone(
            TestViews.run(view, "searchReplaceElement", "replaceAgain")));
        assertEquals("new one", ((Element) chapter.getChild(1)).getText());
        // Index 3 is the second para; the note at index 2 does not match the para element name.
        assertSame(chapter.getChild(3), view.getSelectedNode(), "the next match is selected");

        TestViews.run(view, "searchReplaceElement", "replaceAgain");
        assertEquals("new two", ((Element) chapter.getChild(3)).getText());

        CommandResult result = TestViews.run(view, "searchReplaceElement", "findAgain");
        // After both replacements no para text contains "old", so the repeated search finds
        // nothing and fails.
        assertEquals(CommandResult.Status.FAILED, result.status, "no other match");
    }

    @Test
    void aReplacementHoldingTheSearchedTextIsMadeOnceAtEachMatch() throws Exception {
        DocumentView view = TestViews.load(dir, "<book id='b'><title>T</title><chapter>" +
            "<title>C</title><para>old one, old two</para></chapter></book>");
        Element para = view.getDocument().getRootElement().getChildElement(1).getChildElement(1);
        view.selectNode(para);

        SearchReplaceInfo info =
            SearchReplaceInfo.fromString("para - - - #text *= old\n- - - - - - *= older");
        // "older" still contains "old", so a replace loop that searched again from the start of
        // each replacement would never end; the timeout turns that into a failure. The boolean
        // array is passed but not examined here.
        boolean edited = assertTimeoutPreemptively(Duration.ofSeconds(5),
            () -> new SearchReplaceHelper(view).replace(info, false, new boolean[1]));
        assertTrue(edited);
        assertEquals("older one, older two", para.getText());
    }

    @Test
    void repeatingWithoutAPreviousOperationFails() throws Exception {
        DocumentView view = TestViews.load(dir, "<book id='b'><title>T</title>" +
            "<chapter><title>C</title></chapter></book>");
        view.selectNode(view.getDocument().getRootElement());

        CommandResult result = TestViews.run(view, "searchReplaceElement", "replaceAgain");
        assertEquals(CommandResult.Status.FAILED, result.status);
        // The failure carries a value, which the test only requires to be non-null.
        assertNotNull(result.value);
    }
}
