/*
 * Tests core editing on a document without grammar holding two p elements, "Hello world" and
 * "Second", with a MarkManager and an UndoManager bound to that document. Marks such as DOT, MARK
 * and SELECTED move with text and node edits; TextEditor and ElementEditor delete, insert, cut,
 * paste, split and join; the UndoManager undoes and redoes those changes, restoring text, children
 * and mark offsets. setUp rebuilds the tree and both managers before each test, and listeners
 * record mark events and what the undo stacks show while an edit is reported.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Field;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.datatransfer.Clipboard;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Edits made as the editor commands make them, on a document without
 * grammar: marks follow the edits, the UndoManager undoes and redoes them.
 */
class EditCoreTest {
    private static final Name P = Name.get("p");

    private Document doc;
    private Element root, p1, p2;
    private Text t1, t2;
    private MarkManager marks;
    private UndoManager undo;
    private XMLClipboard clipboard;
    /**
     * Collects each mark change event; the listener is added to the MarkManager in setUp.
     */
    private final List<MarkChangeEvent> events = new ArrayList<>();

    @BeforeEach
    void setUp() {
        doc = new Document();
        root = new Element(Name.get("doc"));
        p1 = new Element(P);
        p1.appendChild(t1 = new Text("Hello world"));
        p2 = new Element(P);
        p2.appendChild(t2 = new Text("Second"));
        root.appendChild(p1);
        root.appendChild(p2);
        doc.appendChild(root);

        clipboard = new XMLClipboard(new Clipboard("test"));
        marks = new MarkManager(clipboard, false, doc);
        marks.addMarkChangeListener(events::add);
        // The second argument caps how many undo actions are kept, as the two-action test below
        // shows.
        undo = new UndoManager(doc, 20);
    }

    @Test
    void textDeletionIsUndoneAndRedoneWithTheDotFollowing() {
        int initialState = undo.getDocumentState();
        // beginMark and endMark group the two sets, so listeners get a single event for both.
        marks.beginMark();
        TextLocation mark = marks.set("MARK", t1, 0);
        TextLocation dot = marks.set("DOT", t1, 5, true);
        marks.endMark();
        assertEquals(1, events.size(), "one event for a group of changes");

        // Deleting from offset 0 to 5 removes "Hello", and both marks, at the start and end of the
        // removed range, end at offset 0.
        new TextEditor(clipboard, null).delete(mark, dot);
        assertEquals(" world", t1.getText());
        assertSame(t1, dot.getTextNode());
        assertEquals(0, dot.getOffset());
        assertEquals(0, mark.getOffset());
        assertTrue(undo.canUndo());
        assertNotEquals(initialState, undo.getDocumentState());

        undo.undo();
        assertEquals("Hello world", t1.getText());
        // Undo restores the removed text and with it the dot's offset 5.
        assertEquals(5, dot.getOffset(), "the dot follows the restored text");
        assertEquals(initialState, undo.getDocumentState());

        undo.redo();
        assertEquals(" world", t1.getText());
        assertEquals(0, dot.getOffset());
    }

    @Test
    void elementEditsAreUndoneAsOneActionAndMarksLeaveRemovedNodes() {
        ElementEditor editor = new ElementEditor(clipboard, null, null);
        editor.editElement(root);
        ArrayList<Field> fields = new ArrayList<>();
        assertNotEquals(Allow.NO, editor.canInsert(p2, fields));
        // canInsert fills fields with the places it allows; the first one inserts a new p before
        // p2, at index 1 between p1 and p2.
        Element inserted = editor.insert(p2, fields.get(0), P);
        assertSame(root.getChild(1), inserted);

        marks.set("SELECTED", p2);
        marks.set("DOT", t2, 3);
        assertTrue(editor.canDelete(p2, p2));
        // cut removes p2 and returns it as a string, which is put on the clipboard for the paste.
        String cut = editor.cut(p2, p2);
        assertNull(marks.getSelected(), "the mark of a removed node is removed");
        assertSame(t1, marks.getDot().getTextNode(), "the dot moves to a remaining text");
        // The dot was at offset 3 in t2; the new p has no text, so the dot lands at the end of t1,
        // offset 11.
        assertEquals(t1.getTextLength(), marks.getDot().getOffset());

        clipboard.set(cut);
        // Pasting before p1 makes the copy root's first child.
        Node[] pasted = editor.paste(p1, null);
        assertEquals("Second", ((Element) pasted[0]).getText());
        assertSame(root.getFirstChild(), pasted[0]);

        // The three undos take back the paste, the cut and the insertion in that order, leaving p1
        // and p2 with nothing left to undo.
        undo.undo();
        undo.undo();
        undo.undo();
        assertArrayEquals(new Node[] { p1, p2 }, root.getChildren());
        assertFalse(undo.canUndo());
        undo.redo();
        assertEquals(3, root.getChildCount());
    }

    @Test
    void contextListenersSeeTheEditInTheUndoStacks() {
        marks.set("DOT", t1, 5);
        List<String> seen = new ArrayList<>();
        // The listener reads canUndo and canRedo while it is notified, so the undo stacks must
        // already hold the edit when context listeners run.
        marks.addContextChangeListener(e -> seen.add(undo.canUndo() + " " + undo.canRedo()));
        t1.insertText(0, "A");
        assertEquals("true false", seen.get(seen.size() - 1), "Undo is enabled after typing");
        undo.undo();
        assertEquals("false true", seen.get(seen.size() - 1), "Redo is enabled after Undo");
    }

    @Test
    void splitAndJoinAreStructuredEdits() {
        TextEditor editor = new TextEditor(clipboard, null);
        assertTrue(editor.canSplit(p1, t1));
        p1.putAttribute(Name.get("class"), "x");
        // Splitting at offset 5 keeps "Hello" in p1 and moves " world" into a new p that copies
        // p1's class attribute.
        Element second = editor.split(p1, t1, 5);
        assertEquals("Hello", p1.getText());
        assertEquals(" world", second.getText());
        assertEquals("x", second.getAttribute(Name.get("class")));

        assertTrue(editor.canJoin(second));
        Node joined = editor.join(second);
        // Joining second into p1 merges its text into t1 instead of leaving two adjacent text
        // nodes.
        assertSame(t1, joined, "adjacent texts are merged");
        assertEquals("Hello world", t1.getText());
        assertFalse(editor.canJoin(p1), "no preceding element");

        // This undo takes back only the join, leaving the split in place.
        undo.undo();
        assertEquals("Hello", p1.getText());
        assertSame(second, p1.getNextSibling());
        // Offset 5 is the end of "Hello", so there is no text to move, yet the new element still
        // gets a child.
        assertNotNull(editor.split(p1, t1, 5).getFirstChild(), "a text for the caret at the end");
    }

    @Test
    void mergedChangesFormOneDescribedAction() {
        undo.beginMerge();
        t1.insertText(0, "A");
        p2.putAttribute(Name.get("id"), "b");
        // beginMerge and endMerge make both changes one undo action with the given description.
        undo.endMerge("Both");
        assertEquals("Both", undo.getTopUndoAction().getDescription());

        doc.beginEdit();
        t2.deleteText(0, 1);
        doc.endEdit();
        // A null description leaves the action undescribed, while its default description remains
        // available.
        UndoManager.describeUndo(doc, null);
        assertNull(undo.getTopUndoAction().getDescription());
        assertNotNull(undo.getTopUndoAction().getDefaultDescription());

        // The first undo takes back the deletion; the second takes back the merged action,
        // restoring t1 and removing the id attribute.
        undo.undo();
        undo.undo();
        assertEquals("Hello world", t1.getText());
        assertFalse(p2.hasAttribute(Name.get("id")));
    }

    @Test
    void aLocationAtTheEndOfReplacedTextEndsAfterTheNewText() {
        TextLocation dot = marks.set("DOT", t1, 5);
        t1.replaceText(0, 5, "Goodbye");
        assertEquals("Goodbye world", t1.getText());
        // Replacing offsets 0 to 5, "Hello", with the seven letters of "Goodbye" moves the dot
        // from 5 to 7, the end of the new text.
        assertEquals(7, dot.getOffset());
    }

    @Test
    void undoingAllKeptActionsDoesNotGoBackToTheStateBeforeDroppedOnes() {
        // With room for two actions, the insertion of "A" is dropped when "C" is added, so two
        // undos remove only "C" and "B".
        UndoManager small = new UndoManager(doc, 2);
        int initialState = small.getDocumentState();
        t1.insertText(0, "A");
        t1.insertText(0, "B");
        t1.insertText(0, "C");
        small.undo();
        small.undo();
        assertFalse(small.canUndo());
        assertEquals("AHello world", t1.getText());
        // The dropped insertion of "A" was never undone, so the state stays apart from the initial
        // one.
        assertNotEquals(initialState, small.getDocumentState(), "the document is still modified");
    }

    @Test
    void aSingleNodeSelectionIsSavedAndRestored() {
        // SaveSelection reaches the MarkManager through this document property, so it must be set
        // before saving.
        doc.putProperty(Constants.MARK_MANAGER_PROPERTY, marks);
        marks.set("SELECTED", p2);
        marks.set("SELECTED2", p2);
        SaveSelection saved = SaveSelection.save(p1, p2);
        assertNotNull(saved);

        marks.remove("SELECTED");
        marks.remove("SELECTED2");
        // Restoring with the same two nodes sets the single-node selection on p2 again.
        saved.restore(p1, p2);
        assertNotNull(marks.getSelected(), "the node selection is restored");
        assertSame(p2, marks.getSelected().getNode());
    }
}
