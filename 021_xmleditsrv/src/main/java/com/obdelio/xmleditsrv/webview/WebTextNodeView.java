/*
 * Represents a text node as a view that is its own single gadget and its own text-node part, so
 * every part or gadget lookup returns this object. It draws nothing, and edits to the text change
 * no state here. Its only state beyond the node is a replaceable HTML rendering and a flag that
 * decides which control characters typing may insert.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;

import java.awt.Graphics;

final class WebTextNodeView extends Gadget
    implements WebView, TextNodeView, TextNodeViewPart
{
    public final TextNode textNode;
    public final boolean preserveSpace;
    /**
     * Starts null; only setHTMLRendering writes it.
     */
    private HTMLRendering htmlRendering;

    public WebTextNodeView(TextNode textNode, boolean preserveSpace)
    {
	this.textNode = textNode;
	this.preserveSpace = preserveSpace;
    }

    /**
     * Stores the new rendering and returns the one it replaced, which is null on the first call.
     */
    public HTMLRendering setHTMLRendering(HTMLRendering htmlRendering)
    {
	HTMLRendering old = this.htmlRendering;
	this.htmlRendering = htmlRendering;
	return old;
    }

    // -----------------------------------------------------------------------
    // com.obdelio.xmledit.gadget.Gadget
    // -----------------------------------------------------------------------

    public void layout(int maxWidth, int maxHeight, boolean full)
    {}

    /**
     * Layout, paint and print are all empty, so nothing is drawn through Graphics.
     */
    public void paint(Graphics g)
    {}

    public void print(Graphics g)
    {}

    public Node getModel()
    {
	return textNode;
    }

    public void getGadgets(GadgetList gadgets, int pos)
    {
	// The view is its own single gadget, so both gadget queries add only this object whatever the
	// position.
	gadgets.appendGadget(this);
    }

    /**
     * Empty: the view holds no document state to release on detach.
     */
    public void detachingFromModel(Document document, int pos)
    {}

    // -----------------------------------------------------------------------
    // com.obdelio.xmledit.view.TextNodeView
    // -----------------------------------------------------------------------

    public TextNode getTextNode()
    {
	return textNode;
    }

    public void getTextGadgets(GadgetList gadgets, int pos)
    {
	gadgets.appendGadget(this);
    }

    /**
     * Tab and newline are accepted only when whitespace is preserved, and every other control
     * character is always refused; for example, '\n' with preserveSpace false returns false.
     */
    public boolean acceptsControlChar(char c)
    {
	if (preserveSpace) {
	    switch (c) {
	    case '\t':
	    case '\n':
		return true;
	    }
	}

	return false;
    }

    /**
     * Both edit callbacks are empty, since this view keeps no per-character state.
     */
    public void charInserted(char c, int atomOffset)
    {}

    public void charDeleted(char c, int atomOffset)
    {}

    // -----------------------------------------------------------------------
    // com.obdelio.xmledit.view.TextNodeViewPart
    // -----------------------------------------------------------------------

    public NodeView getView()
    {
	// The object acts as its own NodeView and TextNodeView, so both accessors return this.
	return this;
    }

    public TextNodeView getTextNodeView()
    {
	return this;
    }
}
