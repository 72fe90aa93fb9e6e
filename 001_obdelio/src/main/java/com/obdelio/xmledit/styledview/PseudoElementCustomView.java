/*
 * A paragraph gadget that is both the whole view of a pseudo-element text node and its own
 * text-node view part, with content supplied as prebuilt parts. initView appends those parts as
 * children, while getGadgets reports only this gadget and getTextGadgets reports none. Control
 * characters are always refused and insert or delete notifications are ignored. Its display is
 * BLOCK or INLINE_BLOCK according to the flag given at construction.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.StyledView;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;

public class PseudoElementCustomView extends Paragraph
    implements TextNodeView, TextNodeViewPart, StyledView
{
    public PseudoElementCustomView(Style style, 
        TextNode textNode, boolean isInline)
    {
        super(style);

        this.textNode = textNode;
        this.isInline = isInline;
    }  

    public void initView(
        TextNodeViewPart[] parts, StyledViewFactory viewFactory)
    {
        // Parts are appended in array order after any existing children; each must also be a
        // Gadget or the cast throws ClassCastException.
        for (TextNodeViewPart part : parts) {
            addChild((Gadget) part);
        }
    }

    protected Gadget[] reorderChildrenVisually(int start, int end)
    {
        return BidiVisualOrder.reorderChildren(this, start, end);
    }

    // --------------------------------------------------------------------
    // View
    // --------------------------------------------------------------------

    public Node getModel()
    {
        return this.textNode;
    }

    public void detachingFromModel(Document doc, int listenerId)
    {
    }

    public void getGadgets(GadgetList gadgetList, int listenerId)
    {
        // Only this gadget is listed; the parts added in initView are reached through it as
        // children.
        gadgetList.appendGadget(this);
    }

    public String getViewToolTip()
    {
        return null;
    }

    // --------------------------------------------------------------------
    // TextNodeView
    // --------------------------------------------------------------------

    public TextNodeView getTextNodeView()
    {
        return this;
    }

    /**
     * Returns the TextNode represented by this view.
     *
     * @return the TextNode represented by this view.
     */
    public TextNode getTextNode()
    {
        return this.textNode;
    }

    public void getTextGadgets(GadgetList gadgetList, int listenerId)
    {
        // No text gadgets.
    }

    // --------------------------------------------------------------------
    // TextNodeViewPart
    // --------------------------------------------------------------------

    public NodeView getView()
    {
        return this;
    }

    public boolean acceptsControlChar(char unicode)
    {
        return false; // never
    }

    /**
     * Both editing callbacks are no-ops, so character insertions and deletions change nothing in
     * this view.
     */
    public void charInserted(char unicode, int offset)
    {
    }

    public void charDeleted(char unicode, int offset)
    {
    }

    // --------------------------------------------------------------------
    // Box model
    // --------------------------------------------------------------------

    public Display getDisplay()
    {
        if (isInline) {
            return Display.INLINE_BLOCK;
        } else {
            return Display.BLOCK;
        }
    }

    public boolean isInlineDisplay()
    {
        return isInline;
    }

    // --------------------------------------------------------------------

    protected final TextNode textNode;
    /**
     * Fixed at construction; true gives INLINE_BLOCK and false gives BLOCK.
     */
    protected final boolean isInline; // CSS.display
}
