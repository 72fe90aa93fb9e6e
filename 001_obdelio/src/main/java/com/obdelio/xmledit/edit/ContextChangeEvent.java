/*
 * Reusable event telling listeners that a mark manager's context changed, with one of three
 * reasons: marks changed, a forced refresh, or clipboard change. initialize lets one instance be
 * refilled.
 */
package com.obdelio.xmledit.edit;

public final class ContextChangeEvent
{
    public enum Reason
    {
        MARKS_CHANGED,
        FORCED,
        CLIPBOARD_CHANGED;
    }

    private MarkManager source;
    private Reason reason;
    
    public ContextChangeEvent()
    {
    }

    public ContextChangeEvent(MarkManager source, Reason reason)
    {
        initialize(source, reason);
    }

    public void initialize(MarkManager source, Reason reason)
    {
        this.source = source;
        this.reason = reason;
    }

    public MarkManager getSource()
    {
        return source;
    }

    public Reason getReason()
    {
        return reason;
    }
}
