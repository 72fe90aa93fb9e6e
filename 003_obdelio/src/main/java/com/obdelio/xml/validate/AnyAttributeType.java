package com.obdelio.xml.validate;

/**
Singleton AttributeType whose data type is AnyDataType and which has
no default or fixed value.
*/
public final class AnyAttributeType implements AttributeType
{
	/**
	 * Stateless, so one shared instance serves every attribute that accepts any value.
	 */
	public static final AnyAttributeType INSTANCE = new AnyAttributeType();

	public DataType getAttributeDataType() {
		return AnyDataType.INSTANCE;
	}

	public Data getAttributeDefaultValue() {
		return null;
	}

	public Data getAttributeFixedValue() {
		return null;
	}
}
