package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

/**
 * A container which lays out its components like nested split panes. Each
 * component has {@link Constraints}: the components which are not at the
 * CENTER are taken in the order of their index; each one takes, at its side
 * of the room left by the previous ones, a part of the pane as wide (LEFT,
 * RIGHT) or as high (TOP, BOTTOM) as its size, a ratio of the width or height
 * of the whole pane. The CENTER component gets what remains. A separator
 * follows each side component; the user drags it to resize this component
 * and, if the pane is collapsible, double-clicks it to collapse or expand
 * the component.
 */
public class MultiSplitPane extends JComponent
{
    /**
     * Where a component is placed.
     */
    public enum Position
    {
        TOP,
        RIGHT,
        BOTTOM,
        LEFT,
        CENTER
    }

    /**
     * The constraints of a component. Changing them takes effect at the next
     * layout of the pane.
     */
    public static final class Constraints
    {
        public Position position;
        /**
         * Ratio, between 0 and 1, of the width (LEFT, RIGHT) or height (TOP,
         * BOTTOM) of the pane. Not used at the CENTER.
         */
        public double size;
        public boolean collapsed;

        public Constraints(Position position)
        {
            this(position, DEFAULT_SIZE);
        }

        public Constraints(Position position, double size)
        {
            this.position = position;
            this.size = size;
        }
    }

    /**
     * Size of the constraints built without one.
     */
    private static final double DEFAULT_SIZE = 0.25;

    private final HashMap<Component,Constraints> constraints =
        new HashMap<Component,Constraints>();
    private final EventListenerList listeners = new EventListenerList();
    private final int separatorSize = AWTUtil.px(6);
    private boolean collapsible;
    private boolean separatorRelief = true;
    private boolean separatorHandle;

    // Set by each layout: the separator following each component, if any.
    private Rectangle[] separators = new Rectangle[0];

    // Dragging a separator.
    private int dragged = -1;
    private int dragStart;
    private int dragStartExtent;
    private double dragStartSize;

    public MultiSplitPane()
    {
        setLayout(new Layout());

        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e)
            {
                pressSeparator(e);
            }

            @Override
            public void mouseDragged(MouseEvent e)
            {
                dragSeparator(e);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                releaseSeparator();
            }

            @Override
            public void mouseClicked(MouseEvent e)
            {
                clickSeparator(e);
            }

            @Override
            public void mouseMoved(MouseEvent e)
            {
                int i = separatorAt(e.getX(), e.getY());
                setCursor((i < 0)? null :
                          Cursor.getPredefinedCursor(
                              isHorizontal(getConstraints(i).position)?
                              Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR));
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    // -----------------------------------------------------------------------

    /**
     * When true, double-clicking the separator of a component collapses or
     * expands this component.
     */
    public void setCollapsible(boolean collapsible)
    {
        this.collapsible = collapsible;
    }

    /**
     * Draws the separators in relief.
     */
    public void setSeparatorRelief(boolean relief)
    {
        separatorRelief = relief;
        repaint();
    }

    /**
     * Draws a grip in the middle of the separators.
     */
    public void setSeparatorHandle(boolean handle)
    {
        separatorHandle = handle;
        repaint();
    }

    /**
     * Returns the constraints of the component, null if it is not a child of
     * this pane.
     */
    public Constraints getConstraints(Component component)
    {
        return constraints.get(component);
    }

    /**
     * Returns the constraints of the component having the specified index.
     */
    public Constraints getConstraints(int index)
    {
        return constraints.get(getComponent(index));
    }

    /**
     * Collapses or expands the child <code>component</code>.
     */
    public void setCollapsed(Component component, boolean collapsed)
    {
        Constraints cons = constraints.get(component);
        if (cons != null && cons.collapsed != collapsed) {
            cons.collapsed = collapsed;
            revalidate();
            repaint();
        }
    }

    public void addPaneResizedListener(PaneResizedListener listener)
    {
        listeners.add(PaneResizedListener.class, listener);
    }

    protected void firePaneResized(Component component, Constraints cons)
    {
        PaneResizedEvent event = null;
        for (PaneResizedListener l :
                 listeners.getListeners(PaneResizedListener.class)) {
            if (event == null) {
                event = new PaneResizedEvent(this, component, cons);
            }
            l.paneResized(event);
        }
    }

    // -----------------------------------------------------------------------

    /**
     * Checks <code>cons</code> before the component is added.
     *
     * @exception IllegalArgumentException if <code>cons</code> is not a
     * {@link Constraints} or if it puts a second component at the CENTER
     */
    @Override
    protected void addImpl(Component component, Object cons, int index)
    {
        if (!(cons instanceof Constraints)) {
            throw new IllegalArgumentException("not a MultiSplitPane.Constraints");
        }
        Constraints c = (Constraints) cons;
        if (c.position == Position.CENTER) {
            for (Component child : getComponents()) {
                if (child != component &&
                    getConstraints(child).position == Position.CENTER) {
                    throw new IllegalArgumentException("CENTER already used");
                }
            }
        }

        super.addImpl(component, cons, index);
        // After super.addImpl, which first removes a component added again.
        constraints.put(component, c);
    }

    private final class Layout implements LayoutManager2
    {
        public void addLayoutComponent(Component comp, Object cons)
        {
        }

        public void addLayoutComponent(String name, Component comp)
        {
        }

        public void removeLayoutComponent(Component comp)
        {
            constraints.remove(comp);
        }

        public Dimension maximumLayoutSize(Container target)
        {
            return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        public float getLayoutAlignmentX(Container target)
        {
            return 0.5f;
        }

        public float getLayoutAlignmentY(Container target)
        {
            return 0.5f;
        }

        public void invalidateLayout(Container target)
        {
        }

        public Dimension preferredLayoutSize(Container target)
        {
            return layoutSize(true);
        }

        public Dimension minimumLayoutSize(Container target)
        {
            return layoutSize(false);
        }

        public void layoutContainer(Container target)
        {
            Insets insets = getInsets();
            Rectangle area = 
                new Rectangle(insets.left, insets.top,
                              getWidth() - insets.left - insets.right,
                              getHeight() - insets.top - insets.bottom);

            int count = getComponentCount();
            Constraints[] cons = new Constraints[count];
            for (int i = 0; i < count; ++i) {
                cons[i] = getConstraints(i);
            }

            Rectangle[] bounds = new Rectangle[count];
            separators = new Rectangle[count];
            computeLayout(cons, area, separatorSize, bounds, separators);

            for (int i = 0; i < count; ++i) {
                getComponent(i).setBounds(bounds[i]);
            }
        }
    }

    private Dimension layoutSize(boolean preferred)
    {
        // Built from the innermost component (the CENTER) outwards.
        Dimension size = new Dimension(0, 0);
        for (int i = getComponentCount() - 1; i >= 0; --i) {
            Component c = getComponent(i);
            if (getConstraints(i).position == Position.CENTER) {
                Dimension d = preferred? c.getPreferredSize() : c.getMinimumSize();
                size.width = Math.max(size.width, d.width);
                size.height = Math.max(size.height, d.height);
            }
        }
        for (int i = getComponentCount() - 1; i >= 0; --i) {
            Constraints cons = getConstraints(i);
            if (cons.position == Position.CENTER) {
                continue;
            }
            Component c = getComponent(i);
            Dimension d = (cons.collapsed || !preferred)? 
                new Dimension(0, 0) : c.getPreferredSize();
            if (isHorizontal(cons.position)) {
                size.width += d.width + separatorSize;
                size.height = Math.max(size.height, d.height);
            } else {
                size.height += d.height + separatorSize;
                size.width = Math.max(size.width, d.width);
            }
        }

        Insets insets = getInsets();
        size.width += insets.left + insets.right;
        size.height += insets.top + insets.bottom;
        return size;
    }

    private static boolean isHorizontal(Position position)
    {
        return position == Position.LEFT || position == Position.RIGHT;
    }

    /**
     * Computes the bounds of components having constraints <code>cons</code>
     * and of the separator which follows each of them (null for the CENTER)
     * in <code>area</code>. A side component is as wide or as high as its
     * size times the width or height of <code>area</code>, without taking
     * more than the room left by the components before it; a collapsed one
     * is 0 wide or high. The CENTER gets what remains.
     */
    static void computeLayout(Constraints[] cons, Rectangle area, int sep,
                              Rectangle[] bounds, Rectangle[] separators)
    {
        Rectangle rest = new Rectangle(area);
        int center = -1;

        for (int i = 0; i < cons.length; ++i) {
            Constraints c = cons[i];
            if (c.position == Position.CENTER) {
                center = i;
                continue;
            }

            boolean horizontal = isHorizontal(c.position);
            int total = horizontal? area.width : area.height;
            int room = (horizontal? rest.width : rest.height) - sep;
            int s = Math.min(sep, horizontal? rest.width : rest.height);
            int extent = c.collapsed? 0 : (int) Math.round(c.size * total);
            extent = Math.max(0, Math.min(extent, room));

            Rectangle r;
            Rectangle sr;
            switch (c.position) {
            case LEFT:
                r = new Rectangle(rest.x, rest.y, extent, rest.height);
                sr = new Rectangle(rest.x + extent, rest.y, s, rest.height);
                rest.x += extent + s;
                rest.width -= extent + s;
                break;
            case RIGHT:
                r = new Rectangle(rest.x + rest.width - extent, rest.y,
                                  extent, rest.height);
                sr = new Rectangle(r.x - s, rest.y, s, rest.height);
                rest.width -= extent + s;
                break;
            case TOP:
                r = new Rectangle(rest.x, rest.y, rest.width, extent);
                sr = new Rectangle(rest.x, rest.y + extent, rest.width, s);
                rest.y += extent + s;
                rest.height -= extent + s;
                break;
            default: // BOTTOM
                r = new Rectangle(rest.x, rest.y + rest.height - extent,
                                  rest.width, extent);
                sr = new Rectangle(rest.x, r.y - s, rest.width, s);
                rest.height -= extent + s;
                break;
            }
            bounds[i] = r;
            separators[i] = sr;
        }

        for (int i = 0; i < cons.length; ++i) {
            if (cons[i].position == Position.CENTER) {
                // Only one CENTER is accepted by addImpl.
                bounds[i] = (i == center)? rest : new Rectangle();
            }
        }
    }

    // -----------------------------------------------------------------------

    private int separatorAt(int x, int y)
    {
        Rectangle[] seps = separators;
        int count = Math.min(seps.length, getComponentCount());
        for (int i = 0; i < count; ++i) {
            if (seps[i] != null && seps[i].contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    private void pressSeparator(MouseEvent e)
    {
        dragged = separatorAt(e.getX(), e.getY());
        if (dragged >= 0) {
            Constraints cons = getConstraints(dragged);
            Rectangle bounds = getComponent(dragged).getBounds();
            boolean horizontal = isHorizontal(cons.position);
            dragStart = horizontal? e.getX() : e.getY();
            dragStartExtent = horizontal? bounds.width : bounds.height;
            dragStartSize = cons.size;
        }
    }

    private void dragSeparator(MouseEvent e)
    {
        if (dragged < 0 || dragged >= getComponentCount()) {
            return;
        }

        Constraints cons = getConstraints(dragged);
        Insets insets = getInsets();
        int total;
        int delta;
        if (isHorizontal(cons.position)) {
            total = getWidth() - insets.left - insets.right;
            delta = e.getX() - dragStart;
        } else {
            total = getHeight() - insets.top - insets.bottom;
            delta = e.getY() - dragStart;
        }
        if (cons.position == Position.RIGHT || 
            cons.position == Position.BOTTOM) {
            delta = -delta;
        }
        if (total <= 0) {
            return;
        }

        int extent = Math.max(0, dragStartExtent + delta);
        cons.size = Math.min(1.0, extent / (double) total);
        cons.collapsed = false;
        revalidate();
        repaint();
    }

    private void releaseSeparator()
    {
        int i = dragged;
        dragged = -1;
        if (i >= 0 && i < getComponentCount() && 
            getConstraints(i).size != dragStartSize) {
            firePaneResized(getComponent(i), getConstraints(i));
        }
    }

    private void clickSeparator(MouseEvent e)
    {
        int i;
        if (collapsible && e.getClickCount() == 2 && 
            (i = separatorAt(e.getX(), e.getY())) >= 0) {
            Component component = getComponent(i);
            Constraints cons = getConstraints(i);
            setCollapsed(component, !cons.collapsed);
            firePaneResized(component, cons);
        }
    }

    // -----------------------------------------------------------------------

    @Override
    protected void paintComponent(Graphics g)
    {
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        Rectangle[] seps = separators;
        int count = Math.min(seps.length, getComponentCount());
        for (int i = 0; i < count; ++i) {
            if (seps[i] != null) {
                paintSeparator(g, this, seps[i], 
                               isHorizontal(getConstraints(i).position),
                               separatorRelief, separatorHandle);
            }
        }
    }

    /**
     * Paints separator <code>r</code> of component <code>c</code>,
     * <code>vertical</code> when it separates a left part from a right part.
     */
    static void paintSeparator(Graphics g, Component c, Rectangle r,
                               boolean vertical, boolean relief,
                               boolean handle)
    {
        if (r.width <= 0 || r.height <= 0) {
            return;
        }
        Color bg = c.getBackground();
        if (bg == null) {
            bg = Color.LIGHT_GRAY;
        }

        if (relief) {
            g.setColor(AWTUtil.toHighlightColor(bg));
            if (vertical) {
                g.drawLine(r.x, r.y, r.x, r.y + r.height - 1);
            } else {
                g.drawLine(r.x, r.y, r.x + r.width - 1, r.y);
            }
            g.setColor(AWTUtil.toShadowColor(bg));
            if (vertical) {
                g.drawLine(r.x + r.width - 1, r.y, 
                           r.x + r.width - 1, r.y + r.height - 1);
            } else {
                g.drawLine(r.x, r.y + r.height - 1, 
                           r.x + r.width - 1, r.y + r.height - 1);
            }
        }

        if (handle) {
            // Three dots in the middle.
            g.setColor(AWTUtil.toBorderColor(bg));
            int dot = Math.max(2, AWTUtil.px(2));
            int step = 2 * dot;
            int cx = r.x + (r.width - dot) / 2;
            int cy = r.y + (r.height - dot) / 2;
            for (int k = -1; k <= 1; ++k) {
                if (vertical) {
                    g.fillRect(cx, cy + k * step, dot, dot);
                } else {
                    g.fillRect(cx + k * step, cy, dot, dot);
                }
            }
        }
    }
}
