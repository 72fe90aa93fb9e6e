package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.wxs.datatype.Value;

import java.util.Arrays;

/**
 * The field values that an identity constraint gives for one selected element. Two sequences are
 * equal when their values are.
 */
final class KeySequence {
    public final Element selected;
    public final Value[] values;

    public KeySequence(Element selected, Value[] values)
    {
        this.selected = selected;
        this.values = values;
    }

    /**
     * True if every field has a value.
     */
    public boolean isComplete()
    {
        for (Value v : values)
            if (v == null)
                return false;
        return true;
    }

    public int hashCode()
    {
        return Arrays.hashCode(values);
    }

    public boolean equals(Object other)
    {
        return (other instanceof KeySequence) &&
            Arrays.equals(values, ((KeySequence) other).values);
    }

    /**
     * Example: {"a", "12"}.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (int i = 0; i < values.length; ++i) {
            if (i > 0)
                sb.append(", ");
            sb.append('"');
            sb.append((values[i] == null) ? "" : values[i].toString(selected));
            sb.append('"');
        }
        sb.append('}');
        return sb.toString();
    }
}
