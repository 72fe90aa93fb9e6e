/*
 * A LabeledItem gadget that records the StyledElementView and role it stands for;
 * ContainerViewBase builds one to hold marker labels beside a content gadget, giving it the
 * content's role.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.LabeledItem;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

public class LabeledItemVP extends LabeledItem
    implements StyledElementViewPart
{
    /**
     * Set only by the constructor; all three view accessors return it.
     */
    private StyledElementView view;
    private Role role;

    public LabeledItemVP(Style style, StyledElementView view, Role role) {
        super(style);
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
     * Detaching does no work for this gadget.
     */
    public void detachingViewFromModel(Document document, int id) {
    }

    // --------------------------------------------------------------------
    // Object
    // --------------------------------------------------------------------

    public String toString() {
        // Identifies the gadget by the view's element, as LabeledItemVP_ followed by the element's
        // string form.
        return "LabeledItemVP_" + view.getElement();
    }
}
