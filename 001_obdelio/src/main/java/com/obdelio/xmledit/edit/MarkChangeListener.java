package com.obdelio.xmledit.edit;

/**
 * A listener for {@link MarkChangeEvent}.
 * 
 * @see MarkChangeEvent
 */
public interface MarkChangeListener
{
    /**
     * Sent in order to notify that the MarkManager's Marks have changed.
     * 
     * @param event changes.
     */
    public void markChanged(MarkChangeEvent event);
}
