/*
 * A collapse toggle gadget that belongs to a styled element view and finds the collapsible
 * division it controls among that view's own gadgets. The lookup walks the view's gadgets and
 * descends into containers only while their parts belong to the same view. It accepts only a
 * division in the standard view role. If none is found, it falls back to the inherited lookup,
 * unless the view is itself a CollapsibleView, in which case it returns null.
 */
package com.obdelio.xmledit.cssext;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.CollapsibleDivision;
import com.obdelio.xmledit.styledgadget.ToggleCollapsed;
import com.obdelio.xmledit.styledview.CollapsibleView;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

public class ToggleCollapsedVP
    extends ToggleCollapsed implements StyledElementViewPart
{
    private StyledElementView view;
    private Role role;

    public ToggleCollapsedVP(Style s, StyledElementView view, Role role)
    {
        super(s);

        this.view = view;
        this.role = role;
    }

    //--------------------------------------------------------------------
    // com.obdelio.xmledit.view.ViewPart
    //--------------------------------------------------------------------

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
        // No resources to release.
    }

    /**
     * Finds a gadget of type CollapsibleDivision that is a part of
     * {@link #view}.
     */
    public CollapsibleDivision findCollapsibleDivision()
    {
        // The view's index among the model's document listener data is passed to getGadgets to
        // choose which gadget list of the view is filled.
        int type = view.getModel().indexOfDocumentListenerData(view);
        GadgetListImpl gadgets = new GadgetListImpl();
        view.getGadgets(gadgets, type);

        final Gadget[] list = gadgets.list;
        // Only the first size entries of the backing array are read, in list order, and the first
        // subtree holding a match wins.
        for (int i = 0, count = gadgets.size; i < count; ++i) {
            final Gadget gadget = list[i];

            CollapsibleDivision cdivision =
                doFindCollapsibleDivision(gadget, view);
            if (cdivision != null) return cdivision;
        }

        if (view instanceof CollapsibleView) {
            // A CollapsibleView without a CollapsibleDivision:
            // do not fall back to the default lookup.
            return null;
        }
        
        return super.findCollapsibleDivision();
    }

    /* Finds a gadget of type CollapsibleDivision having the standard role
     * among the parts of the specified view, searching nested containers
     * which belong to the same view.
     */
    private static final CollapsibleDivision doFindCollapsibleDivision(
        Gadget gadget, StyledElementView view)
    {
        // A gadget that is not a view part, or is a part of another view, ends the search along
        // that branch, so divisions inside nested views are never returned.
        if (gadget instanceof StyledElementViewPart) {
            StyledElementViewPart part = (StyledElementViewPart) gadget;
            if (part.getView() != view) {
                return null;
            }
        } else {
            return null;
        }

        // A CollapsibleDivision whose role is not STANDARD_VIEW is not returned, but its children
        // are still searched if it is a container.
        if (gadget instanceof CollapsibleDivision &&
            ((StyledElementViewPart) gadget).getRole() == Role.STANDARD_VIEW) {
            return (CollapsibleDivision) gadget;
        }

        if (gadget instanceof GadgetContainer) {
            GadgetContainer gcont = (GadgetContainer) gadget;
            final Gadget[] gadgets = gcont.getChildren();

            // Depth-first over children in order; the first division found in any child subtree is
            // returned at once.
            for (int i = 0, count = gadgets.length; i < count; ++i) {
                final Gadget gadget2 = gadgets[i];

                CollapsibleDivision cdivision =
                    doFindCollapsibleDivision(gadget2, view);
                if (cdivision != null) return cdivision;
            }
        }

        return null;
    }
}
