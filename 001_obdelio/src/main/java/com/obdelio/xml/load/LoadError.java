package com.obdelio.xml.load;

import com.obdelio.xml.doc.Node;

import java.net.URL;

/**
 * An error or a warning found while loading a document.
 */
public interface LoadError
{
    enum Type
    {
        /** The document is not well-formed or cannot be read. */
        XML,
        /** An inclusion (entity or XInclude) failed. */
        INCLUSION,
        /** The schema of the document is in error. */
        DOCUMENT_TYPE
    }

    Type getErrorType();

    /**
     * May be null.
     */
    URL getErrorLocation();

    /**
     * 1-based. -1 if unknown.
     */
    int getErrorLineNumber();

    /**
     * 1-based. -1 if unknown.
     */
    int getErrorColumnNumber();

    /**
     * May be null.
     */
    Node getNodeInError();

    String getErrorMessage();
}
