/*
 * Wraps each of four document notifications in its event object, with this class as the source,
 * and hands it to the document's listeners; a null document is ignored. commitChanges is the only
 * one that reports back: listeners flag a failure on the event's commitFailed field, which is read
 * once notifyDocumentListeners returns.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Document;

/**
 * Send any of the 4 DocumentEvents listed below to all listeners of
 * the specified Document.
 */
public final class SendDocumentEvent
{
    /**
     * All members are static, so no instance is ever created.
     */
    private SendDocumentEvent()
    {
    }

    public static void prefixesChanged(Document document)
    {
        if (document != null) {
            document.notifyDocumentListeners(new PrefixesChangedEvent(
                                                SendDocumentEvent.class,
                                                document));
        }
    }

    public static void pendingChanges(Document document)
    {
        if (document != null) {
            document.notifyDocumentListeners(new PendingChangesEvent(
                                                 SendDocumentEvent.class,
                                                 document));
        }
    }

    /**
     * Returns false if a listener failed to commit its pending changes
     * on this Document.
     */
    public static boolean commitChanges(Document document)
    {
        // A missing or non-editable document sends no event and counts as committed, so the method
        // returns true.
        if (document == null || document.isEditable() == false) {
            return true;
        }

        CommitChangesEvent e = new CommitChangesEvent(SendDocumentEvent.class,
                                                      document);
        document.notifyDocumentListeners(e);

        return !e.commitFailed;
    }

    public static void closingDocument(Document document)
    {
        if (document != null) {
            document.notifyDocumentListeners(new ClosingDocumentEvent(
                                                 SendDocumentEvent.class,
                                                 document));
        }
    }
}
