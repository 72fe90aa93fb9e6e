/*
 * Writes the RELAX NG part of the element documentation pages. It lists the schema's element
 * patterns that have a single name, sorted by that name. Each element page gets the content model
 * in compact-syntax style and, when annotated is set, the element's documentation and that of each
 * attribute that has some. format and appendOperands call each other over the pattern tree, and
 * appendOperands flattens nested composites of one kind. Every text put into the page goes through
 * XMLText.escapeXML.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.DocumentationGeneratorBase;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * Documents the elements of a RELAX NG schema: each element page also gives the content model
 * of the element and, when annotated, the a:documentation of the schema.
 */
public class DocumentationGenerator extends DocumentationGeneratorBase
{
    /**
     * False unless setAnnotated(true) is called; appendElementDescription reads it each time it
     * writes a page.
     */
    private boolean annotated;

    /**
     * Whether the a:documentation annotations of the schema are added to the pages.
     */
    public void setAnnotated(boolean annotated)
    {
        this.annotated = annotated;
    }

    protected void collectElementTypes(List<Name> names, List<ElementType> types)
    {
        List<Pattern.ElementPattern> list = new ArrayList<Pattern.ElementPattern>();
        // The cast requires subDocumentType to be an RNGSchema; any other type throws
        // ClassCastException.
        for (Pattern.ElementPattern e : ((RNGSchema) subDocumentType).elements) {
            // Patterns whose name class has no single name are dropped, since they have no Name to
            // list.
            if (e.nameClass.name != null) {
                list.add(e);
            }
        }
        // Duplicates of one name both stay; sorting here keeps names and types in the same order.
        list.sort((e1, e2) -> e1.nameClass.name.compareTo(e2.nameClass.name));

        // names and types are filled in parallel, so index i of one belongs to index i of the
        // other.
        for (Pattern.ElementPattern e : list) {
            names.add(e.nameClass.name);
            types.add(e.getElementType());
        }
    }

    protected void appendElementDescription(ElementType type, StringBuilder body)
    {
        // Works because the types collected above come from getElementType of element patterns,
        // which are ElementTypeImpl instances.
        Pattern.ElementPattern element = ((ElementTypeImpl) type).pattern;
        NamespaceToPrefixes prefixes = getNamespaceToPrefixes();

        body.append("<h2>").append(XMLText.escapeXML(Msg.msg("contentModel")));
        body.append("</h2>\n<pre>");
        // nested is false at the top, so the outermost composite prints without parentheses.
        body.append(XMLText.escapeXML(format(element.content, prefixes, false)));
        body.append("</pre>\n");

        if (!annotated) {
            return;
        }
        if (element.documentation != null) {
            body.append("<h2>").append(XMLText.escapeXML(Msg.msg("documentation")));
            body.append("</h2>\n<p>").append(XMLText.escapeXML(element.documentation));
            body.append("</p>\n");
        }
        for (Field field : type.getAttributeFields()) {
            // The cast relies on each attribute field of this type being an AttributePattern.
            String doc = ((Pattern.AttributePattern) field).documentation;
            if (doc != null) {
                body.append("<p><b>");
                body.append(XMLText.escapeXML(field.getFieldLabel(true, prefixes)));
                body.append("</b>: ").append(XMLText.escapeXML(doc)).append("</p>\n");
            }
        }
    }

    /**
     * p in the compact syntax; nested is true inside a group, an interleave or a choice.
     */
    static String format(Pattern p, NamespaceToPrefixes prefixes, boolean nested)
    {
        // Only the label of an element is printed, never its content, so the recursion stops at
        // each element.
        if (p instanceof Pattern.ElementPattern) {
            return ((Pattern.ElementPattern) p).getFieldLabel(true, prefixes);
        }
        if (p instanceof Pattern.AttributePattern) {
            Pattern.AttributePattern a = (Pattern.AttributePattern) p;
            return "attribute " + a.getFieldLabel(true, prefixes) + " { " +
                format(a.value, prefixes, false) + " }";
        }
        if (p instanceof Pattern.DataPattern) {
            Pattern.DataPattern d = (Pattern.DataPattern) p;
            if (d.list != null) {
                return "list { " + format(d.list, prefixes, false) + " }";
            }
            // A fixed string prints quoted, a plain type by its label, and a type with an except
            // part as label - (excluded).
            return (d.string != null) ? ('"' + d.string + '"') :
                (d.except == null) ? d.dataType.label :
                (d.dataType.label + " - (" + format(d.except, prefixes, false) + ")");
        }
        if (!(p instanceof Pattern.Composite)) {
            return p.toString();
        }

        Pattern.Composite c = (Pattern.Composite) p;
        // oneOrMore prints as operand+, with the operand formatted nested so that a composite gets
        // parentheses.
        if (c.kind == Pattern.Composite.ONE_OR_MORE) {
            return format(c.p1, prefixes, true) + "+";
        }
        // A choice with empty is an optional part: choice(empty, oneOrMore(x)) prints as x*, and
        // any other choice(empty, x) prints as x?.
        if (c.kind == Pattern.Composite.CHOICE && (c.p1 == Pattern.EMPTY ||
                                                   c.p2 == Pattern.EMPTY)) {
            Pattern other = (c.p1 == Pattern.EMPTY) ? c.p2 : c.p1;
            if (other instanceof Pattern.Composite &&
                ((Pattern.Composite) other).kind == Pattern.Composite.ONE_OR_MORE) {
                return format(((Pattern.Composite) other).p1, prefixes, true) + "*";
            }
            return format(other, prefixes, true) + "?";
        }

        // Any kind other than choice or group is joined with &, as interleave.
        String separator = (c.kind == Pattern.Composite.CHOICE) ? " | " :
            (c.kind == Pattern.Composite.GROUP) ? ", " : " & ";
        StringBuilder buffer = new StringBuilder();
        appendOperands(c, c.kind, separator, prefixes, buffer);
        // Parentheses appear only when this composite is an operand of another, so group(a,
        // choice(b, c)) prints a, (b | c).
        return nested ? "(" + buffer + ")" : buffer.toString();
    }

    /**
     * Flattens a run of composites of one kind into a single list: group(group(a, b), c) appends
     * a, b and c to give a, b, c. A choice with empty is not flattened, so that format prints it
     * as ? or *.
     */
    private static void appendOperands(Pattern p, int kind, String separator,
                                       NamespaceToPrefixes prefixes, StringBuilder buffer)
    {
        if (p instanceof Pattern.Composite && ((Pattern.Composite) p).kind == kind &&
            !(kind == Pattern.Composite.CHOICE && (((Pattern.Composite) p).p1 == Pattern.EMPTY ||
                                                   ((Pattern.Composite) p).p2 == Pattern.EMPTY))) {
            appendOperands(((Pattern.Composite) p).p1, kind, separator, prefixes, buffer);
            appendOperands(((Pattern.Composite) p).p2, kind, separator, prefixes, buffer);
        } else {
            // The separator precedes every operand but the first; format always passes a new,
            // empty buffer.
            if (buffer.length() > 0) {
                buffer.append(separator);
            }
            buffer.append(format(p, prefixes, true));
        }
    }
}
