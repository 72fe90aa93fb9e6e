/*
 * Outlines the views of one node, or of a run of sibling nodes between two node marks, in red
 * above the text. relayout must run before paint or contains. It resolves the marks to nodes, asks
 * the document view for each node's visible rectangles through a reused buffer, copies them, and
 * collects their union in bounds. paint and contains read only those copies, so they reflect the
 * last relayout. dispose drops the view and marks.
 */
package com.obdelio.xmledit.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.NodeMark;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Highlights a node, or the range of sibling nodes from the node of mark to
 * the node of mark2, by outlining the rectangles of their views.
 */
public class NodeHighlight implements Highlight
{
    public static class Settings extends HighlightSettings
    {
        public Settings()
        {
            color = java.awt.Color.red;
        }
    }

    protected DocumentView docView;
    protected NodeMark mark;
    protected NodeMark mark2;
    protected Settings settings;

    /**
     * For each highlighted node, the rectangles of its view, as computed by
     * the last {@link #relayout}.
     */
    protected ArrayList<Rectangle[]> rectLists = new ArrayList<Rectangle[]>();
    protected Rectangle bounds = new Rectangle();
    /**
     * Scratch buffer refilled for each node; its Rectangle objects are reused by later appends, so
     * relayout copies them before keeping them.
     */
    private final RectangleListImpl rectList = new RectangleListImpl();

    public NodeHighlight(DocumentView docView, NodeMark mark, NodeMark mark2,
                         Settings settings)
    {
        this.docView = docView;
        this.mark = mark;
        this.mark2 = mark2;
        this.settings = settings;
    }

    public DocumentView getDocumentView()
    {
        return docView;
    }

    public boolean isPrintable()
    {
        return false;
    }

    public boolean isAboveText()
    {
        return true;
    }

    public Rectangle getBounds()
    {
        return bounds;
    }

    public boolean contains(int x, int y)
    {
        for (Rectangle[] rects : rectLists) {
            for (Rectangle r : rects) {
                if (r.contains(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The highlighted nodes, in document order.
     */
    protected ArrayList<Node> getNodes()
    {
        ArrayList<Node> nodes = new ArrayList<Node>();
        Node first = mark.getNode();
        Node last = (mark2 == null) ? first : mark2.getNode();
        // A range is used only when the marks are on different nodes with the same parent.
        // Otherwise, including when one node is nested in the other, only the first mark's node is
        // highlighted.
        if (first != last && first.getParent() == last.getParent()) {
            // Scanning forward from last detects reversed marks. With siblings A B C, mark on C
            // and mark2 on A, the scan from A reaches C, so first becomes A and last becomes C.
            for (Node node = last; node != null; node = node.getNextSibling()) {
                if (node == first) {
                    first = last;
                    last = node;
                    break;
                }
            }
            // Collects first through last inclusive; the walk also stops at the end of the sibling
            // list.
            for (Node node = first; node != null; node = node.getNextSibling()) {
                nodes.add(node);
                if (node == last) {
                    break;
                }
            }
        } else {
            nodes.add(first);
        }
        return nodes;
    }

    public Rectangle relayout()
    {
        rectLists.clear();
        // bounds is rebuilt from scratch on every call, so stale extents from an earlier layout do
        // not survive.
        bounds.setBounds(0, 0, 0, 0);
        for (Node node : getNodes()) {
            docView.modelToVisibleView(node, rectList);
            Rectangle[] rects = new Rectangle[rectList.size];
            for (int i = 0; i < rects.length; ++i) {
                rects[i] = new Rectangle(rectList.list[i]);
                AWTUtil.union(bounds, rects[i]);
            }
            // Emptied so the next node's rectangles start at index 0.
            rectList.removeAll();
            // Nodes with no visible rectangles add no entry, so rectLists can be shorter than the
            // node list.
            if (rects.length > 0) {
                rectLists.add(rects);
            }
        }
        return bounds;
    }

    public void paint(Graphics graphics)
    {
        // Nothing is drawn while the document view hides marks, but the computed rectangles are
        // kept.
        if (!docView.isShowingMarks()) {
            return;
        }
        graphics.setColor(settings.color);
        for (Rectangle[] rects : rectLists) {
            for (Rectangle r : rects) {
                // Width and height are reduced by one because drawRect covers width+1 by height+1
                // pixels; this keeps the outline inside the rectangle.
                graphics.drawRect(r.x, r.y, r.width - 1, r.height - 1);
            }
        }
    }

    public void dispose()
    {
        // Clearing rectLists makes contains return false after disposal; bounds keeps its last
        // value.
        docView = null;
        mark = mark2 = null;
        rectLists.clear();
    }

    public Mark getMark()
    {
        return mark;
    }

    public Mark getMark2()
    {
        return mark2;
    }
}
