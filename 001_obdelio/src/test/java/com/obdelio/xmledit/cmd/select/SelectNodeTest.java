/*
 * Tests the selectNode arguments that move the node selection: "children" spans the first to the
 * last child of the selected node, "nextSibling" and "firstChild" move to that node or give a null
 * result when it does not exist, and no argument moves up to the parent.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.TestViews;
import com.obdelio.xmledit.view.DocumentView;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The selectNode command moves the node selection, as the node path bar asks it to.
 */
class SelectNodeTest {
    @TempDir
    Path dir;

    @Test
    void theSelectionMovesToTheParentTheChildrenOrASibling() throws Exception {
        DocumentView view = TestViews.load(dir, "<book id='b'><title>T</title>" +
            "<chapter><title>C</title><para>P</para><note/></chapter></book>");
        Element book = view.getDocument().getRootElement();
        // Child 1 of book is chapter, after title at index 0; chapter's children are title, para
        // and note.
        Element chapter = (Element) book.getChild(1);

        view.selectNode(chapter);
        assertNotNull(TestViews.run(view, "selectNode", "children"));
        assertSame(chapter.getChild(0), view.getMarkManager().getSelected().getNode());
        // Selecting the children puts SELECTED on the first child and SELECTED2 on the last, here
        // title and note.
        assertSame(chapter.getChild(2), view.getMarkManager().getSelected2().getNode());

        view.selectNode(chapter.getChild(1));
        TestViews.run(view, "selectNode", "nextSibling");
        assertSame(chapter.getChild(2), view.getSelectedNode());
        // note is chapter's last child, so it has no next sibling; it is also empty, so it has no
        // first child.
        assertNull(TestViews.run(view, "selectNode", "nextSibling"), "no next sibling");
        assertNull(TestViews.run(view, "selectNode", "firstChild"), "an empty element");

        // With no argument, the selection moves from note up to its parent chapter.
        TestViews.run(view, "selectNode", null);
        assertSame(chapter, view.getSelectedNode());
    }
}
