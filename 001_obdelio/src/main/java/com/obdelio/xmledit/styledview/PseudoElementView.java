/*
 * A paragraph gadget that serves both as the view of a pseudo-element's text node and as its
 * text-node view part. The constructor inserts a PseudoElementViewPart for the node as child 0,
 * and getTextNode, getModel and both editing callbacks reach the node through that child, so it
 * must remain first. getGadgets reports the paragraph itself, while getTextGadgets reports every
 * child.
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

public class PseudoElementView extends Paragraph
    implements TextNodeView, TextNodeViewPart, StyledView
{
    public PseudoElementView(Style style, TextNode textNode, boolean isInline)
    {
        super(style);

        this.isInline = isInline;

        // The part shares this view's style and finds its view by casting its parent, which is why
        // it is inserted into this paragraph right away.
        PseudoElementViewPart part = new PseudoElementViewPart(style, textNode);
        insertChild(0, part);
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
        return getTextNode();
    }

    public void detachingFromModel(Document doc, int listenerId)
    {
    }

    public void getGadgets(GadgetList gadgetList, int listenerId)
    {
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

    public NodeView getView()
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
        // Relies on child 0 being the part made in the constructor; any other gadget there makes
        // the cast throw.
        PseudoElementViewPart part = (PseudoElementViewPart) children[0];
        return (TextNode) part.getTextAccess();
    }

    public void getTextGadgets(GadgetList gadgetList, int listenerId)
    {
        for (Gadget gadget : children) {
            gadgetList.appendGadget(gadget);
        }
    }

    // --------------------------------------------------------------------
    // TextNodeViewPart
    // --------------------------------------------------------------------

    public boolean acceptsControlChar(char unicode)
    {
        // Newline and tab are accepted only under white-space PRE; every other control character
        // is refused.
        switch (unicode) {
        case '\n':
        case '\t':
            return (style.whiteSpace == Style.WhiteSpace.PRE);
        default:
            return false;
        }
    }

    public void charInserted(char unicode, int offset)
    {
        // Forwards to the three-argument charInserted with the text node taken from child 0;
        // charDeleted does the same.
        charInserted(unicode, getTextNode(), offset);
    }

    public void charDeleted(char unicode, int offset)
    {
        charDeleted(unicode, getTextNode(), offset);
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
        // Both display methods use the flag fixed at construction: true gives INLINE_BLOCK, false
        // BLOCK.
        return isInline;
    }

    // --------------------------------------------------------------------

    protected final boolean isInline; // CSS.display
}
