package com.obdelio.xmledit.stylesheet;

/**
 * A style rule of a {@link StyleSheet}: a selector and the declarations
 * which apply to the nodes it matches.
 */
public final class Rule
{
    private final Selector selector;
    private final StyleSpec styleSpec;
    /**
     * 0 for a built-in rule, 1 for a rule of the style sheet itself: built-in rules always come
     * first in the cascade.
     */
    final int level;
    /**
     * Position of the rule in its style sheet; breaks ties between rules having the same
     * specificity.
     */
    final int order;

    Rule(Selector selector, StyleSpec styleSpec, int level, int order)
    {
        this.selector = selector;
        this.styleSpec = styleSpec;
        this.level = level;
        this.order = order;
    }

    public Selector getSelector()
    {
        return selector;
    }

    public StyleSpec getStyleSpec()
    {
        return styleSpec;
    }

    /**
     * Cascade order: level, then specificity, then order.
     */
    static int compare(Rule r1, Rule r2)
    {
        if (r1.level != r2.level) {
            return r1.level - r2.level;
        }
        int d = Integer.compare(r1.selector.getSpecificity(), r2.selector.getSpecificity());
        return (d != 0) ? d : Integer.compare(r1.order, r2.order);
    }
}
