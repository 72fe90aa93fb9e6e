package com.obdelio.xmleditapp.desktop;

import com.obdelio.xml.validate.Diagnostic;

/**
 * Interface implemented by parts which can validate a document and
 * answer a list of problems found in this document.
 */
public interface ValidateDocumentService
{
    /**
     * Part identifier associated with this service.
     */
    public static final String PART_ID = "checkValidityAction";

    /**
     * Validates the specified document.
     *
     * @param opened the document to validate.
     *
     * @return problems found in the argument document.
     */
    Diagnostic[] validateDocument(OpenedDocument opened);
}
