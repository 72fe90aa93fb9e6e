package com.obdelio.xmledit.control;

/**
 * Implemented by objects that can report whether they are currently in their selected state.
 */
public interface SelectedState
{
    /**
     * @return whether this object is in its selected state.
     */
    public abstract boolean inSelectedState();
}
