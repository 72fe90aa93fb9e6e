package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;

public final class CommitChangesEvent
    extends DocumentEvent
{
    /**
     * Document whose changes are being committed.
     */
    public Document document;
    
    /**
     * Set when committing the changes failed. Reset to false by
     * {@link #initialize}.
     */
    public boolean commitFailed;
    
    /**
     * Leaves document null and commitFailed false until initialize is called.
     */
    public CommitChangesEvent() {}
    
    public CommitChangesEvent(Object source, Document document)
    {
        initialize(source, document);
    }
    
    /**
     * commitFailed is reset so a reused instance does not carry over a failure from an earlier
     * commit.
     */
    public void initialize(Object source, Document document)
    {
        super.initialize(source, DocumentEvent.Type.DOCUMENT_EVENT);
        
        this.document = document;
        this.commitFailed = false;
    }
}
