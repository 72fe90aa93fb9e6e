/*
 * Walks a document tree in document order or in reverse, and reports each node to a Handler.
 * traverse and traverseBackwards cover a single subtree. traverseFrom, traverseAfter,
 * traverseBackwardsFrom and traverseBefore continue from a node to the end or the start of the
 * document by climbing through its ancestors. Each walk stops as soon as a handler returns a
 * non-null result other than LEAVE_ELEMENT, and that result is passed back up through every
 * recursive call unchanged.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;

/**
 * Holds only static methods and the LEAVE_ELEMENT marker; it keeps no state between calls.
 */
class StyledTraversal
{
    // Every handler method may return:
    // - null: to continue traversal.
    // - LEAVE_ELEMENT (enterElement only): to skip the element's content.
    // - some other object: to terminate traversal with this result.
    public interface Handler
    {
        public Object processPI(ProcessingInstruction node);
        public Object processComment(Comment node);
        public Object processText(Text node);

        public Object enterElement(Element element);
        public Object leaveElement(Element element);

        public Object processContentBefore(Element element);
        public Object processContentAfter(Element element);
    }

    // Return value that indicates that enterElement must continue
    // traversal with next sibling and not element's first child.
    public static final Object LEAVE_ELEMENT = new Object();

    // ------------------------------------------------------------------------

    // Traverse node's whole subtree.
    public static final Object traverse(Node node, Handler handler)
    {
        // Node types other than the four handled here fall through and yield null, so they are
        // skipped without calling the handler.
        switch (node.getType())
        {
          case ELEMENT:
          {
	    Element element = (Element) node;

            Object result = handler.enterElement(element);

            if (result != null)
            {
                // For LEAVE_ELEMENT, neither processContentBefore, the children,
                // processContentAfter nor leaveElement is called for this element.
                return (result == LEAVE_ELEMENT) ? null : result;
            }

            result = handler.processContentBefore(element);

            if (result != null)
            {
                return result;
            }

            // Each child's result is checked before the next child is visited, so a non-null
            // result ends the walk inside a nested subtree at once.
            for (Node child = element.getFirstChild(); 
                 child != null; 
                 child = child.getNextSibling())
            {
                result = traverse(child, handler);

                if (result != null)
                {
                    return result;
                }
            }

            // For <c>t</c> the handler sees enterElement(c), processContentBefore(c),
            // processText(t), processContentAfter(c) and leaveElement(c), in that order.
            result = handler.processContentAfter(element);

            if (result != null)
            {
                return result;
            }

            result = handler.leaveElement(element);

            if (result != null)
            {
                return result;
            }

            break;
          }

          case TEXT:
            return handler.processText((Text) node);

          case COMMENT:
            return handler.processComment((Comment) node);

          case PROCESSING_INSTRUCTION:
            return handler.processPI((ProcessingInstruction) node);
        }

        return null;
    }

    // Traverse subtree rooted at node in reversed order
    public static final Object traverseBackwards(Node node, Handler handler)
    {
        switch (node.getType())
        {
          case ELEMENT:
          {
	    Element element = (Element) node;

            // enterElement still comes first and leaveElement last; only the two content hooks and
            // the children swap order. For <c>t</c>, this gives enterElement, processContentAfter,
            // processText, processContentBefore, leaveElement.
            Object result = handler.enterElement(element);

            if (result != null)
            {
                return (result == LEAVE_ELEMENT) ? null : result;
            }

            result = handler.processContentAfter(element);

            if (result != null)
            {
                return result;
            }

            for (Node child = element.getLastChild(); 
                 child != null; 
                 child = child.getPreviousSibling())
            {
                result = traverseBackwards(child, handler);

                if (result != null)
                {
                    return result;
                }
            }

            result = handler.processContentBefore(element);

            if (result != null)
            {
                return result;
            }

            result = handler.leaveElement(element);

            if (result != null)
            {
                return result;
            }

            break;
          }

          case TEXT:
            return handler.processText((Text) node);

          case COMMENT:
            return handler.processComment((Comment) node);

          case PROCESSING_INSTRUCTION:
            return handler.processPI((ProcessingInstruction) node);
        }

        return null;
    }

    /// Traversal: starting from, starting after -- jusque document's end.

    // traverseFrom: traverse node's whole subtree and then traverse the
    // following nodes.
    public static final Object traverseFrom(Node node, Handler handler)
    {
        // A node skipped with LEAVE_ELEMENT yields null here, so the walk still goes on to the
        // nodes after it.
        Object result = traverse(node, handler);

        if (result != null)
        {
            return result;
        }
        else
        {
            return traverseAfter(node, handler);
        }
    }

    // traverseAfter: traverse the following nodes.
    public static final Object traverseAfter(Node node, Handler handler)
    {
        Element parent = node.getParentElement();

	// A node without a parent element has no following nodes to visit.
	if (parent == null)
        {
	    return null;
	}
  
        for (Node sibling = node.getNextSibling(); 
             sibling != null; 
             sibling = sibling.getNextSibling())
        {
	    Object result = traverse(sibling, handler);

	    if (result != null)
            {
		return result;
            }
	}
  
      	// Called once the remaining siblings are done, because the walk is leaving the parent's
      	// content. leaveElement is never called on the ancestors climbed here, since their
      	// enterElement was not issued by this walk.
      	Object result = handler.processContentAfter(parent);

	if (result != null)
        {
	    return result;
        }

        for (;;)
        {
            // The climb ends at an element with no parent element, and that element's own next
            // sibling is not visited. For <a><b/><c>t</c></a> starting after b, c is traversed,
            // then processContentAfter(a) is called, and the walk ends because a has no parent.
            Element grandParent = parent.getParentElement();

            if (grandParent == null)
            {
                return null;
            }

            Node sibling = parent.getNextSibling();

            if (sibling != null)
            {
                // traverseFrom goes on through traverseAfter from this sibling, which does any
                // further climbing, so this loop returns here.
                return traverseFrom(sibling, handler);
            }

      	    result = handler.processContentAfter(grandParent);

            if (result != null)
            {
                return result;
            }

            parent = grandParent;
        }
    }

    /// Traversal: backwards, in reversed order.

    // traverseBackwardsFrom: traverse node's whole subtree backwards and then
    // traverse the preceding nodes.
    public static final Object traverseBackwardsFrom(Node node, Handler handler)
    {
        Object result = traverseBackwards(node, handler);

        if (result != null)
        {
            return result;
        }
        else
        {
            return traverseBefore(node, handler);
        }
    }

    // traverseBefore: traverse the preceding nodes.
    public static final Object traverseBefore(Node node, Handler handler)
    {
        Element parent = node.getParentElement();

        if (parent == null)
        {
	    return null;
	}
  
        for (Node sibling = node.getPreviousSibling(); 
             sibling != null; 
             sibling = sibling.getPreviousSibling())
        {
	    Object result = traverseBackwards(sibling, handler);

	    if (result != null)
            {
		return result;
            }
	}
  
      	// Mirrors traverseAfter: after the preceding siblings, the walk leaves the parent's
      	// content from its start.
      	Object result = handler.processContentBefore(parent);

	if (result != null)
        {
	    return result;
        }

        for (;;)
        {
            Element grandParent = parent.getParentElement();

            if (grandParent == null)
            {
                return null;
            }

            Node sibling = parent.getPreviousSibling();

            if (sibling != null)
            {
		// traverseBackwardsFrom continues through traverseBefore from this sibling, which handles
		// the rest of the climb.
		return traverseBackwardsFrom(sibling, handler);
            }

      	    result = handler.processContentBefore(grandParent);

            if (result != null)
            {
                return result;
            }

            parent = grandParent;
        }
    }
}
