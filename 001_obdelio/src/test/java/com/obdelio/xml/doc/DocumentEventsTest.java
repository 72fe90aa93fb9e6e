/*
 * Exercises the events a Document sends to its listeners. A Recorder is registered on the document
 * and keeps a copy of each event with the listener index it came with, and the tests check those
 * copies in arrival order. Further tests cover how Element.setText brackets its edits, how the
 * root element follows removal, and how Traversal walks the tree in document order and can skip a
 * subtree. The last test covers how processing-instruction pseudo-attributes are parsed and
 * written.
 */
package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DocumentEventsTest {
    /** Records a copy of each event, as the editor's listeners read them. */
    static final class Recorder implements DocumentListener {
        /**
         * Each entry is a copy taken during delivery, so the later assertions read the fields as
         * they were when the listener was called.
         */
        final List<DocumentEvent> events = new ArrayList<>();
        /**
         * Runs parallel to events: position n holds the listener index that came with event n.
         */
        final List<Integer> indexes = new ArrayList<>();
        /**
         * Filled only on CHILD_REMOVED, from the listener data slot whose number is the index
         * passed to treeChanged.
         */
        Object dataOfRemoved;

        private void add(DocumentEvent event, int index) {
            events.add(event.copy());
            indexes.add(index);
        }

        public void editStarted(EditEvent e, int i) { add(e, i); }
        public void editCompleted(EditEvent e, int i) { add(e, i); }
        public void textChanged(TextEvent e, int i) { add(e, i); }
        public void inclusionUpdated(InclusionUpdatedEvent e, int i) { add(e, i); }
        public void attributeChanged(AttributeEvent e, int i) { add(e, i); }
        public void processingInstructionChanged(ProcessingInstructionEvent e, int i) { add(e, i); }
        public void eventHappened(DocumentEvent e, int i) { add(e, i); }

        /**
         * The data has to be read inside the callback, because the test then checks that the
         * removed node still had it while listeners were told.
         */
        public void treeChanged(TreeEvent e, int i) {
            if (e.getType() == DocumentEvent.Type.CHILD_REMOVED) {
                dataOfRemoved = e.getOldChild().getDocumentListenerData(i);
            }
            add(e, i);
        }
    }

    @Test
    void editsFireTheEventsListenersRead() {
        Document doc = new Document();
        Element root = new Element(Name.get("root"));
        doc.appendChild(root);
        Text text = new Text("Hello");
        root.appendChild(text);

        Recorder rec = new Recorder();
        // Registered with true, this listener receives index 0 with its events; the second test
        // registers with false and receives -1.
        doc.addDocumentListener(rec, true);
        // Slot 0 is the index this recorder receives, so treeChanged reads back "view" from the
        // same slot.
        text.setDocumentListenerData(0, "view");

        Element b = new Element(Name.get("b"));
        // The first argument is the existing child that the new node goes before: b lands ahead of
        // text, which the event reports as beforeChild.
        root.insertChild(text, b);
        TreeEvent added = (TreeEvent) rec.events.get(0);
        assertEquals(DocumentEvent.Type.CHILD_ADDED, added.getType());
        assertSame(root, added.getElementSource());
        assertSame(b, added.getNewChild());
        assertSame(text, added.getBeforeChild());
        assertEquals(0, (int) rec.indexes.get(0));

        text.insertText(5, " world");
        TextEvent inserted = (TextEvent) rec.events.get(1);
        assertEquals(DocumentEvent.Type.TEXT_INSERTED, inserted.getType());
        assertSame(text, inserted.getTextSource());
        // Offset 5 is the end of "Hello", so this insertion appends and gives "Hello world".
        assertEquals(5, inserted.getOffset());
        assertEquals(" world", inserted.getNewString());

        // Deleting one character at offset 0 removes "H" and leaves "ello world".
        text.deleteText(0, 1);
        TextEvent deleted = (TextEvent) rec.events.get(2);
        assertEquals(DocumentEvent.Type.TEXT_DELETED, deleted.getType());
        assertEquals("H", deleted.getOldString());
        assertEquals("ello world", text.getText());

        Name id = Name.get("id");
        // The first put adds the attribute (event 3, not inspected); the second replaces it, so
        // event 4 carries old "x" and new "y".
        b.putAttribute(id, "x");
        b.putAttribute(id, "y");
        AttributeEvent changed = (AttributeEvent) rec.events.get(4);
        assertEquals(DocumentEvent.Type.ATTRIBUTE_CHANGED, changed.getType());
        assertSame(b, changed.getElementSource());
        assertEquals("x", changed.getOldValue());
        assertEquals("y", changed.getNewValue());

        // The removed node keeps its listener data while listeners are told.
        root.removeChild(text);
        // Events so far: add, insert, delete, two attribute events, then this removal as number 5.
        TreeEvent removed = (TreeEvent) rec.events.get(5);
        assertEquals(DocumentEvent.Type.CHILD_REMOVED, removed.getType());
        assertSame(text, removed.getOldChild());
        // The children were b then text, so nothing followed the removed node and beforeChild is
        // null.
        assertNull(removed.getBeforeChild());
        assertEquals("view", rec.dataOfRemoved);
        assertNull(text.getParent());
        assertSame(b, root.getLastChild());

        ProcessingInstruction pi = new ProcessingInstruction("a", "x='1'");
        root.appendChild(pi);
        pi.setTarget("b");
        // Appending the instruction was event 6, so the target change is event 7.
        ProcessingInstructionEvent renamed = (ProcessingInstructionEvent) rec.events.get(7);
        assertEquals(DocumentEvent.Type.TARGET_CHANGED, renamed.getType());
        assertEquals("a", renamed.getOldTarget());
        assertEquals("b", renamed.getNewTarget());

        // Setting READ_ONLY_PROPERTY on the document sends a PropertyEvent and makes its elements
        // report themselves as not editable.
        doc.putProperty(Constants.READ_ONLY_PROPERTY, Boolean.TRUE);
        PropertyEvent property = (PropertyEvent) rec.events.get(8);
        assertSame(Constants.READ_ONLY_PROPERTY, property.getName());
        assertFalse(b.isEditable());

        // Detached nodes send nothing.
        text.insertText(0, "x");
        // Nine events were recorded, numbers 0 to 8; editing text that is no longer in the
        // document adds none.
        assertEquals(9, rec.events.size());
    }

    @Test
    void setTextGroupsItsEditsAndRootElementFollowsRemoval() {
        Document doc = new Document();
        Element root = new Element(Name.get("p"));
        doc.appendChild(root);
        root.appendChild(new Text("a"));
        root.appendChild(new Comment("c"));
        root.appendChild(new Text("b"));
        Recorder rec = new Recorder();
        // Registered with false, so every event arrives with index -1, as checked below.
        doc.addDocumentListener(rec, false);

        // The whole change is bracketed by EDIT_STARTED and EDIT_COMPLETED, with one text
        // replacement and one child removal between them, so a listener can treat it as a single
        // edit.
        assertTrue(root.setText("z"));
        assertEquals("z", root.getText());
        assertEquals(DocumentEvent.Type.EDIT_STARTED, rec.events.get(0).getType());
        assertEquals(DocumentEvent.Type.TEXT_REPLACED, rec.events.get(1).getType());
        assertEquals(DocumentEvent.Type.CHILD_REMOVED, rec.events.get(2).getType());
        assertEquals(DocumentEvent.Type.EDIT_COMPLETED, rec.events.get(3).getType());
        assertEquals(-1, (int) rec.indexes.get(0));

        assertSame(root, doc.getRootElement());
        // Removing the root clears getRootElement and the element's document, and a second removal
        // throws because root is no longer a child.
        doc.removeChild(root);
        assertNull(doc.getRootElement());
        assertNull(root.getDocument());
        assertThrows(IllegalArgumentException.class, () -> doc.removeChild(root));
    }

    @Test
    void traversalVisitsInDocumentOrderAndSkipsLeftElements() {
        Element root = new Element(Name.get("r"));
        Element skipped = new Element(Name.get("skip"));
        skipped.appendChild(new Text("hidden"));
        Text t1 = new Text("1");
        Text t2 = new Text("2");
        root.appendChild(t1);
        root.appendChild(skipped);
        root.appendChild(t2);

        StringBuilder seen = new StringBuilder();
        Traversal.HandlerBase handler = new Traversal.HandlerBase() {
            public Object enterElement(Element e) {
                // LEAVE_ELEMENT stops descent into skipped, so "hidden" never reaches processText;
                // null lets the walk go on.
                return (e == skipped) ? Traversal.LEAVE_ELEMENT : null;
            }

            public Object processText(Text text) {
                seen.append(text.getText());
                return null;
            }
        };
        // The walk ran to the end with every handler returning null, so traverse itself returns
        // null.
        assertNull(Traversal.traverse(root, handler));
        assertEquals("12", seen.toString());

        // traverseAfter resumes past the whole skipped subtree and so finds t2 rather than
        // "hidden"; traverseBefore finds t1, the text before it.
        assertSame(t2, Traversal.traverseAfter(skipped, Traversal.textNodeFinder));
        assertSame(t1, Traversal.traverseBefore(skipped, Traversal.textNodeFinder));
        // Walking backwards from skipped itself, the search meets the "hidden" text inside it
        // first, so the starting element's own content is part of this walk.
        assertSame(skipped.getFirstChild(),
                   Traversal.traverseBackwardsFrom(t2.getPreviousSibling(),
                                                   Traversal.textNodeFinder));
    }

    @Test
    void pseudoAttributesRoundTrip() {
        // Double and single quotes and extra spaces between pairs are all accepted, and the result
        // alternates names and values.
        ProcessingInstruction pi = new ProcessingInstruction("xml-stylesheet",
            "href=\"a.css\"  type='text/css'");
        assertArrayEquals(new String[] {"href", "a.css", "type", "text/css"},
                          pi.getPseudoAttributes());
        // An unquoted value makes the whole parse fail with null.
        assertNull(ProcessingInstruction.parsePseudoAttributes("href=a.css"));

        // A value that contains double quotes is written inside single quotes, so it needs no
        // escaping.
        pi.setPseudoAttributes(new String[] {"title", "say \"hi\""});
        assertEquals("title='say \"hi\"'", pi.getText());
    }
}
