/*
 * Shows a counter's current label as text and keeps it current for its element's view. As a
 * StyledElementViewPart it reports its owning view and role; as a CustomViewManager.Counter it
 * hands name, multiplicity, style and initialization to its CounterState. When customViewAdded or
 * updateCounter runs, the state is recomputed for the view's element, and the text is replaced
 * only when the state reports a change. On detaching, it removes itself from the CustomViewManager
 * of the document view's factory.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styled.CounterAction;
import com.obdelio.xmledit.styled.CounterState;
import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.TextLabel;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.util.Map;

/**
 * Text label displaying the current value of a counter.
 *
 * @see com.obdelio.xmledit.styledview
 */
public final class CounterVP extends TextLabel 
    implements StyledElementViewPart, CustomViewManager.Counter
{
    /**
     * All counting is done by this state; this class relays calls to it and shows its current
     * label.
     */
    private final CounterState counterState;

    private final StyledElementView view;
    private final Role role;

    public CounterVP(Style style, CounterState counterState, 
        StyledElementView view, Role role)
    {
        super(style);

        this.counterState = counterState;

        this.view = view;
        this.role = role;
    }

    // --------------------------------------------------------------------
    // StyledElementViewPart
    // --------------------------------------------------------------------

    public NodeView getView() {
        return view;
    }

    public ElementView getElementView() {
        return view;
    }

    public StyledElementView getStyledElementView() {
        return view;
    }

    public Role getRole() {
        return role;
    }

    /**
     * Removes this counter, keyed by its element, from the CustomViewManager of the factory of the
     * document view registered under id.
     */
    public void detachingViewFromModel(Document document, int id) {
        // The casts require the listener registered under id to be a DocumentView whose factory is
        // a StyledViewFactory; anything else throws ClassCastException.
        DocumentView docView = (DocumentView)
            document.getDocumentListener(id, true);
        StyledViewFactory styledViewFactory = (StyledViewFactory)
            docView.getViewFactory();

        // Removal passes both this counter and the element it displays.
        styledViewFactory.getCustomViewManager().remove(this, view.getElement());
    }

    // --------------------------------------------------------------------
    // CustomViewManager.Counter
    // --------------------------------------------------------------------

    public String getName() {
        return counterState.getCounterName();
    }

    public boolean isMultipleCounter() {
        return counterState.isMultipleCounter();
    }

    public StyleValue.Keyword getCounterStyle() {
        return counterState.getCounterStyle();
    }

    public void initCounter(Map<Element, CounterAction[]> actionMap,
        StyleValue.Keyword[] styles) 
    {
        // The action map and styles are handed to the state, which updateCounter later evaluates
        // against this view's element.
        counterState.initState(actionMap, styles);
    }

    public void customViewAdded() {
        // A newly added counter computes and shows its value at once.
        updateCounter();
    }

    /**
     * Removal does no work, so the last label text set stays as it is.
     */
    public void customViewRemoved() {
    }

    public void updateCounter() {
        // updateState returns whether the value changed; only then are the text replaced and
        // refresh called.
        if (counterState.updateState(view.getElement())) {
            setText(counterState.getCurrentLabel());
            refresh();
        }
    }

    // --------------------------------------------------------------------
    // Object
    // --------------------------------------------------------------------

    public String toString() {
        // Produces CounterVP_, the element, then the state's string in braces.
        StringBuilder sb = new StringBuilder();

        sb.append("CounterVP_");
        sb.append(view.getElement());
        sb.append(" { ");
        sb.append(counterState.toString());
        sb.append(" }");

        return sb.toString();
    }
}
