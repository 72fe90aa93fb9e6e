/*
 * A lightweight element view for web output. It holds an Element plus the style, display mode and
 * inline flag set by initStyledView, while the layout and painting methods required by its base
 * types do nothing or return fixed values. addChildViewGadgets keeps child views in the element's
 * sibling order. Custom parts added through addCustomPart are removed from the factory's
 * CustomViewManager when the view detaches from its model.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.styled.ElementViewBase;
import com.obdelio.xmledit.styled.ElementViewPartBase;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.StyledView;
import com.obdelio.xmledit.styled.ViewParameters;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Dimension;
import java.awt.Graphics;

public class WebElementView extends GadgetContainer
    implements WebCustomizableView, WebStyledView,
               ElementViewBase, ElementViewPartBase
{

    public final Element element;
    /**
     * Null until initStyledView or setStyle runs; the margin getters return 0 while it is null.
     */
    private Style style; // view style, not <style> element.
    /**
     * Starts as TREE, so a view that is never styled counts as a tree view in isTreeView.
     */
    private StyledView.Display display;
    private boolean isInline;
    private boolean isCustomView;

    private HTMLRendering htmlRendering;

    /**
     * Grows by one element for each addCustomPart call. It is cleared by detachingFromModel.
     */
    private WebCustomPart[] customParts; // might be null.

    public WebElementView(Element element)
    {
        this.element = element;

        style = null;
        display = StyledView.Display.TREE;
        isInline = false;
        isCustomView = false;
    }

    // -----------------------------------------------------------------------
    //
    // WebView stuff
    //
    // -----------------------------------------------------------------------

    public HTMLRendering setHTMLRendering(HTMLRendering rendering)
    {
        // Returns the previous rendering so a caller can restore it later.
        HTMLRendering old = htmlRendering;
        htmlRendering = rendering;
        return old;
    }

    public void addCustomPart(WebCustomPart part)
    {
        // Each call appends the part, with no duplicate check.
        if( customParts == null ) {
            customParts = new WebCustomPart[1];
            customParts[0] = part;
        } else {
            customParts =
                          ArrayUtil.append(customParts, part);
        }
    }

    public WebCustomPart[] getCustomParts()
    {
        return customParts;
    }

    // -----------------------------------------------------------------------
    //
    // WebStyledView stuff
    //
    // -----------------------------------------------------------------------

    public void initStyledView(Style style, ViewParameters parameters,
                               boolean isInline)
    {
        this.style = style;
        // The display mode comes from the keyword in parameters.display.
        this.display = StyledView.Display.fromKeyword(parameters.display);
        this.isInline = isInline;
    }

    public void setCustomView(boolean yesno)
    {
        isCustomView = yesno;
    }

    // -----------------------------------------------------------------------
    //
    // useless stuff needed by ElementViewBase
    //
    // -----------------------------------------------------------------------

    public void getSizeConstraints(Gadget child, Dimension constraints)
    {
        constraints.height = -1;
        constraints.width = -1;
    }

    public void layout(int availableWidth, int maxHeight,
                       boolean full)
    {
        // nop
    }

    public void paint(Graphics g)
    {
        // nop
    }

    public void print(Graphics g)
    {
        // nop
    }

    // -----------------------------------------------------------------------
    //
    // stuff for WebDocumentView
    //
    // -----------------------------------------------------------------------

    public Node getModel()
    {
        return element;
    }

    public void getGadgets(GadgetList gadgets, int pos)
    {
        // This view is its own single gadget; it adds nothing else to the list.
        gadgets.appendGadget(this);
    }

    public void detachingFromModel(Document document, int docListener)
    {
        // Remove any created CustomViewPart from CustomViewManager.

        if( customParts != null ) {
            // The field is cleared before the parts are removed, so a second detach finds nothing
            // left to remove.
            WebCustomPart[] parts = customParts;
            customParts = null;

            // The docListener index leads back to the owning WebDocumentView, whose factory holds
            // the CustomViewManager.
            WebDocumentView docView =
                (WebDocumentView) document.getDocumentListener(docListener, true);
            WebViewFactory viewFactory = (WebViewFactory)
                                         docView.getViewFactory();
            CustomViewManager customViewManager =
                viewFactory.getCustomViewManager();

            for( WebCustomPart part : parts ) {
                customViewManager.remove(part, element);
            }
        }
    }

    // -----------------------------------------------------------------------
    //
    // ElementViewBase stuff
    //
    // -----------------------------------------------------------------------

    public boolean isCustomView()
    {
        return isCustomView;
    }

    public Style getStyle()
    {
        return style;
    }

    public boolean hasDynamicVerticalMargins()
    {
        return false;
    }

    public int getMarginTop()
    {
        return (style == null) ? 0 : style.marginTop;
    }

    public int getMarginBottom()
    {
        return (style == null) ? 0 : style.marginBottom;
    }

    public StyledView.Display getDisplay()
    {
        return display;
    }

    public boolean isInlineDisplay()
    {
        return isInline;
    }

    public String getViewToolTip()
    {
        return null;
    }

    public boolean isTreeView()
    {
        // True only for TREE and INLINE_TREE; every other display mode gives false.
        switch( display ) {
            default:
                return false;
            case INLINE_TREE:
            case TREE:
                return true;
        }
    }

    public Element getElement()
    {
        return element;
    }

    public Gadget addChildViewGadgets(NodeView child, int index)
    {
        // Inserts child's gadget at the correct location.
        Node node = child.getModel();

        // Inserts the child before the first existing child that follows it among siblings.
        // Example: with siblings A, B, C and views for A and C, adding B skips A (B is not before
        // A), stops at C (B is a previous sibling of C), and inserts at index 1. If no existing
        // child follows, the new one is appended.
        int N = children.length;
        int idx = N;

        for( int i = 0; i < N; ++i ) {
            Node n = ((NodeView) children[i]).getModel();

            if( isAfterNode(n, node) ) {
                idx = i;
                break;
            }
        }

        insertChild(idx, (Gadget) child);

        return this;
    }

    static final private boolean isAfterNode(Node node, Node ref)
    {
        // True when ref is one of node's previous siblings, that is, node comes after ref under
        // the same parent. It walks back through the siblings one at a time.
        for( Node n = node.getPreviousSibling();
                n != null; n = n.getPreviousSibling() ) {
            if( n == ref ) {
                return true;
            }
        }

        return false;
    }

    public Gadget removeChildViewGadgets(NodeView child, int index)
    {
        // Removal is by identity, so the child's position does not need to be found again.
        removeChild((Gadget) child);
        return this;
    }

    public ElementView getElementView()
    {
        return this;
    }

    public NodeView getView()
    {
        return this;
    }

    public void setStyle(Style style)
    {
        this.style = style;
    }
}
