/*
 * Registers an element template titled "Empty note" on the document, then runs insert and add
 * after the selected para with a template reference whose title holds a space. Both commands must
 * parse it whole, and the chapter ends with four children, the last a note.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.TestViews;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;
import com.obdelio.xmledit.view.DocumentView;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The insert and add commands given an element template whose title holds a space.
 */
class InsertTest {
    @TempDir
    Path dir;

    @Test
    void aTemplateWhoseTitleHoldsASpaceIsInsertedAndAdded() throws Exception {
        DocumentView view = TestViews.load(dir, "<book id='b'><title>T</title>" +
            "<chapter><title>C</title><para>P</para></chapter></book>");
        ElementTemplates templates = new ElementTemplates();
        templates.put(new ElementTemplate("Empty note", new Element(Name.get("note")),
                                          null, null, null));
        view.getDocument().putProperty(Constants.ELEMENT_TEMPLATES_PROPERTY, templates);
        // The chapter's children start as title at 0 and para at 1.
        Element chapter = view.getDocument().getRootElement().getChildElement(1);

        // Index 1 is still the para before each command, since the new note goes after it.
        view.selectNode(chapter.getChildElement(1));
        assertTrue(CommandResult.isDone(
            TestViews.run(view, "insert", "after #template(note,Empty note)")));
        view.selectNode(chapter.getChildElement(1));
        assertTrue(CommandResult.isDone(
            TestViews.run(view, "add", "after #template(note,Empty note)")));
        // title, para and two notes make 4.
        assertEquals(4, chapter.getChildElementCount());
        assertSame(Name.get("note"), chapter.getChildElement(3).getName());
    }
}
