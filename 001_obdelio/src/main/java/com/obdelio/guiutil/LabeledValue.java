package com.obdelio.guiutil;

import java.util.Comparator;

/**
 * A value displayed using a label, for example an item of a combo box.
 */
public class LabeledValue
{
    public final String label;
    public final Object value;

    public LabeledValue(String label, Object value)
    {
        this.label = label;
        this.value = value;
    }

    /**
     * A value which is its own label.
     */
    public LabeledValue(String value)
    {
        this(value, value);
    }

    /**
     * Returns the value, which must be a Number, as an int.
     */
    public int intValue()
    {
        return ((Number) value).intValue();
    }

    /**
     * Compares LabeledValues by their labels, ignoring case.
     */
    public static final Comparator<LabeledValue> compareByLabel =
        (a, b) -> a.label.compareToIgnoreCase(b.label);

    /**
     * Returns the index of the first item of <code>items</code> having
     * <code>value</code> (compared using equals), or -1.
     */
    public static int indexOfValue(LabeledValue[] items, Object value)
    {
        for (int i = 0; i < items.length; ++i) {
            Object v = items[i].value;
            if ((v == null)? (value == null) : v.equals(value)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
