package com.obdelio.xml.xed;

import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Tree;

/**
 * Edits shared by the script commands and the Java commands.
 */
public final class NodeUtil
{
    private NodeUtil()
    {}

    /**
     * Removes node from its parent, if it has one.
     */
    public static void delete(Node node)
    {
        Tree parent = node.getParent();
        if (parent != null) {
            parent.removeChild(node);
        }
    }

    /**
     * Joins into one the contiguous text nodes which are children of tree, and removes the empty
     * ones; if deep, does the same in all the descendants of tree.
     */
    public static void mergeContiguousText(Tree tree, boolean deep)
    {
        Node child = tree.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child instanceof Text) {
                Text text = (Text) child;
                while (next instanceof Text) {
                    text.appendText(((Text) next).getText());
                    Node following = next.getNextSibling();
                    tree.removeChild(next);
                    next = following;
                }
                if (text.getTextLength() == 0) {
                    tree.removeChild(text);
                }
            } else if (deep && child instanceof Tree) {
                mergeContiguousText((Tree) child, true);
            }
            child = next;
        }
    }
}
