/*
 * Holds one attribute-style simple selector and writes it back as CSS text. The output is built
 * from whichever of name, matcher and value are set; a name adds the square brackets, and a
 * negated selector is wrapped in :not(...).
 */
package com.obdelio.xmledit.cssparser;

public final class AttributeSelector extends SimpleSelector {

    public String prefix;
    public String name;
    public String matcher;
    public String value;

    public String toString() {
        StringBuilder sb = new StringBuilder();
        toString(sb);
        return sb.toString();
    }

    public void toString(StringBuilder sb) {
        if (negated) {
            sb.append(":not(");
        }

        if (name != null) {
            sb.append('[');
            if (prefix != null) {
                sb.append(FormatUtil.escapeIdentOrStar(prefix));
                sb.append('|');
            }
            sb.append(FormatUtil.escapeIdent(name));
        }

        if (matcher != null) {
            sb.append(matcher);
        }

        if (value != null) {
            // The . and # matchers take their value as an escaped identifier without quotes, so
            // matcher "." with value "foo" gives .foo; other matchers quote it, so name lang,
            // matcher |= and value en give [lang|="en"].
            if (".".equals(matcher) || "#".equals(matcher)) {
                sb.append(FormatUtil.escapeIdent(value));
            } else {
                sb.append(FormatUtil.quote(value));
            }
        }

        if (name != null) {
            sb.append(']');
        }

        if (negated) {
            sb.append(')');
        }
    }
}
