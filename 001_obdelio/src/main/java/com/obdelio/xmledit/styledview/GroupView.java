/*
 * Supplies the gadgets of element views whose children are added to the same list rather than to a
 * gadget of their own. getGadgets emits start-label gadgets, then either the custom-view gadgets
 * or the gadgets of each child node's view under subviewId, then end-label gadgets. Adding or
 * removing a child's gadgets is forwarded to the nearest element up the ancestor chain whose view
 * is a ContainerView.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

public abstract class GroupView extends ViewBase {
    protected GroupView(Element model, Style style) {
        super(model, style);
    }

    public void getGadgets(GadgetList gl, int subviewId) {
        getStartLabelGadgets(gl);

        if (isCustomView()) {
            getCustomViewGadgets(gl);
        } else {
            // Children with no view under subviewId are skipped; each child view appends its own
            // gadgets, so nested groups add theirs into the same gl.
            for (Node node = element.getFirstChild();
                 node != null;
                 node = node.getNextSibling())
            {
                NodeView view = (NodeView)
                    node.getDocumentListenerData(subviewId);
                if (view != null) {
                    view.getGadgets(gl, subviewId);
                }
            }
        }

        getEndLabelGadgets(gl);
    }

    public abstract void getStartLabelGadgets(GadgetList gl);
    public abstract void getCustomViewGadgets(GadgetList gl);
    public abstract void getEndLabelGadgets(GadgetList gl);

    public Gadget addChildViewGadgets(NodeView childView, int subviewId) {
        // The search starts at this element itself, then climbs through parents; the caller gets
        // null when no container is found.
        StyledElementView containerView =
            findContainerView(element, subviewId);
        if (containerView == null) {
            return null;
        }

        return containerView.addChildViewGadgets(childView, subviewId);
    }

    public Gadget removeChildViewGadgets(NodeView childView, int subviewId) {
        StyledElementView containerView =
            findContainerView(element, subviewId);
        if (containerView == null) {
            return null;
        }

        return containerView.removeChildViewGadgets(childView, subviewId);
    }

    private static final StyledElementView findContainerView(
        Element element, int subviewId) 
    { 
        while (element != null) {
            ElementView elementView = (ElementView)
                element.getDocumentListenerData(subviewId);
            // An element with no view under subviewId ends the search, even if a higher ancestor
            // has a container view.
            if (elementView == null) {
                return null;
            }

            // Only views implementing ContainerView qualify; the cast requires them to also be
            // StyledElementViews.
            if (elementView instanceof ContainerView) {
                return (StyledElementView) elementView;
            }

            element = element.getParentElement();
        }

        return null;
    }
}
