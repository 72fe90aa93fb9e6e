package com.obdelio.xmleditapp.cmd.spell;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.XNode;

/**
 * Returns, in document order, the attributes of the elements and the
 * text nodes (texts, comments, processing instructions) which a spell
 * check visits: those of an element, or those found from a text node to
 * the end of its document.
 */
/*package*/ final class XNodeIterator
{
    /** Null: the whole document. */
    private final Node root;
    /** The next node to visit in pre-order. */
    private Node next;
    private Attribute[] attributes;
    private int attributeIndex;
    private XNode last;

    public XNodeIterator(Element element)
    {
        root = element;
        next = element;
    }

    public XNodeIterator(TextNode textNode)
    {
        root = null;
        next = textNode;
    }

    /**
     * Returns the next attribute or text node; null if there is none.
     */
    public XNode next()
    {
        if (attributes != null && attributeIndex < attributes.length) {
            return last = attributes[attributeIndex++];
        }
        attributes = null;

        while (next != null) {
            Node node = next;
            next = following(node, true);

            if (node instanceof Element) {
                Attribute[] list = ((Element) node).getAllAttributes();
                if (list != null && list.length > 0) {
                    attributes = list;
                    attributeIndex = 1;
                    return last = list[0];
                }
            } else if (node instanceof TextNode) {
                return last = node;
            }
        }
        return null;
    }

    /**
     * Skips what is left of the element containing the node last returned
     * and returns the next attribute or text node; null if there is none.
     */
    public XNode skipElement()
    {
        Element element = null;
        if (last instanceof Attribute) {
            element = ((Attribute) last).element;
        } else if (last != null) {
            element = ((Node) last).getParentElement();
        }

        attributes = null;
        if (element != null) {
            next = following(element, false);
        }
        return next();
    }

    private Node following(Node node, boolean enterChildren)
    {
        if (enterChildren && node instanceof Element) {
            Node child = ((Element) node).getFirstChild();
            if (child != null) {
                return child;
            }
        }

        while (node != null && node != root) {
            Node sibling = node.getNextSibling();
            if (sibling != null) {
                return sibling;
            }
            Object parent = node.getParent();
            node = (parent instanceof Node) ? (Node) parent : null;
        }
        return null;
    }
}
