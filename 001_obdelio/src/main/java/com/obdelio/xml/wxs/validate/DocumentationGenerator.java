/*
 * Lists a schema's global element declarations sorted by name, wraps each one in an
 * ElementTypeImpl, and remembers which declaration each wrapper came from. When the page for one
 * of those types is written, a complex type with a particle gets its content model appended as
 * escaped text in the DTD-like notation that format builds.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.DocumentationGeneratorBase;
import com.obdelio.xml.validate.ElementType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Documents the global elements of a W3C XML Schema (or of a DTD compiled to one): each element
 * page also gives the content model of the element.
 */
public class DocumentationGenerator extends DocumentationGeneratorBase {
    private final HashMap<ElementType, ElementDeclaration> declarations =
        new HashMap<ElementType, ElementDeclaration>();

    protected void collectElementTypes(List<Name> names, List<ElementType> types)
    {
        // The document type is cast to Schema, so any other kind of subDocumentType would throw
        // ClassCastException.
        Schema schema = (Schema) subDocumentType;

        ArrayList<ElementDeclaration> list = new ArrayList<ElementDeclaration>();
        for (Iterator<ElementDeclaration> i = schema.getElementDeclarations(); i.hasNext();)
            list.add(i.next());
        // Sorting by Name.compareTo orders the names and types lists by name rather than by the
        // schema's iteration order.
        list.sort((ed1, ed2) -> ed1.name.compareTo(ed2.name));

        // The map is cleared so that it holds only the types made by the latest call.
        declarations.clear();
        for (ElementDeclaration ed : list) {
            ElementType type = new ElementTypeImpl(schema, ed, null);
            names.add(ed.name);
            types.add(type);
            declarations.put(type, ed);
        }
    }

    protected void appendElementDescription(ElementType type, StringBuilder body)
    {
        ElementDeclaration ed = declarations.get(type);
        // Types not made here, simple types and complex types without a particle add nothing.
        if (ed == null || !(ed.type instanceof ComplexType))
            return;
        Particle particle = ((ComplexType) ed.type).getParticle();
        if (particle == null)
            return;

        body.append("<pre class=\"contentModel\">");
        // Escaping is needed because every group that is neither a sequence nor a choice is joined
        // with " & ", which would otherwise be raw markup.
        body.append(XMLText.escapeXML(format(particle, getNamespaceToPrefixes())));
        body.append("</pre>\n");
    }

    /**
     * The particle in the notation of DTDs: "a, b" for a sequence, "a | b" for a choice,
     * "a &amp; b" for all, followed by ?, * or + (or {min,max}) for its occurrences.
     */
    static String format(Particle particle, NamespaceToPrefixes prefixes)
    {
        String s;
        switch (particle.type) {
        case ELEMENT:
            // Only the first name of an element particle is shown.
            s = particle.names[0].format(false, prefixes);
            break;
        case WILDCARD:
            s = "any";
            break;
        default:
            // Any group kind other than sequence or choice is written with " & ".
            String separator = (particle.type == Particle.Type.SEQUENCE) ? ", " :
                (particle.type == Particle.Type.CHOICE) ? " | " : " & ";
            StringBuilder buffer = new StringBuilder("(");
            for (int i = 0; i < particle.particles.length; ++i) {
                if (i > 0)
                    buffer.append(separator);
                buffer.append(format(particle.particles[i], prefixes));
            }
            s = buffer.append(')').toString();
            break;
        }

        // Examples: 1..1 adds nothing, 0..1 adds ?, 0..unbounded adds *, 1..unbounded adds +,
        // 2..unbounded adds {2,}, and 2..5 adds {2,5}. So a sequence of a once and b any number of
        // times prints as (a, b*).
        int min = particle.minOccurs, max = particle.maxOccurs;
        if (min == 1 && max == 1)
            return s;
        if (min == 0 && max == 1)
            return s + "?";
        if (max == Particle.UNBOUNDED)
            return s + ((min == 0) ? "*" : (min == 1) ? "+" : "{" + min + ",}");
        return s + "{" + min + "," + max + "}";
    }
}
