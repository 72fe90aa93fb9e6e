package com.obdelio.xmledit.view;

/**
 * Identifies a gadget which is part of a TextNodeView.
 */
public interface TextNodeViewPart extends NodeViewPart
{
    TextNodeView getTextNodeView();
}
