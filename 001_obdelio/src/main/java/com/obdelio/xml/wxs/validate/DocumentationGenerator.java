package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DocumentationGeneratorBase;
import com.obdelio.xml.validate.ElementType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Documents the global elements of a W3C XML Schema (or of a DTD compiled to one).
 */
public class DocumentationGenerator extends DocumentationGeneratorBase {
    protected void collectElementTypes(List<Name> names, List<ElementType> types)
    {
        Schema schema = (Schema) subDocumentType;

        ArrayList<ElementDeclaration> list = new ArrayList<ElementDeclaration>();
        for (Iterator<ElementDeclaration> i = schema.getElementDeclarations(); i.hasNext();)
            list.add(i.next());
        list.sort((ed1, ed2) -> ed1.name.compareTo(ed2.name));

        for (ElementDeclaration ed : list) {
            names.add(ed.name);
            types.add(new ElementTypeImpl(schema, ed, null));
        }
    }
}
