package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;

import java.util.List;

/**
 * The type of an element, as declared by a document type: its content, its attributes and the
 * child elements it may contain.
 */
public interface ElementType
{
    ContentType getElementContentType();

    /**
     * The data type of the content when it is DATA, else null.
     */
    DataType getElementDataType();

    Object getElementDefaultValue();

    Object getElementFixedValue();

    /**
     * All the attribute fields, in declaration order.
     */
    Field[] getAttributeFields();

    /**
     * Clears list and adds the attribute fields matching name.
     */
    void getAttributeFields(Name name, List<Field> list);

    boolean isRequiredAttribute(Field field);

    Data getAttributeDefaultValue(Name name);

    /**
     * All the child element fields, in declaration order.
     */
    Field[] getChildElementFields();

    /**
     * Clears list and adds the child element fields matching name.
     */
    void getChildElementFields(Name name, List<Field> list);

    /**
     * True if the attributes may be checked separately from the child elements.
     */
    boolean canCheckAttributeStructure();

    /**
     * Checks attributes and content items together.
     */
    boolean checkStructure(Field[] attributeFields, int attributeFieldCount,
                           Item[] items, int itemCount);

    boolean checkAttributeStructure(Field[] attributeFields, int attributeFieldCount,
                                    Item[] items, int itemCount);

    boolean checkElementStructure(Field[] attributeFields, int attributeFieldCount,
                                  Item[] items, int itemCount);

    /**
     * Matches attributes and child nodes against this type; fills structure (one item per child
     * node) and returns true if they are valid.
     */
    boolean getStructure(Attribute[] attributes, int attributeCount,
                         Node[] children, int childCount,
                         boolean excludeCommentItems, Structure structure);

    /**
     * Same as the above, for all the attributes and the child nodes of element.
     */
    default boolean getStructure(Element element, boolean excludeCommentItems,
                                 Structure structure)
    {
        Attribute[] attributes = element.getAllAttributes();
        Node[] children = element.getChildren();
        return getStructure(attributes, attributes.length, children, children.length,
                            excludeCommentItems, structure);
    }

    boolean getAttributeStructure(Attribute[] attributes, int attributeCount,
                                  Node[] children, int childCount,
                                  boolean excludeCommentItems, Structure structure);

    boolean getAttributeStructure(Element element, boolean excludeCommentItems,
                                  Structure structure);

    boolean getElementStructure(Attribute[] attributes, int attributeCount,
                                Node[] children, int childCount,
                                boolean excludeCommentItems, Structure structure);

    boolean getElementStructure(Element element, boolean excludeCommentItems,
                                Structure structure);

    AttributeType getAttributeType(Field field, Name name);

    ElementType getChildElementType(Field field, Name name);

    ElementType getChildElementType(Field field, Element element);

    /**
     * Creates a new element named name, with the content that options ask for (see the
     * CREATE_* constants of the implementations).
     */
    Element createInstance(Name name, int options);
}
