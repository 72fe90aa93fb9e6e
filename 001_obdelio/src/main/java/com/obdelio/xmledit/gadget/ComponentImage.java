package com.obdelio.xmledit.gadget;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
A Gadget which is able to render different GUI components, according 
to its state.

<p>Specializations of this class permit a Gadget to dynamically render
different GUI components (e.g. a JTextField or a JComboBox or a JButton,
...) according to the gadget's current state. 
*/
public abstract class ComponentImage extends Gadget
{
    /**
    Template constructor.
    
    <p>The <code>renderer</code> argument is passed to 
    <code>initialize()</code>.
    
    <p>Says that this ComponentImage is not horizontally stretchable.
    Calls {@link #relayout} to predetermine its size.
    */
    protected ComponentImage(ComponentImageRenderer renderer)
    {
        // initialize() must run first, because relayout() reads renderer and stretch.
        initialize(renderer);

        // A ComponentImage is fully initialized.

        relayout();
    }

    /**
     * Leaves renderer null. A subclass must call initialize() and then relayout() before this
     * gadget is laid out or painted.
     */
    protected ComponentImage()
    {}

    /**
    Initializes this ComponentImage.
    */    
    protected void initialize(ComponentImageRenderer renderer)
    {
        this.renderer = renderer;
        // Starts with both axes not stretchable, so the size comes from the component's preferred
        // size alone.
        this.stretch = 0;
    }

    // -------------------------------------------------------------------
    
    /**
    Gets the renderer associated with this ComponentImage.
    */    
    public ComponentImageRenderer getRenderer()
    {
        return renderer;
    }

    /**
    Defines if this ComponentImage is horizontally stretchable.
    
    <p>False by default.
    
    <p>Should be called before the first call to {@link #relayout}.
    */
    public void setXStretchable(boolean stretchable)
    {
        if (stretchable) {
            // X and Y use separate bits and are set independently. The byte field narrows
            // implicitly in the compound assignment.
            stretch |= STRETCH_X_MASK;
        } else {
            stretch &= ~STRETCH_X_MASK;
        }
    }
    
    /**
    Tells if this ComponentImage is horizontally stretchable.
    */
    public boolean isXStretchable()
    {
        return (stretch & STRETCH_X_MASK) != 0;
    }
    
    /**
    Defines if this ComponentImage is vertically stretchable.
    
    <p>False by default.
    
    <p>Should be called before the first call to {@link #relayout}.
    */
    public void setYStretchable(boolean stretchable)
    {
        if (stretchable) {
            stretch |= STRETCH_Y_MASK;
        } else {
            stretch &= ~STRETCH_Y_MASK;
        }
    }
    
    /**
    Tells if this ComponentImage is vertically stretchable.
    */
    public boolean isYStretchable()
    {
        return (stretch & STRETCH_Y_MASK) != 0;
    }

    // -------------------------------------------------------------------
    
    /**
    Tells whether this ComponentImage is active.
    
    @return Returns <code>false</code> when this ComponentImage is not
    attached to a GadgetPanel or when it is attached to a GadgetPanel for
    which {@link GadgetPanel#getActiveComponentImage} returns a different
    ComponentImage. Returns <code>true</code> in all other cases.
    */
    public boolean isActive()
    {
        GadgetPanel panel = getGadgetPanel();
        return (panel != null) &&
            (panel.getActiveComponentImage() == this);
    }
    
    /**
    Makes this ComponentImage active.
    
    <p>Passivates the previously active ComponentImage, if any, creates
    the active Component and registers it with the GadgetPanel.
    
    <p>Does nothing if this ComponentImage is not attached to a GadgetPanel
    or if it is already active.
    */
    public void activate()
    {
        GadgetPanel panel = getGadgetPanel();
        if ((panel == null) || (panel.getActiveComponentImage() == this)) {
            return;
        }

        // Make sure there is no other active ComponentImage.
        
        ComponentImage image = panel.getActiveComponentImage();
        if (image != null) {
            // At most one ComponentImage per panel is active. The previous one is passivated, but
            // not committed, before this one registers.
            image.passivate();
        }
        
        // A new Component is created on each activation, while passive rendering goes through the
        // renderer's template.
        Component component = getComponent(true);
        panel.setActiveComponentImage(this, component);

        // Positions the new component at this gadget's margins, in panel coordinates, before the
        // repaint.
        updateActiveComponentLocation(component);

        refresh();
    }

    private Component getComponent(boolean creationMode)
    {
        // -1 means "no constraint" to layoutComponent. The parent is asked for constraints only
        // when at least one axis is stretchable.
        int extraWidth = -1, extraHeight = -1;
        if (stretch != 0) {
            Dimension constraints = new Dimension();
            parent.getSizeConstraints(this, constraints);
            extraWidth = constraints.width;
            extraHeight = constraints.height;
        }
        
        Component component;
        
        if (creationMode) {
            component = renderer.createComponent(this);
        } else {
            component = renderer.getTemplate(this);
        }
        
        // Sets the size of the component to its preferred size,
        // stretched to the size constraints if needed.
        
        layoutComponent(component, extraWidth, extraHeight);

        return component;
    }
    
    /**
    Makes this ComponentImage passive.
    
    <p>Does nothing if this ComponentImage is already passive.
    */    
    public void passivate()
    {
        GadgetPanel panel = getGadgetPanel();
        if ((panel == null) || (panel.getActiveComponentImage() != this)) {
            return;
        }

        // Once unregistered, layout() and paint() fall back to the template.
        panel.setActiveComponentImage(null, null);
        refresh();
    }

    /**
    Gets the template Component currently used to render this
    ComponentImage.
    
    @return Template Component currently used to render this
    ComponentImage.
    */
    public Component getTemplate()
    {
        // The template is resized to the current constraints on each call.
        return getComponent(false);
    }
    
    /**
    Commits the active Component, if any, currently used to render this
    ComponentImage.
    
    <p>Subclasses might override this method to perform some more operations.
    
    @param complete is true if some actions more costly than usual should
    be performed.
    */
    public boolean commit(boolean complete)
    {
        GadgetPanel panel = getGadgetPanel();
        if ((panel == null) || (panel.getActiveComponentImage() != this)) {
            // Not being active counts as a successful commit, so callers such as handleMouseEvent
            // go on.
            return true;
        }
        
        return renderer.commit(this, panel.getActiveComponent(), complete);
    }

    /**
    Commits the active Component of this ComponentImage when it
    permanently loses focus.
    
    <p>Only non-temporary FocusEvent.FOCUS_LOST events whose source is
    the active Component or one of its descendants are handled.
    
    <p>When the opposite Component is inside the GadgetPanel, the active
    Component is committed. When it is inside another Window, the active
    Component is committed and this ComponentImage is passivated.
    
    @param event the focus event.
    */
    public void autoCommit(FocusEvent event)
    {
        int eventId = event.getID();
        if (eventId != FocusEvent.FOCUS_LOST) {
            return;
        }
        
        // Temporary losses, such as those caused by window deactivation, leave the active
        // component as it is.
        if (event.isTemporary()) {
            return;
        }
        
        GadgetPanel panel = getGadgetPanel();
        if ((panel == null) || (panel.getActiveComponentImage() != this)) {
            return;
        }
        
        Component activeComponent = panel.getActiveComponent();
        
        // Make sure focus was lost by the active Component.
        
        boolean firstTime = false;
        Component component = (Component) event.getSource();
        // The focus may have been lost by a descendant of the active component, so the walk goes
        // up from the event source.
        while (component != null) {
            if (component == activeComponent) {
                firstTime = true;
                break;
            }
            component = component.getParent();
        }
        
        if (! firstTime) {
            // Nothing to do.
            return;
        }
        
        // The opposite component is null when focus goes to another application. In that case the
        // loop does not run and nothing is committed.
        Component opposite = event.getOppositeComponent();
        
        while (opposite != null) {
            // Focus moving inside the active component needs no commit.
            if (opposite == activeComponent) {
                // Nothing to do.
                break;
            }

            // Tested before Window because the panel itself lies inside a Window. While focus
            // stays in the panel, this image commits and remains active.
            if (opposite == panel) {
                // Simply commit.
                commit(true);
                break;
            }
            
            // A Window reached without meeting the panel means focus went to another window: cheap
            // commit, then passivate.
            if (opposite instanceof Window) {
                // Commit and passivate.
            
                commit(false);
                passivate();
                break;
            }
            
            opposite = opposite.getParent();
        }
    }

    // -------------------------------------------------------------------

    /**
    Relayouts and repaints this ComponentImage.
    
    @param propagate When true, relayouting propagates to ancestors. 
    */
    public void relayout(boolean propagate)
    {
        // A non-stretchable image ignores size constraints, so its size is computed directly from
        // the component.
        if (stretch != 0) {
            super.relayout(propagate);
        } else {
            // this ComponentImage is not X nor Y stretchable,
            
            layout(-1, -1, propagate);
        }
    }

    /**
    Computes the width and height of this ComponentImage.
    
    @param maxWidth Maximum width allocated to this ComponentImage.
    Only ComponentImage having isXStretchable() == true will use this
    information. Possible values: 
    <ul><li>a value > 0: this is the maximum width (in gadget pixels)
    allocated to this ComponentImage.
    <li>a value <= 0: no info available.</ul>
    @param maxHeight Similar to parameter maxWidth.
    @param propagate Not used here.
    */
    public void layout(int maxWidth, int maxHeight, boolean propagate)
    {
        GadgetPanel panel = getGadgetPanel();
        Component component;
        
        // The size comes from the active component while active and from the template otherwise,
        // so activation can change this gadget's size.
        if ((panel == null) || (panel.getActiveComponentImage() != this)) {
            component = renderer.getTemplate(this);
        } else {
            component = panel.getActiveComponent();
        }
        
        layoutComponent(component, maxWidth, maxHeight);
        
        // For example, an 80x20 component with left and right margins of 2 and top and bottom
        // margins of 1 gives 84x22.
        width = component.getWidth() + getRightMargin() + getLeftMargin();
        height = component.getHeight() + getTopMargin() + getBottomMargin();
    }
     
    protected int getTopMargin()
    {
        return 0;
    }
    
    protected int getRightMargin()
    {
        return 0;
    }
    
    protected int getBottomMargin()
    {
        return 0;
    }
    
    protected int getLeftMargin()
    {
        return 0;
    }

    private void layoutComponent(Component component, int maxWidth, int maxHeight)
    {
        Dimension preferredSize = component.getPreferredSize();
        
        if (isXStretchable() && (maxWidth > 0)) {
            int extraWidth = maxWidth - (getRightMargin() + getLeftMargin());
            // Stretching only grows the preferred size, never shrinks it. For example, maxWidth
            // 100 with margins totalling 4 turns a preferred width of 60 into 96 but leaves 120
            // unchanged. Margins that use up maxWidth leave a minimum of 1.
            if (extraWidth <= 0) {
                extraWidth = 1;
            }

            if (preferredSize.width < extraWidth) {
                preferredSize.width = extraWidth;
            }
        }
        
        if (isYStretchable() && (maxHeight > 0)) {
            int extraHeight = maxHeight - (getTopMargin() + getBottomMargin());
            if (extraHeight <= 0) {
                extraHeight = 1;
            }

            if (preferredSize.height < extraHeight) {
                preferredSize.height = extraHeight;
            }
        }
        
        component.setSize(preferredSize.width, preferredSize.height);
        // validate() lays out the children at the new size. Template rendering and
        // findComponentAt() rely on that layout.
        component.validate();
    }

    /**
    Renders this ComponentImage.
    */
    public void paint(Graphics graphics)
    {
        GadgetPanel panel = getGadgetPanel();
        if (panel == null) {
            return;
        }
        
        // Paint the background.
        
        paintBackground(graphics);
        
        // Paint the component
        if (panel.getActiveComponentImage() == this) {
            // The active component is a real child of the panel and paints itself, so here it is
            // only moved. Passive images are drawn from the template.
            updateActiveComponentLocation(panel.getActiveComponent());
        } else {
            panel.renderPassiveComponent(graphics, getComponent(false),
                getLeftMargin(), getTopMargin());
        }
    }
    
    /**
    Paints the background.
    */
    protected void paintBackground(Graphics graphics)
    {
    }
    
    /**
    Updates the location of the Component representing this ComponentImage
    when it is active.
    */
    public final void updateActiveComponentLocation(Component component)
    {
        Point location = component.getLocation();
        int locationX = location.x;
        int locationY = location.y;
        
        // The target is the top-left corner of the content area, converted from gadget to panel
        // coordinates.
        location.x = getLeftMargin();
        location.y = getTopMargin();

        gadgetToPanel(location);
        
        // setLocation() is called only on an actual move, since paint() runs this on every
        // repaint.
        if ((location.y != locationY) || (location.x != locationX)) {
            component.setLocation(location.x, location.y);
        }
    }

    /**
    Returns true if the mouse event is located inside the margins of
    this ComponentImage.
    */
    public boolean grabsMouseButton(MouseEvent event)
    {
        int x = event.getX();
        int y = event.getY();
        
        // Bounds are inclusive and in gadget coordinates. For example, width 50 with a right
        // margin of 5 accepts x up to 45.
        return (x >= getLeftMargin()) &&
            (x <= width - getRightMargin()) &&
            (y >= getTopMargin()) &&
            (y <= height - getBottomMargin());
    }

    /**
    Routes mouse event to subcomponent.
    
    <p>A mouse press activates this ComponentImage if it is not already
    active.
    */
    public void handleMouseEvent(MouseEvent event)
    {
        GadgetPanel panel = getGadgetPanel();
        if (panel == null) {
            return;
        }
        
        ComponentImage image = panel.getActiveComponentImage();
        
        if ((event.getID() == MouseEvent.MOUSE_PRESSED) &&
            (image != this)) {
            // A user click occurred on this Gadget. Makes it the active 
            // Gadget. 
            
            if ((image != null) && (! image.commit(true))) {
                // image did not commit ==> active Gadget did not change.
                return;
            }
            
            // Reached only when the previous image committed. A failed commit above keeps it
            // active and drops this press.
            if (image != null) {
                image.passivate();
            }
            
            activate();
            
            // Read again so that events are forwarded only if this image really became active.
            image = panel.getActiveComponentImage();
        }

        if (image == this) {
            Component activeComponent = panel.getActiveComponent();

            // Coordinates relative to activeComponent.

            Point p = new Point();
            // The active component sits at the margins, so subtracting them gives coordinates
            // inside it.
            p.x = event.getX() - getLeftMargin();
            p.y = event.getY() - getTopMargin();

            // Find the deepest component under the mouse.
            
            Component recipient = null;

            if (activeComponent instanceof Container) {
                recipient = ((Container) activeComponent).findComponentAt(p);

                // A click outside every child is dropped. Other events fall back to the active
                // component itself, so presses and drags still reach it.
                if (recipient == null) {
                    if (event.getID() == MouseEvent.MOUSE_CLICKED) {
                        return;
                    }

                    recipient = activeComponent;
                }
                
                if (recipient != activeComponent) {
                    // Converts into the recipient's own coordinate space.
                    p = SwingUtilities.convertPoint(activeComponent, p, recipient);
                }
            } else {
                if ((event.getID() == MouseEvent.MOUSE_CLICKED) &&
                    (! activeComponent.contains(p.x, p.y))) {
                    return;
                }

                recipient = activeComponent;
            }

            // The event is rebuilt with the recipient as source and local coordinates, then
            // dispatched synchronously.
            MouseEvent me = new MouseEvent(recipient, event.getID(), 
                event.getWhen(), event.getModifiers(), p.x, p.y,
                event.getClickCount(), event.isPopupTrigger());

            recipient.dispatchEvent(me);
            
            // Fire a click event, in panel coordinates, to the event
            // dispatcher.
            
            if ((event.getID() == MouseEvent.MOUSE_RELEASED) &&
                (event.getClickCount() == 1)) {
                // A single-click release also yields a MOUSE_CLICKED, in panel coordinates, for
                // the gadget event dispatcher. p can be reused because me keeps its own copy of
                // the coordinates.
                p.x = event.getX();
                p.y = event.getY();
                gadgetToPanel(p);
                
                MouseEvent gme = new MouseEvent((Component) event.getSource(), 
                    MouseEvent.MOUSE_CLICKED, event.getWhen(), 
                    event.getModifiers(), p.x, p.y, 1, false);
                EventDispatcher dispatcher = getEventDispatcher();
                if (dispatcher != null) {
                    dispatcher.dispatchEvent(gme);
                }
            }
        }
    }

    // -------------------------------------------------------------------

    protected static final int STRETCH_X_MASK = 1 << 0;
    /**
     * Both bits fit in the byte field stretch. A nonzero stretch means at least one axis is
     * stretchable.
     */
    protected static final int STRETCH_Y_MASK = 1 << 1; 

    protected ComponentImageRenderer renderer;
    protected byte stretch;
}
