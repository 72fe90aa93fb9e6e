/*
 * Describes where a list of merge items goes inside a MergeList, and applies it. A spec is either
 * a fixed insert index or an anchor read from the insert, replace and replaceEnd attributes, taken
 * from a DOM Element or a SAX Attributes set. merge strips the anchor's optional after, before or
 * into prefix. findAnchor then locates the anchor items by name or by the ##first and ##last
 * markers, possibly inside nested lists. The resulting index range is checked before toList's
 * items are rewritten, and a failure yields a localized message rather than an exception.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import org.xml.sax.Attributes;

/**
 * @exclude
 */
public final class MergeSpec
{
    /**
     * A value of zero or more selects the positional mode of merge; the anchor-based constructor
     * sets it to -1.
     */
    private int insertIndex;
    /**
     * True when the anchor range is removed before the new items go in.
     */
    private boolean replacing;
    /**
     * Start anchor, possibly prefixed with after, before or into; never null in anchor mode.
     */
    private String fromSpec;
    /**
     * Optional end anchor of a replace; null means the range is the single start item.
     */
    private String toSpec;

    private static final Name INSERT_ATTRIBUTE =
        Name.get(Namespace.NONE, "insert");

    private static final Name REPLACE_ATTRIBUTE =
        Name.get(Namespace.NONE, "replace");

    private static final Name REPLACE_END_ATTRIBUTE =
        Name.get(Namespace.NONE, "replaceEnd");

    private static final String FIRST_LOCATION = "##first";
    private static final String LAST_LOCATION = "##last";

    public MergeSpec(int insertIndex)
    {
        // The items of toList are to be inserted into the new items.
        this.insertIndex = insertIndex;

        // !Not used
        this.replacing = false;
        this.fromSpec = null;
        this.toSpec = null;
    }

    /**
     * The insert attribute wins: when it has a value, replace and replaceEnd are not read. Returns
     * null when neither insert nor replace has a non-empty value.
     */
    public static MergeSpec fromAttributes(Element e)
    {
        String fromSpec = getNonEmptyToken(e, INSERT_ATTRIBUTE, null);
        String toSpec = null;
        boolean replacing = false;

        if (fromSpec == null) {
            fromSpec = getNonEmptyToken(e, REPLACE_ATTRIBUTE, null);

            if (fromSpec == null) {
                return null;
            } else {
                replacing = true;
                toSpec = getNonEmptyToken(e, REPLACE_END_ATTRIBUTE, null);
            }
        }

        return new MergeSpec(replacing, fromSpec, toSpec);
    }

    private static final
    String getNonEmptyToken(Element e, Name an, String dflt)
    {
        String value = e.getTokenAttribute(an, dflt);

        // An attribute that is present but empty is treated like an absent one.
        if (value != null && value.length() == 0) {
            value = dflt;
        }

        return value;
    }

    /**
     * Same precedence as the Element overload, reading unqualified attribute names from the SAX
     * attributes.
     */
    public static MergeSpec fromAttributes(Attributes atts)
    {
        String fromSpec = getNonEmptyToken(atts, "insert", null);
        String toSpec = null;
        boolean replacing = false;

        if (fromSpec == null) {
            fromSpec = getNonEmptyToken(atts, "replace", null);

            if (fromSpec == null) {
                return null;
            } else {
                replacing = true;
                toSpec = getNonEmptyToken(atts, "replaceEnd", null);
            }
        }

        return new MergeSpec(replacing, fromSpec, toSpec);
    }

    private static final
    String getNonEmptyToken(Attributes atts, String an, String dflt)
    {
        String value = atts.getValue(an);

        if (value == null) {
            return dflt;
        }

        // Unlike the Element overload, the raw SAX value goes through XMLText.collapseWhiteSpace
        // before the emptiness test and is returned in that form.
        value = XMLText.collapseWhiteSpace(value);

        if (value.length() == 0) {
            value = dflt;
        }

        return value;
    }

    private MergeSpec(boolean replacing, String fromSpec, String toSpec)
    {
        // There's something to replace or insert into toList.
        this.insertIndex = -1;

        this.replacing = replacing;
        this.fromSpec = fromSpec;
        this.toSpec = toSpec;
    }

    /**
     * Returns a localized error message when the anchor or range can't be resolved; otherwise it
     * returns whatever toList.setMergeItems returns for the rewritten array. With deep set, the
     * anchor may lie in a MergeList nested in toList, and that nested list is the one rewritten.
     */
    public String merge(boolean deep, MergeList toList, MergeItem[] items)
    {
        if (insertIndex >= 0) { // "insertIndex" case.
            // Side effect -> toList.
            MergeItem[] target = toList.getMergeItems();

            // Argument order is the reverse of the anchor case below: the existing toList items go
            // into the items array at insertIndex, as the constructor's note says.
            target = ArrayUtil.insert(items, insertIndex, target);
            return toList.setMergeItems(target);
        }

        // ---
        // "fromSpec" case.
        // ---

        boolean intoSpecified = false;
        String beforeFrom = fromSpec;
        int fromDelta = 0;

        // With no prefix, new items go at the anchor's own index, i.e. before it, and a replace
        // starts at the anchor itself; after moves the start one step right.
        if (beforeFrom.startsWith("after ")) {
            beforeFrom = beforeFrom.substring(6);
            fromDelta = 1;
        } else if (beforeFrom.startsWith("before ")) {
            beforeFrom = beforeFrom.substring(7);

            // For an insert, before is the same as no prefix; for a replace it shifts the start to
            // the item preceding the anchor.
            if (replacing) {
                fromDelta = -1;
            }
        } else if (beforeFrom.startsWith("into ")) {
            beforeFrom = beforeFrom.substring(5);

            // In replace mode the into prefix is stripped and the rest is used as a plain anchor.
            if (!replacing) {
                intoSpecified = true;
            }
        }

        // Locations are later compared by identity.
        if (FIRST_LOCATION.equals(beforeFrom)) {
            // An equal string read from an attribute is a different object, so it is swapped for
            // the constant itself.
            beforeFrom = FIRST_LOCATION;
        } else if (LAST_LOCATION.equals(beforeFrom)) {
            beforeFrom = LAST_LOCATION;
        }

        String beforeTo;
        int toDelta = 0;

        // The end anchor accepts after and before but not into; its before always shifts back one
        // item.
        if (toSpec == null) {
            beforeTo = null;
        } else {
            beforeTo = toSpec;

            if (beforeTo.startsWith("after ")) {
                beforeTo = beforeTo.substring(6);
                toDelta = 1;
            } else if (beforeTo.startsWith("before ")) {
                beforeTo = beforeTo.substring(7);
                toDelta = -1;
            }

            if (FIRST_LOCATION.equals(beforeTo)) {
                beforeTo = FIRST_LOCATION;
            } else if (LAST_LOCATION.equals(beforeTo)) {
                beforeTo = LAST_LOCATION;
            }
        }

        // Start and end indexes of the target range; findAnchor fills it as an out parameter.
        int[] beforeFromBeforeTo = new int[2];
        beforeFromBeforeTo[0] = -1;
        beforeFromBeforeTo[1] = -1;
        boolean notFound = false;

        MergeItem[] toListItems = toList.getMergeItems();

        // An empty list has no names to match, so only ##first or ##last can resolve, both to
        // index 0; prefixes and deltas are not applied here.
        if (toListItems.length == 0) {
            if (beforeFrom == FIRST_LOCATION ||
                beforeFrom == LAST_LOCATION) {
                beforeFromBeforeTo[0] = 0;
            } else {
                notFound = true;
            }

            if (beforeTo == null) {
                beforeFromBeforeTo[1] = 0;
            } else if (beforeTo == FIRST_LOCATION ||
                       beforeTo == LAST_LOCATION) {
                beforeFromBeforeTo[1] = 0;
            } else {
                notFound = true;
            }
        } else {
            // toList now refers to the list that holds the start anchor, or is null.
            toList = findAnchor(deep, toList, beforeFrom, beforeTo, beforeFromBeforeTo);

            if (toList == null) {
                notFound = true;
            } else if (intoSpecified) { // already replacing = false
                // into appends the items at the end of the anchor, which must itself be a
                // MergeList; e.g. an anchor list of 3 items gives index 3 for both ends.
                MergeItem[] items2 = toList.getMergeItems();

                int i = beforeFromBeforeTo[0];

                if (i < 0 || i >= items2.length) {
                    notFound = true;
                } else {
                    MergeItem item2 = items2[i];

                    if (item2 instanceof MergeList) {
                        toList = (MergeList) item2;
                        items2 = toList.getMergeItems();
                        beforeFromBeforeTo[0] = beforeFromBeforeTo[1] = items2.length;
                    } else {
                        notFound = true;
                    }
                }
            } else {
                if (beforeTo != null) {
                    beforeFromBeforeTo[0] += fromDelta;
                    beforeFromBeforeTo[1] += toDelta;
                } else {
                    // Without an end anchor, the range is the single shifted start position.
                    beforeFromBeforeTo[0] += fromDelta;
                    beforeFromBeforeTo[1] = beforeFromBeforeTo[0];
                }

                // An insert may go at index length, i.e. after the last item, while a replace must
                // start and end on an existing item. For [A, B, C], insert after C gives 2+1=3,
                // which is accepted; replace after C gives 3, above lastIndex 2, so it fails.
                int lastIndex = toList.getMergeItems().length;

                if (replacing) {
                    --lastIndex;
                }

                // The range must be ordered and lie inside 0..lastIndex.
                if (beforeFromBeforeTo[0] < 0 ||
                    beforeFromBeforeTo[0] > lastIndex ||
                    beforeFromBeforeTo[1] < beforeFromBeforeTo[0] ||
                    beforeFromBeforeTo[1] > lastIndex) {
                    notFound = true;
                }
            }
        }

        if (notFound) {
            if (toSpec == null) {
                // The message names the specs as written, prefixes included.
                return Msg.msg("mergeLocationNotFound", fromSpec);
            } else {
                return Msg.msg("mergeRangeNotFound", fromSpec, toSpec);
            }
        } else {
            // Side effect -> toList.
            MergeItem[] target = toList.getMergeItems();

            if (replacing) {
                // Removes end-start+1 items. Replace B with replaceEnd after B on [A, B, C] gives
                // the range 1..2, leaving [A], and the new items then go in at index 1.
                target = ArrayUtil.removeAt(target, beforeFromBeforeTo[0],
                                            beforeFromBeforeTo[1] - beforeFromBeforeTo[0] + 1);
            }

            target = ArrayUtil.insert(target, beforeFromBeforeTo[0], items);
            return toList.setMergeItems(target);
        }
    }

    /**
     * Scans toList in order and stops at the first item matching the start anchor, returning the
     * list that holds it. The end anchor is then sought only from that item onward in the same
     * list. With deep set, a nested MergeList that doesn't match is searched recursively before
     * the scan moves on. Returns null when no start is found, or when the start is found but the
     * end is not.
     */
    private static MergeList findAnchor(boolean deep, MergeList toList,
                                        String beforeFrom, String beforeTo,
                                        int[] beforeFromBeforeTo)
    {
        MergeItem[] toListItems = toList.getMergeItems();
        int last = toListItems.length - 1;

        for (int i = 0; i <= last; ++i) {
            MergeItem item = toListItems[i];

            if (matchAnchor(beforeFrom, item, i, last)) {
                beforeFromBeforeTo[0] = i;

                if (beforeTo == null) {
                    beforeFromBeforeTo[1] = i;
                } else {
                    beforeFromBeforeTo[1] = -1;

                    // The loop doesn't break, so with duplicate names the end index is the last
                    // matching item.
                    for (int j = i; j <= last; ++j) {
                        if (matchAnchor(beforeTo, toListItems[j], j, last)) {
                            beforeFromBeforeTo[1] = j;
                        }
                    }

                    if (beforeFromBeforeTo[1] < 0) {
                        // Match not found.
                        toList = null;
                    }
                }

                return toList;
            } else if (deep && item instanceof MergeList) {
                // ##first and ##last mean positions in the list being scanned; skipping recursion
                // keeps ##last from matching the last item of a nested list that precedes the
                // outer last item.
                if (beforeFrom == FIRST_LOCATION || beforeFrom == LAST_LOCATION ||
                    beforeTo == FIRST_LOCATION || beforeTo == LAST_LOCATION) {
                    // Do nothing.
                } else {
                    // Recurse.
                    MergeList found = findAnchor(true, (MergeList) item,
                                                 beforeFrom, beforeTo, beforeFromBeforeTo);

                    if (found != null) {
                        return found;
                    }
                }
            }
        }

        return null;
    }

    /**
     * ##first matches only index 0 and ##last only the final index. Any other case, including a
     * marker at another position, compares the pattern to the item's name with equals.
     */
    private static boolean matchAnchor(String beforePattern, MergeItem item,
                                       int index, int last)
    {
        if ((index == 0 && beforePattern == FIRST_LOCATION) ||
            (index == last && beforePattern == LAST_LOCATION)) {
            return true;
        } else {
            return beforePattern.equals(item.getMergeItemName());
        }
    }
}
