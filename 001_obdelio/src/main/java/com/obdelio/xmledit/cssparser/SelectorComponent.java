package com.obdelio.xmledit.cssparser;

/**
 * A compound selector and the combinator which precedes it.
 * 
 * <p>
 * Syntax:
 * <blockquote><pre>
 * selector :
 *     component [ combinator component ]*
 * combinator :
 *     S | '>' | '+'
 * component :
 *     type_selector? simple_selector*
 * </pre></blockquote>
 */
public final class SelectorComponent
{
    /**
     * Combinator which precedes this component: ' ' (descendant), '>' (child), '+' (adjacent
     * sibling) or {@link ValueComponent#NONE} for the first component of a selector.
     */
    public char combinator;
    /**
     * Never null: "*" (without prefix) when the component has no explicit type selector.
     */
    public TypeSelector typeSelector;
    /**
     * Attribute, class, ID, pseudo and negated selectors, in source order. Never null.
     */
    public SimpleSelector[] simpleSelectors;
}
