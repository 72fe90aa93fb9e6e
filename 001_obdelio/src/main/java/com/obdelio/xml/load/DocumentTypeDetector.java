package com.obdelio.xml.load;

import com.obdelio.xml.doc.Element;

/**
 * Finds the schema of a document being loaded.
 */
public interface DocumentTypeDetector
{
    /**
     * Returns the schema of the document having root element document, null if none is found.
     * dtdSpec is its document type declaration, null if it has none.
     */
    DocumentTypeSpec detectDocumentType(Element document, DTDSpec dtdSpec);
}
