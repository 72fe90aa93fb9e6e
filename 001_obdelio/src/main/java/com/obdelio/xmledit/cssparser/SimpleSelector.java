package com.obdelio.xmledit.cssparser;

/**
 * A simple selector within a {@link SelectorComponent}: a type selector, an attribute selector
 * (which also stands for ".class" and "#id") or a pseudo-class or pseudo-element.
 */
public abstract class SimpleSelector
{
    /**
     * True when this simple selector is the argument of ":not()".
     */
    public boolean negated;

    /**
     * Appends the CSS text of this selector to buffer.
     */
    public abstract void toString(StringBuilder buffer);
}
