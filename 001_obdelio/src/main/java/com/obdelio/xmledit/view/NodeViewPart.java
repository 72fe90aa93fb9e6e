package com.obdelio.xmledit.view;

/**
 * Identifies a gadget which is part of a NodeView.
 */
public interface NodeViewPart
{
    /**
     * The NodeView owning this part.
     */
    NodeView getView();
}
