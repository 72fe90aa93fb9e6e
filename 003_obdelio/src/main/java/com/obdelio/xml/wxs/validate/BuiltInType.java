/*
 * Builds, once during class initialization, a table from XML Schema built-in type names to their
 * Type objects. The static block seeds anySimpleType and anyType, then walks the entries in order,
 * finds each entry's base by name, creates a SimpleType, derives its data type through an empty
 * Restriction and stores it. A second pass then finishes NOTATION and links the three list types
 * to their item types, which works only once those item types are derived. The nested My*Type
 * subclasses give that pass access to fields of the NOTATION and list data types.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.datatype.AnyURIType;
import com.obdelio.xml.wxs.datatype.Base64BinaryType;
import com.obdelio.xml.wxs.datatype.BooleanType;
import com.obdelio.xml.wxs.datatype.ByteType;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.DateTimeType;
import com.obdelio.xml.wxs.datatype.DateType;
import com.obdelio.xml.wxs.datatype.DecimalType;
import com.obdelio.xml.wxs.datatype.DoubleType;
import com.obdelio.xml.wxs.datatype.DurationType;
import com.obdelio.xml.wxs.datatype.ENTITIESType;
import com.obdelio.xml.wxs.datatype.ENTITYType;
import com.obdelio.xml.wxs.datatype.FloatType;
import com.obdelio.xml.wxs.datatype.GDayType;
import com.obdelio.xml.wxs.datatype.GMonthDayType;
import com.obdelio.xml.wxs.datatype.GMonthType;
import com.obdelio.xml.wxs.datatype.GYearMonthType;
import com.obdelio.xml.wxs.datatype.GYearType;
import com.obdelio.xml.wxs.datatype.HexBinaryType;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.IntType;
import com.obdelio.xml.wxs.datatype.IntegerType;
import com.obdelio.xml.wxs.datatype.InvalidTypeException;
import com.obdelio.xml.wxs.datatype.LanguageType;
import com.obdelio.xml.wxs.datatype.LongType;
import com.obdelio.xml.wxs.datatype.NCNameType;
import com.obdelio.xml.wxs.datatype.NMTOKENSType;
import com.obdelio.xml.wxs.datatype.NMTOKENType;
import com.obdelio.xml.wxs.datatype.NOTATIONType;
import com.obdelio.xml.wxs.datatype.NameType;
import com.obdelio.xml.wxs.datatype.NegativeIntegerType;
import com.obdelio.xml.wxs.datatype.NonNegativeIntegerType;
import com.obdelio.xml.wxs.datatype.NonPositiveIntegerType;
import com.obdelio.xml.wxs.datatype.NormalizedStringType;
import com.obdelio.xml.wxs.datatype.PositiveIntegerType;
import com.obdelio.xml.wxs.datatype.QNameType;
import com.obdelio.xml.wxs.datatype.Restriction;
import com.obdelio.xml.wxs.datatype.ShortType;
import com.obdelio.xml.wxs.datatype.StringType;
import com.obdelio.xml.wxs.datatype.TimeType;
import com.obdelio.xml.wxs.datatype.TokenType;
import com.obdelio.xml.wxs.datatype.UnsignedByteType;
import com.obdelio.xml.wxs.datatype.UnsignedIntType;
import com.obdelio.xml.wxs.datatype.UnsignedLongType;
import com.obdelio.xml.wxs.datatype.UnsignedShortType;
import com.obdelio.xml.wxs.datatype.Value;

import java.io.ObjectStreamException;
import java.util.IdentityHashMap;

public final class BuiltInType
{
    private BuiltInType() {}

    private static class MyNOTATIONType extends NOTATIONType
    {
	/**
	 * The root instance that the entries table uses for NOTATION.
	 */
	public static final MyNOTATIONType BASE;

	static {
	    BASE = new MyNOTATIONType();
	}

	protected MyNOTATIONType() {
	}

	/**
	 * On deserialization a root instance (no baseType) is replaced by the shared BASE, while
	 * derived instances are kept as read.
	 */
	private Object readResolve()
	    throws ObjectStreamException
	{
	    return (baseType == null) ? BASE : this;
	}

	// -----------------------------------------------------------------
	
	// Removes the empty enumeration facet set while deriving the
	// builtin NOTATION type.
	private void unsetEnumeration() {
	    // Runs on the derived NOTATION data type after the loop, undoing the empty enumeration the
	    // loop put on its restriction.
	    this.facets &= ~0x10;
	    this.enumeration = null;
	}
    }

    private static class MyNMTOKENSType extends NMTOKENSType
    {
	public static final MyNMTOKENSType BASE;

	static {
	    BASE = new MyNMTOKENSType();
	}

	protected MyNMTOKENSType() {
	}

	private Object readResolve()
	    throws ObjectStreamException
	{
	    return (baseType == null) ? BASE : this;
	}
	
	/**
	 * Lets the static block attach the NMTOKEN item type after both types are derived.
	 */
	private void setItemType(DataType itemType) {
	    this.itemType = itemType;
	}
    }

    private static class MyIDREFSType extends IDREFSType
    {
	public static final MyIDREFSType BASE;

	static {
	    BASE = new MyIDREFSType();
	}

	protected MyIDREFSType() {
	}

	private Object readResolve()
	    throws ObjectStreamException
	{
	    return (baseType == null) ? BASE : this;
	}
	
	/**
	 * Lets the static block attach the IDREF item type after the loop.
	 */
	private void setItemType(DataType itemType) {
	    this.itemType = itemType;
	}
    }

    private static class MyENTITIESType extends ENTITIESType
    {
	public static final MyENTITIESType BASE;

	static {
	    BASE = new MyENTITIESType();
	}

	protected MyENTITIESType() {
	}

	private Object readResolve()
	    throws ObjectStreamException
	{
	    return (baseType == null) ? BASE : this;
	}

	/**
	 * Lets the static block attach the ENTITY item type after the loop.
	 */
	private void setItemType(DataType itemType) {
	    this.itemType = itemType;
	}
    }

    // -----------------------------------------------------------------

    // Describes a builtin type by its name, data type and base type name.
    private static final class Entry
    {
	public final String name;
	public final DataType dataType;
	public final String base;

	public Entry(String name, DataType dataType, String base) {
	    this.name = name;
	    this.dataType = dataType;
	    this.base = base;
	}
    }

    // Each base type must be listed before the types derived from it.
    private static final Entry[] entries = {
	new Entry("string", StringType.BASE, "anySimpleType"),
	new Entry("boolean", BooleanType.BASE, "anySimpleType"),
	new Entry("decimal", DecimalType.BASE, "anySimpleType"),
	new Entry("float", FloatType.BASE, "anySimpleType"),
	new Entry("double", DoubleType.BASE, "anySimpleType"),
	new Entry("duration", DurationType.BASE, "anySimpleType"),
	new Entry("dateTime", DateTimeType.BASE, "anySimpleType"),
	new Entry("time", TimeType.BASE, "anySimpleType"),
	new Entry("date", DateType.BASE, "anySimpleType"),
	new Entry("gYearMonth", GYearMonthType.BASE, "anySimpleType"),
	new Entry("gYear", GYearType.BASE, "anySimpleType"),
	new Entry("gMonthDay", GMonthDayType.BASE, "anySimpleType"),
	new Entry("gDay", GDayType.BASE, "anySimpleType"),
	new Entry("gMonth", GMonthType.BASE, "anySimpleType"),
	new Entry("hexBinary", HexBinaryType.BASE, "anySimpleType"),
	new Entry("base64Binary", Base64BinaryType.BASE, "anySimpleType"),
 	new Entry("anyURI", AnyURIType.BASE, "anySimpleType"),
 	new Entry("QName", QNameType.BASE, "anySimpleType"),
	new Entry("NOTATION", MyNOTATIONType.BASE, "anySimpleType"),

 	new Entry("normalizedString", NormalizedStringType.BASE, "string"),
 	new Entry("token", TokenType.BASE, "normalizedString"),
 	new Entry("language", LanguageType.BASE, "token"),
 	new Entry("NMTOKEN", NMTOKENType.BASE, "token"),
 	new Entry("NMTOKENS", MyNMTOKENSType.BASE, "anySimpleType"),
 	new Entry("Name", NameType.BASE, "token"),
 	new Entry("NCName", NCNameType.BASE, "Name"),
 	new Entry("ID", IDType.BASE, "NCName"),
 	new Entry("IDREF", IDREFType.BASE, "NCName"),
 	new Entry("IDREFS", MyIDREFSType.BASE, "anySimpleType"),
 	new Entry("ENTITY", ENTITYType.BASE, "NCName"),
 	new Entry("ENTITIES", MyENTITIESType.BASE, "anySimpleType"),

 	new Entry("integer", IntegerType.BASE, "decimal"),
 	new Entry("nonPositiveInteger", NonPositiveIntegerType.BASE, "integer"),
 	new Entry("negativeInteger", NegativeIntegerType.BASE,
	    "nonPositiveInteger"),
 	new Entry("long", LongType.BASE, "integer"),
	new Entry("int", IntType.BASE, "long"),
	new Entry("short", ShortType.BASE, "int"),
	new Entry("byte", ByteType.BASE, "short"),
	new Entry("nonNegativeInteger", NonNegativeIntegerType.BASE,
	    "integer"),
	new Entry("unsignedLong", UnsignedLongType.BASE, "nonNegativeInteger"),
	new Entry("unsignedInt", UnsignedIntType.BASE, "unsignedLong"),
	new Entry("unsignedShort", UnsignedShortType.BASE, "unsignedInt"),
	new Entry("unsignedByte", UnsignedByteType.BASE, "unsignedShort"),
	new Entry("positiveInteger", PositiveIntegerType.BASE,
	    "nonNegativeInteger")
    };
    
    /**
     * Keyed by identity, so a lookup only hits when Name.get returns the same object for the same
     * namespace and local name.
     */
    private static IdentityHashMap<Name, Type> types =
	new IdentityHashMap<Name, Type>();

    static {
	// Seeds the two roots so that the first entries, whose base is anySimpleType, find their base.
	types.put(SimpleType.XSD_ANY_SIMPLE_TYPE, SimpleType.ANY);
	types.put(ComplexType.XSD_ANY_TYPE, ComplexType.ANY);

	for (int i = 0; i < entries.length; ++i) {
	    Entry e = entries[i];

	    // The cast holds because every base named in the table is anySimpleType or an earlier
	    // entry, never anyType.
	    SimpleType baseType = (SimpleType)
		types.get(Name.get(Namespace.XSD, e.base));
	    // For example, listing "token" before "normalizedString" makes this lookup return null,
	    // and class initialization fails.
	    if (baseType == null)
		throw new RuntimeException("entries not properly ordered");

	    Name name = Name.get(Namespace.XSD, e.name);
	    DataType dataType = e.dataType;
	    
	    // The SimpleType is created before its data type, because derive below needs it.
	    SimpleType simpleType = new SimpleType(name,
		baseType, 2, false, 0, 0);

	    // Each BASE is derived against its new SimpleType through a restriction with no other
	    // facets, so the stored data type is the derived one; for "int", IntType.BASE is derived
	    // under xsd:int whose base type is xsd:long.
	    Restriction r = new Restriction(dataType);
	    try {
		// Only NOTATION gets an empty enumeration here; it is removed again after the loop.
		if (dataType == MyNOTATIONType.BASE)
		    r.setEnumeration(new Value[0]);
		
		dataType = r.derive(simpleType);
	    } 
	    catch (InvalidTypeException ex) {
		// A failed derivation is printed, and the type is still stored but with a null data type.
		ex.printStackTrace();
		dataType = null;
	    }

	    simpleType.setDataType(dataType);
	    types.put(name, simpleType);
	}

	// -----------------------------------------------------------------

	SimpleType t = (SimpleType)
	    types.get(Name.get(Namespace.XSD, "NOTATION"));
	((MyNOTATIONType) t.getDataType()).unsetEnumeration();
	
	// NMTOKENS, IDREFS and ENTITIES are listed with base anySimpleType, so their item types can
	// only be linked now that the loop has derived NMTOKEN, IDREF and ENTITY.
	t = (SimpleType)
	    types.get(Name.get(Namespace.XSD, "NMTOKEN"));
	// The cast succeeds only if derive returned an object of the My subclass.
	MyNMTOKENSType nmtokens = (MyNMTOKENSType) ((SimpleType)
	    types.get(Name.get(Namespace.XSD, "NMTOKENS"))).getDataType();
	nmtokens.setItemType(t.getDataType());

	t = (SimpleType)
	    types.get(Name.get(Namespace.XSD, "IDREF"));
	MyIDREFSType idrefs = (MyIDREFSType) ((SimpleType)
	    types.get(Name.get(Namespace.XSD, "IDREFS"))).getDataType();
	idrefs.setItemType(t.getDataType());

	t = (SimpleType)
	    types.get(Name.get(Namespace.XSD, "ENTITY"));
	MyENTITIESType entities = (MyENTITIESType) ((SimpleType)
	    types.get(Name.get(Namespace.XSD, "ENTITIES"))).getDataType();
	entities.setItemType(t.getDataType());
    }

    /**
     * Returns null for names that are not built in or are not the interned instance.
     */
    public static Type get(Name name) {
	return types.get(name);
    }
}
