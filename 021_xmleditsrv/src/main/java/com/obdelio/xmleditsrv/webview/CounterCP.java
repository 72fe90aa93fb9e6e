/*
 * Shows the current label of a CSS counter inside a custom view and keeps it in step with the
 * document. Every counter query and state change is delegated to a CounterState. When an update
 * reports a changed label, a PATCH_TEXT event carrying this part's id and the new text is queued
 * on the view manager. The add factory wires a new part into both the view and the manager, which
 * registers it under the counter name and the owner element.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styled.CounterAction;
import com.obdelio.xmledit.styled.CounterState;
import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.util.Map;

/**
 * Custom part which displays the label of a CSS counter and keeps it
 * up to date.
 */
final class CounterCP
  extends WebCustomPart
  implements CustomViewManager.Counter
{
  /**
   * Holds the counter's computed values; this class keeps no counter state of its own.
   */
  private final CounterState counterState;

  /**
   * Creates the part, attaches it to the view, then registers it with the manager.
   */
  public static CounterCP add(
    CounterState counterState, WebCustomizableView view, 
    WebCustomViewManager customViewManager)
  {
    CounterCP cp = new CounterCP(counterState, view.getElement(),
                                 customViewManager);
    view.addCustomPart(cp);

    customViewManager.add(cp, cp.getName(), cp.ownerElement);
    return cp;
  }

  public CounterCP(
    CounterState counterState, Element owner, 
    WebCustomViewManager customViewManager)
  {
    super(owner, customViewManager);
    this.counterState = counterState;
  }    

  // ---------------------------------------------------------------------
  // WebCustomPart
  // ---------------------------------------------------------------------

  public String getName() {
    return this.counterState.getCounterName();
  }

  // ---------------------------------------------------------------------
  // CustomViewManager.Counter
  // ---------------------------------------------------------------------

  public String getLabel() {
    return this.counterState.getCurrentLabel();
  }

  @Override
  public boolean isMultipleCounter() {
    return this.counterState.isMultipleCounter();
  }

  @Override
  public StyleValue.Keyword getCounterStyle() {
    return this.counterState.getCounterStyle();
  }

  @Override
  public void initCounter(
    Map<Element, CounterAction[]> allCounterActions, 
    StyleValue.Keyword[] rootCounterStyles)
  {
    this.counterState.initState(allCounterActions, rootCounterStyles);
  }

  @Override
  public void customViewAdded() {
    // Computes the label as soon as the part joins the view, so it does not wait for a later
    // update.
    this.updateCounter();
  }

  @Override
  public void updateCounter() {
    // An event is queued only when updateState returns true, so unchanged labels send nothing to
    // the client.
    if (this.counterState.updateState(this.ownerElement)) {
      this.customViewManager.addDocumentViewEvent(DocumentViewEvent.ChangeType.PATCH_TEXT, 
                                        "id", this.id, "text", this.getLabel());
    }
  }
}
