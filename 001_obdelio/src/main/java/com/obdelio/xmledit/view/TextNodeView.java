package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.GadgetList;

/**
 * The view of a text node: text, comment or processing instruction.
 */
public interface TextNodeView extends NodeView
{
    TextNode getTextNode();

    /**
     * Appends to gadgets those gadgets of this view which display text
     * (see {@link TextNodeViewText}).
     */
    void getTextGadgets(GadgetList gadgets, int pos);

    /**
     * Whether the control character c (e.g. tab, newline) may be typed in this view.
     */
    boolean acceptsControlChar(char c);

    /**
     * Updates this view after c has been inserted at offset.
     */
    void charInserted(char c, int offset);

    /**
     * Updates this view after c has been deleted at offset.
     */
    void charDeleted(char c, int offset);
}
