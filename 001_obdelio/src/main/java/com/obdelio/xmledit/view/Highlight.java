package com.obdelio.xmledit.view;

import com.obdelio.xmledit.edit.Mark;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 A Highlight object is the view of a region of the document marked by
 a Mark.
 
 @see HighlightFactory
*/
public interface Highlight
{
    /**
     * Shared array for returning no highlights; being zero-length, it can't be modified.
     */
    public static final Highlight[] EMPTY_LIST = new Highlight[0];

    /**
       The DocumentView to which this Highlight belongs.
    */
    public DocumentView getDocumentView();

    /**
      Whether this Highlight is printable.
    */
    public boolean isPrintable();

    /**
    Should this Highlight be displayed over text rather then under it ?
    */
    public boolean isAboveText();

    /**
    @see #contains
    @see #paint
    */
    public Rectangle getBounds();

    /**
     * Hit test, which can be narrower than the rectangle returned by getBounds.
     */
    public boolean contains(int x, int y);

    /**
    @return Bounds of this Highlight, in the destination
    DocumentView's gadget coordinate system.
    */
    public Rectangle relayout();

    public void paint(Graphics g);

    /**
       Dispose of the resources owned by this Highlight.
    */
    public void dispose();

    public Mark getMark();

    public Mark getMark2();
}
