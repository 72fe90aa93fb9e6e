package com.obdelio.xmledit.gadget;

/**
 * A reusable GadgetList: the first size entries of list are used.
 */
public final class GadgetListImpl implements GadgetList
{
    public Gadget[] list = new Gadget[8];
    public int size;

    public void appendGadget(Gadget gadget)
    {
        if (size == list.length) {
            Gadget[] list2 = new Gadget[2 * size];
            System.arraycopy(list, 0, list2, 0, size);
            list = list2;
        }
        list[size++] = gadget;
    }

    public void appendGadgets(Gadget[] gadgets, int begin, int count)
    {
        for (int i = begin; i < begin + count; ++i) {
            appendGadget(gadgets[i]);
        }
    }

    /**
     * Empties the list; the gadgets are released.
     */
    public void removeAll()
    {
        for (int i = 0; i < size; ++i) {
            list[i] = null;
        }
        size = 0;
    }
}
