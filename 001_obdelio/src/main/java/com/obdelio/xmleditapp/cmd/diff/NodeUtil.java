/*
 * Decides whether two node trees are structurally equal, going down from arrays of nodes to single
 * nodes to elements and back to their child arrays. Text, comment and processing-instruction nodes
 * match on their strings. Elements match on name, attribute set and, recursively, their children
 * in order. Any node type not handled by the switch counts as different.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;

import java.util.Iterator;

/**
 * Structural comparison of com/obdelio/xml/doc nodes.
 */
public final class NodeUtil {
    private NodeUtil() {
    }

    /**
     * Two null arrays are equal, but a null array never equals an empty one. Otherwise the arrays
     * must have the same length and match pair by pair in order, so reordered children count as
     * different.
     */
    public static boolean sameNodes(Node[] nodes1, Node[] nodes2) {
        if (nodes1 == null || nodes2 == null) {
            return (nodes1 == null && nodes2 == null);
        }
        
        int n = nodes1.length;
        if (n != nodes2.length) {
            return false;
        }

        for (int i = 0; i < n; i++) {
            if (!sameNode(nodes1[i], nodes2[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * The switch is on node1's type, and each case also checks node2's type, so nodes of different
     * types fall through to false.
     */
    public static boolean sameNode(Node node1, Node node2) {
        switch (node1.getType()) {
        case TEXT:
            if (node2.getType() == Node.Type.TEXT) {
                Text text1 = (Text) node1;
                Text text2 = (Text) node2;
                return text1.getText().equals(text2.getText());
            }
            break;
        case COMMENT:
            if (node2.getType() == Node.Type.COMMENT) {
                Comment comment1 = (Comment) node1;
                Comment comment2 = (Comment) node2;
                return comment1.getText().equals(comment2.getText());
            }
            break;
        case PROCESSING_INSTRUCTION:
            if (node2.getType() == Node.Type.PROCESSING_INSTRUCTION) {
                ProcessingInstruction pi1 = (ProcessingInstruction) node1;
                ProcessingInstruction pi2 = (ProcessingInstruction) node2;
                // A processing instruction needs both its target and its text to match.
                return pi1.getTarget().equals(pi2.getTarget()) &&
                       pi1.getText().equals(pi2.getText());
            }
            break;
        case ELEMENT:
            if (node2.getType() == Node.Type.ELEMENT) {
                Element elem1 = (Element) node1;
                Element elem2 = (Element) node2;
                return sameElement(elem1, elem2);
            }
            break;
        }

        return false;
    }

    public static boolean sameElement(Element elem1, Element elem2) {
        // Element names are compared by identity.
        if (elem1.getName() != elem2.getName()) {
            return false;
        }

        // Checking the counts first lets the loop go only one way. If every attribute of elem1 has
        // an equal value in elem2 and the counts are equal, the attribute sets match, whatever
        // their order.
        int nattrs1 = elem1.getAttributeCount();
        int nattrs2 = elem2.getAttributeCount();

        if (nattrs1 != nattrs2) {
            return false;
        }

        if (nattrs1 > 0) {
            Iterator<Attribute> iter = elem1.getAttributes();
            while (iter.hasNext()) {
                Attribute attr1 = iter.next();
                // When elem2 has no attribute of that name and attrValue2 is null, equals returns
                // false, so a missing attribute counts as a difference.
                String attrValue2 = elem2.getAttribute(attr1.name);
                if (!attr1.value.equals(attrValue2)) {
                    return false;
                }
            }
        }

        // Recursion through sameNodes compares the whole subtree.
        return sameNodes(elem1.getChildren(), elem2.getChildren());
    }
}
