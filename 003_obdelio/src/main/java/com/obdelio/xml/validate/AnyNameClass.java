package com.obdelio.xml.validate;

import com.obdelio.xml.name.Name;

/**
Singleton NameClass that contains any name.
@see AnyField
*/
public class AnyNameClass implements NameClass
{
	public static final AnyNameClass INSTANCE = new AnyNameClass();

	/**
	Returns true.
	@param name ignored
	@return true
	*/
	public boolean containsName(Name name) {
		// name is never read, so any value, including null, yields true.
		return true;
	}

	/**
	Returns true.
	*/
	public boolean containsAnyName() {
		return true;
	}
}
