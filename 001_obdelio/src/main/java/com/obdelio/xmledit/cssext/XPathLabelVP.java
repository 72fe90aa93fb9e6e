/*
 * A text label, part of a styled element view, whose text is the string value of an XPath
 * expression evaluated on the view's element. The custom view manager calls documentChanged to
 * keep it current. In async mode the label is only queued with AsyncXPathText, which later calls
 * updateText; in sync mode the text is evaluated at once and set only when it differs. Detaching
 * the view unregisters the label from the manager of the owning document view.
 */
package com.obdelio.xmledit.cssext;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.TextLabel;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

public final class XPathLabelVP 
    extends TextLabel
    implements StyledElementViewPart, CustomViewManager.XPathLabel, 
        AsyncXPathText.TextVP
{
    private final StyledElementView view;
    private final Role role;

    private final StringExpr xpath;
    private final boolean async;

    public XPathLabelVP(Style style, StyledElementView view, Role role,
        StringExpr xpath, boolean async)
    {
        super(style);

        this.view = view;
        this.role = role;

        this.xpath = xpath;
        this.async = async;
    }

    //--------------------------------------------------------------------
    // com.obdelio.xmledit.view.ViewPart
    //--------------------------------------------------------------------

    public boolean equals(Object obj)
    {
        // Two labels are equal only when they are the same object, so equals-based lookups and
        // removals match this instance alone.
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
        // The DocumentView registered as listener id owns the factory whose custom view manager
        // tracks this label for its element.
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
        // Only async labels are ever queued with AsyncXPathText, so only they need removing from
        // it.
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
            // Any pending entry for this label is removed before it is queued again, so this
            // method never leaves it queued twice.
            AsyncXPathText.remove(this);
            AsyncXPathText.add(this);

            // Asynchronous evaluation of XPath expr.
            // This label is not refreshed immediately. It will be refreshed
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

        // Skips setText and refresh when the value is unchanged; for example, a failing expression
        // yields "" and clears only a label that currently shows text.
        if (!text.equals(getText())) {
            updateText(text);
        }
    }

    // See AsyncXPathText.TextVP.updateText.
    public void updateText(String text)
    {
        // The text is set before refresh so that the redraw uses the new value.
        setText(text);
        refresh();
    }
}
