/*
 * Produces the label of a possibly hierarchical element counter, such as 2.3, from an element's
 * position among its same-named siblings and those of its ancestors. fromStyleValue parses a style
 * value into counter levels, separator and numbering style. updateState is then called per
 * element; it computes each level's index and rebuilds the label only when an index changed, and
 * getCurrentLabel returns the last built label.
 */
package com.obdelio.xmledit.styled;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Current state of a simple-counter().
 *
 * This class is not thread-safe.
 */
public final class SimpleCounterState {
    /**
     * Accepts simple-counter(id) or simple-counter(id, style) with the separator fixed to '.', and
     * otherwise an argument list of (id, sep) or (id, sep, style); any other argument count, a
     * non-identifier id, a non-string separator or a style outside the five numbering keywords
     * yields null.
     */
    public static SimpleCounterState fromStyleValue(StyleValue value) {
        String counterId = null;
        String countersSep = null;
        StyleValue.Keyword counterStyle = StyleValue.Keyword.DECIMAL;

        StyleValue[] a = value.list;

        if ("simple-counter".equals(value.string)) {
            switch (a.length) {
            case 1: /* simple-counter(<id>) */
                // ok, counterStyle stays as DECIMAL
                break;
            case 2: /* simple-counter(<id>, <style>) */
                counterStyle = a[1].keyword;
                break;
            default:
                return null;
            }

            /* hierarchical counter */
            countersSep = ".";

            if (a[0].type == StyleValue.Type.IDENTIFIER) {
                counterId = a[0].string;
            }
        } else {
            switch (a.length) {
            case 2: /* (<id>, <sep>) */
                // ok, counterStyle REMAINS AS DECIMAL
                break;
            case 3: /* (<id>, <sep>, <style>) */
                counterStyle = a[2].keyword;
                break;
            default:
                return null;
            }

            if (a[1].type == StyleValue.Type.STRING) {
                countersSep = a[1].string;
            }

            if (a[0].type == StyleValue.Type.IDENTIFIER) {
                counterId = a[0].string;
            }
        }

        if (counterId == null || countersSep == null) {
            return null;
        }

        // Any other keyword is rejected because getLabel can only format these five.
        switch (counterStyle) {
        case DECIMAL:
        case LOWER_ALPHA:
        case UPPER_ALPHA:
        case LOWER_ROMAN:
        case UPPER_ROMAN:
            // ok
            break;
        default:
            return null;
        }

        return new SimpleCounterState(counterId, counterStyle, countersSep);
    }

    /**
     * Current index per level, outermost first; the parallel next array receives fresh indices in
     * updateState and the two are swapped when they differ.
     */
    private int[] counterValues;
    private int[] nextCounterValues;
    /**
     * False for levels whose id character is '-', which are still computed but left out of the
     * label.
     */
    private boolean[] counterMasks;
    private StyleValue.Keyword counterStyle;
    private String countersSeparator;
    private String currentLabel;

    /**
     * @param countersId
     *      For hierarchical counters,  each character of
     *      <em>countersId</em> must be either the name of a counter
     *      or the character '-' to skip a missing ancestor in hierarchy.
     */
    public SimpleCounterState(String countersId,
                              StyleValue.Keyword counterStyle,
                              String countersSeparator) {
        // affect -1 (undefined) to each counter
        final int length = countersId.length();
        counterValues = new int[length];
        nextCounterValues = new int[length];
        counterMasks = new boolean[length];

        for (int i=length-1; i>=0; --i) {
            counterMasks[i] = (countersId.charAt(i) != '-');
            // Starting at -1 means the first updateState call always sees a change, since computed
            // indices are at least 1.
            counterValues[i] = -1;
            nextCounterValues[i] = 0;
        }

        this.counterStyle = counterStyle;

        if (countersSeparator == null) {
            countersSeparator = ".";
        }
        this.countersSeparator = countersSeparator;

        // Placeholder returned until updateState first reports a change.
        currentLabel = "???";
    }

    public boolean isHierarchical() {
        return (counterValues.length > 1);
    }

    public String getCurrentLabel() {
        return currentLabel;
    }

    /**
     * Returns true only when some level's index differs from the previous call, in which case the
     * label is rebuilt; otherwise the old label still holds.
     */
    public boolean updateState(Element element) {
        getCounters(element, nextCounterValues);

        boolean stateChanged = false;

        for (int i=counterValues.length-1; i>=0; --i) {
            if (nextCounterValues[i] != counterValues[i]) {
                stateChanged = true;
                break;
            }
        }

        if (!stateChanged) {
            return false;
        }

        // Old next is new current.
        int[] tmp = counterValues;

        // Swapping the arrays instead of copying reuses both buffers; the stale values left in the
        // next array are overwritten by the following getCounters call.
        counterValues = nextCounterValues;
        nextCounterValues = tmp; // old next

        currentLabel = getLabel();
        return true;
    }

    /**
     * Fills indices from the last slot (the element itself) toward the first (its outermost
     * counted ancestor). Example with two levels: the third same-named child of a parent that is
     * itself the second same-named child of its own parent gives [2, 3]; if that parent has no
     * parent element, slot 0 gets 1 instead.
     */
    private static final void getCounters(Element element, int[] indices) {
        int i = indices.length - 1;
        Element ancestor = element.getParentElement();

        while (i >= 0) {
            if (ancestor == null) {
                /*
                 * Top-most element and ancestors have an index of 1.
                 */
                indices[i] = 1;
            } else {
                indices[i] = indexOfElement(element, ancestor);

                element = ancestor;
                ancestor = element.getParentElement();
            }

            --i;
        }
    }

    /**
     * Returns the element's 1-based position among its parent's element children with the same
     * Name, compared by reference with ==; non-element nodes and other names are skipped. Example:
     * among children a, b, a, a, the last a gets 3.
     */
    private static final int indexOfElement(Element element, Element parent) {
        int index = 1;
        Name name = element.getName();

        for (Node child=parent.getFirstChild(); child != null;
                child=child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                if (child == element) {
                    break;
                } else if (((Element)child).getName() == name) {
                    ++index;
                }
            }
        }

        return index;
    }

    /**
     * Joins the formatted index of each unmasked level, outermost first. Example: indices [2, 3]
     * with separator '.' give 2.3 in DECIMAL, while countersId '-x' over the same indices gives
     * just 3.
     */
    private String getLabel() {
        final StringBuilder buf = new StringBuilder();

        for (int i=0; i<counterValues.length; ++i) {
            if (!counterMasks[i]) {
                continue;
            }

            int index = counterValues[i];
            // Levels with an index of 0 or less are left out entirely, separator included.
            if (index > 0) {
                if (buf.length() > 0) {
                    // A separator is written before every printed level except the first printed
                    // one.
                    buf.append(countersSeparator);
                }

                switch (counterStyle) {
                case LOWER_ALPHA:
                    ViewFactoryUtil.numberToAlpha(index,
                        true, /* lower-case */ buf);
                    break;
                case UPPER_ALPHA:
                    ViewFactoryUtil.numberToAlpha(index,
                        false, /* upper-case */ buf);
                    break;
                case LOWER_ROMAN:
                    ViewFactoryUtil.numberToRoman(index,
                        true, /* lower-case */ buf);
                    break;
                case UPPER_ROMAN:
                    ViewFactoryUtil.numberToRoman(index,
                        false, /* upper-case */ buf);
                    break;
                case DECIMAL:
                default:
                    buf.append(Integer.toString(index));
                    break;
                }
            }
        }

        return buf.toString();
    }
}
