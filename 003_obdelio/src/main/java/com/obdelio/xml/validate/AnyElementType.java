package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;

import java.util.Iterator;
import java.util.List;

/**
Singleton ElementType which accepts any attribute and any content.
*/
public class AnyElementType implements ElementType
{
	public static final AnyElementType INSTANCE = new AnyElementType();

	/**
	Returns ContentType.MIXED2.
	@see ContentType#MIXED2
	*/
	public ContentType getElementContentType() {
		return ContentType.MIXED2;
	}

	/**
	Returns null.
	*/
	public DataType getElementDataType() {
		return null;
	}

	/**
	Returns null.
	*/
	public Object getElementDefaultValue() {
		return null;
	}

	/**
	Returns null.
	*/
	public Object getElementFixedValue() {
		return null;
	}

	// AnyNameClass is valid for fields
	protected final static AnyField[] ANY_FIELDS_1 = {
		AnyField.INSTANCE
	};

	/**
	Returns an anyAttribute-like array.
	@return an array containing an AnyField
	@see AnyField
	*/
	public Field[] getAttributeFields() {
		// The same shared array is returned for attributes and child elements. Callers must not
		// modify it.
		return ANY_FIELDS_1;
	}

	/**
	Does nothing. Simply clears list.
	*/
	public void getAttributeFields(Name name, List<Field> list)
	{
		// No named field exists, so the list is only emptied. The wildcard from getAttributeFields
		// covers every name.
		list.clear();
	}

	/**
	Returns false.
	*/
	public boolean isRequiredAttribute(Field field) {
		return false;
	}

	/**
	Returns null.
	*/
	public Data getAttributeDefaultValue(Name name) {
		return null;
	}

	/**
	Returns an anyElement-like array.
	@return an array containing an AnyField
	@see AnyField
	*/
	public Field[] getChildElementFields() {
		return ANY_FIELDS_1;
	}

	/**
	Does nothing. Simply clears list.
	*/
	public void getChildElementFields(Name name, List<Field> list)
	{
		list.clear();
	}

	/**
	Returns true.
	*/
	public boolean canCheckAttributeStructure() {
		return true;
	}

	/**
	Checks an element structure for an XML document fragment. Simply
	returns true.
	*/
	public boolean checkStructure(Field[] actualAttributes,
		int actualAttributeCount, Item[] items, int itemsCount)
	{
		return true;
	}

	/**
	Checks an attribute structure for an XML document fragment. Simply
	returns true.
	*/
	public boolean checkAttributeStructure(Field[] actualFields,
		int actualFieldCount, Item[] items, int itemsCount)
	{
		return true;
	}

	/**
	Checks an element structure for an XML document fragment. Simply
	returns true.
	*/
	public boolean checkElementStructure(Field[] attributeFields,
		int attributeFieldCount, Item[] items, int itemsCount)
	{
		return true;
	}

	public boolean getStructure(Attribute[] attributes,
		int attributeCount, Node[] nonAttributes, int nonAttributeCount,
		boolean excludeCommentItem, Structure structure)
	{
		// Clear first so that items from an earlier call are not kept.
		structure.clear();

		for (int i = 0; i < attributeCount; ++i) {
			Attribute attribute = attributes[i];

			structure.addAttributeField(attribute.name,
				AnyField.INSTANCE);
		}

		for (int i = 0; i < nonAttributeCount; ++i) {
			Node node = nonAttributes[i];

			Node.Type type = node.getType();

			switch (type) {
			case TEXT:
				structure.addTextItem();
				break;

			// Comments are always added. excludeCommentItem is never consulted.
			case COMMENT:
				structure.addCommentItem();
				break;

			case PROCESSING_INSTRUCTION:
				structure.addProcessingInstructionItem();
				break;

			// Elements and any other node type become a child item with the wildcard field.
			default:
				structure.addChildNodeItem(AnyField.INSTANCE);
				break;
			}
		}

		return true;
	}

	public boolean getStructure(Element parent, boolean excludeCommentItem,
		Structure structure)
	{
		structure.clear();

		// Checking the count first avoids creating an iterator for elements without attributes.
		if (parent.getAttributeCount() > 0) {
			Iterator attributes = parent.getAttributes();
			while (attributes.hasNext()) {
				Attribute attribute = (Attribute) attributes.next();

				structure.addAttributeField(attribute.name,
					AnyField.INSTANCE);
			}
		}

		// Same mapping as the array form, applied to the element's children in sibling order.
		Node child = parent.getFirstChild();
		while (child != null) {
			Node.Type type = child.getType();

			switch (type) {
			case TEXT:
				structure.addTextItem();
				break;

			case COMMENT:
				structure.addCommentItem();
				break;

			case PROCESSING_INSTRUCTION:
				structure.addProcessingInstructionItem();
				break;

			default:
				structure.addChildNodeItem(AnyField.INSTANCE);
				break;
			}

			child = child.getNextSibling();
		}

		return true;
	}

	/**
	Same as {@link #getStructure(Attribute[], int, Node[], int, boolean,
	Structure)}: every attribute and every child element gets an AnyField.
	*/
	public boolean getAttributeStructure(Attribute[] attributes,
		int attributeCount, Node[] content, int contentCount,
		boolean excludeCommentNodes, Structure structure)
	{
		// Attribute structure and full structure are the same here, as are the element-structure
		// variants below.
		return getStructure(attributes, attributeCount,
			content, contentCount, excludeCommentNodes, structure);
	}

	public boolean getAttributeStructure(Element context,
		boolean excludeCommentNodes, Structure structure)
	{
		return getStructure(context, excludeCommentNodes, structure);
	}

	public boolean getElementStructure(Attribute[] attributes,
		int attributeCount, Node[] content, int contentCount,
		boolean excludeCommentNodes, Structure structure)
	{
		return getStructure(attributes, attributeCount,
			content, contentCount, excludeCommentNodes, structure);
	}

	public boolean getElementStructure(Element context,
		boolean excludeCommentNodes, Structure structure)
	{
		return getStructure(context, excludeCommentNodes, structure);
	}

	/**
	Returns XMLIDAttributeType when attributeName is equal to
	Name.XML_ID; returns null otherwise.
	*/
	public AttributeType getAttributeType(Field field,
		Name attributeName)
	{
		// Compared by reference, so only the Name.XML_ID object itself gets the xml:id type. Every
		// other attribute has no type.
		return (attributeName == Name.XML_ID) ?
			XMLIDAttributeType.INSTANCE : null;
	}

	/**
	@param field an AnyField that corresponds to an anyElement
	@return null (no ElementType is available)
	*/
	public ElementType getChildElementType(Field field, Name elementName)
	{
		return null;
	}

	/**
	@param field an AnyField that corresponds to an anyElement
	@return null (no ElementType is available)
	*/
	public ElementType getChildElementType(Field field, Element element)
	{
		return null;
	}

	/**
	Creates an element referred to by name. No check whatsoever is performed.
	*/
	public Element createInstance(Name name, int mask)
	{
		// mask is not used.
		return new Element(name);
	}
}
