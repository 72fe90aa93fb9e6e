/*
 * A plain character node whose copy duplicates both the text and, through copyProperties, the
 * node's properties.
 */
package com.obdelio.xml.doc;

/**
 * A text node.
 */
public final class Text extends TextNode {
    public Text() {
        super("");
    }

    public Text(String text) {
        super(text);
    }

    /**
     * Takes length characters starting at offset; bad bounds make the String constructor throw.
     */
    public Text(char[] chars, int offset, int length) {
        super(new String(chars, offset, length));
    }

    public Type getType() {
        return Type.TEXT;
    }

    public Node copy() {
        Text text = new Text(getText());
        copyProperties(text);
        return text;
    }
}
