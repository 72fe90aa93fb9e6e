package com.obdelio.xmledit.gadget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JLabel;

/**
A Gadget which wraps a GUI component.
*/
public class ComponentWrapper extends Gadget
{
    /**
    Template constructor.
    
    <p>The <code>component</code> argument is passed to 
    <code>initialize()</code>.
    
    <p>Says that this ComponentWrapper is not horizontally stretchable.
    Calls {@link #relayout} to predetermine its size.
    */
    public ComponentWrapper(Component component)
    {
        // initialize() must run first, because relayout() reads component and stretch.
        initialize(component);

        // A ComponentWrapper is fully initialized.

        relayout();
    }

    /**
     * Leaves component null. A subclass must call initialize() and then relayout() before this
     * gadget is laid out or painted.
     */
    protected ComponentWrapper()
    {}

    /**
    Initializes this ComponentWrapper.
    
    <p>A null component is replaced by a red error label.
    */    
    protected void initialize(Component component)
    {
        // Replacing null means layout and paint always have a component to size and move.
        if (component == null) {
            JLabel error = new JLabel("(null component)");
            error.setForeground(Color.red);
            component = error;
        }
        
        this.component = component;
        this.stretch = 0;   
        
        // Gives the wrapped component a reference back to its wrapper.
        if (component instanceof WrappedComponent) {
            WrappedComponent wc = (WrappedComponent) component;
            wc.setComponentWrapper(this);
        }
    }

    // -------------------------------------------------------------------
    
    /**
    Gets the component wrapped by this ComponentWrapper.
    */    
    public Component getComponent()
    {
        return component;
    }

    /**
    Defines if this ComponentWrapper is horizontally stretchable.
    
    <p>False by default.
    
    <p>Should be called before the first call to {@link #relayout}.
    */
    public void setXStretchable(boolean stretchable)
    {
        if (stretchable) {
            stretch |= STRETCH_X_MASK;
        } else {
            stretch &= ~STRETCH_X_MASK;
        }
    }
    
    /**
    Tells if this ComponentWrapper is horizontally stretchable.
    */
    public boolean isXStretchable()
    {
        return (stretch & STRETCH_X_MASK) != 0;
    }
    
    /**
    Defines if this ComponentWrapper is vertically stretchable.
    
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
    Tells if this ComponentWrapper is vertically stretchable.
    */
    public boolean isYStretchable()
    {
        return (stretch & STRETCH_Y_MASK) != 0;
    }

    // -------------------------------------------------------------------

    /**
    Relayouts and repaints this ComponentWrapper.
    
    @param propagate When true, relayouting propagates to ancestors. 
    */
    public void relayout(boolean propagate)
    {
        // A non-stretchable wrapper ignores size constraints, so its size is computed directly
        // from the component.
        if (stretch != 0) {
            super.relayout(propagate);
        } else {
            // this ComponentWrapper is not X nor Y stretchable,
            
            layout(-1, -1, propagate);
        }
    }

    /**
    Computes the width and height of this ComponentWrapper.
    
    @param maxWidth Maximum width allocated to this ComponentWrapper.
    Only a ComponentWrapper having isXStretchable() == true will use this
    information. Possible values: 
    <ul><li>a value > 0: this is the maximum width (in gadget pixels)
    allocated to this ComponentWrapper.
    <li>a value <= 0: no info available.</ul>
    @param maxHeight Similar to parameter maxWidth.
    @param propagate Not used here.
    */
    public void layout(int maxWidth, int maxHeight, boolean propagate)
    {
        // Margins are read once and used both to reduce the constraints and to enlarge the
        // resulting size.
        int marginWidth = getRightMargin() + getLeftMargin(); 
        int marginHeight =  getTopMargin() + getBottomMargin(); 
        
        Component comp = component;
        Dimension preferredSize = comp.getPreferredSize();
        
        if (isXStretchable() && (maxWidth > 0)) {
            int extraWidth = (maxWidth - marginWidth);
            // Stretching only grows the preferred size, never shrinks it. For example, maxWidth
            // 100 with margins totalling 4 turns 60 into 96 but leaves 120 unchanged. Margins that
            // use up maxWidth leave a minimum of 1.
            if (extraWidth <= 0) {
                extraWidth = 1;
            }

            if (preferredSize.width < extraWidth) {
                preferredSize.width = extraWidth;
            }
        }
        
        if (isYStretchable() && (maxHeight > 0)) {
            int extraHeight = (maxHeight - marginHeight);
            if (extraHeight <= 0) {
                extraHeight = 1;
            }

            if (preferredSize.height < extraHeight) {
                preferredSize.height = extraHeight;
            }
        }
        
        comp.setSize(preferredSize.width, preferredSize.height);
        // validate() lays out the component's children at the new size.
        comp.validate();
        
        // For example, a 96x20 component with margins totalling 4 and 2 gives a 100x22 gadget.
        width = preferredSize.width + marginWidth;
        height = preferredSize.height + marginHeight;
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

    /**
    Renders this ComponentWrapper.
    */
    public void paint(Graphics graphics)
    {
        // Paint the background.
        
        paintBackground(graphics);
        
        // Paint the component
        updateComponentLocation();
    }
    
    /**
    Paints the background.
    */
    protected void paintBackground(Graphics graphics)
    {
    }
    
    /**
    Updates the location of the Component wrapped by this ComponentWrapper.
    */
    public final void updateComponentLocation()
    {
        // The wrapped component is a real child that paints itself, so paint() only moves it to
        // the content origin in panel coordinates.
        Component component = this.component;
        Point location = component.getLocation();
        int locationX = location.x;
        int locationY = location.y;
        
        location.x = getLeftMargin();
        location.y = getTopMargin();

        gadgetToPanel(location);
        
        // setLocation() is called only on an actual move, since paint() runs this on every
        // repaint.
        if ((location.y != locationY) || (location.x != locationX)) {
            component.setLocation(location.x, location.y);
        }
    }
    
    // -------------------------------------------------------------------

    protected static final int STRETCH_X_MASK = 1 << 0;
    protected static final int STRETCH_Y_MASK = 1 << 1; 

    protected Component component;
    protected byte stretch;
}
