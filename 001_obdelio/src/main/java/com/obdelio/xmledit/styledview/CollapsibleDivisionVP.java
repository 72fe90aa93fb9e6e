/*
 * Collapsible division gadget that belongs to a StyledElementView in a given role. When its
 * collapsed state changes, it gathers that element view's gadgets and walks them recursively. Each
 * gadget that is part of the same view, implements ToggleCollapsed and serves as a start or end
 * label is updated from this division and repainted, so the label toggles reflect the new state.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.CollapsibleDivision;
import com.obdelio.xmledit.styledgadget.ToggleCollapsed;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

/**
 * A collapsible division that is part of a {@link StyledElementView}.
 * <blockquote><font color=red>Not public API.</font></blockquote>
 *
 */
public class CollapsibleDivisionVP extends CollapsibleDivision
                                   implements StyledElementViewPart
{
    /**
     * Owning element view, returned by all three view getters.
     */
    private StyledElementView view;
    private StyledElementViewPart.Role role;

    public CollapsibleDivisionVP(Style style,
                                 StyledElementView view,
                                 StyledElementViewPart.Role role)
    {
        super(style);

        this.view = view;
        this.role = role;
    }

    @Override
    public NodeView getView()
    {
        return view;
    }

    @Override
    public ElementView getElementView()
    {
        return view;
    }

    @Override
    public StyledElementView getStyledElementView()
    {
        return view;
    }

    @Override
    public StyledElementViewPart.Role getRole()
    {
        return role;
    }

    /**
     * Nothing is held that needs releasing when the view leaves the model.
     */
    @Override
    public void detachingViewFromModel(Document doc, int idx)
    {
    }

    @Override
    public String toString()
    {
        return "CollapsibleDivisionVP_" + view.getElement();
    }

    @Override
    public void setCollapsed(boolean collapsed)
    {
        super.setCollapsed(collapsed);

        // The view's listener index on its own model node, which getGadgets needs in order to list
        // the view's gadgets.
        int idx = view.getModel().indexOfDocumentListenerData(view);

        // A fresh list on every call; size gives how many entries of list are valid.
        GadgetListImpl gadgetList = new GadgetListImpl();
        view.getGadgets(gadgetList, idx);
        int count = gadgetList.size;
        Gadget[] list = gadgetList.list;
        for (int i = 0; i < count; ++i) {
            updateToggleCollapsed(list[i]);
        }
    }

    /**
     * Recursion stops at any gadget that is not a part of this same view, including containers. A
     * ToggleCollapsed gadget in any role other than a start or end label is neither updated nor
     * descended into.
     */
    private void updateToggleCollapsed(Gadget g)
    {
        if (!(g instanceof StyledElementViewPart))
            return;
        StyledElementViewPart vp = (StyledElementViewPart) g;
        if (vp.getView() != view)
            return;

        if (g instanceof ToggleCollapsed) {
            switch (vp.getRole()) {
            case START_LABEL:
            case END_LABEL:
                ((ToggleCollapsed) g).updateState(this);
                // The repaint is needed because updateState only changes the label's state.
                g.repaint(false);
                break;
            default:
            }

        } else if (g instanceof GadgetContainer) {
            Gadget[] children = ((GadgetContainer) g).getChildren();
            for (Gadget child : children)
                updateToggleCollapsed(child);
        }
    }
}
