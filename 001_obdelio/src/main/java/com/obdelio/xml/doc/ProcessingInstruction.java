package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;

import java.util.ArrayList;

/**
 * A processing instruction node: a target and, as its text, the data.
 */
public final class ProcessingInstruction extends TextNode {
    private String target;

    public ProcessingInstruction(String target) {
        this(target, "");
    }

    public ProcessingInstruction(String target, String data) {
        super(data);
        this.target = target;
    }

    public Type getType() {
        return Type.PROCESSING_INSTRUCTION;
    }

    public Node copy() {
        ProcessingInstruction pi = new ProcessingInstruction(target, getText());
        copyProperties(pi);
        return pi;
    }

    public String getTarget() {
        return target;
    }

    /**
     * Changes the target. Sends TARGET_CHANGED when attached and the target differs.
     */
    public void setTarget(String target) {
        String oldTarget = this.target;
        if (target.equals(oldTarget)) {
            return;
        }
        this.target = target;

        Document doc = getDocument();
        if (doc != null) {
            doc.fireProcessingInstructionChanged(this, DocumentEvent.Type.TARGET_CHANGED,
                                                 oldTarget);
        }
    }

    public Name name() {
        return Name.get(target);
    }

    /**
     * Returns the pseudo-attributes of the data (see {@link #parsePseudoAttributes}), an empty
     * array if the data is not made of pseudo-attributes.
     */
    public String[] getPseudoAttributes() {
        String[] pairs = parsePseudoAttributes(getText());
        return (pairs == null) ? new String[0] : pairs;
    }

    /**
     * Parses pseudo-attributes, <code>name="value"</code> or <code>name='value'</code>
     * separated by white space, and returns the names and the raw values (entities not
     * expanded), alternating. Returns null if <code>data</code> is not made of pseudo-attributes
     * alone.
     */
    public static String[] parsePseudoAttributes(String data) {
        int length = data.length();
        ArrayList<String> list = new ArrayList<String>();

        int i = 0;
        for (;;) {
            while (i < length && Character.isWhitespace(data.charAt(i))) {
                ++i;
            }
            if (i == length) {
                break;
            }
            int start = i;
            while (i < length && data.charAt(i) != '=' &&
                   !Character.isWhitespace(data.charAt(i))) {
                ++i;
            }
            if (i == start) {
                return null;
            }
            String name = data.substring(start, i);

            while (i < length && Character.isWhitespace(data.charAt(i))) {
                ++i;
            }
            if (i == length || data.charAt(i) != '=') {
                return null;
            }
            ++i;
            while (i < length && Character.isWhitespace(data.charAt(i))) {
                ++i;
            }
            if (i == length) {
                return null;
            }
            char quote = data.charAt(i);
            if (quote != '"' && quote != '\'') {
                return null;
            }
            int end = data.indexOf(quote, i+1);
            if (end < 0) {
                return null;
            }

            list.add(name);
            list.add(data.substring(i+1, end));
            i = end + 1;
        }

        return list.toArray(new String[list.size()]);
    }

    /**
     * Replaces the data by the specified pseudo-attributes: names and values, alternating.
     */
    public void setPseudoAttributes(String[] pairs) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (buf.length() > 0) {
                buf.append(' ');
            }
            String value = pairs[i+1];
            char quote = (value.indexOf('"') >= 0) ? '\'' : '"';
            buf.append(pairs[i]);
            buf.append('=');
            buf.append(quote);
            buf.append(value);
            buf.append(quote);
        }
        setText(buf.toString());
    }
}
