/*
 * Presents a schema element declaration, together with its declared or xsi:type type, through the
 * generic ElementType interface. Content kind, fields and structure checks all come from the
 * ComplexType when there is one; a simple type gives data content and no fields. Field arrays are
 * built on first use and cached on the ComplexType, so every instance for that type shares the
 * same Field objects, and the structure checks compare fields by identity. getStructure maps
 * attributes and children to fields, then checkAttributeStructure and checkElementStructure test
 * them, the latter turning fields into names or name classes for Particle.matches.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.Item;
import com.obdelio.xml.validate.Structure;

import java.util.ArrayList;
import java.util.List;

/**
 * The ElementType of an element declared by a W3C XML Schema: the type of the declaration, or
 * the one given by xsi:type.
 */
final class ElementTypeImpl implements ElementType {
    private final Schema schema;
    private final ElementDeclaration declaration;
    private final Type type;

    public ElementTypeImpl(Schema schema, ElementDeclaration declaration, Type localType)
    {
        this.schema = schema;
        this.declaration = declaration;
        // With no local type the declaration's type is used, so declaration must not be null.
        this.type = (localType != null) ? localType : declaration.type;
    }

    /**
     * Equal when made for the same declaration and type.
     */
    public boolean equals(Object other)
    {
        // Compares by reference on the resolved type. An instance made with an xsi:type equal to
        // the declared type therefore equals one made with no local type.
        return (other instanceof ElementTypeImpl) &&
            ((ElementTypeImpl) other).declaration == declaration &&
            ((ElementTypeImpl) other).type == type;
    }

    public int hashCode()
    {
        // Uses identity hashes to match the reference comparison in equals.
        return System.identityHashCode(declaration) ^ System.identityHashCode(type);
    }

    private ComplexType complexType()
    {
        return (type instanceof ComplexType) ? (ComplexType) type : null;
    }

    public ContentType getElementContentType()
    {
        ComplexType ct = complexType();
        if (ct == null)
            return ContentType.DATA;
        // ANY is tested before the switch, so its own content type is never consulted.
        if (ct == ComplexType.ANY)
            return ContentType.MIXED2;

        switch (ct.getContentType()) {
        case EMPTY:
            return ContentType.EMPTY;
        case DATA:
            return ContentType.DATA;
        case MIXED:
            return ContentType.MIXED1;
        // Every content type besides EMPTY, DATA and MIXED is treated as element-only.
        default:
            return ContentType.ELEMENT_ONLY;
        }
    }

    public DataType getElementDataType()
    {
        return type.getDataType();
    }

    public Object getElementDefaultValue()
    {
        return declaration.defaultValue;
    }

    public Object getElementFixedValue()
    {
        // The fixed value shares the defaultValue field; a non-fixed declaration returns null here
        // even when it has a default.
        return declaration.isFixedValue ? declaration.defaultValue : null;
    }

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    public Field[] getAttributeFields()
    {
        ComplexType ct = complexType();
        if (ct == null)
            return new Field[0];

        // Built on the first call and kept on the ComplexType; the wildcard field, if any, comes
        // after the named uses.
        if (ct.attributeFields == null) {
            ArrayList<FieldImpl> list = new ArrayList<FieldImpl>();
            for (AttributeUse use : ct.getAttributeUses())
                list.add(new FieldImpl(use.name, use.isRequired));
            if (ct.getAttributeWildcard() != null)
                list.add(new FieldImpl(ct.getAttributeWildcard()));
            // Later calls return this same array, which keeps the identity tests in contains and
            // checkAttributeStructure working.
            ct.attributeFields = list.toArray(new FieldImpl[list.size()]);
        }
        return ct.attributeFields;
    }

    public void getAttributeFields(Name name, List<Field> list)
    {
        list.clear();
        // At most one field is added, and the list is cleared first, so an empty list means no
        // field matches.
        Field field = findField(getAttributeFields(), name);
        if (field != null)
            list.add(field);
    }

    public boolean isRequiredAttribute(Field field)
    {
        // Any field not made by this class counts as not required.
        return (field instanceof FieldImpl) && ((FieldImpl) field).isRequired;
    }

    public Data getAttributeDefaultValue(Name name)
    {
        // Null when the type is simple, when the name is not an attribute field, or when no
        // declaration is found locally or in the schema.
        AttributeDeclaration ad = findAttributeDeclaration(name);
        return (ad == null) ? null : ad.defaultValue;
    }

    public Field[] getChildElementFields()
    {
        ComplexType ct = complexType();
        if (ct == null)
            return new Field[0];

        if (ct.childElementFields == null) {
            ArrayList<FieldImpl> list = new ArrayList<FieldImpl>();
            for (Name name : ct.getElementFieldNames())
                list.add(new FieldImpl(name));
            for (Particle w : ct.getElementWildcards())
                list.add(new FieldImpl(w.wildcard));
            ct.childElementFields = list.toArray(new FieldImpl[list.size()]);
        }
        return ct.childElementFields;
    }

    public void getChildElementFields(Name name, List<Field> list)
    {
        list.clear();
        Field field = findField(getChildElementFields(), name);
        if (field != null)
            list.add(field);
    }

    /**
     * The field named name, else the first wildcard field matching it.
     */
    private static Field findField(Field[] fields, Name name)
    {
        // Names are compared by reference. Running two passes lets an exact name win over a
        // wildcard wherever each sits in the array.
        for (Field f : fields)
            if (f.getFieldName() == name)
                return f;
        // Only unnamed fields, the wildcards, are tested against their name class.
        for (Field f : fields)
            if (f.getFieldName() == null && f.getFieldNameClass().containsName(name))
                return f;
        return null;
    }

    private AttributeDeclaration findAttributeDeclaration(Name name)
    {
        ComplexType ct = complexType();
        if (ct == null || !ct.containsAttributeField(name))
            return null;
        AttributeDeclaration ad = ct.getAttributeDeclaration(name);
        // A local declaration of the type comes first, then the schema's global one.
        return (ad != null) ? ad : schema.getAttributeDeclaration(name);
    }

    // -----------------------------------------------------------------------
    // Structure
    // -----------------------------------------------------------------------

    public boolean canCheckAttributeStructure()
    {
        return true;
    }

    public boolean checkStructure(Field[] attributeFields, int attributeFieldCount,
                                  Item[] items, int itemCount)
    {
        return checkAttributeStructure(attributeFields, attributeFieldCount, items, itemCount) &&
            checkElementStructure(attributeFields, attributeFieldCount, items, itemCount);
    }

    public boolean checkAttributeStructure(Field[] attributeFields, int attributeFieldCount,
                                           Item[] items, int itemCount)
    {
        Field[] fields = getAttributeFields();
        // Each given field must be one of this type's own Field objects; a FieldImpl made for an
        // unknown attribute fails here.
        for (int i = 0; i < attributeFieldCount; ++i)
            if (!contains(fields, attributeFields[i]))
                return false;

        // Each required field must then be among the given ones; for example, fields {a required,
        // b} with given {b} gives false.
        for (Field f : fields) {
            if (isRequiredAttribute(f)) {
                boolean found = false;
                for (int i = 0; i < attributeFieldCount && !found; ++i)
                    found = (attributeFields[i] == f);
                if (!found)
                    return false;
            }
        }
        return true;
    }

    public boolean checkElementStructure(Field[] attributeFields, int attributeFieldCount,
                                         Item[] items, int itemCount)
    {
        ComplexType ct = complexType();
        // names receives, for each field item, its Name or, for a wildcard field, its name class.
        // Text only sets hasText, and other items such as comments are left out.
        Object[] names = new Object[itemCount];
        int count = 0;
        boolean hasText = false;

        for (int i = 0; i < itemCount; ++i) {
            Item item = items[i];
            if (item == Item.TEXT) {
                hasText = true;
            } else if (item instanceof Field) {
                Field f = (Field) item;
                names[count++] = (f.getFieldName() != null) ? f.getFieldName() :
                    f.getFieldNameClass();
            }
        }

        // A simple type allows text but no child elements.
        if (ct == null)
            return count == 0;

        switch (ct.getContentType()) {
        case EMPTY:
            // EMPTY rejects text as well as elements, while DATA rejects only elements.
            return count == 0 && !hasText;
        case DATA:
            return count == 0;
        default:
            Particle particle = ct.getParticle();
            if (particle == null)
                return count == 0;
            // The furthest count is not used; only the full match matters.
            return particle.matches(names, count, new int[1]);
        }
    }

    private static boolean contains(Field[] fields, Field field)
    {
        for (Field f : fields)
            if (f == field)
                return true;
        return false;
    }

    /**
     * Bit flags that choose which checks getStructure runs; both together mean a full check.
     */
    private static final int ATTRIBUTES = 1;
    private static final int ELEMENTS = 2;

    private boolean getStructure(Attribute[] attributes, int attributeCount,
                                 Node[] children, int childCount,
                                 boolean excludeCommentItems, Structure structure, int check)
    {
        // The structure is filled in whatever check says, so unknown attributes and children still
        // get a FieldImpl of their own.
        structure.clear();
        boolean valid = true;

        Field[] attributeFields = getAttributeFields();
        for (int i = 0; i < attributeCount; ++i) {
            Name name = attributes[i].name;
            Field field = findField(attributeFields, name);
            if (field == null) {
                // An unmatched attribute in the xsi namespace, such as xsi:type or xsi:nil, is
                // left out of the structure and never fails the check.
                if (name.namespace == com.obdelio.xml.name.Namespace.XSI)
                    continue;
                field = new FieldImpl(name);
                // An unknown attribute makes the result false only when attributes are checked.
                if ((check & ATTRIBUTES) != 0)
                    valid = false;
            }
            structure.addAttributeField(name, field);
        }

        Field[] elementFields = getChildElementFields();
        for (int i = 0; i < childCount; ++i) {
            Node node = children[i];
            switch (node.getType()) {
            case TEXT:
                structure.addTextItem();
                break;
            case COMMENT:
                // excludeCommentItems drops processing instructions as well as comments.
                if (!excludeCommentItems)
                    structure.addCommentItem();
                break;
            case PROCESSING_INSTRUCTION:
                if (!excludeCommentItems)
                    structure.addProcessingInstructionItem();
                break;
            case ELEMENT:
                Name name = ((Element) node).getName();
                Field field = findField(elementFields, name);
                if (field == null) {
                    field = new FieldImpl(name);
                    if ((check & ELEMENTS) != 0)
                        valid = false;
                }
                structure.addChildNodeItem(field);
                break;
            default:
                break;
            }
        }

        // An unknown field fails before the structure checks run, but the structure is already
        // complete.
        if (!valid)
            return false;
        // The items checked are those just gathered into structure, not the raw nodes.
        if ((check & ATTRIBUTES) != 0 &&
            !checkAttributeStructure(structure.attributeFields, structure.attributeFieldCount,
                                     structure.childNodeItems, structure.childNodeItemCount))
            return false;
        return (check & ELEMENTS) == 0 ||
            checkElementStructure(structure.attributeFields, structure.attributeFieldCount,
                                  structure.childNodeItems, structure.childNodeItemCount);
    }

    private boolean getStructure(Element element, boolean excludeCommentItems,
                                 Structure structure, int check)
    {
        Node[] children = element.getChildren();
        Attribute[] attributes = element.getAllAttributes();
        return getStructure(attributes, attributes.length, children, children.length,
                            excludeCommentItems, structure, check);
    }

    public boolean getStructure(Attribute[] attributes, int attributeCount,
                                Node[] children, int childCount,
                                boolean excludeCommentItems, Structure structure)
    {
        return getStructure(attributes, attributeCount, children, childCount,
                            excludeCommentItems, structure, ATTRIBUTES | ELEMENTS);
    }

    public boolean getAttributeStructure(Attribute[] attributes, int attributeCount,
                                         Node[] children, int childCount,
                                         boolean excludeCommentItems, Structure structure)
    {
        return getStructure(attributes, attributeCount, children, childCount,
                            excludeCommentItems, structure, ATTRIBUTES);
    }

    public boolean getAttributeStructure(Element element, boolean excludeCommentItems,
                                         Structure structure)
    {
        return getStructure(element, excludeCommentItems, structure, ATTRIBUTES);
    }

    public boolean getElementStructure(Attribute[] attributes, int attributeCount,
                                       Node[] children, int childCount,
                                       boolean excludeCommentItems, Structure structure)
    {
        return getStructure(attributes, attributeCount, children, childCount,
                            excludeCommentItems, structure, ELEMENTS);
    }

    public boolean getElementStructure(Element element, boolean excludeCommentItems,
                                       Structure structure)
    {
        return getStructure(element, excludeCommentItems, structure, ELEMENTS);
    }

    // -----------------------------------------------------------------------
    // Types of attributes and children
    // -----------------------------------------------------------------------

    public AttributeType getAttributeType(Field field, Name name)
    {
        // The field is ignored; the lookup goes by name only and may return null.
        return findAttributeDeclaration(name);
    }

    private ElementDeclaration findChildDeclaration(Name name)
    {
        ComplexType ct = complexType();
        if (ct == null || !ct.containsElementField(name))
            return null;
        ElementDeclaration ed = ct.getElementDeclaration(name);
        // Same lookup as for attributes: the type's local declaration first, then the schema's
        // global one.
        return (ed != null) ? ed : schema.getElementDeclaration(name);
    }

    public ElementType getChildElementType(Field field, Name name)
    {
        ElementDeclaration ed = findChildDeclaration(name);
        // There is no element here to read xsi:type from, so the declared type is used.
        return (ed == null) ? null : new ElementTypeImpl(schema, ed, null);
    }

    public ElementType getChildElementType(Field field, Element element)
    {
        ElementDeclaration ed = findChildDeclaration(element.getName());
        // The child's xsi:type, when present, replaces the declared type.
        return (ed == null) ? null :
            new ElementTypeImpl(schema, ed, schema.getElementLocalType(element));
    }

    /**
     * Creates an element named name of this type, with its required attributes set to their
     * default value (or empty).
     */
    public Element createInstance(Name name, int options)
    {
        Element element = new Element(name);

        for (Field f : getAttributeFields()) {
            if (isRequiredAttribute(f)) {
                // Only required attributes are set. A default is formatted in the context of the
                // new element, and a required attribute with no default gets "".
                Data value = getAttributeDefaultValue(f.getFieldName());
                element.putAttribute(f.getFieldName(),
                    (value == null) ? "" : value.formatData(element));
            }
        }
        // An empty text where text may be typed, for the caret to go into.
        ContentType contentType = getElementContentType();
        if (contentType != ContentType.EMPTY && contentType != ContentType.ELEMENT_ONLY) {
            element.appendChild(new Text());
        }

        return element;
    }
}
