/*
 * Walks a tree depth first. Each run of adjacent siblings that hold the same inclusion object goes
 * to the handler before the walk descends into that run's trees, so an inclusion is seen before
 * any inclusion nested in it. The first non-null handler result ends the walk and passes back up
 * through every level of recursion.
 */
package com.obdelio.xml.load;

import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;

/**
 * Visits the inclusions of a tree, outermost first.
 */
public final class InclusionTraversal
{
    public interface Handler
    {
        /**
         * Called for the sibling nodes firstIncluded to lastIncluded, made by inclusion. A non-null
         * result stops the traversal, and is its result.
         */
        Object processInclusion(Inclusion inclusion, Node firstIncluded, Node lastIncluded);
    }

    private InclusionTraversal()
    {
    }

    public static Object traverse(Tree tree, Handler handler)
    {
        for (Node child = tree.getFirstChild(); child != null;) {
            Node last = child;
            Inclusion inclusion = child.getInclusion();
            if (inclusion != null) {
                // Runs are cut by identity, not equality: included nodes A, B of inclusion X
                // followed by C of Y give the run A..B, then C.
                while (last.getNextSibling() != null &&
                       last.getNextSibling().getInclusion() == inclusion) {
                    last = last.getNextSibling();
                }
                Object result = handler.processInclusion(inclusion, child, last);
                if (result != null) {
                    return result;
                }
            }

            Node next = last.getNextSibling();
            // Descends into every tree of the run, or into the single node when it has no
            // inclusion.
            for (Node node = child; node != next; node = node.getNextSibling()) {
                if (node instanceof Tree) {
                    Object result = traverse((Tree) node, handler);
                    if (result != null) {
                        return result;
                    }
                }
            }
            child = next;
        }
        return null;
    }
}
