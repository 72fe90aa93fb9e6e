package com.obdelio.xml.doc;

/**
 * Reports a child added to, removed from or replaced in an element or a document (the source).
 */
public final class TreeEvent extends DocumentEvent {
    private Node oldChild;
    private Node newChild;
    private Node beforeChild;

    public TreeEvent() {
    }

    public TreeEvent(Object source, Type type,
                     Node oldChild, Node newChild, Node beforeChild) {
        initialize(source, type, oldChild, newChild, beforeChild);
    }

    /**
     * @param oldChild the removed or replaced child; null for CHILD_ADDED
     * @param newChild the added or replacing child; null for CHILD_REMOVED
     * @param beforeChild the sibling that follows the changed position, null at the end
     */
    public void initialize(Object source, Type type,
                           Node oldChild, Node newChild, Node beforeChild) {
        super.initialize(source, type);
        this.oldChild = oldChild;
        this.newChild = newChild;
        this.beforeChild = beforeChild;
    }

    public Tree getTreeSource() {
        return (Tree) source;
    }

    public Element getElementSource() {
        return (source instanceof Element ? (Element) source : null);
    }

    public Document getDocumentSource() {
        return (source instanceof Document ? (Document) source : null);
    }

    public Node getOldChild() {
        return oldChild;
    }

    public Node getNewChild() {
        return newChild;
    }

    public Node getBeforeChild() {
        return beforeChild;
    }

    public String toString() {
        return getClass().getName() + "[type=" + type + ",source=" + source +
            ",oldChild=" + oldChild + ",newChild=" + newChild +
            ",beforeChild=" + beforeChild + "]";
    }
}
