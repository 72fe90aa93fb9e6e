package com.obdelio.xml.doc;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;

import java.util.ArrayList;

/**
 * A node having children: an {@link Element} or a {@link Document}. All the changes of the child
 * list go through {@link #insertChild}, {@link #replaceChild} and {@link #updateInclusion}, which
 * send a {@link TreeEvent} (or an {@link InclusionUpdatedEvent}) when the tree is part of a
 * document.
 */
public abstract class Tree extends Node {
    protected Node first;
    protected Node last;

    // ---------------------------------------
    // Navigation
    // ---------------------------------------

    public Node getFirstChild() {
        return first;
    }

    public Node getLastChild() {
        return last;
    }

    public boolean hasChildren() {
        return first != null;
    }

    public boolean hasNoChildren() {
        return first == null;
    }

    public int getChildCount() {
        int count = 0;
        for (Node node = first; node != null; node = node.next) {
            ++count;
        }
        return count;
    }

    /**
     * Returns the child at the specified index, null if the index is out of range.
     */
    public Node getChild(int index) {
        if (index < 0) {
            return null;
        }
        Node node = first;
        while (node != null && index > 0) {
            node = node.next;
            --index;
        }
        return node;
    }

    /**
     * Returns the index of the specified child, -1 if it is not a child of this tree.
     */
    public int indexOfChild(Node child) {
        int index = 0;
        for (Node node = first; node != null; node = node.next) {
            if (node == child) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    public Node[] getChildren() {
        Node[] children = new Node[getChildCount()];
        int i = 0;
        for (Node node = first; node != null; node = node.next) {
            children[i++] = node;
        }
        return children;
    }

    public XNode firstChild() {
        return first;
    }

    public XNode lastChild() {
        return last;
    }

    public String getAllText(boolean compactWhiteSpace) {
        return getAllText(compactWhiteSpace, null);
    }

    /**
     * Returns the text of all the descendant text nodes, those of the <code>excluded</code>
     * elements (may be null) left out, null if there is no such text node. When
     * <code>compactWhiteSpace</code> is true, white space is collapsed.
     */
    public String getAllText(boolean compactWhiteSpace, Name[] excluded) {
        StringBuilder buf = new StringBuilder();
        if (!appendAllText(this, excluded, buf)) {
            return null;
        }
        String text = buf.toString();
        return compactWhiteSpace ? XMLText.collapseWhiteSpace(text) : text;
    }

    private static boolean appendAllText(Tree tree, Name[] excluded, StringBuilder buf) {
        boolean found = false;
        for (Node node = tree.first; node != null; node = node.next) {
            switch (node.getType()) {
            case TEXT:
                buf.append(((Text) node).getTextChars(), 0, ((Text) node).getTextLength());
                found = true;
                break;
            case ELEMENT:
                if (excluded != null) {
                    Name name = ((Element) node).getName();
                    boolean skip = false;
                    for (Name n : excluded) {
                        if (n == name) {
                            skip = true;
                            break;
                        }
                    }
                    if (skip) {
                        break;
                    }
                }
                if (appendAllText((Tree) node, excluded, buf)) {
                    found = true;
                }
                break;
            default:
                break;
            }
        }
        return found;
    }

    // ---------------------------------------
    // Mutators
    // ---------------------------------------

    public void appendChild(Node newnode) {
        insertChild(null, newnode);
    }

    /**
     * Inserts <code>newnode</code> before child <code>node</code> (at the end when
     * <code>node</code> is null). A <code>newnode</code> still attached elsewhere is first
     * removed from its parent. Sends CHILD_ADDED.
     */
    public void insertChild(Node node, Node newnode) {
        if (node != null && node.parent != this) {
            throw new IllegalArgumentException("not a child: " + node);
        }
        if (newnode.parent != null) {
            newnode.parent.removeChild(newnode);
        }

        link(node, newnode);
        attach(newnode);

        Document doc = getDocument();
        if (doc != null) {
            doc.fireTreeChanged(this, DocumentEvent.Type.CHILD_ADDED,
                                null, newnode, node);
        }
    }

    /**
     * Removes child <code>node</code>. Sends CHILD_REMOVED.
     */
    public void removeChild(Node node) {
        replaceChild(node, null);
    }

    /**
     * Replaces child <code>node</code> by <code>newnode</code>, or removes it when
     * <code>newnode</code> is null. Sends CHILD_REPLACED (or CHILD_REMOVED).
     */
    public void replaceChild(Node node, Node newnode) {
        if (node.parent != this) {
            throw new IllegalArgumentException("not a child: " + node);
        }
        if (newnode != null && newnode.parent != null) {
            newnode.parent.removeChild(newnode);
        }

        Node before = node.next;
        unlink(node);
        detach(node);

        Document doc = getDocument();
        if (newnode == null) {
            if (doc != null) {
                doc.fireTreeChanged(this, DocumentEvent.Type.CHILD_REMOVED,
                                    node, null, before);
            }
        } else {
            link(before, newnode);
            attach(newnode);
            if (doc != null) {
                doc.fireTreeChanged(this, DocumentEvent.Type.CHILD_REPLACED,
                                    node, newnode, before);
            }
        }
    }

    /**
     * Replaces the children <code>first_</code> to <code>last_</code> (inclusive; both null to
     * replace nothing) by <code>inserted</code> (possibly null or empty), put where the replaced
     * children were, or at the end when nothing is replaced. Sends one INCLUSION_UPDATED.
     */
    public void updateInclusion(Node first_, Node last_, Node[] inserted) {
        ArrayList<Node> removed = new ArrayList<Node>();
        Node before = null;

        if (first_ != null) {
            if (first_.parent != this || last_.parent != this) {
                throw new IllegalArgumentException("not a child: " + first_);
            }
            before = last_.next;
            Node node = first_;
            for (;;) {
                Node nextNode = node.next;
                removed.add(node);
                unlink(node);
                detach(node);
                if (node == last_ || nextNode == null) {
                    break;
                }
                node = nextNode;
            }
        }

        if (inserted != null) {
            for (Node newnode : inserted) {
                if (newnode.parent != null) {
                    newnode.parent.removeChild(newnode);
                }
                link(before, newnode);
                attach(newnode);
            }
        }

        Node[] oldNodes = removed.toArray(new Node[removed.size()]);
        Inclusion inclusion = null;
        if (inserted != null && inserted.length > 0) {
            inclusion = inserted[0].getInclusion();
        } else if (oldNodes.length > 0) {
            inclusion = oldNodes[0].getInclusion();
        }

        Document doc = getDocument();
        if (doc != null) {
            doc.fireInclusionUpdated(this, inclusion, oldNodes,
                                     inserted);
        }
    }

    /**
     * Removes all the children, one CHILD_REMOVED per child.
     */
    public void removeAllChildren() {
        while (last != null) {
            removeChild(last);
        }
    }

    private void link(Node before, Node newnode) {
        newnode.parent = this;
        if (before == null) {
            newnode.previous = last;
            newnode.next = null;
            if (last == null) {
                first = newnode;
            } else {
                last.next = newnode;
            }
            last = newnode;
        } else {
            newnode.next = before;
            newnode.previous = before.previous;
            if (before.previous == null) {
                first = newnode;
            } else {
                before.previous.next = newnode;
            }
            before.previous = newnode;
        }
    }

    private void unlink(Node node) {
        if (node.previous == null) {
            first = node.next;
        } else {
            node.previous.next = node.next;
        }
        if (node.next == null) {
            last = node.previous;
        } else {
            node.next.previous = node.previous;
        }
        node.parent = null;
        node.previous = null;
        node.next = null;
    }

    private void attach(Node newnode) {
        Document doc = getDocument();
        if (doc != null) {
            newnode.setDocument(doc, true, doc.getDocumentListenerCount(true));
        }
    }

    /**
     * The listener data of a detached node is kept, so that the listeners told about its removal
     * can still find it.
     */
    private static void detach(Node node) {
        node.setDocument(null, false, 0);
    }

    /**
     * Passes the document on to all the descendants.
     */
    void setDocument(Document document, boolean resetData, int listenerCount) {
        super.setDocument(document, resetData, listenerCount);
        for (Node node = first; node != null; node = node.next) {
            node.setDocument(document, resetData, listenerCount);
        }
    }
}
