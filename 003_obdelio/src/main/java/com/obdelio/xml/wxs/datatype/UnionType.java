/*
 * Models a union data type whose members are flattened once, at construction, into a
 * duplicate-free array of non-union types. Parsing tries each member in that order and returns the
 * first value any member accepts, so member order decides which value space a string lands in.
 * Equality and hashing work over the flattened members. The label lists each member together with
 * any enumeration its restriction added.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.util.ArrayList;

public class UnionType extends DataType {
	protected DataType[] memberTypes;

	public UnionType(DataType[] memberTypes) {
		ArrayList<DataType> v = new ArrayList<DataType>();
		// Nested unions are inlined recursively and repeats are dropped by equals, keeping
		// first-seen order; union(A, union(B, A), C) becomes [A, B, C].
		expandMemberTypes(memberTypes, v); // recursive

		DataType[] a = new DataType[v.size()];
		v.toArray(a);

		this.memberTypes = a;
	}

	private void expandMemberTypes(DataType[] memberTypes,
					ArrayList<DataType> v) {

		for (int i = 0; i < memberTypes.length; ++i) {
			DataType memberType = memberTypes[i];

			if (memberType instanceof UnionType) {
				UnionType ut = (UnionType) memberType;
				expandMemberTypes(ut.memberTypes, v);
			} else {
				if (!v.contains(memberType))
					v.add(memberType);
			}
		}
	}

	/**
	 * Returns the internal array itself, so writing into it changes this union.
	 */
	public DataType[] getMemberTypes() {
		return memberTypes;
	}

	/////////////////////////////////////////////////////////////////////////
	// Facets
	/////////////////////////////////////////////////////////////////////////

	public int getSupportedFacets() {
		// Bit mask of supported facets.
		return 24;
	}

	/////////////////////////////////////////////////////////////////////////
	// Equality
	/////////////////////////////////////////////////////////////////////////

	protected int rootTypeHashCode() {
		// Needs at least one member. XOR ignores order, which stays consistent with sameRootType,
		// because arrays equal element by element always give the same hash.
		int h = memberTypes[0].hashCode();
		for (int i = 1; i < memberTypes.length; ++i) {
			h = h ^ memberTypes[i].hashCode();
		}
		return h;
	}

	protected boolean sameRootType(DataType other) {
		if (!(other instanceof UnionType)) {
			return false;
		}
		UnionType ut = (UnionType) other;

		int n = memberTypes.length;
		if (n != ut.memberTypes.length)
			return false;

		for (int i = 0; i < n; ++i) {
			if (!memberTypes[i].equals(ut.memberTypes[i]))
				return false;
		}

		return true;
	}
	
	/////////////////////////////////////////////////////////////////////////
	// Parsing
	/////////////////////////////////////////////////////////////////////////

	protected Value doParse(String value,
				PrefixToNamespace prefixToNamespace,
				UnparsedEntities unparsedEntities)
		throws InvalidDataException {

		for (int i = 0; i < memberTypes.length; ++i) {
			DataType mt = memberTypes[i];

			Value val;
			try {
				val = mt.valueOf(value, prefixToNamespace, unparsedEntities);
			} catch (InvalidDataException e) {
				// We don't care about why parsing fails, as long
				// as we parse the complete string using one of
				// the member types
				val = null;
			}

			// The first member to succeed wins, even if later members would also accept the
			// string.
			if (val != null) {
				return val;
			}
		}

		// Reached only when every member threw, or when there are no members.
		throw new InvalidDataException("cvc-datatype-valid.1.2.3",
			Msg.msg("unionMemberSyntax", value));
	}


	/**
	 * The union needs context, such as prefix mappings, if any one member does.
	 */
	public boolean isContextDependentDataType() {
		for (int i = 0; i < memberTypes.length; ++i) {
			if (memberTypes[i].isContextDependentDataType())
				return true;
		}
		return false;
	}

	/////////////////////////////////////////////////////////////////////////
	// Formatting
	/////////////////////////////////////////////////////////////////////////

	public String getDataTypeLabel(NamespaceToPrefixes namespaceToPrefixes) {
		StringBuilder sb = new StringBuilder();
		sb.append(Msg.msg("union"));

		for (int i = 0; i < memberTypes.length; ++i) {
			DataType dt = memberTypes[i];

			// The first label follows the union word after a space; later labels follow a comma
			// and a space.
			if (i > 0) {
				sb.append(", ");
			} else {
				sb.append(' ');
			}

			sb.append(dt.getDataTypeLabel(namespaceToPrefixes));
			appendEnumeration(dt, namespaceToPrefixes, sb);
		}
		return sb.toString();
	}

	static final void appendEnumeration(DataType dt, NamespaceToPrefixes namespaceToPrefixes,
						StringBuilder sb) {

		// Only list an enumeration added by a restriction of the root type.
		if (!dt.hasFacet(16)
			|| dt.getRootType().hasFacet(16)) {

			return;
		}

		Value[] enumeration = dt.getEnumeration();

		// Writes the values as {"a", "b"}, each quoted and comma separated, right after the
		// member's label.
		sb.append('{');
		for (int i = 0; i < enumeration.length; ++i) {
			if (i > 0)
				sb.append(", ");

			sb.append("\"");
			sb.append(enumeration[i].toString(namespaceToPrefixes));
			sb.append("\"");
		}
		sb.append('}');
	}
}
