/*
 * Event naming the document about to be closed, fired with type DOCUMENT_EVENT. Both constructors
 * funnel into initialize, which can be called again to refill and reuse one instance.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;

public final class ClosingDocumentEvent
    extends DocumentEvent
{
    /**
     * Document which is about to be closed.
     */
    public Document document;
    
    public ClosingDocumentEvent() {}
    
    public ClosingDocumentEvent(Object source, Document document)
    {
        initialize(source, document);
    }
    
    public void initialize(Object source, Document document)
    {
        super.initialize(source, DocumentEvent.Type.DOCUMENT_EVENT);
        
        this.document = document;
    }
}
