/*
 * Moves the selected list items, or a continuation paragraph and what follows it, one level up the
 * list structure, using the rules ListItemSpec supplies for the document. prepare fills the shared
 * SelectionInfo that doExecute then reads, so the two must run in that order; each failing path of
 * prepare and the end of doExecute clear it. For selected items, doExecute unwraps each item's
 * content, splits the enclosing element around the range and inserts the content in its place. For
 * a continuation paragraph it turns the paragraph and its following siblings into new items placed
 * after their item. Both paths run inside one edit and one mark batch and end by selecting the new
 * nodes.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

public final class PromoteListItem extends CommandBase
{
    private ListItemSpec listItemSpec;
    /**
     * Filled by getSelectionInfo in prepare and read by doExecute; the same object is reused
     * across calls.
     */
    private ListItemSpec.SelectionInfo info = 
        new ListItemSpec.SelectionInfo();

    public PromoteListItem()
    {
        super(false, true);
    }

    // ------------------------------------------------------------------------
    // prepare
    // ------------------------------------------------------------------------

    public boolean prepare(DocumentView view, String param, 
                           int x, int y)
    {
        Document doc = view.getDocument();
        if (doc == null)
            return false;

        listItemSpec = ListItemSpec.get(doc);
        if (listItemSpec == null)
            return false;

        if (! listItemSpec.getSelectionInfo(view, info))
            return false;

        // ----------------------------------------------------------------

        Element item = info.firstNode.getParentElement();
        Element list = item.getParentElement();

        // Only a selection reported as list items or as a continuation paragraph can be promoted.
        if (! info.isListItem && ! info.isContinuationParagraph) {
            info.clear();
            return false;
        }

        // Both the element holding the selection and its parent get modified, so both must exist
        // and be editable.
        if (item.isEditable() &&
            list != null && list.isEditable())
            return true;

        info.clear();
        return false;
    }

    // ------------------------------------------------------------------------
    // doExecute
    // ------------------------------------------------------------------------

    public CommandResult doExecute(DocumentView view, String param, 
                                   int x, int y)
    {
        MarkManager marks = view.getMarkManager();
        marks.beginMark();

        Document doc = view.getDocument();
        doc.beginEdit();
        
        Node firstListItem, lastListItem;

        if (info.isListItem) {
            ArrayList<Node> content = new ArrayList<Node>();
            ArrayList boundaries = new ArrayList();

            for (Node child = info.firstNode; child != null; ) {
                // next is read before unwrapListItem runs, so the walk does not rely on child's
                // links afterwards; the loop ends at lastNode.
                Node next = child.getNextSibling();

                // offset marks where this item's content starts in content, letting
                // addItemBoundary record each item's extent.
                int offset = content.size();
                listItemSpec.unwrapListItem((Element) child, content);
                ListItemSpec.addItemBoundary(content, offset, boundaries);

                if (child == info.lastNode)
                    break;
                
                child = next;
            }

            ListItemSpec.saveItemBoundaries(doc, content, boundaries);

            Element item = info.firstNode.getParentElement();
            Element list = item.getParentElement();

            // splitList removes the selected items from their parent and returns the node in the
            // grandparent before which the content goes; it is null when nothing follows.
            Node after = splitList(item, info.firstNode, info.lastNode, 
                                   listItemSpec);

            // Inserting each node before the same anchor keeps content in its original order.
            for (Node p : content)
                list.insertChild(after, p);

            firstListItem = content.get(0);
            lastListItem = content.get(content.size()-1);
        } else {
            Element item = info.firstNode.getParentElement();
            // The range is widened to the end of the item, so everything after the continuation
            // paragraph moves too.
            info.lastNode = item.getLastChild();

            Element[] items = listItemSpec.
                createListItems(doc, info.firstNode, info.lastNode);

            // The new items are built from the range before it is removed from the item.
            ListItemSpec.removeChildRange(item, info.firstNode, info.lastNode);

            Element list = item.getParentElement();
            // Inserting before item's next sibling places the new items directly after item, in
            // order.
            Node before = item.getNextSibling();

            for (Element p : items)
                list.insertChild(before, p);

            firstListItem = items[0];
            lastListItem = items[items.length-1];
        }

        // ----------------------------------------------------------------
        // ----------------------------------------------------------------

        doc.endEdit();

        view.describeUndo(Msg.msg("promoteListItem"));

        // ----------------------------------------------------------------
        // ----------------------------------------------------------------

        marks.remove("MARK");

        // SELECTED2 marks the end of a multi-node selection, so it is dropped when a single node
        // was produced.
        if (firstListItem == lastListItem) {
            marks.remove("SELECTED2");
        } else {
            marks.set("SELECTED2", lastListItem);
        }
        marks.set("SELECTED", firstListItem);

        // ----------------------------------------------------------------
        // ----------------------------------------------------------------

        view.moveDotInto(firstListItem);

        marks.endMark();

        info.clear();
        return CommandResult.DONE;
    }

    /**
     * Detaches firstChild..lastChild from list and returns the anchor for what replaces them.
     * Whole list selected: the list is removed and its old next sibling is the anchor. Range at
     * the start: the list itself is the anchor. Range at the end: the list's next sibling is.
     * Range in the middle, e.g. children A B C D E with B..C selected: a new list with copies of D
     * and E goes after list, list keeps only A, and the new list is the anchor.
     */
    private static Node splitList(Element list, 
                                  Node firstChild, Node lastChild, 
                                  ListItemSpec listItemSpec)
    {
        Element parent = list.getParentElement();
        Node before = firstChild.getPreviousSibling();
        Node after = lastChild.getNextSibling();

        Node afterNewList;

        if (before == null) {
            if (after == null) {
                afterNewList = list.getNextSibling();
                parent.removeChild(list);
            } else {
                afterNewList = list;
                ListItemSpec.removeChildRange(list, firstChild, lastChild);
                // Make sure that the remaining list contains at least one
                // item.
                listItemSpec.ensureContainsAnItem(list, true);
            }
        } else {
            if (after == null) {
                afterNewList = list.getNextSibling();
                ListItemSpec.removeChildRange(list, firstChild, lastChild);
                // Make sure that the remaining list contains at least one
                // item.
                listItemSpec.ensureContainsAnItem(list, false);
            } else {
                Element newList = new Element(list.getName());

                for (Node child = after; child != null; 
                     child = child.getNextSibling())
                    newList.appendChild(child.copy());

                parent.insertChild(list.getNextSibling(), newList);
 
                afterNewList = newList;

                // Removes the range and the tail together, since the tail now lives on as copies
                // in newList.
                ListItemSpec.removeChildRange(list, firstChild, list.getLastChild());
                // Make sure that the remaining list contains at least one
                // item.
                listItemSpec.ensureContainsAnItem(list, false);
                // Make sure that the newly created list contains at least
                // one item.
                listItemSpec.ensureContainsAnItem(newList, true);
            }
        }

        return afterNewList;
    }
}
