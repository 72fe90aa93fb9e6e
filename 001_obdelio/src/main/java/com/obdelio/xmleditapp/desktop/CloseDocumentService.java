package com.obdelio.xmleditapp.desktop;

/**
 * Facility for closing a document, possibly with prompting the
 * user for confirmation.
 */
public interface CloseDocumentService
{
    String PART_ID = "closeAction";

    /**
     * confirm selects whether the user may be prompted before closing.
     */
    boolean closeDocument(OpenedDocument opened, boolean confirm);
}
