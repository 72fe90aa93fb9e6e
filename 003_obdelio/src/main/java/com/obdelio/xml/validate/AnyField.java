package com.obdelio.xml.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;

/**
Singleton Field.
@see AnyNameClass
*/
public final class AnyField implements Field
{
	public static final AnyField INSTANCE = new AnyField();

	/**
	Returns null.
	@return null
	*/
	public Name getFieldName() {
		// Null because this field stands for every name; getFieldNameClass is the way to test a
		// name.
		return null;
	}

	/**
	Returns AnyNameClass.
	*/
	public NameClass getFieldNameClass() {
		return AnyNameClass.INSTANCE;
	}

	/**
	Returns '*'.
	@param namespaceToPrefixes ignored
	@return "*"
	*/
	public String getFieldLabel(boolean qualified,
		NamespaceToPrefixes namespaceToPrefixes)
	{
		return "*";
	}
}
