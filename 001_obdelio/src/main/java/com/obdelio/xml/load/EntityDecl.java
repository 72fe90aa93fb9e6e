package com.obdelio.xml.load;

/**
 * The declaration of a general entity.
 */
public final class EntityDecl
{
    public final String name;

    /**
     * The replacement text of an internal entity; null for an external entity.
     */
    public final String value;

    public final String publicId;

    /**
     * The absolute system id of an external entity; null for an internal entity.
     */
    public final String systemId;

    /**
     * Where the entity is declared: the system id of the DTD, or "" for the internal subset.
     */
    public final String origin;

    public EntityDecl(String name, String value, String publicId, String systemId,
                      String origin)
    {
        this.name = name;
        this.value = value;
        this.publicId = publicId;
        this.systemId = systemId;
        this.origin = (origin == null) ? "" : origin;
    }

    public boolean isExternal()
    {
        return systemId != null;
    }
}
