package com.obdelio.xml.load;

/**
 * The document type declaration found in a document.
 */
public final class DTDSpec
{
    public final String rootName;
    public final String publicId;
    /**
     * As written in the declaration. May be null.
     */
    public final String systemId;
    /**
     * The declarations of the internal subset. May be null.
     */
    public final String internalSubset;

    public DTDSpec(String rootName, String publicId, String systemId, String internalSubset)
    {
        this.rootName = rootName;
        this.publicId = publicId;
        this.systemId = systemId;
        this.internalSubset = internalSubset;
    }
}
