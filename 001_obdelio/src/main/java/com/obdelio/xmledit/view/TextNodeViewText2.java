package com.obdelio.xmledit.view;

/**
 * A TextNodeViewText having parts which display no character, e.g. markup.
 */
public interface TextNodeViewText2 extends TextNodeViewText
{
    /**
     * Whether x, y, a position in the gadget, is on characters of the text node.
     */
    boolean canMapGadgetToModel(int x, int y);
}
