/*
 * A text label that shows a counter value for one element and acts as a part of that element's
 * styled view with a fixed role. When customViewAdded or counterChanged is called, the
 * SimpleCounterState is updated for the element, and the label text is replaced and refreshed only
 * if that state changed. On detach, it removes itself from the custom view manager reached through
 * the document listener and its view factory.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.styled.SimpleCounterState;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.TextLabel;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

public final class SimpleCounterVP extends TextLabel
    implements StyledElementViewPart, CustomViewManager.SimpleCounter
{
        private final SimpleCounterState counterState;
        private final StyledElementView view;
        private final StyledElementViewPart.Role role;

        public SimpleCounterVP(Style style, SimpleCounterState counterState,
                StyledElementView view, StyledElementViewPart.Role role) {
                super(style);
                
                this.counterState = counterState;
                this.view = view;
                this.role = role;
        }
        
        // --------------------------------------------------------------------
        // SimpleCounter
        // --------------------------------------------------------------------
        
        public boolean isHierarchical() {
                return counterState.isHierarchical();
        }

        // --------------------------------------------------------------------
        // StyledElementViewPart
        // --------------------------------------------------------------------
        
        public NodeView getView() {
                return this.view;
        }

        public ElementView getElementView() {
                return this.view; 
        }

        public StyledElementView getStyledElementView() {
                return this.view;
        }

        public StyledElementViewPart.Role getRole() {
                return this.role;
        }

        public void detachingViewFromModel(Document doc, int listenerId) {
                // The listener registered under listenerId must be a DocumentView whose view
                // factory is a StyledViewFactory; otherwise a cast fails.
                DocumentView docView = (DocumentView)
                doc.getDocumentListener(listenerId, true);

                StyledViewFactory viewFactory = (StyledViewFactory)
                docView.getViewFactory();

                CustomViewManager customMan = viewFactory.getCustomViewManager();
                // Removal names both this part and the element it counts for.
                customMan.remove(this, view.getElement());
        }
        
        public String toString() {
                return "SimpleCounterVP_" + view.getElement();
        }
        
        // --------------------------------------------------------------------

        public void customViewAdded() {
                // Running the counter update on addition gives the label its first text.
                counterChanged();
        }

        public void customViewRemoved() {
        }

        public void counterChanged() {
                // When updateState returns false the label is left as it is and no refresh is
                // done; setText comes before refresh so the new label is what gets redrawn.
                if (counterState.updateState(view.getElement())) {
                      setText(counterState.getCurrentLabel());
                      refresh();
                }
        }
}
