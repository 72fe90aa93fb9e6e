package com.obdelio.xmleditapp.docset;

import com.obdelio.util.Console;

import java.net.URL;
import java.util.Set;

/**
 * A set of documents (the topics of an assembly, the pages of an ebook, ...) described by a
 * specification document. Stored in the {@link Constants#DOCUMENT_SET_PROPERTY} property of its
 * documents.
 */
public interface DocumentSet extends Constants {
    /**
     * Returns the URL of the document describing this set.
     */
    URL getSpecificationURL();

    /**
     * Returns the URLs of the members of this set.
     */
    Set<URL> getMemberURLSet();

    /**
     * Returns the URLs of the members of this set, in document order.
     */
    URL[] getMemberURLs();

    /**
     * Computes the members again from the specification. Returns false, keeping the previous
     * members, if this fails; the errors are reported to console.
     */
    boolean update(Console console);
}
