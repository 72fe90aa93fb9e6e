/*
 * Shows a counter label as a custom part of an element's view, taking the label from a
 * SimpleCounterState. add builds the part, attaches it to the view and registers it with the
 * custom view manager. After that, counterChanged asks the state to update against the owner
 * element. Only when the state reports a change does it send a PATCH_TEXT change with the part's
 * id and its new label.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.styled.SimpleCounterState;

final class SimpleCounterCP extends WebCustomPart
    implements CustomViewManager.SimpleCounter
{
    private final SimpleCounterState counterState;

    public static SimpleCounterCP add(
        SimpleCounterState counterState,
        WebCustomizableView view, WebCustomViewManager customViewManager) 
    {
        SimpleCounterCP counterCustomView = new SimpleCounterCP(
            counterState, view.getElement(), customViewManager);
        
        view.addCustomPart(counterCustomView);

        // Registration passes the hierarchical flag from the state and the owner element of the
        // part just built.
        customViewManager.add(counterCustomView, counterCustomView.isHierarchical(), 
            counterCustomView.ownerElement);

        return counterCustomView;
    }

    public SimpleCounterCP(SimpleCounterState counterState, Element ownerElement,
                           WebCustomViewManager customViewManager)
    {
        super(ownerElement, customViewManager);
        
        this.counterState = counterState;
    }

    public boolean isHierarchical()
    {
        return counterState.isHierarchical();
    }

    public String getLabel()
    {
        return counterState.getCurrentLabel();
    }

    public void customViewAdded()
    {
        counterChanged();
    }

    /*
     * Recomputes the label of the counter and, if its state changed,
     * sends the new label to the document view.
     */
    public void counterChanged()
    {
        if (counterState.updateState(ownerElement))
        {
            customViewManager.addDocumentViewEvent(DocumentViewEvent.ChangeType.PATCH_TEXT,
                "id", id,
                "text", this.getLabel());
        }
    }
}
