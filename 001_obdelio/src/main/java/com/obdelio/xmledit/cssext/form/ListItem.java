/*
 * Immutable label/value pair for list choices; toString shows the label when present, else the
 * value, and equality and hashing compare both fields, allowing nulls.
 */
package com.obdelio.xmledit.cssext.form;

public class ListItem 
{
	public final String label;
	public final String value;

	public ListItem(String value)
	{
		this(null, value);
	}

	/**
	 * An empty value without a label gets the localized "emptyString" label so the choice is
	 * visible; a null value keeps a null label.
	 */
	public ListItem(String label, String value)
	{
		// OK, null and "" are different things.
		if (value != null && value.length() == 0 && label == null)
			label = Msg.msg("emptyString");

		this.label = label;
		this.value = value;
	}

	public String toString()
	{
		return (label == null) ? value : label;
	}

	public int hashCode()
	{
		int h = 0;

		if (label != null)
			h ^= label.hashCode();
		if (value != null)
			h ^= value.hashCode();

		return h;
	}

	public boolean equals(Object obj)
	{
		if (obj != null && obj instanceof ListItem) {
			ListItem other = (ListItem)obj;
			return 
				(label == null && other.label == null ||
				label != null && label.equals(other.label)) &&
				(value == null && other.value == null ||
				value != null && value.equals(other.value));
		} else
			return false;
	}
}
