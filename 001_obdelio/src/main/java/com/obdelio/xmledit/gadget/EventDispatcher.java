/*
 * Routes AWT key, mouse and focus events from the panel to the gadgets in the tree under a
 * RootGadget. Key events go to the focus gadget. The focus state is kept in step with the panel's
 * own focus. A mouse press builds the chain of gadgets under the pointer, from the root down to
 * the deepest one, and offers the press from the deepest gadget upward until one grabs it. That
 * grabbing gadget then receives the drags, the release and, only if no drag happened and the
 * release landed back on it, the click. Mouse moves only update the panel cursor.
 */
package com.obdelio.xmledit.gadget;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
   Keyboard and mouse event dispatcher.
   <p>You can get the root gadget's EventDispatcher by using {@link
   RootGadget#getEventDispatcher RootGadget.getEventDispatcher}.</p>
*/
public class EventDispatcher
{
    public final RootGadget root;
    public final GadgetPanel gadgetPanel;

    /**
     * Last cursor set on the panel, compared by identity so that setCursor is called only when the
     * cursor changes.
     */
    protected Cursor currentCursor;

    private static enum FocusState
    {
	LOST,
	REQUESTED,
	GAINED
    }

    /**
     * REQUESTED means requestFocus was called on the panel but no FOCUS_GAINED event has arrived
     * yet.
     */
    private FocusState focusState;
    private Gadget focusGadget;

    /**
     * Path from the root to the gadget that grabbed the current press. It is empty when no press
     * is in progress or no gadget grabbed it.
     */
    private MouseEventTargets mousePressedTargets;
    /**
     * Path kept between a release and the following click. It ends at the grabbing gadget or is
     * empty when no click should be delivered.
     */
    private MouseEventTargets mouseReleasedTargets;
    
    /**
     * The press or the latest drag. The release compares its modifiers with this one to decide
     * whether a click is still possible.
     */
    private MouseEvent lastMouseEvent;
    private boolean mouseDragged;

    /**
     * Scratch point reused by every coordinate conversion. Its value means something only within a
     * single call.
     */
    private Point point = new Point();

    protected static final Cursor defaultCursor =
	Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    public EventDispatcher(RootGadget root)
    {
	this.root = root;
	this.gadgetPanel = root.getGadgetPanel();
	currentCursor = defaultCursor;

	focusState = FocusState.LOST;
	focusGadget = null;	

	mousePressedTargets = new MouseEventTargets();
	mouseReleasedTargets = new MouseEventTargets();

	lastMouseEvent = null;
    	mouseDragged = false;
    }

    public boolean hasFocus()
    {
	return (focusState == FocusState.GAINED);
    }

    /**
     * The old gadget gets focusLost only if it really held focus. The new gadget gets focusGained
     * at once if the panel already has focus; otherwise panel focus is requested and focusGained
     * comes later with FOCUS_GAINED. Passing null just clears the focus gadget.
     */
    public void setFocusGadget(Gadget gadget)
    {
	if (gadget == focusGadget) {
	    if (focusGadget != null && focusState != FocusState.GAINED) {
		//Focus not gained: request it again.

		focusState = FocusState.REQUESTED;
		gadgetPanel.requestFocus();
	    }
	    
	    return;
	}

	if (focusGadget != null) {
	    if (focusState == FocusState.GAINED) {
		focusGadget.focusLost();
	    }

	    focusGadget = null;
	}

	if (gadget != null) {
	    focusGadget = gadget;

	    if (focusState == FocusState.GAINED) {
		focusGadget.focusGained();
	    } else {
		focusState = FocusState.REQUESTED;
		gadgetPanel.requestFocus();
	    }
	}
    }

    public Gadget getFocusGadget()
    {
	return focusGadget;
    }

    /**
       Clears the focus gadget if it or one of its ancestors is the
       specified <var>gadget</var>.
    */
    public void gadgetRemoved(Gadget gadget)
    {
	if (focusGadget == null) {
	    return;
	}
	
	if (gadget == focusGadget ||
	    (gadget instanceof GadgetContainer &&
	     ((GadgetContainer)gadget).isAncestorOf(focusGadget))) {
	    setFocusGadget(null);
	}
    }
    
    public void dispatchEvent(AWTEvent event)
    {
	// Event IDs not listed here are ignored.
	switch (event.getID()) {
	case KeyEvent.KEY_PRESSED:
	case KeyEvent.KEY_RELEASED:
	case KeyEvent.KEY_TYPED:
	    if (focusGadget != null) {
		KeyEvent keyEvent = (KeyEvent)event;
		if (focusGadget.handleKeyEvent(keyEvent)) {
		    keyEvent.consume();
		}
	    }
	    break;
	case MouseEvent.MOUSE_MOVED:
	    {
		MouseEvent mouseEvent = (MouseEvent)event;
		int x0 = mouseEvent.getX();
		int y0 = mouseEvent.getY();

		Insets insets = gadgetPanel.getInsets();
		// Insets are removed to get root coordinates, e.g. event x 10 with insets.left 2 gives x1
		// 8.
		int x1 = x0 - insets.left;
		int y1 = y0 - insets.top;

		if (y1 < 0 || y1 >= root.height ||
		    x1 < 0 || x1 >= root.width) {
		    movedOutsideRoot(x1, y1);
		    return;
		}

		GadgetContainer container = root;
		Gadget gadget = root;

		// At each level the first child containing the point wins and the point is made relative
		// to it. "break find" descends into a container; the plain breaks end the walk at a leaf
		// or when no child is hit.
		for (;;) {
		    Gadget[] children = container.getChildren();

		    find:
		    {
			for (int i = 0, n = children.length; i < n; ++i) {
			    Gadget child = children[i];

			    if (x1 >= child.x && x1 < child.x + child.width &&
				y1 >= child.y && y1 < child.y + child.height) {
				x1 -= child.x;
				y1 -= child.y;

				gadget = child;
				if (child instanceof GadgetContainer) {
				    container = (GadgetContainer)child;
				    break find;
				} else {
				    break;
				}
			    }
			}

			break;
		    }
		}

		movedOverGadget(gadget, x1, y1);
	    }
	    break;
	case MouseEvent.MOUSE_PRESSED:
	    {
		// A new press discards any state left over from an earlier press, for instance when its
		// release never arrived.
		if (mousePressedTargets.size() > 0) {
		    mousePressedTargets.popAll();
		}

		if (mouseReleasedTargets.size() > 0) {
		    mouseReleasedTargets.popAll();
		}

		lastMouseEvent = null;
		mouseDragged = false;

		MouseEvent mouseEvent = (MouseEvent)event;
		pushMouseEventTargets(mouseEvent, mousePressedTargets);
		// A non-empty stack means the press fell inside the root. dispatchMouseEvent may empty it
		// if no gadget grabs, and then later drags and releases are ignored.
		if (mousePressedTargets.size() > 0) {
		    //Inside any child gadget.
		    dispatchMouseEvent(mouseEvent, mousePressedTargets);
		    lastMouseEvent = mouseEvent;
		}
	    }
	    break;
	case MouseEvent.MOUSE_CLICKED:
	    // AWT sends CLICKED after RELEASED, so the target kept by the release decides who gets it.
	    if (mouseReleasedTargets.size() > 0) {
		handleMouseEvent((MouseEvent)event,
				 mouseReleasedTargets);
		mouseReleasedTargets.popAll();
	    }
	    break;
	case MouseEvent.MOUSE_RELEASED:
	    if (mousePressedTargets.size() > 0) {
		MouseEvent mouseEvent = (MouseEvent)event;

		// No click is possible after a drag or when the modifiers changed since the press; this
		// clears any pending click.
		if (mouseDragged ||
		    mouseEvent.getModifiers() != lastMouseEvent.getModifiers()) {
		    mouseReleasedTargets.popAll();
		} else {
		    // The path under the release point is rebuilt, then trimmed down to the grabbing
		    // gadget. If that gadget is not on the path, the stack ends empty and no click
		    // follows.
		    pushMouseEventTargets(mouseEvent, mouseReleasedTargets);

		    Gadget gadget = mousePressedTargets.top().gadget;
		    while (mouseReleasedTargets.size() > 0 &&
			   mouseReleasedTargets.top().gadget != gadget) {
			mouseReleasedTargets.pop();
		    }
		}

		lastMouseEvent = null;
		mouseDragged = false;

		// The release always goes to the grabber, wherever the pointer is.
		handleMouseEvent(mouseEvent, mousePressedTargets);
		mousePressedTargets.popAll();
	    }
	    break;
	case MouseEvent.MOUSE_DRAGGED:
	    if (mousePressedTargets.size() > 0) {
		MouseEvent mouseEvent = (MouseEvent)event;

		// Drags go to the grabber even outside its bounds, in its own coordinates, so they may be
		// negative.
		handleMouseEvent(mouseEvent, mousePressedTargets);
		lastMouseEvent = mouseEvent;
		mouseDragged = true;
	    }
	    break;
	case FocusEvent.FOCUS_GAINED:
	    focusState = FocusState.GAINED;
	    if (focusGadget != null) {
		focusGadget.focusGained();
	    }
	    break;
	case FocusEvent.FOCUS_LOST:
	    focusState = FocusState.LOST;
	    if (focusGadget != null) {
		focusGadget.focusLost();
	    }
	    break;
	}
    }

    /**
     * Restores the default cursor when the mouse is moved outside
     * the root gadget.
     */
    protected void movedOutsideRoot(int x, int y)
    {
	if (currentCursor != defaultCursor) {
	    currentCursor = defaultCursor;
	    gadgetPanel.setCursor(defaultCursor);
	}
    }

    /**
     * Sets the cursor wanted by the gadget the mouse is moved over.
     */
    protected void movedOverGadget(Gadget gadget, int x, int y)
    {
	Cursor cursor = gadget.getCursor(x, y);
	if (cursor == null) {
	    cursor = defaultCursor;
	}

	if (currentCursor != cursor) {
	    currentCursor = cursor;
	    gadgetPanel.setCursor(cursor);
	}
    }

    /**
     * Each entry stores a gadget and the point relative to it, with stack[0] always the root. The
     * stack is left empty when the point falls outside the root.
     */
    private void pushMouseEventTargets(MouseEvent mouseEvent,
				       MouseEventTargets targets)
    {
	targets.popAll();

	point.x = mouseEvent.getX();
	point.y = mouseEvent.getY();
	root.panelToGadget(point);
	int x0 = point.x;
	int y0 = point.y;

	if (x0 < 0 || x0 >= root.width || y0 < 0 || y0 >= root.height) {
	    return;
	}

	int x1 = x0;
	int y1 = y0;

	GadgetContainer container = root;
	targets.push(root, x1, y1);

	//Find individual children in which the specified
	//(x0, y0) has fallen.

	for (;;) {
	    Gadget[] children = container.children;

	    find:
	    {
		for (int i = 0, n = children.length; i < n; ++i) {
		    Gadget child = children[i];

		    if (x1 >= child.x && x1 < child.x + child.width &&
			y1 >= child.y && y1 < child.y + child.height) {
			x1 -= child.x;
			y1 -= child.y;
			targets.push(child, x1, y1);
			
			if (child instanceof GadgetContainer) {
			    container = (GadgetContainer)child;
			    break find;
			} else {
			    break;
			}
		    }
		}

		//No child found.
		break;
	    }
	}
    }

    /**
     * Offers the event to the top gadget in its own coordinates. If that gadget does not grab it,
     * the translation is undone and the entry is popped so the parent is tried next. A thrown
     * exception counts as not grabbed. On success the grabber stays on top.
     */
    private void dispatchMouseEvent(MouseEvent mouseEvent,
				    MouseEventTargets targets)
    {
	int x0 = mouseEvent.getX();
	int y0 = mouseEvent.getY();

	while (targets.size() > 0) {
	    point.x = x0;
	    point.y = y0;
	    targets.panelToGadget(point);

	    mouseEvent.translatePoint(point.x - x0, point.y - y0);

	    Gadget target = targets.top().gadget;
	    try {
		if (target.grabsMouseButton(mouseEvent)) {
		    target.handleMouseEvent(mouseEvent);
		    mouseEvent.translatePoint(x0 - point.x, y0 - point.y);
		    mouseEvent.consume();
		    return;
		}
	    } catch (Exception e) {
		//Should not happen
		e.printStackTrace();
	    }

	    //Need to bubble mouseEvent up a level.

	    mouseEvent.translatePoint(x0 - point.x, y0 - point.y);
	    targets.pop();
	}
    }

    /**
     * A target whose getRoot is null has been detached from the tree by an earlier handler and is
     * skipped. The event is still consumed.
     */
    private void handleMouseEvent(MouseEvent mouseEvent,
				  MouseEventTargets targets)
    {
	int x0 = mouseEvent.getX();
	int y0 = mouseEvent.getY();

	//Convert to coordinates w.r.t. gadget
	point.x = x0;
	point.y = y0;
	targets.panelToGadget(point);
	mouseEvent.translatePoint(point.x - x0, point.y - y0);

	Gadget target = targets.top().gadget;
	if (target.getRoot() != null) {
	    //Not deleted inside a previous mouse event handler.
	    try {
		target.handleMouseEvent(mouseEvent);
	    } catch (Exception e) {
		//Should not happen
		e.printStackTrace();
	    }
	}

	// The translation is undone so the caller and AWT see the panel coordinates again.
	mouseEvent.translatePoint(x0 - point.x, y0 - point.y);
	mouseEvent.consume();
    }
    
    //--------------------------------------------------------------------

    private static final class MouseEventTarget
    {
	public Gadget gadget;
	public int eventX, eventY;
    }

    /**
     * Stack of reusable entries. Growth doubles the capacity with a minimum of 10, and pop only
     * drops the gadget reference and keeps the entry.
     */
    private static final class MouseEventTargets
    {
	private MouseEventTarget[] stack;
	private int pushed;

	public MouseEventTargets()
	{
	    stack = new MouseEventTarget[0];
	    pushed = 0;
	}

	public void push(Gadget gadget, int eventX, int eventY)
	{
	    if (pushed == stack.length) {
		MouseEventTarget[] old = stack;
		stack = new MouseEventTarget[Math.max(10, 2*old.length)];
		if (pushed > 0) {
		    System.arraycopy(old, 0, stack, 0, pushed);
		}
		for (int i = pushed; i < stack.length; ++i) {
		    stack[i] = new MouseEventTarget();
		}
	    }

	    MouseEventTarget top = stack[pushed++];
	    top.gadget = gadget;
	    top.eventX = eventX;
	    top.eventY = eventY;
	}

	public int size()
	{
	    return pushed;
	}

	public MouseEventTarget top()
	{
	    return (pushed > 0) ? stack[pushed - 1] : null;
	}

	public void pop()
	{
	    if (pushed > 0) {
		MouseEventTarget top = stack[--pushed];
		top.gadget = null;
	    }
	}

	public void popAll()
	{
	    for (int i = 0; i < pushed; ++i) {
		MouseEventTarget top = stack[i];
		top.gadget = null;
	    }

	    pushed = 0;
	}

	public void panelToGadget(Point point)
	{
	    if (pushed == 0) {
		return;
	    }

	    ((RootGadget)stack[0].gadget).panelToGadget(point);
	    int x0 = point.x;
	    int y0 = point.y;

	    for (int i = 1; i < pushed; ++i) {
		Gadget gadget = stack[i].gadget;
		x0 -= gadget.x;
		y0 -= gadget.y;
	    }

	    point.x = x0;
	    point.y = y0;
	}
    }
}
