package com.obdelio.xmledit.styled;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.util.Map;

/** Dynamic information about a single counter.
 * <p>
 * Library users are very unlikely to ever use this class.
 */
public final class CounterState {
    /** Name of counter. */
    private String counterName;

    /** True if counter is a counters() counter. */
    private boolean multiple;

    /** Counter style associated with counter. */
    private StyleValue.Keyword counterStyle;

    /** Separator to be used with counters() counters. */
    private String countersSeparator;

    /** Current value. */
    private String currentLabel;

    // --- Initial state ----------------------------------------------------

    /** Maps an element to the CounterActions specified for it. */
    private Map<Element, CounterAction[]> elementToCounterActions;

    /** Counter styles, used from the last one to the first one. */
    private StyleValue.Keyword[] counterStyles;

    // ----------------------------------------------------------------------

    /**
     * Creates a CounterState from a counter() or counters() StyleValue.
     *
     * @param sv A counter() or counters() StyleValue.
     */
    public static CounterState fromStyleValue(StyleValue sv) {
        // For counter(), list[0] holds the style. For counters(), list[0] holds the separator and
        // list[1] the style.
        final String counterName = sv.string;

        final boolean multiple;
        final String countersSeparator;
        final StyleValue.Keyword counterStyle;

        if (sv.type == StyleValue.Type.COUNTER) {
            multiple = false;
            countersSeparator = ".";
            counterStyle = sv.list[0].keyword;
        } else {
            multiple = true;
            countersSeparator = sv.list[0].string;
            counterStyle = sv.list[1].keyword;
        }

        CounterState counterState = new CounterState(
            counterName, multiple, counterStyle, countersSeparator);

        return counterState;
    }

    /**
     * Creates a CounterState.
     *
     * @param counterName Name of counter.
     * @param multiple True for a counters() counter.
     * @param counterStyle Counter style associated with counter.
     * @param countersSeparator Separator to be used with counters() counters.
     */
    public CounterState(String counterName, boolean multiple,
                        StyleValue.Keyword counterStyle, String countersSeparator) {
        this.counterName = counterName;
        this.multiple = multiple;
        this.counterStyle = counterStyle;
        // A null separator falls back to ".", the same value fromStyleValue uses for counter().
        this.countersSeparator = (countersSeparator != null ? countersSeparator : ".");
        // The placeholder keeps the equals() in updateState non-null before the first real label
        // exists.
        this.currentLabel = "???";
    }

    // ----------------------------------------------------------------------

    /** Returns the name of this CounterState. */
    public String getCounterName() {
        return counterName;
    }

    /** Returns true if this CounterState represents a counters() counter. */
    public boolean isMultipleCounter() {
        return multiple;
    }

    /** Returns the counter style associated with this CounterState. */
    public StyleValue.Keyword getCounterStyle() {
        return counterStyle;
    }

    // ----------------------------------------------------------------------

    /**
     * Initializes this CounterState.
     * <p>
     * This method records some static (rather than dynamic) information about this CounterState.
     *
     * @param elementToCounterActions (element {@code ->} CounterActions specified for this element) map.
     * @param counterStyles Counter styles that can be used by this CounterState.
     */
    public void initState(Map<Element, CounterAction[]> elementToCounterActions, StyleValue.Keyword[] counterStyles) {
        // This must be called before updateState, because getLabel dereferences both fields.
        this.elementToCounterActions = elementToCounterActions;
        this.counterStyles = counterStyles;
    }

    /** Returns the current label of this CounterState. */
    public String getCurrentLabel() {
        return currentLabel;
    }

    /**
     * Updates the current state of this CounterState.
     * <p>
     * This methods ensures that the label returned by a call to getCurrentLabel() is the label corresponding to the specified Element.
     *
     * @param elem An element.
     * @return True when the label returned by a call to getCurrentLabel() has been changed.
     */
    public boolean updateState(Element elem) {
        final String prevLabel = currentLabel;
        currentLabel = getLabel(elem);

        return ! currentLabel.equals(prevLabel);
    }

    /**
     * Returns the label of the counter for the specified element.
     * <p>
     * For a counters() counter, the values of the nested counters are
     * joined using the counters separator, e.g. {@code 3.3.1}.
     *
     * @param elem An element.
     * @return Label as described above.
     */
    private String getLabel(Element elem) {
        final StringBuilder sb = new StringBuilder();

        int value = 0;

        boolean hasReset = false;
        // The index lives in a one-element array so that counterStyle() can decrement it across
        // calls. Segments are prepended innermost first, so the innermost segment takes the last
        // style.
        final int[] styleIndex = new int[]{counterStyles.length - 1};

        // The walk goes from elem up to the root. At each level, value collects the increments of
        // e, of its earlier siblings, and of their descendants.
        loop:
        for (Element e = elem; ; ) {
            // Check for reset.
            hasReset = false;
            final CounterAction[] ca = elementToCounterActions.get(e);

            if (ca != null) {
                for (CounterAction act : ca) {
                    // Only the first action naming this counter on an element is used, because of
                    // the break below.
                    if (act.counterName.equals(counterName)) {
                        if (act.incrementValue != CounterAction.NO_VALUE)
                            value += act.incrementValue;

                        // The increment is added before the reset is applied. For example, reset 5
                        // with increment 1 on the same element yields the segment 6.
                        hasReset = (act.resetValue != CounterAction.NO_VALUE);
                        if (hasReset) {
                            formatValue(act.resetValue + value, counterStyle(styleIndex), sb);
                            value = 0;
                            // counter() stops at the nearest reset. counters() goes on to emit
                            // outer segments.
                            if (!multiple)
                                break loop;
                        }

                        break;
                    }
                }
            }

            // Element to be processed next (i.e. the parent).
            final Element parent = e.getParentElement();
            if (parent == null)
                break; // loop

            // Add the increments of the previous siblings.
            for (Node n = e.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
                if (n.getType() == Node.Type.ELEMENT) {
                    Element sibling = (Element) n;
                    value = addIncrements(sibling, value);

                    // Check for reset directly on sibling.
                    final CounterAction[] siblingActions =
                            elementToCounterActions.get(sibling);

                    if (siblingActions != null) {
                        for (CounterAction act : siblingActions) {
                            if (act.counterName.equals(counterName)) {
                                if (act.incrementValue !=
                                        CounterAction.NO_VALUE)
                                    value += act.incrementValue;

                                // A reset on an earlier sibling scopes the counter at this level,
                                // and the walk ends here, even for counters().
                                if (act.resetValue != CounterAction.NO_VALUE) {
                                    // For counters(), a value has already been
                                    // formatted when e itself resets the counter.
                                    if (!multiple || !hasReset)
                                        formatValue(
                                                act.resetValue + value,
                                                counterStyle(styleIndex),
                                                sb);

                                    value = 0;
                                    break loop;
                                }

                                break;
                            }
                        }
                    }
                }
            }

            e = parent;
        }

        // Increments left over with no enclosing reset form the outermost segment.
        if (value != 0)
            formatValue(value, counterStyle(styleIndex), sb);

        // With no reset and no increment, the label is 0 in the current style.
        if (sb.length() == 0)
            formatValue(0, counterStyle(styleIndex), sb);

        return sb.toString();
    }

    /**
     * Returns the counter style found at the index stored in styleIndex and
     * decrements this index. Returns DECIMAL once all styles have been used.
     *
     * @param styleIndex Single element array holding the index.
     */
    private StyleValue.Keyword counterStyle(int[] styleIndex) {
        // Once all styles have been consumed, the outer segments are written in decimal.
        if (styleIndex[0] < 0) {
            return StyleValue.Keyword.DECIMAL;
        } else {
            return counterStyles[styleIndex[0]--];
        }
    }

    /**
     * Formats a counter value and inserts it at the beginning of the existing buffer,
     * followed by the counters separator when the buffer is not empty.
     *
     * @param value Counter value.
     * @param style Counter style to use.
     * @param label Target label.
     */
    private void formatValue(int value, StyleValue.Keyword style, StringBuilder label) {
        // The separator goes in first, then the value before it. Prepending 1, then 3 gives "3.1".
        if (label.length() > 0)
            label.insert(0, countersSeparator);

        switch (style) {
        case LOWER_ALPHA:
            label.insert(0, ViewFactoryUtil.numberToAlpha(value, true));
            break;

        case UPPER_ALPHA:
            label.insert(0, ViewFactoryUtil.numberToAlpha(value, false));
            break;

        case LOWER_ROMAN:
            label.insert(0, ViewFactoryUtil.numberToRoman(value, true));
            break;

        case UPPER_ROMAN:
            label.insert(0, ViewFactoryUtil.numberToRoman(value, false));
            break;

        default: // Any other style is formatted as a decimal number.
            label.insert(0, Integer.toString(value));
        }
    }

    /**
     * Adds the increments of the descendants of an element, skipping
     * the descendants of the elements which reset the counter.
     *
     * @param elem Element to process.
     * @param value The starting value.
     * @return The starting value plus the increments found.
     */
    private int addIncrements(Element elem, int value) {
        // Children are visited in document order. A child that resets the counter contributes
        // nothing, not even its own increment, and its subtree is skipped. Recursion depth equals
        // tree depth.
        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() != Node.Type.ELEMENT)
                continue;

            Element e = (Element) n;

            boolean hasReset = false;

            final CounterAction[] ca = elementToCounterActions.get(e);

            if (ca != null) {
                for (int i = 0; i < ca.length; ++i) {
                    final CounterAction act = ca[i];

                    if (act.counterName.equals(counterName)) {
                        if (act.resetValue != CounterAction.NO_VALUE) {
                            hasReset = true;
                        } else if (act.incrementValue != CounterAction.NO_VALUE) {
                            value += act.incrementValue;
                        }

                        break;
                    }
                }
            }

            if (!hasReset)
                value = addIncrements(e, value);
        }

        return value;
    }

    // ----------------------------------------------------------------------

    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(multiple ? "counters(" : "counter(");
        sb.append(counterName);

        if (multiple) {
            sb.append(", '");
            sb.append(countersSeparator);
            sb.append('\'');
        }

        sb.append(", '");
        sb.append(counterStyle.toString());
        sb.append("')");

        return sb.toString();
    }
}
