/*
 * Exposes a compiled RELAX NG grammar (its start pattern, element patterns, target namespaces and
 * declared prefixes) as a SubDocumentType. The type of the root is found by matching it against
 * the start pattern; each child's type is then taken from the parent's Structure, the list of
 * items its child nodes matched. When several same-named child fields exist, `choose` picks the
 * first one under which the child is valid. checkDocument runs this structural check recursively,
 * then does ID checks: it reports every repeat of an ID and every reference to an ID that is
 * absent. All ID work goes through visitIds, which walks elements together with their types and
 * reports attributes typed as ID, IDREF or IDREFS.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.validate.AttributeDefaultValue;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.IDDataType;
import com.obdelio.xml.validate.IdEntry;
import com.obdelio.xml.validate.IdRefItem;
import com.obdelio.xml.validate.Item;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;

import org.relaxng.datatype.Datatype;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A grammar loaded from a RELAX NG schema, in XML or compact syntax (see
 * {@link RNGSchemaLoader}).
 */
public final class RNGSchema implements SubDocumentType
{
    /**
     * May be null when the grammar was not loaded from a URL; getSchemaURLs and toString handle
     * that case.
     */
    final URL url;
    final Pattern start;
    /** All the element patterns, in schema order. */
    final Pattern.ElementPattern[] elements;
    private final Namespace[] targetNamespaces;
    private final PrefixEntry[] prefixes;

    RNGSchema(URL url, Pattern start, Pattern.ElementPattern[] elements,
              Namespace[] targetNamespaces, PrefixEntry[] prefixes)
    {
        this.url = url;
        this.start = start;
        this.elements = elements;
        this.targetNamespaces = targetNamespaces;
        this.prefixes = prefixes;
    }

    public SchemaKind getSchemaKind()
    {
        return SchemaKind.RNG;
    }

    public Namespace[] getTargetNamespaces()
    {
        // Returns a copy so that callers cannot change the grammar's arrays.
        return targetNamespaces.clone();
    }

    public URL[] getSchemaURLs()
    {
        return (url == null) ? new URL[0] : new URL[] {url};
    }

    public PrefixEntry[] getSchemaDeclaredPrefixes()
    {
        return prefixes.clone();
    }

    /**
     * Matches the root's name against the start pattern and takes the first matching element
     * pattern; returns null when no pattern matches.
     */
    private ElementTypeImpl getRootType(Element root)
    {
        List<Pattern.ElementPattern> matched = new ArrayList<Pattern.ElementPattern>();
        Pattern.element(start, root.getName(), null, matched);
        return matched.isEmpty() ? null : matched.get(0).getElementType();
    }

    // Checking --------------------------------------------------------------

    public Diagnostic[] checkDocument(Element validationRoot)
    {
        List<Diagnostic> diagnostics = new ArrayList<Diagnostic>();
        ElementTypeImpl type = getRootType(validationRoot);
        if (type == null) {
            diagnostics.add(new DiagnosticImpl(validationRoot,
                Msg.msg("rootNotAllowed", validationRoot.getName()),
                Diagnostic.Severity.INVALID_STRUCTURE));
        } else {
            // One Structure is shared through the whole recursion; check copies its items before
            // descending.
            check(validationRoot, type, new Structure(), diagnostics);
        }

        // Insertion order keeps the duplicate reports in the order the IDs are first met.
        Map<String, IdEntry> ids = new LinkedHashMap<String, IdEntry>();
        collectIds(validationRoot, validationRoot, ids);
        for (IdEntry entry : ids.values()) {
            // The first element holding an ID owns it, and every later one gets a DUPLICATE_ID;
            // three elements with id "x" give two diagnostics.
            for (int i = 1; i < entry.elements.length; ++i) {
                diagnostics.add(new DiagnosticImpl(entry.elements[i],
                    Msg.msg("duplicateId", entry.id), Diagnostic.Severity.SEMANTIC_ERROR,
                    "DUPLICATE_ID", new Object[] {entry.id}));
            }
        }
        List<IdRefItem> idRefs = new ArrayList<IdRefItem>();
        collectIdRefs(validationRoot, validationRoot, idRefs);
        for (IdRefItem item : idRefs) {
            for (String idRef : item.idRefs) {
                // Each reference token that names no collected ID is reported on the referring
                // element, once per occurrence.
                if (!ids.containsKey(idRef)) {
                    diagnostics.add(new DiagnosticImpl(item.element,
                        Msg.msg("brokenIdRef", idRef), Diagnostic.Severity.INVALID_REFERENCE,
                        "BROKEN_IDREF", new Object[] {idRef}));
                }
            }
        }

        return diagnostics.toArray(new Diagnostic[diagnostics.size()]);
    }

    private void check(Element element, ElementTypeImpl type, Structure structure,
                       List<Diagnostic> diagnostics)
    {
        // type.check fills structure with the items matched by the element's child nodes.
        for (ElementTypeImpl.Problem problem : type.check(element, structure)) {
            diagnostics.add(new DiagnosticImpl(element, problem.message, problem.severity));
        }

        // Copied because the recursive calls below refill the same Structure.
        Item[] items = structure.childNodeItems.clone();
        Element[] childElements = element.getChildElements();
        // j counts the Field items seen so far, pairing the k-th Field item with the k-th child
        // element; Field items beyond the last child are ignored.
        int j = 0;
        for (Item item : items) {
            if (item instanceof Pattern.ElementPattern && j < childElements.length) {
                Element child = childElements[j];
                check(child, choose(type, item, child), structure, diagnostics);
            }
            if (item instanceof Field) {
                ++j;
            }
        }
    }

    // Queries ---------------------------------------------------------------

    public ElementType getElementType(Element element, Element validationRoot)
    {
        return getType(element, validationRoot);
    }

    /**
     * Recomputes the types of all ancestors up to validationRoot; an element outside that root
     * reaches a null parent and gets null.
     */
    private ElementTypeImpl getType(Element element, Element validationRoot)
    {
        if (element == validationRoot) {
            return getRootType(element);
        }
        Element parent = element.getParentElement();
        if (parent == null) {
            return null;
        }
        ElementTypeImpl parentType = getType(parent, validationRoot);
        if (parentType == null) {
            return null;
        }
        // Most of the time, a single field of the parent matches the name.
        List<Field> fields = new ArrayList<Field>();
        parentType.getChildElementFields(element.getName(), fields);
        // Usual case: zero or one child field of the parent carries this name, so no structure is
        // needed.
        if (fields.size() <= 1) {
            return fields.isEmpty() ? null :
                ((Pattern.ElementPattern) fields.get(0)).getElementType();
        }
        // Several candidates: the parent's structure is rebuilt and the item at the element's
        // position among the parent's child nodes decides the type.
        Structure structure = new Structure();
        parentType.getStructure(parent, false, structure);
        int index = parent.indexOfChild(element);
        // An index outside the matched items gives null instead of an exception.
        Item item = (index >= 0 && index < structure.childNodeItemCount) ?
            structure.childNodeItems[index] : null;
        return (item instanceof Pattern.ElementPattern) ?
            choose(parentType, item, element) : null;
    }

    /**
     * The type of child, item being its field in its parent: when several child element fields
     * match its name, the first under which it is valid.
     */
    private static ElementTypeImpl choose(ElementTypeImpl parentType, Item item, Element child)
    {
        // Keeps the item's own type unless there are several same-named fields and the child fails
        // under it; it then returns the first candidate with no problems, or falls back to the
        // item's type. Each trial uses a fresh Structure so the caller's stays unchanged, at the
        // cost of one full check of the child per candidate.
        ElementTypeImpl type = ((Pattern.ElementPattern) item).getElementType();
        List<Field> fields = new ArrayList<Field>();
        parentType.getChildElementFields(child.getName(), fields);
        if (fields.size() > 1 && !type.check(child, new Structure()).isEmpty()) {
            for (Field field : fields) {
                ElementTypeImpl other = ((Pattern.ElementPattern) field).getElementType();
                if (other.check(child, new Structure()).isEmpty()) {
                    return other;
                }
            }
        }
        return type;
    }

    public String getElementAttribute(Element element, Element validationRoot, Name name,
                                      AttributeDefaultValue defaults)
    {
        // Lookup order: the attribute written on the element, then the caller's defaults, then the
        // schema's a:defaultValue from the element type.
        String value = element.getAttribute(name);
        if (value == null && defaults != null) {
            value = defaults.getAttributeDefaultValue(element, name);
        }
        if (value == null) {
            ElementType type = getType(element, validationRoot);
            Data data = (type == null) ? null : type.getAttributeDefaultValue(name);
            if (data != null) {
                value = data.formatData(element);
            }
        }
        return value;
    }

    public String lookupElementAttribute(Element element, Element validationRoot, Name name,
                                         AttributeDefaultValue defaults)
    {
        // Walks toward the root and returns the first value found, stopping at validationRoot even
        // when its value is null.
        for (Element e = element; e != null; e = e.getParentElement()) {
            String value = getElementAttribute(e, validationRoot, name, defaults);
            if (value != null || e == validationRoot) {
                return value;
            }
        }
        return null;
    }

    /**
     * Calls visitor on each attribute of context and its descendants having an ID-type (kind
     * Datatype.ID_TYPE_*), with the type of its element.
     */
    private void visitIds(Element context, Element validationRoot, IdVisitor visitor)
    {
        // A fresh Structure is shared by the whole walk; the starting type comes from getType.
        visitIds(context, getType(context, validationRoot), new Structure(), visitor);
    }

    private interface IdVisitor
    {
        void visit(Element element, Attribute attribute, int idType);
    }

    private void visitIds(Element element, ElementTypeImpl type, Structure structure,
                          IdVisitor visitor)
    {
        // xml:id counts as an ID whatever the schema says; other attributes need a known element
        // type.
        Attribute[] attributes = element.getAllAttributes();
        for (Attribute attribute : attributes) {
            int idType = Datatype.ID_TYPE_NULL;
            if (attribute.name == Name.XML_ID) {
                idType = Datatype.ID_TYPE_ID;
            } else if (type != null) {
                AttributeType at = type.getAttributeType(null, attribute.name);
                DataType dt = (at == null) ? null : at.getAttributeDataType();
                // ID types from this package, then the XML Schema reference types produced by
                // RNGDataType.of, and finally any other RNGDataType reports its library ID kind.
                if (dt instanceof IDDataType) {
                    idType = Datatype.ID_TYPE_ID;
                } else if (dt instanceof IDREFType) {
                    idType = Datatype.ID_TYPE_IDREF;
                } else if (dt instanceof IDREFSType) {
                    idType = Datatype.ID_TYPE_IDREFS;
                } else if (dt instanceof RNGDataType) {
                    idType = ((RNGDataType) dt).datatype.getIdType();
                }
            }
            if (idType != Datatype.ID_TYPE_NULL) {
                visitor.visit(element, attribute, idType);
            }
        }

        Element[] children = element.getChildElements();
        if (children.length == 0) {
            return;
        }
        Item[] items = null;
        if (type != null) {
            // Refills the shared structure for this element and copies its items, because the
            // recursion below reuses it.
            type.getStructure(element, false, structure);
            items = structure.childNodeItems.clone();
        }
        int j = 0;
        // Each Field item takes the next child element; element fields give the child a type
        // through choose, and other fields give it none.
        for (int i = 0; items != null && i < items.length; ++i) {
            if (items[i] instanceof Field && j < children.length) {
                ElementTypeImpl childType = (items[i] instanceof Pattern.ElementPattern) ?
                    choose(type, items[i], children[j]) : null;
                visitIds(children[j++], childType, structure, visitor);
            }
        }
        // Children not paired with an item, or every child when the type is unknown, are visited
        // untyped, so only their xml:id attributes are found.
        for (; j < children.length; ++j) {
            visitIds(children[j], null, structure, visitor);
        }
    }

    public Element[] findElementById(Element context, Element validationRoot,
                                     final String id, boolean caseSensitive)
    {
        final List<Element> found = new ArrayList<Element>();
        visitIds(context, validationRoot, new IdVisitor() {
            public void visit(Element element, Attribute attribute, int idType) {
                // Compares the trimmed value exactly; an element with several matching ID
                // attributes is listed once; the result is null when nothing matches.
                if (idType == Datatype.ID_TYPE_ID && attribute.value.trim().equals(id) &&
                    !found.contains(element)) {
                    found.add(element);
                }
            }
        });
        return found.isEmpty() ? null : found.toArray(new Element[found.size()]);
    }

    public void collectIds(Element context, Element validationRoot,
                           final Map<String, IdEntry> idTable)
    {
        // The table is emptied first; an ID on several elements is grouped into one IdEntry in
        // visiting order.
        idTable.clear();
        visitIds(context, validationRoot, new IdVisitor() {
            public void visit(Element element, Attribute attribute, int idType) {
                if (idType == Datatype.ID_TYPE_ID) {
                    String id = attribute.value.trim();
                    IdEntry entry = idTable.get(id);
                    if (entry == null) {
                        idTable.put(id, new IdEntry(id, element));
                    } else {
                        entry.addElement(element);
                    }
                }
            }
        });
    }

    public void collectIdRefs(Element context, Element validationRoot,
                              final List<IdRefItem> idrefList)
    {
        idrefList.clear();
        final Map<Element, IdRefItem> items = new HashMap<Element, IdRefItem>();
        visitIds(context, validationRoot, new IdVisitor() {
            public void visit(Element element, Attribute attribute, int idType) {
                // Both IDREF and IDREFS attributes are split on white space; each element gets one
                // IdRefItem that gathers the references from all of its reference attributes.
                if (idType == Datatype.ID_TYPE_ID) {
                    return;
                }
                for (String idRef : attribute.value.trim().split("[ \t\r\n]+")) {
                    // After trim, an empty token arises only from an empty value, since splitting
                    // "" yields [""].
                    if (idRef.length() == 0) {
                        continue;
                    }
                    IdRefItem item = items.get(element);
                    if (item == null) {
                        item = new IdRefItem(element, idRef);
                        items.put(element, item);
                        idrefList.add(item);
                    } else {
                        item.addIdRef(idRef);
                    }
                }
            }
        });
    }

    public String toString()
    {
        return (url == null) ? "RELAX NG" : url.toExternalForm();
    }
}
