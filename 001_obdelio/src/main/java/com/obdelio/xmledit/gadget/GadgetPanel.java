package com.obdelio.xmledit.gadget;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/**
 * The Swing component which displays a gadget tree, whose root is created
 * by {@link #createRootGadget}, and passes it the key, mouse and focus
 * events. The Swing component of at most one {@link ComponentImage}, the
 * active one, is a real child of this panel; the other ones are only drawn.
 */
public class GadgetPanel extends JComponent
{
    public static final Color DEFAULT_BACKGROUND = Color.white;

    /**
     * The root of the gadget tree, created by {@link #initialize}.
     */
    protected RootGadget root;

    private ComponentImage activeComponentImage;
    private Component activeComponent;
    private final CellRendererPane rendererPane = new CellRendererPane();

    public GadgetPanel(Color background)
    {
        setBackground(background);
        Font font = UIManager.getFont("Panel.font");
        setFont((font != null) ? font : new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        setOpaque(true);
        setLayout(null);
        add(rendererPane);
        enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK
                     | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK);
    }

    /**
     * Creates the root gadget. Called by subclasses once they are ready for it.
     */
    protected void initialize()
    {
        root = createRootGadget();
    }

    protected RootGadget createRootGadget()
    {
        return new RootGadget(this);
    }

    public RootGadget getRootGadget()
    {
        return root;
    }

    public void setToolTipEnabled(boolean enabled)
    {
        if (enabled) {
            ToolTipManager.sharedInstance().registerComponent(this);
        } else {
            ToolTipManager.sharedInstance().unregisterComponent(this);
        }
    }

    // Events -----------------------------------------------------------

    private void dispatch(AWTEvent event)
    {
        if (root != null) {
            root.getEventDispatcher().dispatchEvent(event);
        }
    }

    /**
     * Whether the key whose typed character may come next was pressed in this panel: the
     * character of a key pressed elsewhere (a menu's mnemonic) is not typed into the document.
     */
    private boolean keyPressedHere;

    @Override
    protected void processKeyEvent(KeyEvent event)
    {
        if (event.getID() == KeyEvent.KEY_TYPED) {
            if (!keyPressedHere) {
                return;
            }
        } else {
            keyPressedHere = (event.getID() == KeyEvent.KEY_PRESSED);
        }
        dispatch(event);
        if (!event.isConsumed()) {
            super.processKeyEvent(event);
        }
    }

    @Override
    protected void processMouseEvent(MouseEvent event)
    {
        super.processMouseEvent(event);
        dispatch(event);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent event)
    {
        super.processMouseMotionEvent(event);
        dispatch(event);
    }

    @Override
    protected void processFocusEvent(FocusEvent event)
    {
        super.processFocusEvent(event);
        dispatch(event);
    }

    /**
     * Returns the deepest gadget containing p, a point of this panel; p is
     * converted to the coordinates of this gadget. Returns null if p is not
     * on the gadget tree.
     */
    public Gadget findGadgetAt(Point p)
    {
        if (root == null) {
            return null;
        }
        root.panelToGadget(p);
        return root.findGadgetAt(p);
    }

    /**
     * Returns the innermost gadget at the point of event, or an ancestor of it, which handles
     * event; the point of event is then in the coordinates of this gadget. Returns null if there is
     * no such gadget.
     */
    public Gadget findAppEventHandler(AppEvent event)
    {
        Point panelPoint = event.getPoint();
        if (root == null || panelPoint == null) {
            return null;
        }

        Gadget gadget = findGadgetAt(new Point(panelPoint));
        for (; gadget != null; gadget = gadget.parent) {
            Point p = new Point(panelPoint);
            gadget.panelToGadget(p);
            event.setPoint(p.x, p.y);
            if (gadget.isAppEventHandler(event)) {
                return gadget;
            }
        }

        event.setPoint(panelPoint.x, panelPoint.y);
        return null;
    }

    /**
     * Makes the component of cw, a gadget of this panel, a child of this panel.
     */
    protected void addComponentWrapper(ComponentWrapper cw)
    {
        add(cw.getComponent());
    }

    protected void removeComponentWrapper(ComponentWrapper cw)
    {
        remove(cw.getComponent());
    }

    /**
     * Adds (add true) or removes the components of the ComponentWrappers
     * found in the gadget tree whose root is gadget, a gadget which is
     * inserted in (or removed from) the gadget tree of this panel.
     */
    void attachComponentWrappers(Gadget gadget, boolean add)
    {
        if (gadget instanceof ComponentWrapper) {
            if (add) {
                addComponentWrapper((ComponentWrapper) gadget);
            } else {
                removeComponentWrapper((ComponentWrapper) gadget);
            }
        } else if (gadget instanceof GadgetContainer) {
            for (Gadget child : ((GadgetContainer) gadget).children) {
                attachComponentWrappers(child, add);
            }
        }
    }

    // Geometry and painting --------------------------------------------

    @Override
    public Dimension getPreferredSize()
    {
        if (isPreferredSizeSet() || root == null) {
            return super.getPreferredSize();
        }
        Insets insets = getInsets();
        return new Dimension(root.width + insets.left + insets.right,
                             root.height + insets.top + insets.bottom);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (root != null) {
            Insets insets = getInsets();
            Graphics g2 = g.create(insets.left, insets.top, root.width, root.height);
            try {
                root.paint(g2);
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * Stores in r the visible part of this panel.
     */
    public void getVisibleRectangle(Rectangle r)
    {
        computeVisibleRect(r);
    }

    /**
     * Scrolls this panel so that the rectangle (in panel coordinates) becomes visible.
     */
    public void makeRectangleVisible(int x, int y, int width, int height)
    {
        scrollRectToVisible(new Rectangle(x, y, width, height));
    }

    // Component images -------------------------------------------------

    public ComponentImage getActiveComponentImage()
    {
        return activeComponentImage;
    }

    public Component getActiveComponent()
    {
        return activeComponent;
    }

    /**
     * Makes component, the Swing component of image, a child of this panel,
     * replacing the previous active component. Both null to have none.
     */
    public void setActiveComponentImage(ComponentImage image, Component component)
    {
        if (activeComponent != null) {
            remove(activeComponent);
        }
        activeComponentImage = image;
        activeComponent = component;
        if (component != null) {
            add(component);
        }
        repaint();
    }

    /**
     * Draws component, which is not a child of this panel, at x, y.
     */
    public void renderPassiveComponent(Graphics g, Component component, int x, int y)
    {
        Dimension size = component.getSize();
        if (size.width <= 0 || size.height <= 0) {
            size = component.getPreferredSize();
        }
        rendererPane.paintComponent(g, component, this, x, y, size.width, size.height, true);
    }
}
