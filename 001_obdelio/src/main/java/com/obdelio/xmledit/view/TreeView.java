/*
 * Displays an element as a tree node: a header line with a collapse icon and the start tag, and
 * below it the gadgets of the child views, indented by childIndent and separated by childVGap.
 * Child views add and remove their gadgets through addChildViewGadgets and removeChildViewGadgets,
 * which keep them in document order by looking up each sibling's view stored as document listener
 * data under viewIndex. layout computes headerHeight, which paint then uses to place the icon,
 * label, read-only band and connecting line. A collapsed view gives its children zero size and
 * does not paint them. Settings must be set before the first layout or paint, since both read
 * them.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.gadget.CollapsibleGadget;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.gadget.GadgetListImpl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Iterator;

/**
 * Displays an element as a node of a tree: a line showing a collapse icon
 * and its start tag (with its attributes if the settings say so), followed,
 * unless it is collapsed, by the views of its children, indented.
 */
public class TreeView extends GadgetContainer
    implements ElementView, ElementViewPart, CollapsibleGadget
{
    protected final Element element;
    protected TreeViewSettings settings;
    /**
     * Read by layout and paint; a change made with setCollapsed shows only after the next layout.
     */
    protected boolean collapsed;

    // The height of the start tag line, computed by layout.
    protected int headerHeight;

    /**
     * Scratch list shared by the add and remove methods; each use empties it afterwards so it
     * keeps no gadgets between calls.
     */
    private final GadgetListImpl childGadgets = new GadgetListImpl();

    public TreeView(Element element, TreeViewSettings settings)
    {
        this.element = element;
        this.settings = settings;
    }

    /**
     * The settings are to be set by the subclass before the first layout.
     */
    protected TreeView(Element element)
    {
        this(element, null);
    }

    // NodeView, ElementView --------------------------------------------

    public Node getModel()
    {
        return element;
    }

    public Element getElement()
    {
        return element;
    }

    public void getGadgets(GadgetList gadgets, int pos)
    {
        gadgets.appendGadget(this);
    }

    public void detachingFromModel(Document doc, int pos)
    {
    }

    public boolean isTreeView()
    {
        return true;
    }

    public NodeView getView()
    {
        return this;
    }

    public ElementView getElementView()
    {
        return this;
    }

    /**
     * Inserts the gadgets of childView among the children of this gadget,
     * in the order of the nodes they display.
     */
    public Gadget addChildViewGadgets(NodeView childView, int viewIndex)
    {
        Node node = childView.getModel();
        int index = 0;
        // Walks back to the nearest previous sibling whose view contributes gadgets and inserts
        // just after its last gadget. Example: that sibling's gadgets are children 3 and 4, so
        // index is 5. With no such sibling, index stays 0 and the new gadgets go first.
        for (Node n = node.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
            NodeView view = (NodeView) n.getDocumentListenerData(viewIndex);
            if (view != null) {
                // Cleared for each sibling so only that sibling's gadgets are considered.
                childGadgets.removeAll();
                view.getGadgets(childGadgets, viewIndex);
                if (childGadgets.size > 0) {
                    index = indexOfChild(childGadgets.list[childGadgets.size - 1]) + 1;
                    break;
                }
            }
        }

        childGadgets.removeAll();
        childView.getGadgets(childGadgets, viewIndex);
        for (int i = 0; i < childGadgets.size; ++i) {
            // Inserted one after another from index, keeping the child view's own gadget order.
            insertChild(index + i, childGadgets.list[i]);
        }
        childGadgets.removeAll();
        return this;
    }

    public Gadget removeChildViewGadgets(NodeView childView, int viewIndex)
    {
        childGadgets.removeAll();
        childView.getGadgets(childGadgets, viewIndex);
        for (int i = 0; i < childGadgets.size; ++i) {
            // Relies on childView reporting the same gadgets it reported when they were added.
            removeChild(childGadgets.list[i]);
        }
        childGadgets.removeAll();
        return this;
    }

    // CollapsibleGadget ------------------------------------------------

    public boolean isCollapsible()
    {
        // Only an element with children can collapse; paint draws the icon only in that case.
        return element.hasChildren();
    }

    public boolean isCollapsed()
    {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed)
    {
        this.collapsed = collapsed;
    }

    // Layout -----------------------------------------------------------

    /**
     * The start tag, e.g. "&lt;para id="p1"&gt;".
     */
    protected String getLabel()
    {
        StringBuilder buf = new StringBuilder();
        buf.append('<');
        buf.append(element.getName().format(true, element));
        if (settings.showAttribute) {
            Iterator<Attribute> iter = element.getAttributes();
            while (iter.hasNext()) {
                Attribute a = iter.next();
                buf.append(" ").append(a.name.format(false, element)).append("=\"").append(a.value).append('"');
            }
        }
        buf.append('>');
        return buf.toString();
    }

    public void getSizeConstraints(Gadget child, Dimension constraints)
    {
        // Example: width 300 and indent 20 give children 280; a width not above the indent gives
        // -1, meaning no constraint.
        constraints.width = (width > settings.childIndent) ? width - settings.childIndent : -1;
        constraints.height = -1;
    }

    public void layout(int maxWidth, int maxHeight, boolean full)
    {
        FontMetrics fm = getFontMetrics(settings.markupFont);
        // The header is tall enough for both the markup text and the collapse icon.
        headerHeight = Math.max(fm.getHeight(), TreeViewSettings.collapseIconHeight);
        // treeBodyIndent leaves room on the left for the icon before the label.
        int w = settings.treeBodyIndent + fm.stringWidth(getLabel());
        int h = headerHeight;

        int childWidth = (maxWidth > settings.childIndent) ? maxWidth - settings.childIndent : -1;
        for (Gadget child : children) {
            if (collapsed) {
                // Collapsed children get zero size and are neither laid out nor moved.
                child.width = child.height = 0;
                continue;
            }
            // When full is false, each child keeps its current size and is only repositioned.
            if (full) {
                child.layout(childWidth, -1, true);
            }
            // A gap goes before each child and one after the last. Example: header 16, gap 4,
            // children 20 and 30 tall give y=20 and y=44 and a total height of 78.
            h += settings.childVGap;
            child.x = settings.childIndent;
            child.y = h;
            h += child.height;
            w = Math.max(w, child.x + child.width);
        }
        if (!collapsed && children.length > 0) {
            h += settings.childVGap;
        }

        // A positive maxWidth only widens the view, as in the children's layout.
        width = (maxWidth > 0) ? Math.max(w, maxWidth) : w;
        height = h;
    }

    // Painting ---------------------------------------------------------

    public void paint(Graphics g)
    {
        paint(g, null);
    }

    /**
     * Paints this view on background, which is left transparent when null.
     */
    protected void paint(Graphics g, Color background)
    {
        if (background != null) {
            g.setColor(background);
            g.fillRect(0, 0, width, height);
        }
        if (element.isReadOnly()) {
            g.setColor(settings.readOnlyColor);
            // The read-only band covers just the header line, not the children.
            g.fillRect(0, 0, width, headerHeight);
        }

        int iconW = TreeViewSettings.collapseIconWidth;
        int iconH = TreeViewSettings.collapseIconHeight;
        // Centres the icon vertically within the header.
        int iconY = (headerHeight - iconH) / 2;
        if (isCollapsible()) {
            g.setColor(settings.markupColor);
            g.drawRect(0, iconY, iconW - 1, iconH - 1);
            int mid = iconY + iconH / 2;
            // The horizontal stroke, inset by 2 pixels, makes a minus; when collapsed, the
            // vertical stroke below turns it into a plus.
            g.drawLine(2, mid, iconW - 3, mid);
            if (collapsed) {
                g.drawLine(iconW / 2, iconY + 2, iconW / 2, iconY + iconH - 3);
            }
            if (!collapsed && children.length > 0) {
                // A vertical line at half of childIndent1 runs from under the header to the
                // bottom, next to the expanded children.
                int x = settings.childIndent1 / 2;
                g.drawLine(x, headerHeight, x, height - 1);
            }
        }

        FontMetrics fm = getFontMetrics(settings.markupFont);
        g.setFont(settings.markupFont);
        g.setColor(settings.elementNameColor);
        g.drawString(getLabel(), settings.treeBodyIndent,
                     (headerHeight - fm.getHeight()) / 2 + fm.getAscent());

        if (!collapsed) {
            // The container paints the children only while the view is expanded.
            super.paint(g);
        }
    }
}
