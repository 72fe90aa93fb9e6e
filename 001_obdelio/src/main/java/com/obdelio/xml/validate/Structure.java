/*
 * Holds, in reusable arrays, what was matched for one element: name and field pairs for its
 * attributes, and one item per child node. Callers clear() before filling it again, so the grown
 * arrays are kept while old references are dropped. Each add appends at the current count and
 * doubles the array when it is full.
 */
package com.obdelio.xml.validate;

import com.obdelio.xml.name.Name;

/**
 * What ElementType.getStructure matched: the field of each attribute and an item for each child
 * node (a Field for an element, Item.TEXT, Item.COMMENT or Item.PROCESSING_INSTRUCTION for the
 * others), in document order. The arrays are reused and hold count entries.
 */
public final class Structure
{
    /**
     * attributeNames and attributeFields are parallel arrays: index i of each describes the same
     * attribute, and attributeFieldCount counts both.
     */
    public Name[] attributeNames = new Name[4];
    public Field[] attributeFields = new Field[4];
    public int attributeFieldCount;

    public Item[] childNodeItems = new Item[8];
    public int childNodeItemCount;

    public void clear()
    {
        // Only the first count slots were ever filled, so only they are nulled; the array lengths
        // stay as grown.
        for (int i = 0; i < attributeFieldCount; ++i) {
            attributeNames[i] = null;
            attributeFields[i] = null;
        }
        attributeFieldCount = 0;

        for (int i = 0; i < childNodeItemCount; ++i) {
            childNodeItems[i] = null;
        }
        childNodeItemCount = 0;
    }

    public void addAttributeField(Name name, Field field)
    {
        if (attributeFieldCount == attributeFields.length) {
            // Both arrays are doubled together so their lengths stay equal, e.g. a fifth attribute
            // grows them from 4 to 8.
            Name[] names = new Name[2 * attributeFieldCount];
            System.arraycopy(attributeNames, 0, names, 0, attributeFieldCount);
            attributeNames = names;

            Field[] fields = new Field[2 * attributeFieldCount];
            System.arraycopy(attributeFields, 0, fields, 0, attributeFieldCount);
            attributeFields = fields;
        }

        attributeNames[attributeFieldCount] = name;
        attributeFields[attributeFieldCount++] = field;
    }

    public void addChildNodeItem(Item item)
    {
        if (childNodeItemCount == childNodeItems.length) {
            // Same doubling rule, e.g. a ninth child grows the array from 8 to 16.
            Item[] items = new Item[2 * childNodeItemCount];
            System.arraycopy(childNodeItems, 0, items, 0, childNodeItemCount);
            childNodeItems = items;
        }

        childNodeItems[childNodeItemCount++] = item;
    }

    public void addTextItem()
    {
        addChildNodeItem(Item.TEXT);
    }

    public void addCommentItem()
    {
        addChildNodeItem(Item.COMMENT);
    }

    public void addProcessingInstructionItem()
    {
        addChildNodeItem(Item.PROCESSING_INSTRUCTION);
    }
}
