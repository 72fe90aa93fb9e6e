/*
 * Parses a list value by splitting it on white space, parsing each item with the item type and
 * wrapping the results in a ListValue. Root-type equality and the hash both take the item type
 * into account. Context dependence comes from the item type.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.ListDataType;
import com.obdelio.xml.validate.UnparsedEntities;

import java.util.Objects;

/**
 * A list type: its values are white space separated items of the item type, and its length
 * facets count items.
 */
@SuppressWarnings("serial")
public class ListType extends NonStringType implements ListDataType {
	/**
	 * Null after the no-argument constructor until a subclass such as IDREFSType sets it, and it
	 * must be set before any value is parsed.
	 */
	protected DataType itemType;

	protected ListType() {
		// NOP
	}

	public ListType(DataType itemType) {
		this.itemType = itemType;
	}

	public DataType getItemDataType() {
		return itemType;
	}

	/////////////////////////////////////////////////////////////////////////
	// Facets
	/////////////////////////////////////////////////////////////////////////

	public int getSupportedFacets() {
		// Bit mask of supported facets.
		return 63;
	}

	/////////////////////////////////////////////////////////////////////////
	// Equality
	/////////////////////////////////////////////////////////////////////////

	protected int rootTypeHashCode() {
		// XORs the class name with the item type, so a list of int and a list of QName hash
		// differently.
		return getClass().getName().hashCode() ^ Objects.hashCode(itemType);
	}

	protected boolean sameRootType(DataType other) {
		return (other instanceof ListType
			&& Objects.equals(itemType, ((ListType) other).itemType));
	}

	/////////////////////////////////////////////////////////////////////////
	// Parsing
	/////////////////////////////////////////////////////////////////////////

	protected Value doParse(String value,
				PrefixToNamespace prefixToNamespace,
				UnparsedEntities unparsedEntities)
		throws InvalidDataException {
		String[] items = XMLText.splitList(value);
		Value[] values = new Value[items.length];
		// An exception from any item's parse propagates, so one bad item rejects the whole list.
		for (int i = 0; i < items.length; ++i)
			values[i] = itemType.valueOf(items[i], prefixToNamespace, unparsedEntities);
		return new ListValue(values);
	}

	/**
	 * A list of QName is context dependent because each item's prefix must be resolved in the
	 * value's context.
	 */
	public boolean isContextDependentDataType() {
		return (itemType != null && itemType.isContextDependentDataType());
	}

	public String getDataTypeLabel(NamespaceToPrefixes namespaceToPrefixes) {
		return Msg.msg("listOf", itemType.getDataTypeLabel(namespaceToPrefixes));
	}
}
