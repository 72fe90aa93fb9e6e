package com.obdelio.xml.load;

import com.obdelio.xml.doc.Inclusion;

/**
 * The inclusion of the nodes which a reference to a parsed entity stands for. Saving a document
 * writes "&amp;name;" in place of these nodes.
 */
public final class EntityRef implements Inclusion
{
    public final String name;

    /**
     * Where the entity is declared, as in {@link EntityDecl#origin}.
     */
    public final String origin;

    public EntityRef(String name, String origin)
    {
        this.name = name;
        this.origin = (origin == null) ? "" : origin;
    }

    public String toString()
    {
        return "&" + name + ";";
    }
}
