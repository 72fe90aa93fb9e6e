/*
 * Hosts a DocumentView as its root gadget and serves as both its own focus cycle root and a
 * Scrollable viewport client. The constructor calls initialize, which stores a CommandEnv,
 * installs a DocumentFocusTraversalPolicy with Tab and Shift+Tab traversal keys, and derives
 * scroll units from the font. Focus is refused while the view holds no document. Input method
 * requests go to the view's compose area only while a static flag, shared by all panes, is set.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.gadget.GadgetPanel;
import com.obdelio.xmledit.gadget.RootGadget;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.FontMetrics;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.im.InputMethodRequests;
import java.util.HashSet;

import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class DocumentPane extends GadgetPanel implements Scrollable
{
    protected CommandEnv commandEnv;
    /**
     * Width of the widest glyph of the pane font, returned as the horizontal unit increment.
     */
    protected int horizScrollUnit;
    /**
     * Font line height, returned as the vertical unit increment.
     */
    protected int vertScrollUnit;

    /**
     * Shared by every pane and filled by the static initializer at the end with plain Tab.
     */
    protected static final HashSet<KeyStroke> forwardTraversalKeys =
	new HashSet<KeyStroke>();
    protected static final HashSet<KeyStroke> backwardTraversalKeys =
	new HashSet<KeyStroke>();
    /**
     * Never filled, so passing it leaves no key that moves focus up out of the pane.
     */
    protected static final HashSet<KeyStroke> upCycleTraversalKeys =
	new HashSet<KeyStroke>();

    public DocumentPane(CommandEnv commandEnv)
    {
	super(DEFAULT_BACKGROUND);

	initialize(commandEnv);
    }

    protected void initialize(CommandEnv commandEnv)
    {
	setCommandEnv(commandEnv);
	initialize();

	// The pane becomes its own cycle root with its own policy, so traversal among the view's parts
	// stays inside it.
	setFocusCycleRoot(true);
	setFocusTraversalPolicy(new DocumentFocusTraversalPolicy());
	setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
			      forwardTraversalKeys);
	setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
			      backwardTraversalKeys);
	setFocusTraversalKeys(KeyboardFocusManager.UP_CYCLE_TRAVERSAL_KEYS,
			      upCycleTraversalKeys);

	setAutoscrolls(true);

	// Scroll units are computed once, from the font current at this point.
	FontMetrics fm = getFontMetrics(getFont());
	horizScrollUnit = fm.getMaxAdvance();
	vertScrollUnit = fm.getHeight();
    }

    public void setCommandEnv(CommandEnv commandEnv)
    {
	// A null argument is replaced by a default CommandEnv, so this setter never stores null.
	if (commandEnv == null) {
	    commandEnv = new CommandEnv();
	}

	this.commandEnv = commandEnv;
    }

    public CommandEnv getCommandEnv()
    {
	return commandEnv;
    }

    public boolean isFocusable()
    {
	// root is a DocumentView because createRootGadget builds one; the pane is focusable only once
	// the view has a document.
	DocumentView docView = (DocumentView) root;
	return docView.getDocument() != null;
    }

    // Gives the focus to the component preceding this one in the nearest
    // showing, focusable and enabled focus cycle root.
    public void transferFocusBackward()
    {
	// findTraversalRoot also makes this root the global current cycle root.
	Container container = findTraversalRoot();

	Component component = this;
	// Climbs cycle roots while the current one is hidden, unfocusable or disabled, keeping in
	// component the child from which to step back.
	while (container != null &&
	       (!container.isShowing() ||
		!container.isFocusable() ||
		!container.isEnabled())) {

	    component = container;
	    container = component.getFocusCycleRootAncestor();
	}

	if (container != null) {
	    FocusTraversalPolicy policy = container.getFocusTraversalPolicy();
	    Component comp = policy.getComponentBefore(container, component);

	    // When the policy has no predecessor, focus falls back to the container's default
	    // component.
	    if (comp == null) {
		comp = policy.getDefaultComponent(container);
	    }

	    if (comp != null) {
		comp.requestFocusInWindow();
	    }
	}
    }

    protected final Container findTraversalRoot()
    {
	Container currentRoot =
	    KeyboardFocusManager.getCurrentKeyboardFocusManager().
	    getCurrentFocusCycleRoot();

	Container root;
	// Keeps this pane if it is already the current cycle root; otherwise takes the nearest
	// ancestor cycle root, or this pane when none exists.
	if (currentRoot == this) {
	    root = this;
	} else {
	    root = getFocusCycleRootAncestor();
	    if (root == null) {
		root = this;
	    }
	}

	// The manager is updated only when the chosen root differs from the current one.
	if (root != currentRoot) {
	    KeyboardFocusManager.getCurrentKeyboardFocusManager().
		setGlobalCurrentFocusCycleRoot(root);
	}

	return root;
    }

    protected RootGadget createRootGadget()
    {
	return new DocumentView(this);
    }

    /**
     * The returned helper listens to the viewport; callers keep it to toggle width tracking and
     * dot visibility.
     */
    public JScrollPaneSupport addToScrollPane(JScrollPane scrollPane)
    {
	scrollPane.setViewportView(this);
	return new JScrollPaneSupport(this, scrollPane);
    }

    public DocumentView getDocumentView()
    {
	return (DocumentView) root;
    }

    // ---------------------------------------------------------------------
    // Scrollable
    // ---------------------------------------------------------------------

    public int getScrollableUnitIncrement(Rectangle visible, int orientation, 
					  int direction)
    {
	// direction is negative or positive
	return (orientation == SwingConstants.HORIZONTAL) ?
	    horizScrollUnit : vertScrollUnit;
    }

    /**
     * One full visible page in the given orientation.
     */
    public int getScrollableBlockIncrement(Rectangle visible, int orientation, 
					   int direction)
    {
	// direction is negative or positive
	return (orientation == SwingConstants.HORIZONTAL) ?
	    visible.width : visible.height;
    }

    public Dimension getPreferredScrollableViewportSize()
    {
	return getPreferredSize();
    }

    /**
     * Returns false so the viewport never stretches the pane; JScrollPaneSupport instead re-lays
     * out the view to the viewport width on resize.
     */
    public boolean getScrollableTracksViewportWidth()
    {
	return false;
    }

    public boolean getScrollableTracksViewportHeight()
    {
	return false;
    }

    // ---------------------------------------------------------------------
    // input method
    // ---------------------------------------------------------------------

    // Global flag telling whether document panes act as input method
    // clients.

    private static final boolean[] activeInputMethodClient = new boolean[1];

    /**
     * The one-element array serves as the lock, since a primitive boolean field cannot be
     * synchronized on.
     */
    public static void setActiveInputMethodClient(boolean set)
    {
	synchronized (activeInputMethodClient) {
	    activeInputMethodClient[0] = set;
	}
    }

    public static boolean isActiveInputMethodClient()
    {
	synchronized (activeInputMethodClient) {
	    return activeInputMethodClient[0];
	}
    }

    public InputMethodRequests getInputMethodRequests()
    {
	// Returning null makes the pane supply no input method requests.
	if (isActiveInputMethodClient()) {
	    return ((DocumentView) root).getComposeArea();
	} else {
	    return null;
	}
    }

    // ---------------------------------------------------------------------

    static {
	forwardTraversalKeys.add(
	    KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));

	backwardTraversalKeys.add(
	    KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK));
    }
}
