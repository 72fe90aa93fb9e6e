package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xmledit.cmd.TestViews;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The addBlockInFlow command, its inline elements given by a container element.
 */
class AddBlockInFlowTest {
    @TempDir
    Path dir;

    @Test
    void eachContainerGivesItsOwnInlineElements() throws Exception {
        Path file = dir.resolve("doc.xml");
        Files.writeString(file, "<book><chapter><para>P <em>e</em></para><para>Q</para>" +
                          "<note/></chapter></book>");
        Document doc = LoadDocument.load(file.toUri().toURL(),
                                         LoadDocument.ADD_AUTO_DOCUMENT_TYPE, null,
                                         new ArrayList<LoadError>(), new ArrayList<LoadError>());
        DocumentView view = TestViews.show(doc);
        Element chapter = doc.getRootElement().getChildElement(0);
        TextNode p = (TextNode) chapter.getChildElement(0).getFirstChild();

        // The children of chapter are inline here, so the note goes after them all.
        view.getMarkManager().set("DOT", p, 1);
        assertTrue(CommandResult.isDone(TestViews.run(view, "addBlockInFlow", "[chapter] note")));
        // Only em is inline in a para, so the note goes right after the para.
        view.getMarkManager().remove("SELECTED");
        view.getMarkManager().set("DOT", p, 1);
        assertTrue(CommandResult.isDone(TestViews.run(view, "addBlockInFlow", "[para] note")));

        StringBuilder names = new StringBuilder();
        for (Element child : chapter.getChildElements()) {
            names.append(child.getName().localPart).append(' ');
        }
        assertEquals("para note para note note ", names.toString());
    }
}
