package com.obdelio.xmledit.edit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstructionEvent;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xml.doc.Traversal;

import java.awt.datatransfer.FlavorEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Keeps the named marks of a document: the dot ("DOT"), the mark ("MARK"),
 * the selected nodes ("SELECTED", "SELECTED2") and any other named
 * {@link NodeMark} or {@link TextLocation}.
 * <p>
 * The marks follow the edits made to the document: a text location is
 * shifted by the text inserted or deleted before it, and is moved to a
 * nearby text node when its own text node is removed; a node mark whose
 * node is removed is removed too.
 * <p>
 * The changes made between {@link #beginMark} and {@link #endMark} (and
 * during a document edit sequence) are sent as a single
 * {@link MarkChangeEvent}, followed by a {@link ContextChangeEvent}.
 */
public class MarkManager extends ContextChangeTrigger implements DocumentListener
{
    private final Document document;
    private final LinkedHashMap<Object, Mark> marks = new LinkedHashMap<Object, Mark>();

    private int markNesting;
    private ArrayList<MarkChangeEvent.Change> changes =
        new ArrayList<MarkChangeEvent.Change>();
    private boolean clipboardChanged;

    private MarkChangeListener[] markListeners = new MarkChangeListener[0];
    private ContextChangeListener[] contextListeners = new ContextChangeListener[0];

    /**
     * @param xmlClipboard the clipboard of the editor.
     * @param clipboardTrigger when true, changes of the content of
     * xmlClipboard are notified to the ContextChangeListeners.
     * @param document the document whose marks are managed.
     */
    public MarkManager(XMLClipboard xmlClipboard, boolean clipboardTrigger, Document document)
    {
        this.document = document;
        if (clipboardTrigger && xmlClipboard != null) {
            setXMLClipboard(xmlClipboard);
        }
        document.addDocumentListener(this, false);

        // A document opens with the caret at the start of its first text.
        Node root = document.getRootElement();
        TextNode text = (root == null) ? null
            : (TextNode) Traversal.traverse(root, Traversal.textNodeFinder);
        if (text != null) {
            set("DOT", text, 0);
        }
    }

    public Document getDocument()
    {
        return document;
    }

    // Listeners --------------------------------------------------------

    public void addMarkChangeListener(MarkChangeListener listener)
    {
        markListeners = ArrayUtil.append(markListeners, listener);
    }

    public void removeMarkChangeListener(MarkChangeListener listener)
    {
        markListeners = ArrayUtil.remove(markListeners, listener);
    }

    public void addContextChangeListener(ContextChangeListener listener)
    {
        contextListeners = ArrayUtil.append(contextListeners, listener);
    }

    public void removeContextChangeListener(ContextChangeListener listener)
    {
        contextListeners = ArrayUtil.remove(contextListeners, listener);
    }

    /**
     * Forces the ContextChangeListeners to update themselves.
     */
    public void notifyContextChangeListeners()
    {
        notifyContextChangeListeners(clipboardChanged ?
                                     ContextChangeEvent.Reason.CLIPBOARD_CHANGED :
                                     ContextChangeEvent.Reason.FORCED);
    }

    public void notifyContextChangeListeners(ContextChangeEvent.Reason reason)
    {
        ContextChangeEvent event = new ContextChangeEvent(this, reason);
        for (ContextChangeListener listener : contextListeners) {
            listener.contextChanged(event);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        clipboardChanged = true;
        try {
            super.propertyChange(event);
        } finally {
            clipboardChanged = false;
        }
    }

    @Override
    public void flavorsChanged(FlavorEvent event)
    {
        clipboardChanged = true;
        try {
            super.flavorsChanged(event);
        } finally {
            clipboardChanged = false;
        }
    }

    // Grouping ---------------------------------------------------------

    /**
     * Starts a group of changes, notified as one event by the matching endMark.
     * Groups may be nested.
     */
    public void beginMark()
    {
        ++markNesting;
    }

    /**
     * Ends a group of changes; the outermost endMark notifies the listeners.
     */
    public void endMark()
    {
        if (markNesting > 0) {
            --markNesting;
        }
        if (markNesting == 0) {
            fireChanges();
        }
    }

    private void changed(MarkChangeEvent.Change change)
    {
        changes.add(change);
        if (markNesting == 0) {
            fireChanges();
        }
    }

    private void fireChanges()
    {
        if (changes.isEmpty()) {
            return;
        }
        MarkChangeEvent.Change[] list =
            changes.toArray(new MarkChangeEvent.Change[changes.size()]);
        changes.clear();

        MarkChangeEvent event = new MarkChangeEvent(this, list);
        for (MarkChangeListener listener : markListeners) {
            listener.markChanged(event);
        }
        notifyContextChangeListeners(ContextChangeEvent.Reason.MARKS_CHANGED);
    }

    // Access -----------------------------------------------------------

    /**
     * Returns the mark having this id, null if none.
     */
    public Mark get(Object id)
    {
        return marks.get(id);
    }

    /**
     * Returns all the marks, in the order of their creation.
     */
    public Mark[] getAll()
    {
        return marks.values().toArray(new Mark[marks.size()]);
    }

    public TextLocation getDot()
    {
        return getTextLocation(Mark.DOT);
    }

    public TextLocation getMark()
    {
        return getTextLocation(Mark.MARK);
    }

    public NodeMark getSelected()
    {
        return getNodeMark(Mark.SELECTED);
    }

    public NodeMark getSelected2()
    {
        return getNodeMark(Mark.SELECTED2);
    }

    private TextLocation getTextLocation(Object id)
    {
        Mark mark = marks.get(id);
        return (mark instanceof TextLocation) ? (TextLocation) mark : null;
    }

    private NodeMark getNodeMark(Object id)
    {
        Mark mark = marks.get(id);
        return (mark instanceof NodeMark) ? (NodeMark) mark : null;
    }

    // Changes ----------------------------------------------------------

    /**
     * Puts the node mark id on node, creating it if needed. A text location
     * having this id is replaced.
     */
    public NodeMark set(String id, Node node)
    {
        Mark mark = marks.get(id);
        if (mark instanceof NodeMark) {
            ((NodeMark) mark).moveTo(node);
            return (NodeMark) mark;
        }

        beginMark();
        if (mark != null) {
            remove(id);
        }
        NodeMark nodeMark = new NodeMark(id, node);
        add(nodeMark);
        changed(new MarkChangeEvent.Change(
                    MarkChangeEvent.Change.Type.NODE_MARK_ADDED, nodeMark, null));
        endMark();
        return nodeMark;
    }

    public TextLocation set(String id, TextNode textNode, int offset)
    {
        return set(id, textNode, offset, false);
    }

    /**
     * Puts the text location id at offset in textNode, creating it if needed.
     * A node mark having this id is replaced.
     *
     * @param view true when the location is set on behalf of the view (e.g.
     * the caret of a view); the location is the same either way.
     */
    public TextLocation set(String id, TextNode textNode, int offset, boolean view)
    {
        Mark mark = marks.get(id);
        if (mark instanceof TextLocation) {
            ((TextLocation) mark).moveTo(textNode, offset);
            return (TextLocation) mark;
        }

        beginMark();
        if (mark != null) {
            remove(id);
        }
        TextLocation location = new TextLocation(id, textNode, offset);
        add(location);
        changed(new MarkChangeEvent.Change(
                    MarkChangeEvent.Change.Type.TEXT_LOCATION_ADDED, location, null, -1));
        endMark();
        return location;
    }

    public TextLocation add(String id, TextNode textNode, int offset)
    {
        return add(id, textNode, offset, false);
    }

    /**
     * Adds the text location id at offset in textNode.
     *
     * @return the new location; null if there is already a mark having this id.
     */
    public TextLocation add(String id, TextNode textNode, int offset, boolean view)
    {
        if (marks.containsKey(id)) {
            return null;
        }
        return set(id, textNode, offset, view);
    }

    private void add(Mark mark)
    {
        mark.manager = this;
        marks.put(mark.id, mark);
    }

    /**
     * Removes the mark having this id, if any.
     */
    public void remove(Object id)
    {
        Mark mark = marks.remove(id);
        if (mark == null) {
            return;
        }
        mark.manager = null;

        if (mark instanceof TextLocation) {
            TextLocation location = (TextLocation) mark;
            changed(new MarkChangeEvent.Change(
                        MarkChangeEvent.Change.Type.TEXT_LOCATION_REMOVED,
                        location, location.text, location.offset));
        } else {
            NodeMark nodeMark = (NodeMark) mark;
            changed(new MarkChangeEvent.Change(
                        MarkChangeEvent.Change.Type.NODE_MARK_REMOVED,
                        nodeMark, nodeMark.marked));
        }
    }

    /**
     * Removes the marks having these ids, as one change.
     */
    public void removeAll(String[] ids)
    {
        beginMark();
        for (String id : ids) {
            remove(id);
        }
        endMark();
    }

    /**
     * Called by a NodeMark which has moved from previous.
     */
    void markMoved(NodeMark mark, Node previous)
    {
        changed(new MarkChangeEvent.Change(
                    MarkChangeEvent.Change.Type.NODE_MARK_MOVED, mark, previous));
    }

    /**
     * Called by a TextLocation which has moved from previous:previousOffset.
     */
    void textLocationMoved(TextLocation location, TextNode previous, int previousOffset)
    {
        changed(new MarkChangeEvent.Change(
                    MarkChangeEvent.Change.Type.TEXT_LOCATION_MOVED,
                    location, previous, previousOffset));
    }

    // DocumentListener: the marks follow the edits ---------------------

    public void editStarted(EditEvent event, int index)
    {
        beginMark();
    }

    public void editCompleted(EditEvent event, int index)
    {
        endMark();
    }

    public void textChanged(TextEvent event, int index)
    {
        TextNode source = event.getTextSource();
        int offset = event.getOffset();
        String oldString = event.getOldString();
        String newString = event.getNewString();
        int oldLength = (oldString == null) ? 0 : oldString.length();
        int newLength = (newString == null) ? 0 : newString.length();

        beginMark();
        for (Mark mark : getAll()) {
            if (!(mark instanceof TextLocation)) {
                continue;
            }
            TextLocation location = (TextLocation) mark;
            if (location.text != source) {
                continue;
            }

            int o = location.offset;
            if (event.getType() == DocumentEvent.Type.TEXT_INSERTED) {
                // A location at the insertion point ends up after the inserted text.
                if (o >= offset) {
                    o += newLength;
                }
            } else if (o >= offset + oldLength) {
                o += newLength - oldLength;
            } else if (o > offset) {
                o = Math.min(o, offset + newLength);
            }
            move(location, source, Math.min(o, source.getTextLength()));
        }
        endMark();
    }

    /**
     * Moves location without checking that it actually moves, the text of
     * the node having changed.
     */
    private void move(TextLocation location, TextNode text, int offset)
    {
        if (location.text == text && location.offset == offset) {
            return;
        }
        TextNode oldText = location.text;
        int oldOffset = location.offset;
        location.text = text;
        location.offset = offset;
        textLocationMoved(location, oldText, oldOffset);
    }

    public void treeChanged(TreeEvent event, int index)
    {
        switch (event.getType()) {
        case CHILD_REMOVED:
        case CHILD_REPLACED:
            nodesRemoved(event.getTreeSource(), new Node[] { event.getOldChild() },
                         event.getBeforeChild());
            break;
        default:
            break;
        }
    }

    public void inclusionUpdated(InclusionUpdatedEvent event, int index)
    {
        Node[] oldChildren = event.getOldChildren();
        if (oldChildren != null && oldChildren.length > 0) {
            nodesRemoved(event.getTreeSource(), oldChildren, event.getBeforeChild());
        }
    }

    /**
     * Removes the node marks which were in the removed nodes and moves the
     * text locations which were there to the nearest text node of parent.
     */
    private void nodesRemoved(Tree parent, Node[] removed, Node before)
    {
        beginMark();
        for (Mark mark : getAll()) {
            Node node = mark.getNode();
            boolean inside = false;
            for (Node r : removed) {
                if (node == r || node.isDescendantOf(r)) {
                    inside = true;
                    break;
                }
            }
            if (!inside) {
                continue;
            }

            if (mark instanceof NodeMark) {
                remove(mark.id);
                continue;
            }

            // The nearest text node: the first one from the removal point on, else the last
            // one before it.
            TextNode text = null;
            boolean atEnd = false;
            if (before != null) {
                text = (TextNode) Traversal.traverseFrom(before, Traversal.textNodeFinder);
            }
            if (text == null) {
                Node previous = (before == null) ?
                    parent.getLastChild() : before.getPreviousSibling();
                if (previous != null) {
                    text = (TextNode) Traversal.traverseBackwardsFrom(previous,
                                                                       Traversal.textNodeFinder);
                } else if (parent.getType() == Node.Type.ELEMENT) {
                    text = (TextNode) Traversal.traverseBefore(parent, Traversal.textNodeFinder);
                }
                atEnd = true;
            }

            if (text == null) {
                remove(mark.id);
            } else {
                move((TextLocation) mark, text, atEnd ? text.getTextLength() : 0);
            }
        }
        endMark();
    }

    public void attributeChanged(AttributeEvent event, int index)
    {
    }

    public void processingInstructionChanged(ProcessingInstructionEvent event, int index)
    {
    }

    public void eventHappened(DocumentEvent event, int index)
    {
    }
}
