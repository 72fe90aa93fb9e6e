/*
 * Customizes gadget event dispatch for a document view. A mouse press first gives gadget focus to
 * the root, a focus gain makes the panel the global focus cycle root, and pointer motion over text
 * gadgets switches between a text and a crosshair cursor. Other events go straight to the
 * superclass.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.gadget.EventDispatcher;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.RootGadget;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

public final class DocumentViewEventDispatcher extends EventDispatcher
{
    private Cursor textCursor;
    private Cursor textEndCursor;

    public DocumentViewEventDispatcher(RootGadget root)
    {
	super(root);
	
	textCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
	// Shown when the pointer lies past the last character of a text node.
	textEndCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    public void dispatchEvent(AWTEvent e)
    {
	switch (e.getID()) {
	// No break: the press falls through to default, so it is still dispatched after the focus
	// moves.
	case MouseEvent.MOUSE_PRESSED:
	    // Give the focus to the root gadget, then dispatch as usual.
	    setFocusGadget(root);
	default:
	    super.dispatchEvent(e);
	    break;

	case FocusEvent.FOCUS_GAINED:
	    // Make the gadget panel the current focus cycle root.
	    KeyboardFocusManager.
		getCurrentKeyboardFocusManager().
		setGlobalCurrentFocusCycleRoot(gadgetPanel);

	    super.dispatchEvent(e);
	    break;
	}
    }

    protected void movedOverGadget(Gadget g, int x, int y)
    {
	if (g instanceof TextNodeViewText) {
	    TextNodeViewText text = (TextNodeViewText) g;

	    int offset = text.gadgetToModel(x, y);

	    // An offset at or past the text length means the pointer is beyond the last character;
	    // with length 5, offset 5 picks the crosshair.
	    Cursor cursor = 
		(offset >= text.getTextNodeView().getTextNode().getTextLength()) ?
		textEndCursor : textCursor;

	    // setCursor is called only when the cursor actually changes.
	    if (currentCursor != cursor) {
		currentCursor = cursor;
		gadgetPanel.setCursor(cursor);
	    }
	} else {
	    super.movedOverGadget(g, x, y);
	}
    }
}
