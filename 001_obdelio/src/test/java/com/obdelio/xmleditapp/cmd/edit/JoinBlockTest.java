/*
 * Checks two parts of block joining: the Backspace/Delete command merging a paragraph into the one
 * before it, and the parsing of one block-list entry. The first test loads a view and registers
 * the application's commands. It then names the document's configuration and sets the system
 * property keyed by that name, so "para" is listed as a paragraph and "title" as a heading. The
 * caret goes at the start of the second paragraph, and the command runs backwards. The second test
 * parses an entry string directly, with no view.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.TestViews;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.AllCommands;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The command of Backspace and Delete joins two paragraphs of the configuration's block list.
 */
class JoinBlockTest {
    @TempDir
    Path dir;

    @Test
    void backspaceAtTheStartOfAParagraphJoinsItToThePreviousOne() throws Exception {
        DocumentView view = TestViews.load(dir,
            "<book id=\"b\"><title>T</title><chapter><title>C</title>" +
            "<para>One</para><para>Two</para></chapter></book>");
        AllCommands.registerWith(view.getCommandRegistry());
        view.getDocument().putProperty(Constants.CONFIGURATION_NAME_PROPERTY, "JoinBlockTest");
        // The key is the configuration name set just above followed by " blockList"; each
        // space-separated pair maps an element name to a block kind.
        System.setProperty("JoinBlockTest blockList", "para=paragraph title=heading");

        // Child 1 of the root is the chapter, after the book title; inside it, child 2 is the
        // second para, "Two", and the caret goes at offset 0 of its text.
        Element chapter = view.getDocument().getRootElement().getChildElement(1);
        view.getMarkManager().set("DOT", (TextNode) chapter.getChildElement(2).getFirstChild(), 0);
        assertTrue(CommandResult.isDone(TestViews.run(view,
            "deleteSelectionOrJoinBlockOrDeleteChar", "backwards")));

        assertEquals(2, chapter.getChildCount());
        assertEquals("OneTwo", chapter.getChildElement(1).getText());
        // A caret where the paragraphs met, nothing selected: Enter splits there again.
        assertNull(view.getMarkManager().getSelected());
        TextLocation dot = view.getMarkManager().getDot();
        assertSame(chapter.getChildElement(1).getFirstChild(), dot.getTextNode());
        // Offset 3 is the length of "One", so the caret lies just before the joined-in "Two".
        assertEquals(3, dot.getOffset());
    }

    @Test
    void blockListEntryWithAPlainParentNamesANamespacedBlock() {
        // The name before "/" is the parent, the braced namespace URI with local name "p" is the
        // block, and "=paragraph" sets isParagraph.
        BlockList.Entry entry =
            BlockList.Entry.fromString("div/{http://www.w3.org/1999/xhtml}p=paragraph");

        assertSame(Name.get("div"), entry.parentName);
        assertSame(Name.fromString("{http://www.w3.org/1999/xhtml}p"), entry.name);
        assertTrue(entry.isParagraph);
    }
}
