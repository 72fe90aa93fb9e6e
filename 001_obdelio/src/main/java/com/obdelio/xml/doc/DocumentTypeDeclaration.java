/*
 * Holds the four parts of a DOCTYPE in final public fields, also readable through getters, so they
 * never change after construction. The declaration reaches its document only through its parent,
 * and copy makes a detached declaration with the same parts and a cloned property array.
 */
package com.obdelio.xml.doc;

/**
 * The <code>&lt;!DOCTYPE&gt;</code> of a document: a child of the {@link Document} which precedes
 * the root element.
 */
public final class DocumentTypeDeclaration extends Node {
    public final String rootElementName;
    public final String publicId;
    public final String systemId;
    public final String internalSubset;

    /**
     * @param publicId, systemId, internalSubset may be null
     */
    public DocumentTypeDeclaration(String rootElementName, String publicId,
                                   String systemId, String internalSubset) {
        this.rootElementName = rootElementName;
        this.publicId = publicId;
        this.systemId = systemId;
        this.internalSubset = internalSubset;
    }

    public Type getType() {
        return Type.DOCUMENT_TYPE_DECLARATION;
    }

    public Document getDocument() {
        // A declaration with no parent reports no document.
        return (parent == null) ? null : parent.getDocument();
    }

    public Node copy() {
        DocumentTypeDeclaration copy =
            new DocumentTypeDeclaration(rootElementName, publicId, systemId, internalSubset);
        copyProperties(copy);
        return copy;
    }

    public String getPublicId() {
        return publicId;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getInternalSubset() {
        return internalSubset;
    }
}
