/*
 * Reorders a contiguous range of a container's child gadgets into visual order for bidirectional
 * layout. reorderChildren copies the range into reusable Item records and calls reorderGroup.
 * reorderGroup splits the items into groups, one for each run that shares a styled element view
 * below the current ancestor view, and sorts the groups by that ancestor's direction. Under RTL
 * the group order is reversed, and children inside a group always keep their original order. It
 * then recurses into every group of two or more items, using that group's view as the new
 * ancestor. The Item and Gadget buffers are static and shared across calls, so the array returned
 * by one call is reused by the next.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.NodeViewPart;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The "visual reorder" BiDi-aware layout strategy.
 * <blockquote><font color=red>Not public API.</font></blockquote>
 *
 */
public final class BidiVisualOrder
{
    /**
     * Only static members are used, so no instance is ever created.
     */
    private BidiVisualOrder() {}

    /**
     * Returns the children array itself when the root is not a DocumentView or the range has fewer
     * than two gadgets. Otherwise it returns the shared gadget buffer with the reordered gadgets
     * at positions from to to-1; positions outside that range are not written. The asserts require
     * 0 <= from < to <= children.length.
     */
    public static Gadget[] reorderChildren(GadgetContainer container, int from, int to)
    {
        assert(from >= 0 && from < to);
        Gadget[] children = container.getChildren();
        assert(to >= from && to <= children.length);

        RootGadget root = container.getRoot();
        if (root == null || !(root instanceof DocumentView))
            return children;
        DocumentView docView = (DocumentView) root;

        assert(container instanceof NodeViewPart);
        NodeView ancestorView = ((NodeViewPart) container).getView();
        Document doc = ancestorView.getModel().getDocument();
        // The listener index picks, for each node, the StyledElementView that this docView stored
        // as the node's document listener data.
        int listenerIndex = doc.indexOfDocumentListener(docView, true);
        // A null ancestor means nothing is excluded, so this is the nearest styled element view
        // enclosing the container, and its direction drives the top-level sort.
        StyledElementView ancestorStyledView = 
            styledElementView(container, null, listenerIndex);
                    
        int n = to - from;
        // One item cannot be reordered; the lookups above have already run by this point.
        if (n <= 1)
            return children;
        // The shared buffer may be longer than n; only its first n entries are used and they start
        // cleared.
        Item[] items = getItems(n);
        
        for (int i = 0; i < n; i++) {
            int index = from + i;
            Gadget child = children[index];
            Item item = items[i];
            
            item.child = child;
            item.childIndex = index;
            // The group fields stay unset until reorderGroup assigns them.
            item.groupView = null;
            item.groupIndex = -1;
        }

        reorderGroup(items, 0, n, ancestorStyledView, listenerIndex);

        // The buffer is at least children.length long, so every index from from to to-1 fits.
        Gadget[] newChildren = getGadgets(children.length);        
        for (int i = 0; i < n; i++) {
            int index = from + i;
            newChildren[index] = items[i].child;
        }        

        // Clearing the used items drops their references to gadgets and views until the next call
        // reuses the buffer.
        clearItems(n);
        return newChildren;
    }

    /**
     * Assigns a groupIndex to each item in [from, to) in document order, sorts the range by group,
     * then recurses into each multi-item group. Example under an RTL ancestor: a has no enclosing
     * view, while b and c lie in view V. Then a gets group 0, b and c share group 1, and the sort
     * yields b, c, a; b and c are next reordered under V's own direction.
     */
    private static void reorderGroup(Item[] items, int from, int to, 
                                     StyledElementView ancestorStyledView,
                                     int listenerIndex)
    {
        int nGroups = 0;
        StyledElementView groupView = null;
        int groupBegin = -1;

        for (int i = from; i < to; i++) {
            Item item = items[i];

            // Views whose element is an ancestor of the current ancestor view's element are
            // discarded, so grouping only happens beneath that level.
            item.groupView = styledElementView(item.child, ancestorStyledView, listenerIndex);

            // An item with no enclosing view forms its own group; an open group is closed first so
            // that group indices follow document order.
            if (item.groupView == null) { // no enclosing element view
                if (groupView != null) {
                    for (int j = groupBegin; j < i; j++) {
                        Item groupItem = items[j];

                        groupItem.groupView = groupView;
                        groupItem.groupIndex = nGroups;
                    }

                    ++nGroups;
                    groupView = null;
                    groupBegin = -1;
                }

                item.groupIndex = nGroups++;
            
            } else {
                if (groupView == null) {
                    groupView = item.groupView;
                    groupBegin = i;

                } else {
                    // Consecutive items are merged when their views share an element ancestor
                    // below the ancestor view, and the group view widens to that common ancestor.
                    StyledElementView cav = commonAncestorView(item.groupView, groupView,
                                                               ancestorStyledView, listenerIndex);

                    if (cav == null) { // distinct ancestors
                        for (int j = groupBegin; j < i; j++) {
                            Item groupItem = items[j];

                            groupItem.groupView = groupView;
                            groupItem.groupIndex = nGroups;
                        }

                        ++nGroups;
                        groupView = item.groupView;
                        groupBegin = i;

                    } else { // same group
                        groupView = cav;
                    }
                }
            }
        }
        
        // The loop only closes a group when a later item breaks it, so the trailing open group is
        // closed here.
        if (groupView != null) {
            for (int j = groupBegin; j < to; j++) {
                Item groupItem = items[j];

                groupItem.groupView = groupView;
                groupItem.groupIndex = nGroups;
            }
            ++nGroups;
        }

        // With a single group the order cannot change. ancestorStyledView is dereferenced here, so
        // it must be non-null whenever there are two or more groups.
        if (nGroups > 1)
            Arrays.sort(items, from, to,
                        ancestorStyledView.getStyle().direction == Style.Direction.RTL ? 
                        RTL_COMPARATOR : LTR_COMPARATOR);
        
        // Second pass over the sorted items: each run of equal non-null group views is now
        // contiguous. Runs of at least two items recurse with that group's view as the ancestor,
        // so nested elements apply their own direction.
        groupView = null;
        groupBegin = -1;
	    	
        for (int i = from; i < to; i++) {
            Item item = items[i];
            
            if (item.groupView != groupView) {
                if (groupView != null) {
                    if (i - groupBegin >= 2)
                        reorderGroup(items, groupBegin, i, groupView, listenerIndex);

                    groupView = null;
                    groupBegin = -1;
                }

                if (item.groupView != null) {
                    groupView = item.groupView;						
                    groupBegin = i;
                }
            }
        }

        if (groupView != null && to - groupBegin >= 2)
            reorderGroup(items, groupBegin, to, groupView, listenerIndex);
    }

    /**
     * Non-element nodes such as text use their parent element. Returns null when there is no such
     * element, when that element is an ancestor of ancestorStyledView's element, or when no view
     * is stored at listenerIndex.
     */
    private static StyledElementView 
    styledElementView(Gadget gadget, StyledElementView ancestorStyledView,
                      int listenerIndex)
    {
        assert(gadget instanceof NodeViewPart);
        NodeView view = ((NodeViewPart) gadget).getView();
        Node node = view.getModel();

        if (node.getType() != Node.Type.ELEMENT)
            node = node.getParentElement();
        if (node != null &&
            (ancestorStyledView != null &&
             node.isAncestorOf(ancestorStyledView.getModel())))
            node = null;

        StyledElementView styledView = null;
        if (node != null)
            styledView = (StyledElementView) 
                node.getDocumentListenerData(listenerIndex);
        return styledView;
    }

    /**
     * A node counts as its own common ancestor. A common ancestor that is not an element, or that
     * is an ancestor of ancestorStyledView's element, yields null, which makes reorderGroup start
     * a new group. ancestorStyledView is dereferenced unconditionally, so it must be non-null.
     */
    private static StyledElementView 
    commonAncestorView(StyledElementView first, StyledElementView second,
                       StyledElementView ancestorStyledView, int listenerIndex)
    {
        Node ancestor = null;
        Node firstNode = first.getModel();
        Node secondNode = second.getModel();

        if (firstNode == secondNode)
            ancestor = firstNode;
        else
            ancestor = firstNode.findCommonAncestor(secondNode);
        if (ancestor != null && ancestor.getType() != Node.Type.ELEMENT)
            ancestor = null;
        if (ancestor != null &&
            ancestor.isAncestorOf(ancestorStyledView.getModel()))
            ancestor = null;

        StyledElementView styledView = null;
        if (ancestor != null)
            styledView = (StyledElementView)
                ancestor.getDocumentListenerData(listenerIndex);
        return styledView;
    }

    /**
     * Sort record for one gadget: childIndex is its position in the container, and groupView and
     * groupIndex are set by reorderGroup.
     */
    private static final class Item 
    {
        public Item() {}

        public Gadget child;
        public int childIndex;

        public StyledElementView groupView;
        public int groupIndex;
    
        public void clear()
        {
            child = null;
            childIndex = 0;
            groupView = null;
            groupIndex = 0;    
        }
    }

    /**
     * Ascending groups, then ascending childIndex. Example: (group, child) pairs (1,5), (0,7),
     * (1,4) sort to (0,7), (1,4), (1,5).
     */
    private static final class LTRComparator implements Comparator<Item>
    {
        @Override
        public int compare(Item first, Item second)
        {
            int cmp = first.groupIndex - second.groupIndex;
            if (cmp == 0)
                cmp = first.childIndex - second.childIndex;
            return cmp;
        }
    }

    private final static LTRComparator LTR_COMPARATOR = new LTRComparator();

    /**
     * Descending groups, but childIndex stays ascending. Example: (0,3), (0,4), (1,5) sort to
     * (1,5), (0,3), (0,4).
     */
    private static final class RTLComparator implements Comparator<Item>
    {
        @Override
        public int compare(Item first, Item second)
        {
            int cmp = second.groupIndex - first.groupIndex;
            if (cmp == 0)
                cmp = first.childIndex - second.childIndex;
            return cmp;
        }
    }

    private final static RTLComparator RTL_COMPARATOR = new RTLComparator();

    /**
     * Shared Item buffer that reorderChildren reuses across calls.
     */
    private static Item[] itemList = new Item[0];

    /**
     * Grows to at least double the old length with fresh Items; for example, a length of 4 and n=5
     * gives 8. Otherwise it clears the first n entries for reuse.
     */
    private static Item[] getItems(int n)
    {
        if (n > itemList.length) {
            n = Math.max(n, 2*itemList.length);
            itemList = new Item[n];
            for (int i = 0; i < n; i++)
                itemList[i] = new Item();

        } else {
            clearItems(n);
        }

        return itemList;
    }

    private static void clearItems(int n)
    {
        for (int i = 0; i < n; i++) {
            Item item = itemList[i];
            item.clear();
        }
    }

    private static Gadget[] gadgetList = new Gadget[0];

    /**
     * Grows like getItems, but existing entries are not cleared and keep whatever an earlier call
     * left in them.
     */
    private static Gadget[] getGadgets(int n)
    {
        if (n > gadgetList.length)
            gadgetList = new Gadget[Math.max(n, 2*gadgetList.length)];
        return gadgetList;
    }
}
