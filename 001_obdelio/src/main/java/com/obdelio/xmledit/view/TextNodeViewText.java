package com.obdelio.xmledit.view;

import java.awt.Graphics;

/**
 * A part of a TextNodeView which displays the characters of the text node,
 * mapping them to positions in the gadget.
 */
public interface TextNodeViewText extends TextNodeViewPart
{
    /**
     * Returns the offset in the text node of the character at x, y, a
     * position in the gadget.
     */
    int gadgetToModel(int x, int y);

    /**
     * Appends to rectangles the rectangles, in gadget coordinates, covering
     * count characters from offset.
     *
     * @return the number of rectangles appended; 0 if this gadget does not
     * display these characters.
     */
    int modelToGadget(int offset, int count, RectangleList rectangles);

    /**
     * Paints the text, above the highlights.
     */
    void paintText(Graphics g);
}
