package com.obdelio.xmledit.gadget;

import com.obdelio.util.ArrayUtil;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

/**
 * A gadget having child gadgets, positioned in its own coordinate system.
 */
public abstract class GadgetContainer extends Gadget
{
    /**
     * A side of a gadget, telling where a change of size took place.
     */
    public enum Side
    {
        NONE, TOP, BOTTOM, LEFT, RIGHT
    }

    /**
     * The children, in painting order. The array is replaced, never
     * modified, when a child is added or removed.
     */
    public Gadget[] children = NO_CHILDREN;

    protected static final Gadget[] NO_CHILDREN = new Gadget[0];

    public Gadget[] getChildren()
    {
        return children;
    }

    public int getChildCount()
    {
        return children.length;
    }

    public int indexOfChild(Gadget child)
    {
        for (int i = 0; i < children.length; ++i) {
            if (children[i] == child) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Inserts child at index n (at the end if n is out of range).
     */
    public void insertChild(int n, Gadget child)
    {
        if (n < 0 || n > children.length) {
            n = children.length;
        }
        children = ArrayUtil.insert(children, n, child);
        child.parent = this;

        GadgetPanel panel = getGadgetPanel();
        if (panel != null) {
            panel.attachComponentWrappers(child, true);
        }
    }

    public void addChild(Gadget child)
    {
        insertChild(children.length, child);
    }

    /**
     * Removes the child at index n. The focus leaves it if it had it.
     */
    public void removeChild(int n)
    {
        Gadget child = children[n];
        Gadget[] list = ArrayUtil.removeAt(children, n);

        EventDispatcher dispatcher = getEventDispatcher();
        if (dispatcher != null) {
            dispatcher.gadgetRemoved(child);
        }
        GadgetPanel panel = getGadgetPanel();
        if (panel != null) {
            panel.attachComponentWrappers(child, false);
        }
        children = list;
        child.parent = null;
    }

    public void removeChild(Gadget child)
    {
        int n = indexOfChild(child);
        if (n >= 0) {
            removeChild(n);
        }
    }

    /**
     * Replaces the child at index n by child.
     */
    public void replaceChild(int n, Gadget child)
    {
        removeChild(n);
        insertChild(n, child);
    }

    /**
     * Replaces oldChild by child, at the same index.
     */
    public void replaceChild(Gadget oldChild, Gadget child)
    {
        int n = indexOfChild(oldChild);
        if (n >= 0) {
            replaceChild(n, child);
        }
    }

    /**
     * Whether gadget is a descendant of this container.
     */
    public boolean isAncestorOf(Gadget gadget)
    {
        for (Gadget g = gadget.parent; g != null; g = g.parent) {
            if (g == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the deepest gadget containing p, a point in the coordinates of
     * this container; p is converted to the coordinates of this gadget.
     * Returns null if p is outside this container.
     */
    public Gadget findGadgetAt(Point p)
    {
        if (p.x < 0 || p.y < 0 || p.x >= width || p.y >= height) {
            return null;
        }

        Gadget gadget = this;
        search:
        while (gadget instanceof GadgetContainer) {
            for (Gadget child : ((GadgetContainer) gadget).children) {
                if (p.x >= child.x && p.x < child.x + child.width
                    && p.y >= child.y && p.y < child.y + child.height) {
                    p.x -= child.x;
                    p.y -= child.y;
                    gadget = child;
                    continue search;
                }
            }
            break;
        }
        return gadget;
    }

    /**
     * Returns in constraints the maximum width and height (-1 if none)
     * within which child is to be laid out.
     */
    public abstract void getSizeConstraints(Gadget child, Dimension constraints);

    /**
     * Called by child after it has been laid out again with a new size
     * (it was oldWidth x oldHeight); side and length tell where it has
     * changed, if known. This container is laid out again, without laying out
     * its children, and is repainted or, if its own size has changed,
     * reported to its parent.
     */
    public void paintRelayout(Gadget child, int oldWidth, int oldHeight, Side side, int length)
    {
        int myOldWidth = width;
        int myOldHeight = height;

        relayout(false);

        if (parent != null && (width != myOldWidth || height != myOldHeight)) {
            parent.paintRelayout(this, myOldWidth, myOldHeight, Side.NONE, -1);
        } else {
            repaint(0, 0, Math.max(width, myOldWidth), Math.max(height, myOldHeight), true);
        }
    }

    /**
     * Paints the children.
     */
    public void paint(Graphics graphics)
    {
        for (Gadget child : children) {
            Graphics g = graphics.create(child.x, child.y, child.width, child.height);
            try {
                child.paint(g);
            } finally {
                g.dispose();
            }
        }
    }

    /**
     * Prints the children.
     */
    @Override
    public void print(Graphics graphics)
    {
        for (Gadget child : children) {
            Graphics g = graphics.create(child.x, child.y, child.width, child.height);
            try {
                child.print(g);
            } finally {
                g.dispose();
            }
        }
    }
}
