/*
 * A paragraph of text, part of a styled element view, filled with the string value of an XPath
 * expression on the view's element and kept current by the custom view manager. It starts empty.
 * documentChanged either queues it with AsyncXPathText, which later calls updateText, or evaluates
 * at once and updates only on change. The text lives in the inherited text accessor, and updates
 * refresh the parent gadget when there is one. Its directionality is computed lazily from the
 * view's model.
 */
package com.obdelio.xmledit.cssext;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.TextAccessImpl;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.BidiExtension;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

public final class XPathParagraphTextVP
    extends ParagraphText
    implements StyledElementViewPart, CustomViewManager.XPathLabel, 
        AsyncXPathText.TextVP
{
    private final StyledElementView view;
    private final Role role;

    private final StringExpr xpath;
    private final boolean async;

    public XPathParagraphTextVP(Style style, StyledElementView view,
        Role role, StringExpr xpath, boolean async)
    {
        // The text stays empty until documentChanged or updateText sets it.
        super(style, "");

        this.view = view;
        this.role = role;

        this.xpath = xpath;
        this.async = async;
    }

    protected int getDirectionality() 
    {
        // Computed on first use and cached in the inherited field; later calls return the cached
        // value while it is not DIRECTION_UNKNOWN.
        if (directionality == DIRECTION_UNKNOWN) {
            directionality = 
                BidiExtension.findDirectionality(view.getModel(), 0);
        }

        return directionality;
    }

    //--------------------------------------------------------------------
    // com.obdelio.xmledit.view.ViewPart
    //--------------------------------------------------------------------

    public boolean equals(Object obj)
    {
        // Identity equality, so equals-based lookups and removals match this instance alone.
        return this == obj;
    }

    public NodeView getView()
    {
        return view;
    }

    public ElementView getElementView()
    {
        return view; // Equivalent to getView().
    }

    //--------------------------------------------------------------------
    // com.obdelio.xmledit.styledview.StyledElementViewPart
    //--------------------------------------------------------------------

    public StyledElementView getStyledElementView()
    {
        return view; // Equivalent to getView().
    }

    public Role getRole()
    {
        return role;
    }

    public void detachingViewFromModel(Document doc, int id)
    {
        // Unregisters this text from the custom view manager of the DocumentView registered as
        // listener id.
        StyledViewFactory viewFactory = (StyledViewFactory)
            ((DocumentView) doc.getDocumentListener(id, true)).getViewFactory();

        viewFactory.getCustomViewManager().remove(this, view.getElement());
    }

    //--------------------------------------------------------------------
    // com.obdelio.xmledit.styled.CustomViewManager.XPathLabel
    //--------------------------------------------------------------------

    public StringExpr getXPath()
    {
        return xpath;
    }

    public void customViewAdded()
    {
    }

    public void customViewRemoved()
    {
        if (async) {
            AsyncXPathText.remove(this);
        }
    }

    public void commitChanges()
    {
    }

    public void documentChanged(ExprContext ctx)
    {
        if (async) {
            // Removing before re-adding means this method never leaves the paragraph queued twice.
            AsyncXPathText.remove(this);
            AsyncXPathText.add(this);

            // Asynchronous evaluation of XPath expr.
            // This text is not refreshed immediately. It will be refreshed
            // when AsyncXPathText calls updateText().
            return;
        }

        // Synchronous evaluation of XPath expr.

        String text = "";
        try { 
            text = xpath.eval(view.getElement(), ctx); 
        } catch (EvalException e) {
            // Evaluation errors yield an empty text.
        }

        // getText reads the backing TextAccessImpl, so an unchanged result causes no update or
        // refresh.
        if (!text.equals(getText())) {
            updateText(text);
        }
    }

    public String getText()
    {
        // Requires the inherited text field to be a TextAccessImpl; any other implementation makes
        // this cast throw ClassCastException.
        return ((TextAccessImpl) text).getText();
    }

    // See AsyncXPathText.TextVP.updateText.
    public void updateText(String newText)
    {
        ((TextAccessImpl) text).setText(newText);
        // When attached to a parent gadget, the parent is refreshed; otherwise only this paragraph
        // is.
        if (parent != null) parent.refresh(); else refresh();
    }
}
