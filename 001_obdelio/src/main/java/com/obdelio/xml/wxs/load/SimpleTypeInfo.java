/*
 * Builds the validator's SimpleType from an xs:simpleType element by taking its last child as the
 * derivation and branching three ways: restriction, list, or, for anything else, union. A
 * restriction resolves its base by name or from an inline xs:simpleType, checks that the base's
 * final set allows restriction, reads the facets with restriction() and turns them into a data
 * type with derive(). A list wraps its item type's data type, and a union gathers member data
 * types from memberTypes and then from inline children, each built recursively. Every failure is
 * appended to loadState.errors and comes back as null, so callers only need to test for null.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.InvalidTypeException;
import com.obdelio.xml.wxs.datatype.ListType;
import com.obdelio.xml.wxs.datatype.Restriction;
import com.obdelio.xml.wxs.datatype.UnionType;
import com.obdelio.xml.wxs.datatype.Value;
import com.obdelio.xml.wxs.validate.SimpleType;
import com.obdelio.xml.wxs.validate.Type;

import java.util.ArrayList;
import java.util.Locale;

/**
 * An xs:simpleType: a restriction, a list or a union.
 */
final class SimpleTypeInfo extends TypeInfo {
	public SimpleTypeInfo(Element element, SchemaInfo docInfo) {
		super(element, docInfo);
	}

	/**
	 * Returns null if the type is invalid (reported).
	 */
	public SimpleType toSimpleType(LoadState loadState) {
		String finalAttr = peerElement.getAttribute(_FINAL);
		int finalSet = (finalAttr != null) ?
			SchemaInfo.derivationSet(finalAttr) : docInfo.finalDefault;

		// Each child returned by children() overwrites the previous one, so only the last becomes
		// the derivation; with none, the type is reported under src-simple-type.2.
		Element derivation = null;
		for (Element child : children(peerElement))
			derivation = child;
		if (derivation == null) {
			loadState.errors.append(this, "src-simple-type.2", "noDerivation");
			return null;
		}

		Name kind = derivation.getName();
		// Kinds are compared by Name identity, and any child that is neither restriction nor list
		// is treated as a union.
		if (kind == XSD_RESTRICTION) {
			// The base is either the name in the base attribute, which baseName maps to the hidden
			// old name inside a redefinition, or an inline xs:simpleType child.
			SimpleType base = simpleType(derivation, baseName(derivation, loadState),
										 loadState);
			if (base == null)
				return null;
			// A base whose final set contains RESTRICTION forbids this derivation, reported as
			// st-props-correct.3.
			if ((base.finalSet & Type.RESTRICTION) != 0) {
				loadState.errors.append(this, "st-props-correct.3", "finalBase",
										base.getLabel(peerElement));
				return null;
			}

			// Facet values are parsed with the base's data type, so enumeration and bound values
			// must be valid values of the base.
			Restriction r = restriction(derivation, base.getDataType(), this, loadState);
			if (r == null)
				return null;
			// The type is created first with no data type because derive() needs it; its data type
			// is filled in only after derivation succeeds, and on failure the half-built type is
			// dropped.
			SimpleType type = new SimpleType(name, base, Type.RESTRICTION, false, finalSet, 0);
			DataType dataType = derive(r, type, derivation, loadState);
			if (dataType == null)
				return null;
			type.setDataType(dataType);
			return type;
		} else if (kind == XSD_LIST) {
			// The item type comes from itemType, or from an inline xs:simpleType child when that
			// attribute yields no name.
			SimpleType item = simpleType(derivation,
				qName(derivation, _ITEM_TYPE, loadState.errors), loadState);
			if (item == null)
				return null;
			// A list records SimpleType.ANY as its base type and LIST as its derivation; the item
			// type only shapes the data type.
			SimpleType type =
				new SimpleType(name, SimpleType.ANY, Type.LIST, false, finalSet, 0);
			type.setDataType(new ListType(item.getDataType()));
			return type;
		} else {
			ArrayList<DataType> members = new ArrayList<DataType>();
			String memberTypes = derivation.getAttribute(_MEMBER_TYPES);
			if (memberTypes != null) {
				// Trimming first keeps split from yielding a leading empty token; an all-blank
				// value still splits to one empty string, which the next check skips. Example: " a
				// b " becomes "a  b" and then the tokens a and b.
				for (String token : memberTypes.trim().split("\\s+")) {
					if (token.length() == 0)
						continue;
					Name memberName = qName(derivation, token, loadState.errors);
					SimpleType member = simpleType(derivation, memberName, loadState);
					if (member == null)
						return null;
					members.add(member.getDataType());
				}
			}
			// Inline member types follow the memberTypes ones, each built as its own anonymous
			// simple type; the first invalid member aborts the whole union.
			for (Element child : children(derivation)) {
				SimpleType member = new SimpleTypeInfo(child, docInfo).toSimpleType(loadState);
				if (member == null)
					return null;
				members.add(member.getDataType());
			}
			// A union needs at least one member from either source; with none, it is reported
			// under src-union-memberTypes-or-simpleTypes.
			if (members.isEmpty()) {
				loadState.errors.append(this, "src-union-memberTypes-or-simpleTypes",
										"noMemberTypes");
				return null;
			}
			SimpleType type =
				new SimpleType(name, SimpleType.ANY, Type.UNION, false, finalSet, 0);
			type.setDataType(new UnionType(members.toArray(new DataType[members.size()])));
			return type;
		}
	}

	/**
	 * The simple type named typeName, or else the one defined by the xs:simpleType child of
	 * derivation.
	 */
	private SimpleType simpleType(Element derivation, Name typeName, LoadState loadState) {
		Type type;
		if (typeName != null) {
			// Named types are looked up through loadState, so the result may be a complex type;
			// that case is checked below.
			type = loadState.resolveType(typeName, derivation);
		} else {
			Element child = firstChild(derivation, XSD_SIMPLE_TYPE);
			if (child == null) {
				loadState.errors.append(this, "src-simple-type.2", "noBaseType");
				return null;
			}
			type = new SimpleTypeInfo(child, docInfo).toSimpleType(loadState);
		}

		if (type == null)
			return null;
		// A complex type named where a simple one is required is reported as st-props-correct.2.
		if (!(type instanceof SimpleType)) {
			loadState.errors.append(new SchemaError(derivation, "st-props-correct.2",
				Msg.msg("notASimpleType", type.getLabel(derivation))));
			return null;
		}
		return (SimpleType) type;
	}

	/**
	 * Reads the facets of derivation, a restriction of base. Returns null if one is invalid
	 * (reported).
	 */
	public static Restriction restriction(Element derivation, DataType base, Info info,
										  LoadState loadState) {
		// Pattern and enumeration facets may repeat, so they are gathered in lists and applied
		// once after the loop; every other facet is applied to r as soon as it is read.
		Restriction r = new Restriction(base);
		ArrayList<String> patterns = new ArrayList<String>();
		ArrayList<Value> enumeration = new ArrayList<Value>();

		for (Element facet : children(derivation)) {
			String name = facet.getLocalName();
			String value = facet.getAttribute(_VALUE);
			// Only children with a value attribute in the XSD namespace count as facets; other
			// children, and local names not matched below, have no effect.
			if (value == null || facet.getNamespace() != XSD_RESTRICTION.namespace)
				continue;

			try {
				if ("length".equals(name)) {
					// Integer facets are trimmed before parsing; a non-number throws
					// NumberFormatException, which the IllegalArgumentException handler reports as
					// cos-applicable-facets.
					r.setLength(Integer.parseInt(value.trim()));
				} else if ("minLength".equals(name)) {
					r.setMinLength(Integer.parseInt(value.trim()));
				} else if ("maxLength".equals(name)) {
					r.setMaxLength(Integer.parseInt(value.trim()));
				} else if ("totalDigits".equals(name)) {
					r.setTotalDigits(Integer.parseInt(value.trim()));
				} else if ("fractionDigits".equals(name)) {
					r.setFractionDigits(Integer.parseInt(value.trim()));
				} else if ("pattern".equals(name)) {
					// Pattern text is kept as written, without trimming.
					patterns.add(value);
				} else if ("enumeration".equals(name)) {
					enumeration.add(base.valueOf(value, facet));
				} else if ("whiteSpace".equals(name)) {
					// The value is upper-cased with Locale.ROOT, so collapse becomes COLLAPSE
					// whatever the default locale; a name with no matching enum constant makes
					// valueOf throw IllegalArgumentException.
					r.setWhiteSpace(DataType.WhiteSpace.valueOf(
						value.trim().toUpperCase(Locale.ROOT)));
				} else if ("minInclusive".equals(name)) {
					r.setMinInclusive(base.valueOf(value, facet));
				} else if ("minExclusive".equals(name)) {
					r.setMinExclusive(base.valueOf(value, facet));
				} else if ("maxInclusive".equals(name)) {
					r.setMaxInclusive(base.valueOf(value, facet));
				} else if ("maxExclusive".equals(name)) {
					r.setMaxExclusive(base.valueOf(value, facet));
				}
			} catch (InvalidDataException e) {
				// InvalidDataException carries its own constraint name, so a bad enumeration or
				// bound value is reported under it, on the facet element; the first bad facet
				// stops the read.
				loadState.errors.append(new SchemaError(facet, e.getConstraint(),
					Msg.msg("badFacetValue", name, value, e.getMessage())));
				return null;
			} catch (IllegalArgumentException e) {
				// Also NumberFormatException.
				loadState.errors.append(new SchemaError(facet, "cos-applicable-facets",
					Msg.msg("badFacetValue", name, value, e.getMessage())));
				return null;
			}
		}

		// All patterns go to r in one call; a pattern the data type rejects is reported against
		// info, the type being loaded, rather than against a single facet.
		try {
			if (!patterns.isEmpty())
				r.setPattern(patterns.toArray(new String[patterns.size()]));
		} catch (InvalidTypeException e) {
			loadState.errors.append(info, e.getConstraint(), "badType", e.getMessage());
			return null;
		}
		if (!enumeration.isEmpty())
			r.setEnumeration(enumeration.toArray(new Value[enumeration.size()]));

		return r;
	}

	/**
	 * r.derive(type), reporting a failure on element.
	 */
	public static DataType derive(Restriction r, Type type, Element element,
								  LoadState loadState) {
		// Follows the same null-on-failure rule as restriction(), with the error placed on
		// element.
		try {
			return r.derive(type);
		} catch (InvalidTypeException e) {
			loadState.errors.append(new SchemaError(element, e.getConstraint(),
				Msg.msg("badType", e.getMessage())));
			return null;
		}
	}
}
