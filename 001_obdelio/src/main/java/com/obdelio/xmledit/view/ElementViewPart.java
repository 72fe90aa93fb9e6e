package com.obdelio.xmledit.view;

/**
	Identify a part owned by an ElementView. 
 */
public interface ElementViewPart extends NodeViewPart
{
    /**
     * The ElementView that owns this part.
     */
    public ElementView getElementView();
}
