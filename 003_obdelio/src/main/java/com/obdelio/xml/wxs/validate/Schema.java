/*
 * Holds a schema's global element declarations, attribute declarations, types and notations in
 * maps keyed by Name, and validates document elements against them. Validation first resolves an
 * element's type. An xsi:type attribute on the element or on the nearest ancestor that has one
 * gives the starting type; otherwise the global declaration of the given ancestor does. The type
 * is then walked down through the element fields of complex types. If the type check returns a
 * non-null value, identity constraints and ID/IDREF rules are checked over the same subtree, and
 * every error goes into one shared ValidationErrors. Attribute lookups fall back from the
 * element's own value to an external default provider and then to the default declared for the
 * resolved type.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.validate.AttributeDefaultValue;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.IdEntry;
import com.obdelio.xml.validate.IdRefItem;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.wxs.datatype.Value;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A schema containing element declarations, attribute declarations,
 * types and notations.
 */
public abstract class Schema implements Serializable, SubDocumentType {
    /**
     * Starts with empty maps, no declared prefixes and an empty URL array. Declarations only
     * become visible to lookups and validation once the add methods have been called.
     */
    public Schema()
    {
        // IdentityHashMap compares keys with ==, so a lookup only succeeds with the very Name
        // instance used when adding; a distinct but equal Name object misses.
        elementDeclarations = new IdentityHashMap<Name, ElementDeclaration>();
        attributeDeclarations = new IdentityHashMap<Name, AttributeDeclaration>();

        // Stays null until setDeclaredPrefixes is called, so getSchemaDeclaredPrefixes may return
        // null.
        declaredPrefixes = null;

        types = new IdentityHashMap<Name, Type>();

        notations = new IdentityHashMap<Name, Notation>();

        urls = new URL[0];
    }

    public ElementDeclaration
    addElementDeclaration(ElementDeclaration elementDecl)
    {
        // Replaces any earlier declaration stored under the same Name instance and returns it, or
        // null if there was none, so a caller can detect a duplicate. The other add methods behave
        // the same way.
        return elementDeclarations.put(elementDecl.name, elementDecl);
    }

    public AttributeDeclaration
    addAttributeDeclaration(AttributeDeclaration attrDecl)
    {
        return attributeDeclarations.put(attrDecl.name, attrDecl);
    }

    public Type
    addType(Type type)
    {
        return types.put(type.name, type);
    }

    public Notation
    addNotation(Notation notation)
    {
        return notations.put(notation.name, notation);
    }

    public void
    setDeclaredPrefixes(PrefixEntry[] prefixEntries)
    {
        this.declaredPrefixes = prefixEntries;
    }

    public void
    setURLs(URL[] urls)
    {
        // Null is stored as an empty array, so getSchemaURLs never returns null.
        if (urls == null) {
            this.urls = new URL[0];
        } else {
            this.urls = urls;
        }
    }

    public ElementDeclaration
    getElementDeclaration(Name name)
    {
        return elementDeclarations.get(name);
    }

    public int
    getElementDeclarationCount()
    {
        return elementDeclarations.size();
    }

    public Iterator<ElementDeclaration>
    getElementDeclarations()
    {
        // The iterator runs over the live map values, so adding a declaration while iterating
        // makes the fail-fast iterator throw ConcurrentModificationException.
        return elementDeclarations.values().iterator();
    }

    public AttributeDeclaration
    getAttributeDeclaration(Name name)
    {
        return attributeDeclarations.get(name);
    }

    public int
    getAttributeDeclarationCount()
    {
        return attributeDeclarations.size();
    }

    public Iterator<AttributeDeclaration>
    getAttributeDeclarations()
    {
        return attributeDeclarations.values().iterator();
    }

    /**
     * Finds the type associated with the specified name. Unlike
     * {@link #getType getType(name)}, this method also finds built-in types.
     */
    public Type
    findType(Name name)
    {
        // Built-in types are checked first, so a local type registered under the same Name as a
        // built-in is hidden here, although getType still returns it.
        Type type = BuiltInType.get(name);
        if (type != null) {
            // built-in type.
            return type;
        }

        // Local type.
        return types.get(name);
    }

    /**
     * Returns the type declared in this schema with the specified name.
     * Built-in types are not returned.
     *
     * @see #findType
     */
    public Type
    getType(Name name)
    {
        return types.get(name);
    }

    public int
    getTypeCount()
    {
        return types.size();
    }

    public Iterator<Type>
    getTypes()
    {
        return types.values().iterator();
    }

    public Notation
    getNotation(Name name)
    {
        return notations.get(name);
    }

    public int
    getNotationCount()
    {
        return notations.size();
    }

    public Iterator<Notation>
    getNotations()
    {
        return notations.values().iterator();
    }

    public ValidationError[] validate(Document doc) {
        ValidationErrors errors = new ValidationErrors();

        Element root = doc.getRootElement();
        // Only the root element's subtree is checked; the returned array holds every error
        // appended during that single run.
        validate(root, errors);
        return errors.toArray();
    }

    /**
     * Validates the specified element against its type. When this succeeds,
     * also checks the identity constraints and the ID/IDREF(S) attribute
     * values of the element subtree.
     */
    protected Object validate(Element root, ValidationErrors errors)
    {
        Object simpleValue = null;
        Type t = findElementType(root, root);
        // An unknown type is reported and nothing else is checked, so the result stays null.
        if(t == null) {
            errors.append(root,"cvc-type.1", Msg.msg("elementTypeNotFound"));
        }
        else {
            simpleValue  = t.validate(root, true, this, errors);

            // A null result from the type check counts as failure, so identity and ID checks are
            // skipped for a subtree that already failed its type.
            if (simpleValue != null)
            {
                // Both checks run before their results are tested, so errors from the ID check are
                // reported even when the identity-constraint check has already failed.
                boolean b = checkIdentityConstraints(root, root, errors);
                boolean d = checkIds(root, root, errors);
                if(b == false || d == false)
                    simpleValue = null;
            }
        }

        return simpleValue;
    }

    // MARK: ID/IDRef checking
    protected boolean checkIds(Element anElement, Element root, ValidationErrors errors)
    {
        // Collect the element subtree's ID table.
        Map<String, IdEntry> idMap = new HashMap<String, IdEntry>();
        // IdCollector fills idMap with each ID value and the elements that carry it, and fills
        // idRefItems with each referencing element and the values it refers to.
        List<IdRefItem> idRefItems = new ArrayList<IdRefItem>();

        IdCollector idc = new IdCollector(this);
        idc.collect(anElement, root, idMap, idRefItems);


        boolean isValid = true;

        // Check that all IDs are unique
        for(IdEntry entry: idMap.values())
        {
            // More than one element for one ID value means a duplicate. The first element is kept
            // as the reference, and each later one gets its own error. For example, ID "a" on
            // three elements gives two cvc-id.2 errors, and both name the first element in their
            // detail values.
            if (entry.elements.length > 1)
            {
                Element[] elements = entry.elements;
                int elementsNum = entry.elements.length;

                Element firstIdElement = elements[0]; // just for error reporting

                for (int i = 1; i < elementsNum; i++)
                {
                    Element e = elements[i];

                    ValidationError error = errors.append(e,"cvc-id.2", Msg.msg("multiplyDefinedID", entry.id));
                    error.detailId = "DUPLICATE_ID";
                    error.detailValues = new Object[] { entry.id, firstIdElement };

                    isValid = false;
                }
            }
        }

        // Check that all IDREFs and IDREFSs are valid references.
        // That is, the values specified by these attributes are all
        // defined by some ID attribute within the same XML instance.
        int idRefItemsNum = idRefItems.size();
        if (idRefItemsNum > 0)
        {
            for (int i = 0; i < idRefItemsNum; i++)
            {
                IdRefItem idRefItem = idRefItems.get(i);
                String[] idRefs = idRefItem.idRefs;

                // Each IDREFS value is checked on its own. For example, IDREFS "x y" where only x
                // is defined gives one BROKEN_IDREF error for "y", reported on the referencing
                // element.
                for (String idRef: idRefs) {
                    if (!idMap.containsKey(idRef)) {
                        ValidationError error = errors.append(idRefItem.element,"cvc-id.1", Msg.msg("referenceToUndefinedID", idRef));
                        error.detailId = "BROKEN_IDREF";
                        error.detailValues = new Object[] { idRef };
                        isValid = false;
                    }
                }
            }
        }

        // False if at least one duplicate ID or broken reference was found.
        return isValid;
    }

    protected boolean checkIdentityConstraints(Element anElement, Element root, ValidationErrors errors)
    {
        IdentityConstraintChecker ick;
        // A new checker is built for each call and works only on the subtree under anElement.
        ick = new IdentityConstraintChecker(this);
        return ick.check(anElement, root, errors);
    }

    /**
     * Finds the type of the specified element.
     * <p>The nearest element, from <code>current</code> up to
     * <code>ancestor</code>, having an <code>xsi:type</code> attribute gives
     * the starting type. Otherwise the starting type is the one of the
     * global declaration of <code>ancestor</code>. The type is then
     * resolved down to <code>current</code> using the element declarations
     * of the complex types met along the way.
     *
     * @return the type, or <code>null</code> if it cannot be found
     */
    public Type findElementType(Element current, Element ancestor)
    {
        // Count the nodes from current up to ancestor.
        int elementCount = 0;
        {
            // Counts the nodes from current up to and including ancestor, or up to the top of the
            // tree if ancestor is never met; this count sizes the array below.
            Tree node = current;
            while (node != null) {
                elementCount++;
                if (node == ancestor) {
                    break;
                }
                node = node.getParent();
            }
        }

        Element elements[] = new Element[elementCount];
        int parentsCount = 0;

        Type rootType = null;

        {
            Tree parent = current;
            // Collects elements upward with elements[0] = current, and stops at the first element
            // whose xsi:type resolves or at ancestor. An xsi:type on a nearer element therefore
            // overrides every declaration above it.
            while (parent instanceof Element) {
                Element e = (Element) parent;
                elements[parentsCount++] = e;

                rootType = getElementLocalType(e);
                if (rootType != null || parent == ancestor)
                    break;
                parent = parent.getParent();
            }
        }

        if (rootType == null) {
            // If no xsi:type was found, the walk must have ended at ancestor; otherwise ancestor
            // is not above current and the call fails.
            if (elements[parentsCount - 1] != ancestor)
                // Use the friendly name.
                throw new IllegalArgumentException(Msg.msg("notAnAncestor",
                        ancestor.getLabel(), current.getLabel()));

            ElementDeclaration rootED = getElementDeclaration(ancestor.getName());
            if (rootED == null)
                return null;

            rootType = rootED.type;
        }

        // Descends from the topmost collected element. Step i knows the type of elements[i] and
        // resolves its child elements[i-1]. For example, with path c, b, a and a as ancestor,
        // elements is [c, b, a], parentsCount is 3, i=2 resolves b and i=1 resolves c.
        for (int i = parentsCount - 1; i >= 1; i--) {
            // We're about to find type of element 'e'
            // given the type parentType of its parent 'p'.
            Element e = elements[i - 1];
            ElementDeclaration ed = null;
            if (rootType instanceof ComplexType) {
                ComplexType parentType = (ComplexType) rootType;

                Name childName = e.getName();
                // The child must be an element field of the parent type. Its declaration is the
                // local one if present, otherwise the global one.
                if (parentType.containsElementField(childName)) {
                    ed = parentType.getElementDeclaration(childName);
                    if (ed == null)
                        ed = getElementDeclaration(childName);
                }
            }
            // A simple-type parent or an undeclared child yields null instead of an exception.
            if (ed == null)
                return null;

            rootType = ed.type;
        }

        return rootType;
    }

    /**
     * Returns the type named by the <code>xsi:type</code> attribute of the
     * specified element, or <code>null</code> if there is no such attribute
     * or its value cannot be parsed as a name.
     */
    public Type getElementLocalType(Element root)
    {
        String typeAttr = root.getAttribute(Name.XSI_TYPE);
        if (typeAttr == null) {
            return null;
        }

        // The value is parsed as a qualified name in the context of the element. An unparsable
        // value or an unknown type name returns null, just like a missing attribute.
        Name qname = Name.parse(typeAttr, false, root);
        if (qname != null) {
            return findType(qname);
        } else {
            return null;
        }
    }

    public ElementDeclaration findElementDeclaration(Element root, Element ancestor)
    {
        Name name = root.getName();
        // The ancestor and any element directly under a Document use global declarations. Other
        // elements are looked up as a field of their parent's resolved type, so the element's own
        // xsi:type does not affect its declaration.
        if (root == ancestor) {
            return getElementDeclaration(name);
        }

        Tree parent = root.getParent();
        if (parent == null)
            return null;

        if(parent instanceof Document) {
            return getElementDeclaration(name);
        }

        Type parentType = findElementType((Element)parent, ancestor);
        if (parentType == null || (parentType instanceof SimpleType) )
            // A simple type has no child elements.
            return null;

        ComplexType pt = (ComplexType) parentType;

        ElementDeclaration ed = null;
        if (pt.containsElementField(name)) {
            ed = pt.getElementDeclaration(name);
            if (ed == null)
                ed = getElementDeclaration(name);
        }

        return ed;
    }

    /**
     * Finds the declaration of the specified attribute. The attribute's
     * declaration is the declaration matched by the attribute's type
     * (the type found by calling {@link #findElementType findElementType} on
     * the attribute's owner element).
     *
     * @param node The element owning the attribute.
     * @param ancestor The ancestor element belonging to the
     *   owner element's document.
     * @param attrName The attribute's name.
     * @return The attribute's declaration.
     * @see #findElementType
     * @see #findElementDeclaration
     */
    public AttributeDeclaration findAttributeDeclaration(
            Element node, Element ancestor, Name attrName)
    {
        // The resolved type includes any xsi:type override, so the attribute is looked up in that
        // type rather than in the declared one.
        Type type = findElementType(node, ancestor); // Get the ELEMENT type
        if ( (type == null) || (type instanceof SimpleType) )
            return null;

        ComplexType ct = (ComplexType)type;

        AttributeDeclaration ad = null;
        // The attribute must be a field of the type. Its declaration is the local one if present,
        // otherwise the global one.
        if (ct.containsAttributeField(attrName)) {
            ad = ct.getAttributeDeclaration(attrName);
            if (ad == null)
                ad = getAttributeDeclaration(attrName);
        }

        return ad;
    }

    public SchemaKind getSchemaKind() {
        return SchemaKind.WXS;
    }

    public URL[] getSchemaURLs() {
        return urls;
    }

    public PrefixEntry[] getSchemaDeclaredPrefixes() {
        return declaredPrefixes;
    }

    public Diagnostic[] checkDocument(Element root)
    {
        ValidationErrors errors = new ValidationErrors();
        validate(root, errors);

        return errors.toArray();
    }

    public ElementType getElementType(Element current,Element ancestor)
    {
        ElementDeclaration ed = findElementDeclaration(current, ancestor);
        if(ed == null)
            return null;

        Type localType = getElementLocalType(current);

        return new ElementTypeImpl(this, ed, localType);
    }

    public String getElementAttribute(Element node,
                                      Element ancestor,
                                      Name attrName,
                                      AttributeDefaultValue attrDefaults)
    {
        // Precedence is: the value written on the element, then the external default provider,
        // then the declared default of the resolved type.
        String attrValue = node.getAttribute(attrName);

        if(attrValue == null && attrDefaults != null) {
            attrValue = attrDefaults.getAttributeDefaultValue(node, attrName);
        }

        if (attrValue == null)
        {
            AttributeDeclaration ad;
            ad = findAttributeDeclaration(node, ancestor, attrName);
            if ( ad != null )
            {
                Value defValue = ad.defaultValue;
                if(defValue != null)
                    attrValue = defValue.toString(node);
            }
        }
        return attrValue;
    }

    /**
     * Like getElementAttribute, but it also takes values from ancestors and resolves types
     * leniently: undeclared parts become ComplexType.ANY instead of ending the lookup, and an
     * xsi:type on any element along the path is honoured.
     */
    public String lookupElementAttribute(
            Element node,
            Element ancestor,
            Name attrName,
            AttributeDefaultValue attrDefaults)
    {
        String attrValue = node.getAttribute(attrName);

        if(attrValue == null && attrDefaults != null) {
            attrValue = attrDefaults.getAttributeDefaultValue(node, attrName);
        }

        // An own or externally defaulted value wins outright, and the type walk below is skipped.
        if(attrValue != null)
            return attrValue;

        Element elements[] = null;
        int elementCount = 0;

        {
            // The first loop counts the path length, the second fills elements with elements[0] =
            // node, and the check after them rejects an ancestor that was never reached.
            Tree parent = node;
            while (parent != null) {
                elementCount++;
                if (parent == ancestor)
                    break;
                parent = parent.getParent();
            }

            elements = new Element[elementCount];

            int parentsCount = 0;
            parent = node;
            while (parent instanceof Element) {
                Element e = (Element) parent;
                elements[parentsCount++] = e;
                if (parent == ancestor)
                    break;
                parent = parent.getParent();
            }

            if (elements[parentsCount - 1] != ancestor)
                // Use the friendly name.
                throw new IllegalArgumentException(Msg.msg("notAnAncestor",
                            ancestor.getLabel(), node.getLabel()));
        }

        Type rootType = null;

        {
            // The starting type comes from the ancestor's xsi:type, else from its global
            // declaration, else ComplexType.ANY.
            rootType = getElementLocalType(ancestor);
            if (rootType == null) {
                ElementDeclaration rootED = getElementDeclaration(ancestor.getName());
                if (rootED == null)
                    rootType = ComplexType.ANY;
                else
                    rootType = rootED.type;
            }
        }

        // Walks from the ancestor down to node's parent, overwriting attrValue whenever an element
        // has the attribute or a default for it, so the value nearest to node wins. For example,
        // lang="en" on the ancestor with nothing below it returns "en".
        for (int i = elementCount - 1; i >= 1; i--) {
            Element e = elements[i];
            String s = getAttributeDefaulted(e, attrName, attrDefaults, rootType);
            if(s != null)
                attrValue = s;

            // We're about to find type of element 'e'
            // given the type parentType of its parent 'p'.
            Type elementType = getElementLocalType(elements[i - 1]);
            if(elementType == null)
            {
                // A simple-type parent is treated as ANY so the cast below succeeds. A child that
                // ANY does not declare also falls back to ANY.
                if(rootType instanceof SimpleType)
                    rootType = ComplexType.ANY;

                ComplexType parentType = (ComplexType) rootType;
                ElementDeclaration ed = null;

                Name childName = elements[i - 1].getName();
                if (parentType.containsElementField(childName)) {
                    ed = parentType.getElementDeclaration(childName);
                    if (ed == null)
                        ed = getElementDeclaration(childName);
                }
                if (ed == null)
                    elementType = ComplexType.ANY;
                else
                    elementType = ed.type;
            }
            rootType = elementType;
        }

        // Node itself is checked last, so its own value or default overrides anything inherited.
        String s = getAttributeDefaulted(node, attrName, attrDefaults, rootType);
        if(s != null)
            attrValue = s;

        return attrValue;
    }

    // Returns the attribute value, its external default or its declared default in type t.
    private final String getAttributeDefaulted(Element node, Name attrName, AttributeDefaultValue attrDefaults, Type t)
    {
        String attrValue = node.getAttribute(attrName);

        if(attrValue == null && attrDefaults != null) {
            attrValue = attrDefaults.getAttributeDefaultValue(node, attrName);
        }

        // Only a complex type can supply a declared default here; a simple type or a null type
        // leaves the value unresolved.
        if(attrValue == null && t instanceof ComplexType)
        {
            ComplexType pt = (ComplexType) t;

            AttributeDeclaration ad = null;
            // The attribute must have a use in the type. Its declaration is then the local one, or
            // failing that, the global one.
            if (pt.getAttributeUse(attrName) != null)
            {
                ad = pt.getAttributeDeclaration(attrName);
                if (ad == null)
                    ad = getAttributeDeclaration(attrName);
            }

            if(ad != null)
            {
                Value defValue = ad.defaultValue;
                if(defValue != null)
                    attrValue = defValue.toString(node);
            }
        }

        return attrValue;
    }

    public Element[] findElementById(Element node, Element ancestor, String value, boolean caseSensitive)
    {
        // A new finder is built for each call; the search itself is done by IdFinder.
        IdFinder idf = new IdFinder(this);
        return idf.find(node, ancestor, value, caseSensitive);
    }

    public void collectIds(Element rootElement, Element ancestor, Map<String, IdEntry> idTable)
    {
        // Earlier contents of the table are discarded. Null is passed for the IDREF list, which
        // this call does not fill.
        if(!idTable.isEmpty())
            idTable.clear();

        IdCollector idc = new IdCollector(this);
        idc.collect(rootElement, ancestor, idTable, null);
    }

    public void collectIdRefs(Element rootElement, Element ancestor, List<IdRefItem> idRefTable)
    {
        // Earlier contents of the list are discarded. Null is passed for the ID table, which this
        // call does not fill.
        if(!idRefTable.isEmpty())
            idRefTable.clear();

        IdCollector idc = new IdCollector(this);
        idc.collect(rootElement, ancestor, null, idRefTable);
    }

    private IdentityHashMap<Name, ElementDeclaration>   elementDeclarations;
    private IdentityHashMap<Name, AttributeDeclaration> attributeDeclarations;
    private PrefixEntry[]                               declaredPrefixes;
    private IdentityHashMap<Name, Type>                 types;
    private IdentityHashMap<Name, Notation>             notations;
    private URL[]                                       urls;
}
