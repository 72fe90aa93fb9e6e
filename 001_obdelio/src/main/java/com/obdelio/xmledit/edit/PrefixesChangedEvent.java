package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;

/**
 * Event reporting that the namespace prefixes of a Document have changed.
 */
public final class PrefixesChangedEvent extends DocumentEvent
{
    /**
     * The modified Document.
     */
    public Document document;

    /**
     * Constructs a new PrefixesChangedEvent. Always call {@link #initialize}
     * right after having constructed it.
     */
    public PrefixesChangedEvent()
    {
    }

    /**
     * Constructs a new PrefixesChangedEvent.
     *
     * @param source The event source.
     * @param document The modified Document.
     */
    public PrefixesChangedEvent(Object source, Document document)
    {
        initialize(source, document);
    }

    /**
     * Initializes this PrefixesChangedEvent.
     *
     * @param source The event source.
     * @param document The modified Document.
     */
    public void initialize(Object source, Document document)
    {
        // The type is always DOCUMENT_EVENT, so the subclass is what marks a prefix change. Since
        // initialize can be called again, the no-argument constructor allows one instance to be
        // reused.
        super.initialize(source, DocumentEvent.Type.DOCUMENT_EVENT);
        this.document = document;
    }

}
