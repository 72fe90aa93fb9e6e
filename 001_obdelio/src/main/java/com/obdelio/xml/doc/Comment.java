/*
 * Models a comment node whose text is kept by TextNode; copy builds a detached comment with the
 * same text and a cloned property array.
 */
package com.obdelio.xml.doc;

/**
 * A comment node.
 */
public final class Comment extends TextNode {
    public Comment() {
        super("");
    }

    public Comment(String text) {
        super(text);
    }

    public Type getType() {
        return Type.COMMENT;
    }

    public Node copy() {
        Comment comment = new Comment(getText());
        copyProperties(comment);
        return comment;
    }
}
