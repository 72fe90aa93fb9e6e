/*
 * Keeps the configuration's validate entries as two parallel lists, each pairing a namespace with
 * one dtd, relaxng or schema Info. load checks the namespace attribute and the single child
 * element, lets the matching Info load that child, and records the pair only if that succeeds.
 * save writes the pairs back in list order, and getSubDocumentTypeSpecs turns each stored Info
 * into a SubDocumentTypeSpec at the same index as its namespace.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.SubDocumentTypeSpec;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.ArrayList;
import java.util.List;

/**
 * LoadSave for &lt;configuration:validate namespace="URI"&gt;: the schema (a single dtd,
 * schema or relaxng child element) against which the elements of namespace URI found in the
 * document are validated, in addition to the main schema.
 */
public final class ValidateInfo extends Info
{
    public static final Name VALIDATE_ELEMENT = Name.get(Namespace.CONFIGURATION, "validate");
    public static final Name NAMESPACE_ATTRIBUTE = Name.get(Namespace.NONE, "namespace");

    /**
     * Parallel lists: the namespace and the schema of each validate element, a later element
     * replacing an earlier one for the same namespace.
     */
    private final ArrayList<Namespace> namespaces = new ArrayList<Namespace>();
    private final ArrayList<Info> schemas = new ArrayList<Info>();

    @Override
    public ValidateInfo copy()
    {
        // The copy gets its own lists, so later loads into either object leave the other
        // unchanged, but the schema Info objects themselves are shared.
        ValidateInfo copy = new ValidateInfo();
        copy.namespaces.addAll(namespaces);
        copy.schemas.addAll(schemas);
        return copy;
    }

    public Namespace[] getNamespaces()
    {
        return namespaces.toArray(new Namespace[namespaces.size()]);
    }

    /**
     * Parallel to {@link #getNamespaces}.
     */
    public SubDocumentTypeSpec[] getSubDocumentTypeSpecs()
    {
        SubDocumentTypeSpec[] specs = new SubDocumentTypeSpec[schemas.size()];

        // load only ever stores DtdInfo, RelaxngInfo or SchemaInfo, so the last branch handles
        // SchemaInfo.
        for (int i = 0; i < specs.length; ++i) {
            Info schema = schemas.get(i);

            if (schema instanceof DtdInfo) {
                DtdInfo dtd = (DtdInfo) schema;
                specs[i] = new SubDocumentTypeSpec(dtd.getPublicId(), dtd.getSystemId().url);
            } else if (schema instanceof RelaxngInfo) {
                RelaxngInfo relaxng = (RelaxngInfo) schema;
                specs[i] = new SubDocumentTypeSpec(relaxng.getLocation().url,
                                                   relaxng.isCompactSyntax(),
                                                   relaxng.getEncoding());
            } else {
                specs[i] = new SubDocumentTypeSpec(((SchemaInfo) schema).getLocations());
            }
        }
        return specs;
    }

    @Override
    public boolean load(Element element, LoadContext context, List<LoadError> errors)
    {
        String uri = element.getAttribute(NAMESPACE_ATTRIBUTE);
        if (uri == null) {
            LoadError.add(errors, element, "missingAttribute", "namespace");
            return false;
        }
        Namespace namespace = Namespace.get(uri.trim());

        Element child = element.getChildElement(0);
        Info schema = null;
        // Exactly one child element is accepted; none, two or more, or a single child with another
        // name leaves schema null and reports invalidElement.
        if (child != null && element.getChildElementCount() == 1) {
            Name name = child.getName();
            if (name == DtdInfo.DTD_ELEMENT) {
                schema = new DtdInfo();
            } else if (name == RelaxngInfo.RELAXNG_ELEMENT) {
                schema = new RelaxngInfo();
            } else if (name == SchemaInfo.SCHEMA_ELEMENT) {
                schema = new SchemaInfo();
            }
        }

        if (schema == null) {
            LoadError.add(errors, element, "invalidElement", "validate");
            return false;
        }
        // When the child fails to load, its errors are already in errors and nothing is recorded,
        // so an earlier entry for the same namespace is kept.
        if (!schema.load(child, context, errors)) {
            return false;
        }

        // A repeated namespace replaces its earlier entry and moves to the end: with namespaces
        // [A, B], loading A again gives [B, A] with A's new schema. Both lists are edited at the
        // same index so they stay parallel.
        int index = namespaces.indexOf(namespace);
        if (index >= 0) {
            namespaces.remove(index);
            schemas.remove(index);
        }
        namespaces.add(namespace);
        schemas.add(schema);
        return true;
    }

    @Override
    public boolean save(NamespaceToPrefixes n2p, Element parent)
    {
        for (int i = 0; i < namespaces.size(); ++i) {
            Element e = new Element(VALIDATE_ELEMENT);
            parent.appendChild(e);

            e.putAttribute(NAMESPACE_ATTRIBUTE, namespaces.get(i).uri);
            schemas.get(i).save(n2p, e);
        }
        // False means nothing was appended to parent.
        return !namespaces.isEmpty();
    }
}
