package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;

/**
	The view of an element. It is either a tree view or an inline view.
*/
public interface ElementView extends NodeView
{
    /**
     * The element that this view renders.
     */
    public Element getElement();

    /**
	Adds the gadgets of the view of a child.
	@param index index of child in ElementContent.
	@return the Gadget added to this ElementView as child, or null if no 
	Gadget was added.
    */
    public Gadget addChildViewGadgets(NodeView childView, int index);

    /**
	Removes the gadgets of the view of a child. Returns the child Gadget 
	which was removed from this ElementView as child, or null if no Gadget 
	was removed.
    @param index index of child in ElementContent.
    */
    public Gadget removeChildViewGadgets(NodeView childView, int index);

    /**
     * True for a tree view, false for an inline view.
     */
    public boolean isTreeView();
}
