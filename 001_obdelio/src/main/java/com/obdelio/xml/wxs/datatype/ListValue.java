package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.Arrays;

/**
 * A value of a list type: its items, in order.
 */
@SuppressWarnings("serial")
public class ListValue extends Value {
	private final Value[] items;

	public ListValue(Value[] items) {
		this.items = items;
	}

	public String toString() {
		return toString(null);
	}

	/**
	 * The items separated by a space.
	 */
	public String toString(NamespaceToPrefixes namespaceToPrefixes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; ++i) {
			if (i > 0)
				sb.append(' ');
			sb.append((namespaceToPrefixes == null) ? items[i].toString() : items[i].toString(namespaceToPrefixes));
		}
		return sb.toString();
	}

	public int hashCode() {
		return Arrays.hashCode(items);
	}

	public boolean equals(Object o) {
		return (o instanceof ListValue && Arrays.equals(items, ((ListValue) o).items));
	}

	/**
	 * The number of items.
	 */
	public int length() {
		return items.length;
	}
}
