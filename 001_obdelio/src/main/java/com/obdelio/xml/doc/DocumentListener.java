package com.obdelio.xml.doc;

/**
 * Receives the changes made to a document. The second argument of each method is the position of
 * the listener among the document's listeners "with data" (see
 * {@link Node#getDocumentListenerData}), or -1 for a listener registered without data.
 */
public interface DocumentListener {
    void editStarted(EditEvent event, int index);

    void editCompleted(EditEvent event, int index);

    void textChanged(TextEvent event, int index);

    void treeChanged(TreeEvent event, int index);

    void inclusionUpdated(InclusionUpdatedEvent event, int index);

    void attributeChanged(AttributeEvent event, int index);

    void processingInstructionChanged(ProcessingInstructionEvent event, int index);

    /**
     * Attached elements are never renamed in place (see {@link Element#setName}), so the document
     * itself does not send this event.
     */
    default void elementNameChanged(ElementNameEvent event, int index) {
    }

    /**
     * Receives every other event: property changes and the events of other packages.
     */
    void eventHappened(DocumentEvent event, int index);
}
