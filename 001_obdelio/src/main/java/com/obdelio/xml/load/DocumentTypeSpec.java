package com.obdelio.xml.load;

import com.obdelio.xml.name.Namespace;

/**
 * The schemas detected for a document: the main one, and others used for the elements of some
 * namespaces.
 */
public final class DocumentTypeSpec
{
    public final SubDocumentTypeSpec mainDocumentTypeSpec;

    /** May be null. */
    public final SubDocumentTypeSpec[] auxDocumentTypeSpecs;

    /** The namespace of the elements of each auxDocumentTypeSpecs. May be null. */
    public final Namespace[] auxNamespaces;

    public DocumentTypeSpec(SubDocumentTypeSpec mainDocumentTypeSpec)
    {
        this(mainDocumentTypeSpec, null, null);
    }

    public DocumentTypeSpec(SubDocumentTypeSpec mainDocumentTypeSpec,
                            SubDocumentTypeSpec[] auxDocumentTypeSpecs,
                            Namespace[] auxNamespaces)
    {
        this.mainDocumentTypeSpec = mainDocumentTypeSpec;
        this.auxDocumentTypeSpecs = auxDocumentTypeSpecs;
        this.auxNamespaces = auxNamespaces;
    }
}
