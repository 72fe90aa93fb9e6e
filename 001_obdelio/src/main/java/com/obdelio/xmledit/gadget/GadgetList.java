package com.obdelio.xmledit.gadget;

/**
 * Receives the gadgets of a view.
 */
public interface GadgetList
{
    void appendGadget(Gadget gadget);

    /**
     * Appends count gadgets of the array, from begin.
     */
    void appendGadgets(Gadget[] gadgets, int begin, int count);
}
