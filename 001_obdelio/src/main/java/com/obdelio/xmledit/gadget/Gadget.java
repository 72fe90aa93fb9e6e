package com.obdelio.xmledit.gadget;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
   Positionable/relayoutable/repaintable UI component.
*/
public abstract class Gadget
{
    protected Gadget()
    {
	// A new gadget is 1x1 at the origin of its parent until laid out.
	x = y = 0;
	width = height = 1;
    }
    
    public GadgetContainer parent;

    public int x, y, width, height;

    public Point getLocation()
    {
	Point p = new Point();
	getLocation(p);
	return p;
    }

    public void getLocation(Point p)
    {
	p.x = x;
	p.y = y;
    }

    public Dimension getSize()
    {
	Dimension d = new Dimension();
	getSize(d);
	return d;
    }

    public void getSize(Dimension d)
    {
	d.width = width;
	d.height = height;
    }

    public Rectangle getBounds()
    {
	Rectangle r = new Rectangle();
	getBounds(r);
	return r;
    }

    public void getBounds(Rectangle r)
    {
	r.x = x;
	r.y = y;
	r.width = width;
	r.height = height;
    }

    /**
     * Returns the root to which this gadget belongs. The gadget needs
     * to have been inserted into a GadgetContainer that belongs
     * (directly or indirectly) to a RootGadget; returns
     * <code>null</code> otherwise.
     */
    public RootGadget getRoot()
    {
	//Find highest ancestor.
	Gadget g = this;
	while (g.parent != null) {
	    g = g.parent;
	}

	// Null for a detached gadget or a tree whose top is not a RootGadget. The dispatcher relies on
	// this to skip removed gadgets.
	return (g instanceof RootGadget) ? (RootGadget)g : null;
    }

    /**
     * Returns the EventDispatcher to which this gadget belongs. The
     * gadget needs to have been inserted into a GadgetContainer that
     * belongs (directly or indirectly) to a RootGadget; returns
     * <code>null</code> otherwise.
     */
    public EventDispatcher getEventDispatcher()
    {
	RootGadget r = getRoot();
	return (r == null) ? null : r.getEventDispatcher();
    }

    /**
     * Returns the GadgetPanel onto which this gadget is drawn, if
     * any.
     */
    public GadgetPanel getGadgetPanel()
    {
	RootGadget r = getRoot();
	return (r == null) ? null : r.getGadgetPanel();
    }

    /**
       Returns {@link GadgetPanel#getFontMetrics
       GadgetPanel.getFontMetrics} if {@link #getGadgetPanel
       getGadgetPanel} does not return <code>null</code>, returns
       {@link Toolkit#getFontMetrics Toolkit.getFontMetrics}
       otherwise.
    */
    public FontMetrics getFontMetrics(Font font)
    {
	GadgetPanel gadgetPanel = getGadgetPanel();
	if (gadgetPanel == null) {
	    return Toolkit.getDefaultToolkit().getFontMetrics(font);
	} else {
	    return gadgetPanel.getFontMetrics(font);
	}
    }

    /**
       Returns {@link GadgetPanel#getToolkit
       GadgetPanel.getToolkit} if {@link #getGadgetPanel
       getGadgetPanel} does not return <code>null</code>, returns
       {@link Toolkit#getDefaultToolkit
       Toolkit.getDefaultToolkit} otherwise.
    */
    public Toolkit getToolkit()
    {
	GadgetPanel gadgetPanel = getGadgetPanel();
	return (gadgetPanel == null) ?
	    Toolkit.getDefaultToolkit() :
	    gadgetPanel.getToolkit();
    }

    /**
     * Index 0 is the outermost ancestor and the last index is the direct parent. The gadget itself
     * is excluded. The array is empty without a parent.
     */
    public Gadget[] getAncestors()
    {
	Gadget g;
	int n;

	//Count number of ancestors.
	n = 0;
	g = parent;
	while (g != null) {
	    ++n;
	    g = g.parent;
	}

	Gadget[] ancestors = new Gadget[n];

	g = parent;
	while (g != null) {
	    --n;
	    ancestors[n] = g;
	    g = g.parent;
	}

	return ancestors;
    }

    /**
     * Convert a point <code>p</code> from this Gadget's coordinate
     * system to the ancestor's coordinate system.
     * @return the ancestor w.r.t. which coordinates are returned.
     */
    public Gadget gadgetToRoot(Point p)
    {
	Gadget g;
	int x0 = p.x;
	int y0 = p.y;

	g = this;
	while (g.parent != null) {
	    x0 += g.x;
	    y0 += g.y;
	    g = g.parent;
	}

	p.x = x0;
	p.y = y0;

	return g;
    }

    /**
     * Convert a point <code>p</code> from this Gadget's coordinate
     * system to the GadgetPanel's coordinate system.
     */
    public void gadgetToPanel(Point p)
    {
	Gadget g = gadgetToRoot(p);
	// The panel step applies only under a RootGadget. Otherwise p stays relative to the top
	// ancestor.
	if (g instanceof RootGadget) {
	    ((RootGadget)g).gadgetToPanel(p);
	}
    }

    /**
     * The dual of gadgetToPanel(Point p).
     */
    public void panelToGadget(Point p)
    {
	Gadget[] ancestors = getAncestors();
	// A gadget without a parent leaves p unchanged.
	if (ancestors.length == 0) {
	    return;
	}

	int n = 1;

	// Under a RootGadget, the root's own panel transform replaces its x/y. Each lower ancestor and
	// this gadget are then subtracted.
	if (ancestors[0] instanceof RootGadget) {
	    ((RootGadget)ancestors[0]).panelToGadget(p);
	    n = 1;
	}

	int x0 = p.x;
	int y0 = p.y;

	while (n < ancestors.length) {
	    Gadget g = ancestors[n];
	    x0 -= g.x;
	    y0 -= g.y;

	    ++n;
	}

	p.x = x0 - this.x;
	p.y = y0 - this.y;
    }

    /**
       Make the rectangle <code>r</code>, in this gadget's coordinate
       system, visible, i.e., scroll if necessary.
    */
    public void makeRectangleVisible(Rectangle r)
    {
	makeRectangleVisible(r.x, r.y, r.width, r.height);
    }

    /**
       Same as {@link #makeRectangleVisible(Rectangle)
       makeRectangleVisible} with the rectangle given by its
       components.
    */
    public void makeRectangleVisible(int x, int y, int width, int height)
    {
	//Find highest ancestor.
	Gadget g = this;
	while (g.parent != null) {
	    x += g.x;
	    y += g.y;
	    g = g.parent;
	}

	// The rectangle is now in root coordinates. Nothing scrolls without a RootGadget.
	if (g instanceof RootGadget) {
	    ((RootGadget)g).makeRectangleVisible(x, y, width, height);
	}
    }

    /**
     * An unchanged size only needs a repaint of this gadget. A changed size is passed to the
     * parent with the old size, so the parent can relayout and repaint around it. Without a
     * parent, relayout does nothing and the gadget is simply repainted.
     */
    public void refresh()
    {
	int oldWidth = width;
	int oldHeight = height;

	relayout(true);
	if (width == oldWidth && height == oldHeight) {
            repaint(0, 0, width, height, true);
	} else {
	    if (parent != null) {
		parent.paintRelayout(this, oldWidth, oldHeight,
			             GadgetContainer.Side.NONE, -1);
	    }
	}
    }

    /**
     * Relayouts this gadget using the size constraints of its parent.
     * Do nothing if this gadget does not have a parent.
     */
    public void relayout()
    {
	relayout(true);
    }

    /**
     * Relayouts this gadget using the size constraints of its parent.
     * Relayouts children too if <var>full</var> is
     * <code>true</code>.
     * Do nothing if this gadget does not have a parent. 
     */
    public void relayout(boolean full)
    {
	if (parent != null) {
	    Dimension size = new Dimension();
	    parent.getSizeConstraints(this, size);
	    layout(size.width, size.height, full);
	}
    }

    /**
     * Relayouts this gadget for (at most) the specified
     * <var>maxWidth</var>. Always relayouts children.
     */
    public void layout(int maxWidth, int maxHeight)
    {
	layout(maxWidth, maxHeight, true);
    }

    /**
     * Relayouts this gadget for (at most) the specified
     * <var>maxWidth</var>. Relayouts children only if
     * <var>full</var> is <code>true</code>.
     */
    abstract public void layout(int maxWidth, int maxHeight, boolean full);

    /**
     * Repaints this gadget immediately or defers painting
     * depending on <var>immediate</var>.
     */
    public void repaint(boolean immediate)
    {
	repaint(0, 0, width, height, immediate);
    }

    /**
     * Repaints this gadget (extent-relative) immediately or defers painting
     * depending on <var>immediate</var>.
     */
    public void repaint(int x, int y, int width, int height, boolean immediate)
    {
	// The rectangle is in this gadget's coordinates and is moved to root coordinates. It is
	// ignored when the gadget is not under a RootGadget.
	int x0 = x;
	int y0 = y;

	//Find highest ancestor.
	Gadget g = this;

	while (g.parent != null) {
	    x0 += g.x;
	    y0 += g.y;
	    g = g.parent;
	}

	if (g instanceof RootGadget) {
	    ((RootGadget)g).repaint(x0, y0, width, height, immediate);
	}
    }

    /**
     * Paint this gadget using the specified <var>graphics</var>.
     */
    abstract public void paint(Graphics graphics);

    /**
     * Returns a Graphics object to paint this gadget.
     */
    public Graphics getGraphics()
    {
	// Returns null when not under a RootGadget. Otherwise (0,0) is this gadget's top-left corner
	// and drawing is clipped to its size.
	int dx = 0, dy = 0;

	Gadget g = this;
	while (g.parent != null) {
	    dx += g.x;
	    dy += g.y;
	    g = g.parent;
	}

	Graphics graphics = null;

	if (g instanceof RootGadget) {
	    graphics = ((RootGadget)g).getGraphics();
	    graphics.translate(dx, dy);
	    graphics.clipRect(0, 0, width, height);
	}
	
	return graphics;
    }

    /**
     * Print this gadget using the specified graphics.
     */
    public void print(Graphics g)
    {
	paint(g);
    }

    /**
     * Return a list of pairs {startYN, stopYN} which indicate non
     * breakable <i>vertical</i> ranges onto this gadget's coordinate system.
     */
    public int[] getNonBreakableVerticalRanges()
    {
	// Stop values are inclusive: height 10 gives {0, 9}, the whole gadget.
	return new int[] {0, height - 1};
    }

    /**
     * Return <code>true</code> if this gadget has focus.
     */
    public boolean hasFocus()
    {
	EventDispatcher eventDispatcher = getEventDispatcher();
	// True only while the panel holds focus and this is the dispatcher's focus gadget.
	return (eventDispatcher != null && eventDispatcher.hasFocus() &&
		eventDispatcher.getFocusGadget() == this);
    }

    /**
     * Requests focus. If focus can be granted to this gadget then the
     * {@link #focusGained focusGained} method is called on this
     * gadget when it really receives focus.
     */
    public void requestFocus()
    {
	EventDispatcher eventDispatcher = getEventDispatcher();
	// Does nothing for a gadget that is not under a RootGadget.
	if (eventDispatcher != null) {
	    eventDispatcher.setFocusGadget(this);
	}
    }

    /**
     * Called when this gadget receives focus. Call the {@link
     * #requestFocus requestFocus} method if you want a Gadget to
     * receive focus.
     */
    public void focusGained()
    {
    }

    /**
     * Called when this gadget loses focus.
     */
    public void focusLost()
    {
    }

    public boolean handleKeyEvent(KeyEvent keyEvent)
    {
	return false;
    }

    /**
     * Returning true makes this gadget receive the press and the following drags, release and
     * click. False lets the press bubble to the parent.
     */
    public boolean grabsMouseButton(MouseEvent mouseEvent)
    {
	return false;
    }

    public void handleMouseEvent(MouseEvent mouseEvent)
    {
    }

    public boolean isAppEventHandler(AppEvent event)
    {
	return false;
    }

    public Object handleAppEvent(AppEvent event)
    {
	return null;
    }

    /**
     * Returns the string to be used as the 'tooltip' for this
     * gadget. Returns <code>null</code> to get no 'tooltip'.
     */
    public String getToolTip(int eventX, int eventY)
    {
	return null;
    }

    /**
       Return the cursor appropriate for this gadget when it is
       located at the specified (<i>gadget-relative</i>) event
       coordinates, i.e., when the mouse is moved over this part of
       the gadget. Returns <code>null</code> to get the default cursor.
    */
    public Cursor getCursor(int eventX, int eventY)
    {
	return null;
    }
}
