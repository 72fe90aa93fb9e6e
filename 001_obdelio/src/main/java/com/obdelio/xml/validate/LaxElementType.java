/*
 * Accepts any content while keeping the declared fields and types of the wrapped ElementType
 * wherever a name matches one. getStructure asks the wrapped type for the fields matching each
 * attribute or child element name, and firstField takes the first match or falls back to
 * AnyField.INSTANCE. The type lookups then send AnyField to the lenient superclass behaviour and
 * declared fields to the wrapped type. fieldList is scratch state shared by calls on one instance.
 */
package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the type of an element whose content does not match it: any content is accepted, but
 * the attributes and child elements that the wrapped type declares keep their declared fields
 * and types.
 */
public final class LaxElementType extends AnyElementType
{
    public final ElementType elementType;

    /**
     * Filled by the wrapped type's field lookups and emptied by firstField after each name.
     */
    private final ArrayList<Field> fieldList = new ArrayList<Field>();

    public LaxElementType(ElementType elementType)
    {
        this.elementType = elementType;
    }

    public ContentType getElementContentType()
    {
        return elementType.getElementContentType();
    }

    public DataType getElementDataType()
    {
        return elementType.getElementDataType();
    }

    public boolean isRequiredAttribute(Field field)
    {
        // AnyField stands for an undeclared name, which is never required.
        return (field != AnyField.INSTANCE) && elementType.isRequiredAttribute(field);
    }

    public Data getAttributeDefaultValue(Name name)
    {
        return elementType.getAttributeDefaultValue(name);
    }

    public boolean getStructure(Attribute[] attributes, int attributeCount,
                                Node[] children, int childCount,
                                boolean excludeCommentItems, Structure structure)
    {
        structure.clear();

        for (int i = 0; i < attributeCount; ++i) {
            Name name = attributes[i].name;
            elementType.getAttributeFields(name, fieldList);
            structure.addAttributeField(name, firstField());
        }

        for (int i = 0; i < childCount; ++i) {
            Node child = children[i];
            switch (child.getType()) {
            case TEXT:
                structure.addTextItem();
                break;
            case COMMENT:
                structure.addCommentItem();
                break;
            case PROCESSING_INSTRUCTION:
                structure.addProcessingInstructionItem();
                break;
            // Any other node is cast to Element; its name selects the declared child field.
            default:
                elementType.getChildElementFields(((Element) child).getName(), fieldList);
                structure.addChildNodeItem(firstField());
                break;
            }
        }

        // Always true: names the wrapped type does not declare get AnyField instead of failing.
        return true;
    }

    private Field firstField()
    {
        // Clearing here leaves the list empty for the next lookup, even though the lookups also
        // clear it.
        Field field = fieldList.isEmpty() ? AnyField.INSTANCE : fieldList.get(0);
        fieldList.clear();
        return field;
    }

    public AttributeType getAttributeType(Field field, Name name)
    {
        if (field != AnyField.INSTANCE) {
            return elementType.getAttributeType(field, name);
        }
        // AnyField attributes get AnyElementType's answer.
        return super.getAttributeType(field, name);
    }

    public ElementType getChildElementType(Field field, Name name)
    {
        // Undeclared child elements get no type.
        return (field == AnyField.INSTANCE) ? null :
            elementType.getChildElementType(field, name);
    }

    public ElementType getChildElementType(Field field, Element element)
    {
        return (field == AnyField.INSTANCE) ? null :
            elementType.getChildElementType(field, element);
    }

    public Element createInstance(Name name, int options)
    {
        return elementType.createInstance(name, options);
    }
}
