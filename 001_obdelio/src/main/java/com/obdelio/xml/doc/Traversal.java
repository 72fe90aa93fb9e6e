package com.obdelio.xml.doc;

/**
 * Walks document trees in document order (or in reverse document order), calling a
 * {@link Handler} for each node. The walk stops as soon as a handler method returns an object
 * other than null and {@link #LEAVE_ELEMENT}; this object is then returned by the traversal
 * method, which otherwise returns null. Document type declarations are skipped.
 */
public final class Traversal {
    private Traversal() {
    }

    /**
     * Returned by {@link Handler#enterElement} to skip the children (and the leaveElement) of an
     * element without stopping the traversal.
     */
    public static final Object LEAVE_ELEMENT = new Object();

    public interface Handler {
        Object enterElement(Element element);

        Object leaveElement(Element element);

        Object processText(Text text);

        Object processPI(ProcessingInstruction pi);

        Object processComment(Comment comment);
    }

    /**
     * A Handler which does nothing: override the methods you need.
     */
    public static class HandlerBase implements Handler {
        public Object enterElement(Element element) {
            return null;
        }

        public Object leaveElement(Element element) {
            return null;
        }

        public Object processText(Text text) {
            return null;
        }

        public Object processPI(ProcessingInstruction pi) {
            return null;
        }

        public Object processComment(Comment comment) {
            return null;
        }
    }

    /**
     * Returns the first text node (text, comment or processing instruction) met.
     */
    public static final Handler textNodeFinder = new HandlerBase() {
        public Object processText(Text text) {
            return text;
        }

        public Object processPI(ProcessingInstruction pi) {
            return pi;
        }

        public Object processComment(Comment comment) {
            return comment;
        }
    };

    /**
     * Returns <code>searchedNode</code> when it is met.
     */
    public static class NodeMatcher extends HandlerBase {
        public Node searchedNode;

        public Object enterElement(Element element) {
            return (element == searchedNode) ? element : null;
        }

        public Object processText(Text text) {
            return (text == searchedNode) ? text : null;
        }

        public Object processPI(ProcessingInstruction pi) {
            return (pi == searchedNode) ? pi : null;
        }

        public Object processComment(Comment comment) {
            return (comment == searchedNode) ? comment : null;
        }
    }

    /**
     * Returns <code>searchedNode</code> when it is met.
     */
    public static class TextNodeMatcher extends HandlerBase {
        public TextNode searchedNode;

        public Object processText(Text text) {
            return (text == searchedNode) ? text : null;
        }

        public Object processPI(ProcessingInstruction pi) {
            return (pi == searchedNode) ? pi : null;
        }

        public Object processComment(Comment comment) {
            return (comment == searchedNode) ? comment : null;
        }
    }

    // -----------------------------------------------------------------------

    /**
     * Traverses <code>node</code> and its descendants in document order.
     */
    @SuppressWarnings("unchecked")
    public static <T> T traverse(Node node, Handler handler) {
        return (T) walk(node, handler, false);
    }

    /**
     * Traverses <code>node</code> and its descendants in reverse document order. An element is
     * entered, then its children are traversed from the last one, then it is left.
     */
    @SuppressWarnings("unchecked")
    public static <T> T traverseBackwards(Node node, Handler handler) {
        return (T) walk(node, handler, true);
    }

    /**
     * Traverses <code>node</code>, its descendants and then all that follows it in document order
     * (see {@link #traverseAfter}).
     */
    @SuppressWarnings("unchecked")
    public static <T> T traverseFrom(Node node, Handler handler) {
        Object result = walk(node, handler, false);
        if (result == null) {
            result = outward(node, handler, false, true);
        }
        return (T) result;
    }

    /**
     * Traverses <code>node</code> and its descendants backwards, then, in reverse document order,
     * all that precedes it, its element ancestors being left (leaveElement) on the way up.
     */
    @SuppressWarnings("unchecked")
    public static <T> T traverseBackwardsFrom(Node node, Handler handler) {
        Object result = walk(node, handler, true);
        if (result == null) {
            result = outward(node, handler, true, true);
        }
        return (T) result;
    }

    /**
     * Traverses, in document order, the nodes which follow <code>node</code> and its
     * descendants: its following siblings, then the following siblings of its parent, and so on.
     * The ancestors of <code>node</code> are left (leaveElement) on the way up.
     */
    @SuppressWarnings("unchecked")
    public static <T> T traverseAfter(Node node, Handler handler) {
        return (T) outward(node, handler, false, true);
    }

    /**
     * Traverses, in reverse document order, the nodes which precede <code>node</code>, its
     * ancestors excepted.
     */
    @SuppressWarnings("unchecked")
    public static <T> T traverseBefore(Node node, Handler handler) {
        return (T) outward(node, handler, true, false);
    }

    /**
     * Like {@link #traverseBefore}, but the element ancestors of <code>node</code>, which start
     * before it, are also passed to leaveElement (after their preceding children).
     */
    @SuppressWarnings("unchecked")
    public static <T> T traverseBeforeEx(Node node, Handler handler) {
        return (T) outward(node, handler, true, true);
    }

    // -----------------------------------------------------------------------

    /**
     * Walks the following (or, backwards, the preceding) siblings of <code>node</code>, then
     * those of its parent, and so on up to the root element. When <code>ancestors</code> is true,
     * each element ancestor is left (leaveElement) once its siblings on that side are walked.
     */
    private static Object outward(Node node, Handler handler, boolean backwards,
                                  boolean ancestors) {
        for (Node n = node; n != null; ) {
            for (Node s = sibling(n, backwards); s != null; s = sibling(s, backwards)) {
                Object result = walk(s, handler, backwards);
                if (result != null) {
                    return result;
                }
            }

            Tree parent = n.getParent();
            if (parent == null || parent.getType() != Node.Type.ELEMENT) {
                break;
            }
            if (ancestors) {
                Object result = result(handler.leaveElement((Element) parent));
                if (result != null) {
                    return result;
                }
            }
            n = parent;
        }
        return null;
    }

    private static Node sibling(Node node, boolean backwards) {
        return backwards ? node.getPreviousSibling() : node.getNextSibling();
    }

    private static Object walk(Node node, Handler handler, boolean backwards) {
        switch (node.getType()) {
        case DOCUMENT:
            return walkChildren((Tree) node, handler, backwards);

        case ELEMENT:
            {
                Element element = (Element) node;
                Object result = handler.enterElement(element);
                if (result == LEAVE_ELEMENT) {
                    return null;
                }
                if (result != null) {
                    return result;
                }

                result = walkChildren(element, handler, backwards);
                if (result != null) {
                    return result;
                }

                return result(handler.leaveElement(element));
            }

        case TEXT:
            return result(handler.processText((Text) node));

        case COMMENT:
            return result(handler.processComment((Comment) node));

        case PROCESSING_INSTRUCTION:
            return result(handler.processPI((ProcessingInstruction) node));

        default:
            return null;
        }
    }

    private static Object walkChildren(Tree tree, Handler handler, boolean backwards) {
        Node child = backwards ? tree.getLastChild() : tree.getFirstChild();
        while (child != null) {
            // Fetched first: the handler may detach the child.
            Node sibling = sibling(child, backwards);
            Object result = walk(child, handler, backwards);
            if (result != null) {
                return result;
            }
            child = sibling;
        }
        return null;
    }

    private static Object result(Object result) {
        return (result == LEAVE_ELEMENT) ? null : result;
    }
}
