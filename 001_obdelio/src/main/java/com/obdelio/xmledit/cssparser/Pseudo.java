package com.obdelio.xmledit.cssparser;

/**
 * A pseudo-class or pseudo-element: either ":identifier" or
 * ":functionName(functionArguments)".
 */
public final class Pseudo extends SimpleSelector
{
    /**
     * Name of a pseudo without arguments, converted to lowercase; null for a functional pseudo.
     */
    public String identifier;
    /**
     * Name of a functional pseudo, converted to lowercase; null when identifier is used.
     */
    public String functionName;
    /**
     * Arguments of a functional pseudo (possibly empty), separated by ',' operators.
     */
    public ValueComponent[] functionArguments;

    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        toString(buffer);
        return buffer.toString();
    }

    public void toString(StringBuilder buffer)
    {
        if (negated) {
            buffer.append(":not(");
        }

        buffer.append(':');
        if (identifier != null) {
            buffer.append(FormatUtil.escapeIdent(identifier));
        } else {
            buffer.append(FormatUtil.escapeIdent(functionName));
            buffer.append('(');
            if (functionArguments.length > 0) {
                ValueComponent.toString(functionArguments, buffer);
            }
            buffer.append(')');
        }

        if (negated) {
            buffer.append(')');
        }
    }
}
