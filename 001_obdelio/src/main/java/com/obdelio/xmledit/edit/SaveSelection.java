/*
 * Records where the editor's DOT, MARK, SELECTED and SELECTED2 marks lie within a run of sibling
 * nodes, as child-index paths relative to each sibling, so they can be put back later on a
 * matching run. save reads the marks from the document's MarkManager and builds one Item per
 * sibling, or null where no mark falls inside that sibling. restore walks a range sibling by
 * sibling in step with those items and resolves the paths again. getPath and getNode are inverses:
 * one writes a leaf-first list of child indexes, and the other follows that list down from an
 * ancestor. similarRange tests whether two runs match node by node, which restore's positional
 * matching relies on.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Tree;

/**
 * A "snapshot" of a top-level range of nodes + the marks included in
 * them. More precisely, a sparse "snapshot": RANGE NODES THAT DO NOT
 * CONTAIN MARKS ARE (SILENTLY) IGNORED.
 */
public final class SaveSelection
{
    /**
     * Bit set in the value returned by {@link #restore} when DOT
     * was restored.
     */
    public static final int RESTORED_DOT = 1;

    /**
     * Bit set in the value returned by {@link #restore} when MARK
     * was restored.
     */
    public static final int RESTORED_MARK = 2;

    /**
     * Bit set in the value returned by {@link #restore} when SELECTED
     * was restored.
     */
    public static final int RESTORED_SELECTED = 4;

    /**
     * Bit set in the value returned by {@link #restore} when SELECTED2
     * was restored.
     */
    public static final int RESTORED_SELECTED2 = 8;

    /**
     * Mark positions relative to one sibling of the saved range; a path field is also null when
     * that mark does not lie in this sibling's subtree.
     */
    private static final class Item
    {
        public final int[] selectedPath;
        public final int[] selected2Path; // null if same as selectedPath.
        public final int[] dotPath;
        /**
         * Copied into every item even when dotPath is null; restore reads it only after dotPath
         * resolves to a text node.
         */
        public final int dotOffset;
        public final int[] markPath; // null if same as dot.
        public final int markOffset;

        public Item(int[] selectedPath, int[] selected2Path,
                    int[] dotPath, int dotOffset, 
                    int[] markPath, int markOffset)
        {
            this.selectedPath = selectedPath;
            this.selected2Path = selected2Path;
            this.dotPath = dotPath;
            this.dotOffset = dotOffset;
            this.markPath = markPath;
            this.markOffset = markOffset;
        }

        /**
         * Appends a one-line dump; a null path prints nothing after its label, and an offset
         * follows its path after a comma, e.g. dot=1/2,5.
         */
        public void toString(StringBuilder sb)
        {
            sb.append("selected=");

            if (selectedPath != null) {
                append(selectedPath, sb);
            }

            sb.append(" selected2=");

            if (selected2Path != null) {
                append(selected2Path, sb);
            }

            sb.append(" dot=");

            if (dotPath != null) {
                append(dotPath, sb);
                sb.append(',');
                sb.append(dotOffset);
            }

            sb.append(" mark=");

            if (markPath != null) {
                append(markPath, sb);
                sb.append(',');
                sb.append(markOffset);
            }
        }

        /**
         * Prints the path root-first by walking the leaf-first array backwards, so [2, 1] becomes
         * 1/2.
         */
        private static void append(int[] path, StringBuilder sb)
        {
            final int last = path.length - 1;

            for (int i = last; i >= 0; --i) {
                if (i != last) {
                    sb.append('/');
                }

                sb.append(path[i]);
            }
        }
    }

    /**
     * Returns null when the document has no MarkManager, when neither DOT nor SELECTED is set, or
     * when no usable mark falls within first..last; last must be reachable from first by
     * getNextSibling.
     */
    public static SaveSelection save(Node first, Node last)
    {
        Document document = first.getDocument();
        assert(document != null);

        MarkManager markManager = (MarkManager)
            document.getProperty(Constants.MARK_MANAGER_PROPERTY);

        if (markManager == null) {
            return null;
        }

        Node   selected = null;
        Node   selected2= null;
        TextNode   dot = null;
        int      dotOffset = -1;
        TextNode   mark = null;
        int      markOffset = -1;

        NodeMark m = markManager.getSelected();

        if (m != null) {
            selected = m.getNode();

            m = markManager.getSelected2();

            if (m != null) {
                selected2 = m.getNode();

                // Only the SELECTED node is kept here, so selected2Path stays null, which means
                // the same as selectedPath.
                if (selected2 == selected) {
                    selected2 = null;
                }
            }
        }


        TextLocation loc = markManager.getDot();

        if (loc != null) {
            dot = loc.getTextNode();
            dotOffset = loc.getOffset();

            loc = markManager.getMark();

            if (loc != null) {
                mark = loc.getTextNode();
                markOffset = loc.getOffset();

                // A MARK at the same node and offset as DOT adds nothing, so only DOT is saved and
                // restore then removes MARK.
                if (mark == dot && markOffset == dotOffset) {
                    mark = null;
                    markOffset = -1;
                }
            }
        } else {
            // Without a caret, saving is worthwhile only if a node is selected.
            if (selected == null) {
                return null;
            }
        }

        // Counts the siblings from first through last inclusive to size the item array; first, a,
        // last gives n = 3.
        int n = 0;
        Node sibling = first;
        for ( ; sibling != null; sibling = sibling.getNextSibling()) {

            ++n;

            if (sibling == last) {
                break;
            }
        }

        assert(n > 0);
        assert(sibling == last);

        Item[] items = new Item[n]; // Sparse array.

        boolean keep = false;

        int i = 0;
        // Item i holds the marks inside the i-th sibling, so restore can pair items with siblings
        // by position.
        for (sibling = first; sibling != null; sibling = sibling.getNextSibling()) {

            Item item = createItem(sibling, selected, selected2,
                                   dot, dotOffset, mark, markOffset);

            if (item != null) {
                keep = true;
            }

            items[i++] = item; // null is possible !
            
            if (sibling == last) {
                break;
            }
        }

        if (keep) {
            // Sanitise.
            int selectedIndex = -1;
            int selected2Index = -1;
            int dotIndex = -1;
            int markIndex = -1;

            // Each index ends at the last item holding that kind of path, because later hits
            // overwrite earlier ones.
            for (int j = 0; j < items.length; ++j) {
                Item item = items[j];

                if (item != null) {
                    if (item.selectedPath != null) {
                        selectedIndex = j;
                    }
                    if (item.selected2Path != null) {
                        selected2Index = j;
                    }
                    if (item.dotPath != null) {
                        dotIndex = j;
                    }
                    if (item.markPath != null) {
                        markIndex = j;
                    }
                }
            }

            // restore sets SELECTED2 only together with SELECTED and MARK only together with DOT,
            // so a lone SELECTED2 or lone MARK is dropped by clearing the whole item that holds
            // it.
            if (selected2Index >= 0 && selectedIndex < 0) {
                items[selected2Index] = null;
                selected2Index = -1;
            }

            if (markIndex >= 0 && dotIndex < 0) {
                items[markIndex] = null;
                markIndex = -1;
            }

            keep = (selectedIndex >= 0 ||
                    selected2Index >= 0 ||
                    dotIndex >= 0 ||
                    markIndex >= 0);
        }
        
        if (keep) {
            return new SaveSelection(items);
        }

        return null;
    }

    /**
     * Returns null when none of the given marks lies in sibling's subtree; one buffer can serve
     * all four lookups because toArray copies each path out before the next call clears the
     * buffer.
     */
    private static Item createItem(Node sibling,
                                   Node selected, Node selected2,
                                   TextNode dot, int dotOffset,
                                   TextNode mark, int markOffset)
    {
        int[] selectedPath = null;
        int[] selected2Path = null;
        int[] dotPath = null;
        int[] markPath = null;
        boolean keep = false;

        IntList buffer = new IntList();

        if (selected != null) {
            selectedPath = getPath(selected, sibling, buffer);
            if (selectedPath != null) {
                keep = true;
            }
        }

        if (selected2 != null) {
            selected2Path = getPath(selected2, sibling, buffer);
            if (selected2Path != null) {
                keep = true;
            }
        }

        if (dot != null) {
            dotPath = getPath(dot, sibling, buffer);
            if (dotPath != null) {
                keep = true;
            }
        }

        if (mark != null) {
            markPath = getPath(mark, sibling, buffer);
            if (markPath != null) {
                keep = true;
            }
        }

        if (keep) {
            return new Item(selectedPath, selected2Path,
                            dotPath, dotOffset, markPath, markOffset);
        } else {
            return null;
        }
    }
    
    /**
     * Convenience form that allocates a fresh buffer for a single lookup.
     */
    public static int[] getPath(Node node, Node ancestor)
    {
        return getPath(node, ancestor, new IntList());
    }
    
    /**
     * Climbs from node towards ancestor, appending at each level the node's index in its parent,
     * so the result is leaf-first: child 2 of ancestor's child 1 gives [2, 1]. Returns an empty
     * array when node is ancestor, and null when the climb reaches a parentless node without
     * meeting ancestor.
     */
    public static int[] getPath(Node node, Node ancestor,
                                IntList buffer)
    {
        buffer.removeAll();

        boolean keep = false;

        while (node != null) {
            if (node == ancestor) {
                keep = true;
                break;
            }

            Tree parent = node.getParent();
            if (parent == null) {
                break;
            }

            buffer.append(parent.indexOfChild(node));

            node = parent;
        }

        if (!keep) {
            return null;
        }

        return buffer.toArray();
    }
    
    /**
     * Growable int array reused across getPath calls; size counts the used prefix of list.
     */
    public static final class IntList
    {
        public int size;
        public int[] list;

        public IntList()
        {
            size = 0;
            list = new int[10];
        }

        public void append(int n)
        {
            int required = size + 1;

            if (required > list.length) {
                // Doubles the capacity, never below 10, so a full array of 10 grows to 20.
                int[] tmp = new int[Math.max(10, 2*list.length)];
                System.arraycopy(list, 0, tmp, 0, size);
                list = tmp;
            }

            list[size++] = n;
        }

        private static final int LIMIT = 100;

        /**
         * Empties the list and drops a backing array larger than LIMIT, so one deep path does not
         * keep a large buffer alive in a reused IntList.
         */
        public void removeAll()
        {
            if (list.length > LIMIT) {
                list = new int[LIMIT];
            }

            size = 0;
        }

        /**
         * Returns a copy of the used prefix, so later appends or clears do not change it.
         */
        public int[] toArray()
        {
            int[] array = new int[size];
            System.arraycopy(list, 0, array, 0, size);
            return array;
        }
    }

    /**
     * One entry per sibling of the saved range, with null for siblings that hold no mark.
     */
    private Item[] items;
    
    private SaveSelection(Item[] items)
    {
        this.items = items;
    }
    
    /**
     * One line per item; a null item prints as "* " alone.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("SaveSelection ----------\n");

        for (int i = 0; i < items.length; ++i) {
            Item item = items[i];

            sb.append("* ");

            if (item != null) {
                item.toString(sb);
            }

            sb.append('\n');
        }

        sb.append("------------------------\n");

        return sb.toString();
    }    

    /**
     * Restores saved marks in specified range.
     *
     * <p>Returns a bitmap describing which of marks DOT, MARK,
     * SELECTED and SELECTED2 were actually restored.</p>
     */
    public int restore(Node first, Node last)
    {
        int n = 0;
        Node   selected = null;
        Node   selected2= null;
        TextNode   dot = null;
        int      dotOffset = -1;
        TextNode   mark = null;
        int      markOffset = -1;

        Node sibling = first;
        // Stops at the end of the siblings, after the last saved item or after last, whichever
        // comes first; item n is resolved against the n-th sibling from first.
        while (sibling != null && n < items.length) {
            Item item = items[n++];

            if (item != null) {
                // Only the first path that resolves is used for each kind; a path that no longer
                // leads to a node leaves that mark unset, so a later item may still supply it.
                if (selected == null && item.selectedPath != null) {
                    selected = getNode(item.selectedPath, sibling);
                }

                if (selected2 == null && item.selected2Path != null) {
                    selected2 = getNode(item.selected2Path, sibling);
                }

                if (dot == null && item.dotPath != null) {
                    Node node = getNode(item.dotPath, sibling);
                    // DOT and MARK must land on a text node, and the offset is capped at the
                    // current text length, so a saved offset of 8 in text now 5 long becomes 5.
                    if (node != null && node instanceof TextNode) {
                        dot = (TextNode) node;
                        dotOffset = item.dotOffset;
                        if (dotOffset > dot.getTextLength()) {
                            dotOffset = dot.getTextLength();
                        }
                    }
                }

                if (mark == null && item.markPath != null) {
                    Node node = getNode(item.markPath, sibling);
                    if (node != null && node instanceof TextNode) {
                        mark = (TextNode) node;
                        markOffset = item.markOffset;
                        if (markOffset > mark.getTextLength()) {
                            markOffset = mark.getTextLength();
                        }
                    }
                }
            }

            if (sibling == last) {
                break;
            }

            sibling = sibling.getNextSibling();
        }

        // With neither a caret nor a selected node, no mark is touched and 0 is returned.
        if (selected == null && dot == null) {
            return 0;
        }

        Document document = first.getDocument();
        if (document == null) {
            return 0;
        }

        MarkManager markManager = (MarkManager)
            document.getProperty(Constants.MARK_MANAGER_PROPERTY);
        if (markManager == null) {
            return 0;
        }

        // Every mark change below happens between beginMark and endMark.
        markManager.beginMark();

        int sum = 0;

        // MARK is set only alongside DOT; when DOT is restored without a distinct MARK, any
        // existing MARK is removed.
        if (dot != null) {
            if (mark != null) {
                markManager.set("MARK", mark, markOffset, false);
                sum |= RESTORED_MARK;
            } else {
                markManager.remove("MARK");
            }

            markManager.set("DOT", dot, dotOffset, true);
            sum |= RESTORED_DOT;
        }

        // A MARK distinct from DOT forms a text selection, which removes any node selection;
        // otherwise a restored SELECTED, with SELECTED2 if present, removes MARK. DOT plus
        // SELECTED gives RESTORED_DOT | RESTORED_SELECTED = 5.
        if (mark != null && (mark != dot || markOffset != dotOffset)) {            
            markManager.remove("SELECTED2");
            markManager.remove("SELECTED");
        } else if (selected != null) {
            markManager.remove("MARK");

            if (selected2 != null) {
                markManager.set("SELECTED2", selected2);
                sum |= RESTORED_SELECTED2;
            } else {
                markManager.remove("SELECTED2");
            }
            
            markManager.set("SELECTED", selected);
            sum |= RESTORED_SELECTED;
        }

        markManager.endMark();

        return sum;
    }

    /**
     * Follows a leaf-first path down from ancestor by reading the array backwards; returns null
     * when a step meets a non-Tree node or a missing child, and returns ancestor itself for an
     * empty path.
     */
    public static Node getNode(int[] path, Node ancestor)
    {
        Node node = ancestor;

        int i = path.length - 1; // Reverse iteration.
        for (; i >= 0; --i) {
            if (!(node instanceof Tree)) {
                return null;
            }

            node = ((Tree)node).getChild(path[i]);
            if (node == null) {
                return null;
            }
        }

        return node;
    }

    /**
     * Compares the spans from each array's first element to its last; both arrays must be
     * non-empty.
     */
    public static boolean similarRange(Node[] node1, Node[] node2)
    {
        Node first1 = node1[0]; 
        Node last1 = node1[node1.length-1]; 
        Node first2 = node2[0]; 
        Node last2 = node2[node2.length-1];

        return similarRange(first1, last1, first2, last2);
    }

    /**
     * Walks both runs in step and fails at the first differing pair or where the second run ends
     * early. The final check requires the step that reaches last1 to land exactly on last2, so a
     * longer second run fails.
     */
    public static boolean similarRange(Node first1, Node last1,
                                       Node first2, Node last2)
    {
        boolean similar = true;

        Node sibling1 = first1;
        Node sibling2 = first2;
        for (;
             sibling1 != null;
             sibling1 = sibling1.getNextSibling(),
                 sibling2 = sibling2.getNextSibling()) {

            if (sibling2 == null || !similarNode(sibling1, sibling2)) {
                similar = false;
                break;
            }

            if (sibling1 == last1) {
                break;
            }
        }

        // This test is really necessary!
        similar = similar && sibling2 == last2;

        return similar;
    }
    /**
     * Requires the same node type; elements must also share the same name object by reference and
     * processing instructions equal targets, while any other pair of equal types counts as
     * similar.
     */
    private static boolean similarNode(Node node1, Node node2)
    {
        Node.Type type1 = node1.getType();
        Node.Type type2 = node2.getType();

        if (type1 != type2) {
            return false;
        }

        switch (type1) {
        case ELEMENT:
            return ((Element)node1).getName() == ((Element)node2).getName();

        case PROCESSING_INSTRUCTION:
            return ((ProcessingInstruction)node1).getTarget().equals(
                ((ProcessingInstruction)node2).getTarget());

        default:
            return true;
        }
    }
}
