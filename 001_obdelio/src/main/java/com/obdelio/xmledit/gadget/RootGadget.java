package com.obdelio.xmledit.gadget;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * The root of a gadget tree.
 *
 * <p>
 *
 * Its only child is the gadget controlling the contents of a GadgetPanel,
 * also referred to as the <b>contents gadget</b>.
 */
public class RootGadget extends GadgetContainer
{
    /**
     * The GadgetPanel which displays the gadget tree whose
     * root is RootGadget.
     */
    protected GadgetPanel gadgetPanel;
    
    /**
     * The event dispatcher of this RootGadget.
     */
    protected EventDispatcher eventDispatcher;

    /**
     * Contrained width of RootGadget, passed to layout().
     */
    protected int constrainedWidth;
    
    /**
     * Contrained height of RootGadget, passed to layout().
     */
    protected int constrainedHeight;

    //////////////////////////////////////////////////////////////////////////////

    public RootGadget(GadgetPanel gadgetPanel)
    {
        this.gadgetPanel = gadgetPanel;
        
        // Called from the constructor, so an override runs before subclass fields are initialized
        // and must not depend on them.
        eventDispatcher = createEventDispatcher();
        
        // -1 means unconstrained until layout stores real constraints.
        constrainedHeight = -1;
        constrainedWidth  = -1;
        
        fallbackGraphics = null;
    }
    
    protected EventDispatcher createEventDispatcher()
    {
        return new EventDispatcher(this);
    }

    //////////////////////////////////////////////////////////////////////////////
    
    /**
     * Implementation of Gadget#getGadgetPanel.
     *
     * @return the GadgetPanel passed to the constructor.
     */
    @Override
    public GadgetPanel getGadgetPanel()
    {
        return gadgetPanel;
    }

    /**
     * Implementation of Gadget#getEventDispatcher.
     *
     * @return the event dispatcher created by the constructor.
     */
    @Override
    public EventDispatcher getEventDispatcher()
    {
        return eventDispatcher;
    }

    //////////////////////////////////////////////////////////////////////////////
    
    /**
     * Implementation of Gadget#gadgetToPanel. RootGadget is located
     * at 0, 0.
     */
    @Override
    public void gadgetToPanel(Point p)
    {
        // Gadget coordinates are panel coordinates minus the panel insets: with a left inset of 5,
        // gadget x 0 is panel x 5.
        Insets insets = gadgetPanel.getInsets();
        p.x += insets.left;
        p.y += insets.top;
    }
    
    /**
     * Implementation of Gadget#panelToGadget. RootGadget is located
     * at 0, 0.
     */
    @Override
    public void panelToGadget(Point p)
    {
        Insets insets = gadgetPanel.getInsets();
        p.x -= insets.left;
        p.y -= insets.top;
    }

    //////////////////////////////////////////////////////////////////////////////
    
    /**
     * Implementation of Gadget#makeRectangleVisible. RootGadget is located
     * at 0, 0.
     */
    @Override
    public void makeRectangleVisible(int x, int y, int w, int h)
    {
        Insets insets = gadgetPanel.getInsets();
        gadgetPanel.makeRectangleVisible(x + insets.left, y + insets.top, w, h);
    }
    
    /**
     * Returns the visible area of this gadget.
     */
    public Rectangle getVisibleRectangle()
    {
        // Returns the shared intersectionRect, which the next call to this method or to repaint
        // overwrites, so copy it to keep it. An empty overlap gives a 0x0 rectangle.
        gadgetPanel.getVisibleRectangle(panelRect);
        
        // Convert to rectangle to my coordinates.
        Insets insets = gadgetPanel.getInsets();
        panelRect.x -= insets.left;
        panelRect.y -= insets.top;
        
        gadgetRect.x = 0;
        gadgetRect.y = 0;
        gadgetRect.width = width;
        gadgetRect.height = height;
        
        intersection(panelRect, gadgetRect, intersectionRect);
        
        return intersectionRect;
    }
    
    /**
     * Makes a rectangle centered on a given rectangle visible.
     *
     * @param horizontal if true, the rectangle is centered horizontally.
     * @param vertical if true, the rectangle is centered vertically.
     * @param clip if true, a rectangle at least as large as the visible
     * area of this gadget is shrunk to this area instead of being centered.
     */
    public void centerRectangle(
        Rectangle rectangle, boolean horizontal, boolean vertical, boolean clip)
    {
        centerRectangle(rectangle.x, rectangle.y, rectangle.width, rectangle.height,
            horizontal, vertical, clip);
    }

    /**
     * Makes a centered rectangle visible.
     *
     * @param clip if true, a rectangle at least as large as the visible
     * area of this gadget is shrunk to this area instead of being centered.
     */
    public void centerRectangle(int x, int y, int w, int h, 
        boolean horizontal, boolean vertical, boolean clip)
    {
        Rectangle visibleRect = getVisibleRectangle();
        
        if (visibleRect != null) {
            if (horizontal) {
                // Centered unless clip is on and the rectangle is at least as wide as the visible
                // area. In that case x is kept and the width shrinks to the visible width minus
                // one, but not below 1.
                boolean centerH = (w < visibleRect.width || ! clip);
                if (centerH) {
                    // The rectangle is replaced by one 2 * e wide, centered on the original's
                    // center. With a visible width of 101, x 300 and w 20: e = 50, x = 260, w =
                    // 100. e is at least 1.
                    int e = (visibleRect.width - 1) / 2;
                    if (e <= 0) {
                        e = 1;
                    }
                    
                    x = x + w / 2 - e;
                    w = 2 * e;
                } else {
                    // No centering.
                    w = visibleRect.width - 1;
                    if (w <= 0) {
                        w = 1;
                    }
                }
            }
            
            if (vertical) {
                // Same rule as the horizontal one, applied to y and h.
                boolean centerV = (h < visibleRect.height || ! clip);
                if (centerV) {
                    int e = (visibleRect.height - 1) / 2;
                    if (e <= 0) {
                        e = 1;
                    }

                    y = y + h / 2 - e;
                    h = 2 * e;
                } else {
                    // No centering.
                    h = visibleRect.height - 1;
                    if (h <= 0) {
                        h = 1;
                    }
                }
            }
        }
        
        if (x < 0) {
            x = 0;
        }
        if (x + w > width) {
            w = width - x;
        }
        
        if (y < 0) {
            y = 0;
        }
        if (y + h > height) {
            h = height - y;
        }

        makeRectangleVisible(x, y, w, h);
    }
    
    /**
     * Makes the specified rectangle visible, after shrinking it to
     * the size of the visible area.
     *
     * @param rectangle rectangle to be made visible (may be adjusted by
     * this method).
     */
    public void makeRectangleTopVisible(Rectangle rectangle)
    {
        Rectangle visibleRect = getVisibleRectangle();
        
        // Make sure rectangle is not wider or taller than the 
        // visible area.
        
        if (visibleRect != null) {
            if (rectangle.width > visibleRect.width) {
                rectangle.width = visibleRect.width;
            }
            
            if (rectangle.height > visibleRect.height) {
                rectangle.height = visibleRect.height;
            }
        }
        
        makeRectangleVisible(rectangle);
    }
    
    //////////////////////////////////////////////////////////////////////////////
    
    /**
     * Sets the content gadget, replacing any previous one.
     * The index is ignored.
     */
    @Override
    public void insertChild(int n, Gadget child)
    {
        // RootGadget holds at most one child. Any current content gadget is removed first, and the
        // new one always goes to index 0.
        if (children.length > 0) {
            removeChild(0);
        }
        
        super.insertChild(0, child);
    }

    //////////////////////////////////////////////////////////////////////////////

    /**
     * Implementation of {@link Gadget#refresh}. Refreshes the whole
     * gadget tree.
     */
    @Override
    public void refresh()
    {
        // Repaints the larger of the old and new sizes, so an area left by a shrinking content
        // gadget is cleared too. Old 800x600 and new 700x650 repaint 800x650.
        int originalW = width;
        int originalH = height;
        
        layout(constrainedWidth, constrainedHeight, true);
        repaint(0, 0, 
            (width > originalW) ? width : originalW, 
            (height > originalH) ? height : originalH, 
            true);
    }

    /**
     * Implementation of {@link Gadget#relayout}. Relays out the whole
     * gadget tree.
     */
    @Override
    public void relayout(boolean within)
    {
        layout(constrainedWidth, constrainedHeight, within);
    }
    
    /**
     * Retrieves size constraints for a given child of RootGadget.
     */
    @Override
    public void getSizeConstraints(Gadget child, Dimension constraints)
    {
        // Constraints given to the content gadget exclude the panel insets, and a non-positive
        // stored constraint becomes -1.
        Insets insets = gadgetPanel.getInsets();
        if (constrainedWidth > 0) {
            constraints.width = constrainedWidth - (insets.left + insets.right);
        } else {
            constraints.width = -1;
        }
        
        if (constrainedHeight > 0) {
            constraints.height = constrainedHeight - (insets.top + insets.bottom);
        } else {
            constraints.height = -1;
        }
    }
    
    /**
     * Implementation of Gadget#layout. If <code>within</code> is true,
     * lays out the content gadget within the constraints, minus the insets
     * of the GadgetPanel. This gadget then takes the size of the content
     * gadget (or 1x1 if there is no content gadget).
     *
     * @param constrainedWidth constrained width or a non-positive value.
     * @param constrainedHeight constrained height or a non-positive value.
     */
    @Override
    public void layout(
        int constrainedWidth, int constrainedHeight, boolean within)
    {
        int originalW = width;
        int originalH = height;
        
        // Stored with the insets included, so relayout and refresh can replay them; the insets are
        // subtracted only from the local copies.
        this.constrainedWidth  = constrainedWidth;
        this.constrainedHeight = constrainedHeight;

        if (children.length == 0) {
            width  = 1;
            height = 1;
        } else {
            Gadget child = children[0];

            // When within is false, the content gadget is not laid out again and the root just
            // takes its current size.
            if (within) {
                // Make room for insets.
                Insets insets = gadgetPanel.getInsets();
                if (constrainedWidth > 0) {
                    constrainedWidth -= insets.left + insets.right;
                }
                if (constrainedHeight > 0) {
                    constrainedHeight -= insets.top + insets.bottom;
                }
                
                child.layout(constrainedWidth, constrainedHeight, true);
            }

            width = child.width;
            height = child.height;
           
            child.y = 0;
            child.x = 0;
        }
        
        // The panel is revalidated only when the size changed, so its scroll extent follows the
        // content.
        if (width != originalW || height != originalH) {
            gadgetPanel.revalidate();
        }
    }

    /**
     * Takes the size of the content gadget after it has changed and
     * repaints the affected area.
     */
    @Override
    public void paintRelayout(
        Gadget child, int oldWidth, int oldHeight, Side side, int length)
    {
        int originalW = width;
        int originalH = height;
        width = child.width;
        height = child.height;

        gadgetPanel.revalidate();
        
        // Repaints the strip along the changed side, widened by any shrink. With RIGHT, width
        // going from 500 to 480 and length 30: x = 450, w = 30 + 20 = 50, reaching the old right
        // edge at 500.
        originalW = (width > originalW) ? width : originalW;
        originalH = (height > originalH) ? height : originalH;

        switch (side) {
            case RIGHT:
                repaint(width - length, 0, length + (originalW - width), originalH, true);
                break;
            case BOTTOM:
                repaint(0, height - length, originalW, length + (originalH - height), true);
                break;
            default:
                repaint(0, 0, originalW, originalH, true);
                break;
        }
    }
    
    /**
     * Scratch rectangles shared by getVisibleRectangle and repaint; a call to either overwrites
     * them.
     */
    private Rectangle panelRect = new Rectangle();
    private Rectangle gadgetRect = new Rectangle();
    private Rectangle intersectionRect = new Rectangle();
    
    /**
     * Implementation of Gadget#repaint.
     */
    @Override
    public void repaint(int x, int y, int w, int h, boolean done)
    {
        Insets insets = gadgetPanel.getInsets();
        int insetsTop  = insets.top;
        int insetsLeft = insets.left;
        
        panelRect.x = insetsLeft + x;
        panelRect.y = insetsTop + y;
        panelRect.width = w;
        panelRect.height = h;
        
        gadgetPanel.getVisibleRectangle(gadgetRect);
        intersection(panelRect, gadgetRect, intersectionRect);
        
        // Nothing is repainted when the area lies wholly outside the visible part of the panel.
        if (intersectionRect.width > 0) {
            gadgetPanel.repaint(
                intersectionRect.x, 
                intersectionRect.y, 
                intersectionRect.width, 
                intersectionRect.height);
        }
    }
    
    /**
     * Writes the overlap of src1 and src2 into dest. Rectangles that only touch give zero width or
     * height at the touching position, and disjoint ones give 0, 0, 0, 0. For example, (0,0,10,10)
     * and (5,5,10,10) give (5,5,5,5).
     */
    protected static final void intersection(
        Rectangle src1, Rectangle src2, Rectangle dest)
    {
        int minX0 = Math.max(src1.x, src2.x);
        int maxX1 = Math.min(src1.x + src1.width, src2.x + src2.width);
        
        int minY0 = Math.max(src1.y, src2.y);
        int maxY1 = Math.min(src1.y + src1.height, src2.y + src2.height);
        
        if (maxX1 - minX0 >= 0 && maxY1 - minY0 >= 0) {
            dest.x = minX0;
            dest.y = minY0;
            dest.width = maxX1 - minX0;
            dest.height = maxY1 - minY0;
        } else {
            dest.x = 0;
            dest.y = 0;
            dest.width = 0;
            dest.height = 0; 
        }
    }

    /**
     * Implementation of Gadget#paint which paints the child it
     * contains.
     */
    @Override
    public void paint(Graphics g)
    {
        if (children.length > 0) {
            Gadget child = children[0];
            
            // The child paints through a copy clipped to the root's size, which is disposed even
            // if painting throws, so the child's changes to clip or state do not reach g.
            Graphics g0 = g.create(0, 0, width, height);
            
            try {
                child.paint(g0);
            } finally {
                g0.dispose();
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    
    @Override
    public void print(Graphics g)
    {
        // Must always be implemented like paint() above.
        if (children.length > 0) {
            Gadget child = children[0];
            
            Graphics g0 = g.create(0, 0, width, height);
            
            try {
                child.print(g0);
            } finally {
                g0.dispose();
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    
    private Graphics fallbackGraphics;
    
    /**
     * Implementation of Gadget#getGraphics. The returned Graphics object
     * is already translated as needed.
     *
     * @return a Graphics object. Never <code>null</code>.
     */
    @Override
    public Graphics getGraphics()
    {
        Insets insets = gadgetPanel.getInsets();
            
        int insetsTop  = insets.top;
        int insetsLeft = insets.left;
        
        Graphics g = gadgetPanel.getGraphics();
        // gadgetPanel.getGraphics can return null, for example before the panel is displayable. A
        // 1x1 image graphics is created once, and a fresh copy of it then stands in, so this
        // method always returns a Graphics.
        if (g == null) {
            if (fallbackGraphics == null) {
                BufferedImage bimg = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
                fallbackGraphics = bimg.createGraphics();
            }
            g = fallbackGraphics.create();
        }

        // Translated by the insets and clipped to the gadget size, so callers draw in gadget
        // coordinates.
        g.translate(insetsLeft, insetsTop);
        g.clipRect(0, 0, width, height);
        
        return g;
    }
}
