package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;

/**
 * Event reporting pending changes in a Document.
 */
public final class PendingChangesEvent extends DocumentEvent
{
    /**
     * The Document concerned by this event.
     */
    public Document document;

    /**
     * Constructs a new PendingChangesEvent. Always call {@link #initialize}
     * right after having constructed it.
     */
    public PendingChangesEvent()
    {
    }

    /**
     * Constructs a new PendingChangesEvent.
     *
     * @param source The event source.
     * @param document The Document concerned by this event.
     */
    public PendingChangesEvent(Object source, Document document)
    {
        initialize(source, document);
    }

    /**
     * Initializes this PendingChangesEvent.
     *
     * @param source The event source.
     * @param document The Document concerned by this event.
     */
    public void initialize(Object source, Document document)
    {
        // The type is always DOCUMENT_EVENT, so the subclass is what marks pending changes. Since
        // initialize can be called again, the no-argument constructor allows one instance to be
        // reused.
        super.initialize(source, DocumentEvent.Type.DOCUMENT_EVENT);
        this.document = document;
    }

}
