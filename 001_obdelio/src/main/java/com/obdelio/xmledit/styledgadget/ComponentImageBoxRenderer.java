package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.ComponentImageRenderer;

/**
 * Renderer of ComponentImageBoxes, which also tells where the base lines of
 * the text shown by the component are.
 */
public interface ComponentImageBoxRenderer extends ComponentImageRenderer
{
    /**
     * Returns the base line of the first line of text of image, relative to
     * its top; -1 if there is none.
     */
    int getFirstBaseLine(ComponentImageBox image);

    /**
     * Returns the base line of the last line of text of image; -1 if none.
     */
    int getLastBaseLine(ComponentImageBox image);
}
