/*
 * Holds a Structure and an ElementType together in final public fields set once by the
 * constructor.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Structure;

public final class StructureInfo
{
    public final Structure structure;
    public final ElementType elementType;

    public StructureInfo(Structure structure, ElementType elementType)
    {
        this.structure = structure;
        this.elementType = elementType;
    }
}
