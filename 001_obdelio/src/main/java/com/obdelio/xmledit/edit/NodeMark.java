package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;

import java.util.Stack;

/**
 * A mark positioned on a node.
 */
public final class NodeMark extends Mark
{
    /**
     * The current node. In this class it changes only through doMoveTo, which informs the manager.
     */
    Node marked;

    // Previously marked children, pushed by moveToParent.
    private Stack<Node> stack;

    NodeMark(Object name, Node marked)
    {
        super(name);
        this.marked = marked;
    }

    /**
     * Returns Mark.Type.NODE_MARK.
     *
     * @see #getNode
     */
    public Type getType()
    {
        return Mark.Type.NODE_MARK;
    }

    /**
     * Returns the Node this NodeMark marks.
     */
    public Node getNode()
    {
        return marked;
    }

    /**
     * Moves this mark to node.
     *
     * @return True if the move was done. If the move was effectively done
     * then it also clears the stack which records the previously marked
     * children of this NodeMark (see getPreviouslyMarkedChild).
     *
     * @see #moveToParent
     * @see #moveToChild
     * @see #moveToPreviousSibling
     * @see #moveToNextSibling
     */
    public boolean moveTo(Node node)
    {
        if(!doMoveTo(node)) {
            return false;
        }
        // A direct move breaks the parent/child path, so the stack is cleared. A move to the same
        // node returns false and leaves the stack unchanged.
        popAll();
        return true;
    }

    private void popAll()
    {
        if(stack != null) {
            while(!stack.empty()) {
                stack.pop();
            }
        }
    }

    /**
     * Returns false, without telling the manager, when node is already marked. Otherwise a
     * manager, if there is one, is given this mark and the old node.
     */
    private boolean doMoveTo(Node node)
    {
        if(node == marked) {
            return false;
        } else {
            Node m = marked;
            marked = node;

            if(manager != null) {
                manager.markMoved(this, m);
            }

            return true;
        }
    }

    /**
     * Moves this mark to its parent element if there is one, and pushes
     * the previously marked node on the stack.
     *
     * @return False if this mark's marked-node has no parent element.
     *
     * @see #moveToChild
     * @see #getPreviouslyMarkedChild
     */
    public boolean moveToParent()
    {
        Node parent = marked.getParentElement();

        if(parent == null) {
            return false;
        }

        // The child is pushed before moving, so moveToChild can come back to it.
        push(marked);
        return doMoveTo(parent);
    }

    private void push(Node node)
    {
        if(stack == null) {
            stack = new Stack<Node>();
        }

        stack.push(node);
    }

    /**
     * Moves this mark to the child that was previously marked if any,
     * otherwise to the first child of the marked element.
     *
     * @return False if there is no such child.
     *
     * @see #moveToParent
     */
    public boolean moveToChild()
    {
        // The child most recently recorded by moveToParent wins over the first child. The first
        // child may be of any node type.
        Node prevMarked = pop();
        if(prevMarked == null) {
            if(marked.getType() != Node.Type.ELEMENT) {
                return false;
            }
            Node child = ((Element)marked).getFirstChild();
            if(child != null) {
                return doMoveTo(child);
            } else {
                return false;
            }
        }

        return doMoveTo(prevMarked);
    }

    private Node pop()
    {
        if(stack == null || stack.empty()) {
            return null;
        }

        Node node = stack.peek();
        stack.pop();

        return node;
    }

    /**
     * Moves this mark to its previous sibling if any.
     *
     * @return False if this mark's marked-node has no previous sibling node
     * OR if it is an orphan.
     *
     * @see #moveToNextSibling
     * @see #moveTo
     */
    public boolean moveToPreviousSibling()
    {
        Node sibling = marked.getPreviousSibling();

        // A node without a parent element is refused even when it has a sibling.
        if(sibling == null || marked.getParentElement() == null) {
            return false;
        }

        // Uses moveTo, not doMoveTo, so moving to a sibling clears the child stack.
        return moveTo(sibling);
    }

    /**
     * Moves this mark to its next sibling if any.
     *
     * @return False if this mark's marked-node has no next sibling node
     * OR if it is an orphan.
     *
     * @see #moveToPreviousSibling
     * @see #moveTo
     */
    public boolean moveToNextSibling()
    {
        Node sibling = marked.getNextSibling();

        if(sibling == null || marked.getParentElement() == null) {
            return false;
        }

        return moveTo(sibling);
    }

    /**
     * Returns the number of previously marked children (see
     * getPreviouslyMarkedChild).
     */
    public int getPreviouslyMarkedChildCount()
    {
        return (stack == null ? 0 : stack.size());
    }

    /**
     * Returns the childIndex-th previously marked child, 0 being the one
     * most recently pushed by moveToParent. Returns NULL if childIndex is
     * out of range.
     *
     * @see #moveToParent
     * @see #moveToChild
     */
    public Node getPreviouslyMarkedChild(int childIndex)
    {
        if(stack == null) {
            return null;
        }

        int size    = stack.size();
        // Index 0 is the top of the stack. Example: with size 3, childIndex 0 gives stack[2] and
        // childIndex 2 gives stack[0].
        int stackIx = size - 1 - childIndex;

        if(stackIx < 0 || stackIx >= size) {
            return null;
        }

        return stack.get(stackIx);
    }
}
