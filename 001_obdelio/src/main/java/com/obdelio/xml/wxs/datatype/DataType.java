package com.obdelio.xml.wxs.datatype;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.UncheckedUnparsedEntities;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A W3C XML Schema simple data type: a root type (a BASE instance, whose baseType is null) or a
 * copy of it restricted by facets (see {@link Restriction}). A restricted copy keeps the class of
 * its root, so callers can test the kind of a type with instanceof.
 * <p>Facets are bits of {@link #getSupportedFacets} and of the facet mask: 1 length, 2 minLength,
 * 4 maxLength, 8 pattern, 16 enumeration, 32 whiteSpace, 64 maxInclusive, 128 maxExclusive,
 * 256 minInclusive, 512 minExclusive, 1024 totalDigits, 2048 fractionDigits.
 */
@SuppressWarnings("serial")
abstract public class DataType
	implements com.obdelio.xml.validate.DataType, Serializable, Cloneable {

	public enum WhiteSpace {
		PRESERVE, REPLACE, COLLAPSE
	}

	public static final int LENGTH = 1;
	public static final int MIN_LENGTH = 2;
	public static final int MAX_LENGTH = 4;
	public static final int PATTERN = 8;
	public static final int ENUMERATION = 16;
	public static final int WHITE_SPACE = 32;
	public static final int MAX_INCLUSIVE = 64;
	public static final int MAX_EXCLUSIVE = 128;
	public static final int MIN_INCLUSIVE = 256;
	public static final int MIN_EXCLUSIVE = 512;
	public static final int TOTAL_DIGITS = 1024;
	public static final int FRACTION_DIGITS = 2048;

	/** The type this one restricts; null for a root type. */
	protected DataType baseType;

	/** Bit mask of the facets that are set. */
	protected int facets;

	protected int length = -1;
	protected int minLength = -1;
	protected int maxLength = -1;
	/** Patterns of each derivation step: a value matches one of each step. */
	protected Pattern[][] patterns;
	protected Value[] enumeration;
	protected WhiteSpace whiteSpace = WhiteSpace.PRESERVE;
	protected Value maxInclusive;
	protected Value maxExclusive;
	protected Value minInclusive;
	protected Value minExclusive;
	protected int totalDigits = -1;
	protected int fractionDigits = -1;

	protected DataType() {
		// NOP
	}

	/////////////////////////////////////////////////////////////////////////
	// Facets
	/////////////////////////////////////////////////////////////////////////

	/**
	 * Bit mask of the facets which may restrict this type.
	 */
	public abstract int getSupportedFacets();

	public final boolean hasFacet(int facet) {
		return (facets & facet) != 0;
	}

	/**
	 * The root type, from which this one is derived by restrictions.
	 */
	public DataType getRootType() {
		DataType t = this;
		while (t.baseType != null)
			t = t.baseType;
		return t;
	}

	public WhiteSpace getWhiteSpace() {
		return whiteSpace;
	}

	/**
	 * The enumeration facet, or null when it is not set.
	 */
	public Value[] getEnumeration() {
		return hasFacet(ENUMERATION) ? enumeration : null;
	}

	/** A shallow copy, to be restricted by Restriction. */
	final DataType copy() {
		try {
			return (DataType) clone();
		} catch (CloneNotSupportedException cannotHappen) {
			throw new InternalError(cannotHappen);
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// Equality
	/////////////////////////////////////////////////////////////////////////

	protected int rootTypeHashCode() {
		return getRootType().getClass().getName().hashCode();
	}

	protected boolean sameRootType(DataType other) {
		return getRootType() == other.getRootType();
	}

	public int hashCode() {
		return rootTypeHashCode() ^ facets;
	}

	/**
	 * Two types are equal when they have the same root type and the same facets.
	 */
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o == null || o.getClass() != getClass())
			return false;
		DataType t = (DataType) o;
		return (sameRootType(t) && facets == t.facets
			&& length == t.length && minLength == t.minLength
			&& maxLength == t.maxLength
			&& patternsToString().equals(t.patternsToString())
			&& Arrays.equals(enumeration, t.enumeration)
			&& whiteSpace == t.whiteSpace
			&& Objects.equals(maxInclusive, t.maxInclusive)
			&& Objects.equals(maxExclusive, t.maxExclusive)
			&& Objects.equals(minInclusive, t.minInclusive)
			&& Objects.equals(minExclusive, t.minExclusive)
			&& totalDigits == t.totalDigits
			&& fractionDigits == t.fractionDigits);
	}

	private String patternsToString() {
		StringBuilder sb = new StringBuilder();
		if (patterns != null) {
			for (Pattern[] step : patterns) {
				for (Pattern p : step)
					sb.append(p.pattern()).append('\n');
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	/////////////////////////////////////////////////////////////////////////
	// Parsing
	/////////////////////////////////////////////////////////////////////////

	/**
	 * Applies the whiteSpace facet.
	 */
	public String normalizeWhiteSpace(String value) {
		switch (whiteSpace) {
		case REPLACE:
			{
				StringBuilder sb = new StringBuilder(value);
				for (int i = sb.length() - 1; i >= 0; --i) {
					if (XMLText.isXMLSpace(sb.charAt(i)))
						sb.setCharAt(i, ' ');
				}
				return sb.toString();
			}
		case COLLAPSE:
			return XMLText.collapseWhiteSpace(value);
		default:
			return value;
		}
	}

	/**
	 * Parses value, whose QName prefixes are resolved in context, not checking ENTITY names.
	 */
	public Value valueOf(String value, PrefixToNamespace context)
		throws InvalidDataException {
		return valueOf(value, context, UncheckedUnparsedEntities.INSTANCE);
	}

	/**
	 * Normalizes the white space of value, parses it and checks it against the facets.
	 */
	public Value valueOf(String value, PrefixToNamespace prefixToNamespace,
				UnparsedEntities unparsedEntities)
		throws InvalidDataException {

		String s = normalizeWhiteSpace(value);

		if (patterns != null) {
			for (Pattern[] step : patterns) {
				boolean matched = false;
				for (Pattern p : step) {
					if (p.matcher(s).matches()) {
						matched = true;
						break;
					}
				}
				if (!matched) {
					throw new InvalidDataException("cvc-pattern-valid",
						Msg.msg("patternMismatch", s, step[0].pattern()));
				}
			}
		}

		Value v = doParse(s, prefixToNamespace, unparsedEntities);
		checkFacets(v);
		return v;
	}

	private void checkFacets(Value v) throws InvalidDataException {
		if (hasFacet(ENUMERATION)) {
			boolean found = false;
			for (Value e : enumeration) {
				if (e.equals(v)) {
					found = true;
					break;
				}
			}
			if (!found) {
				throw new InvalidDataException("cvc-enumeration-valid",
					Msg.msg("notInEnumeration", v));
			}
		}

		int len = v.length();
		if (len >= 0) {
			if (hasFacet(LENGTH) && len != length) {
				throw new InvalidDataException("cvc-length-valid",
					Msg.msg("badLength", v, len, length));
			}
			if (hasFacet(MIN_LENGTH) && len < minLength) {
				throw new InvalidDataException("cvc-minLength-valid",
					Msg.msg("tooShort", v, len, minLength));
			}
			if (hasFacet(MAX_LENGTH) && len > maxLength) {
				throw new InvalidDataException("cvc-maxLength-valid",
					Msg.msg("tooLong", v, len, maxLength));
			}
		}

		if (hasFacet(MIN_INCLUSIVE) && !v.isGE(minInclusive)) {
			throw new InvalidDataException("cvc-minInclusive-valid",
				Msg.msg("lessThan", v, minInclusive));
		}
		if (hasFacet(MIN_EXCLUSIVE) && !v.isGT(minExclusive)) {
			throw new InvalidDataException("cvc-minExclusive-valid",
				Msg.msg("notGreaterThan", v, minExclusive));
		}
		if (hasFacet(MAX_INCLUSIVE) && !v.isLE(maxInclusive)) {
			throw new InvalidDataException("cvc-maxInclusive-valid",
				Msg.msg("greaterThan", v, maxInclusive));
		}
		if (hasFacet(MAX_EXCLUSIVE) && !v.isLT(maxExclusive)) {
			throw new InvalidDataException("cvc-maxExclusive-valid",
				Msg.msg("notLessThan", v, maxExclusive));
		}

		if (hasFacet(TOTAL_DIGITS) && v.totalDigits() > totalDigits) {
			throw new InvalidDataException("cvc-totalDigits-valid",
				Msg.msg("tooManyDigits", v, totalDigits));
		}
		if (hasFacet(FRACTION_DIGITS) && v.fractionDigits() > fractionDigits) {
			throw new InvalidDataException("cvc-fractionDigits-valid",
				Msg.msg("tooManyFractionDigits", v, fractionDigits));
		}
	}

	static InvalidDataException syntaxError(String value, String typeName) {
		return new InvalidDataException("cvc-datatype-valid.1.2.1",
			Msg.msg("syntax", value, typeName));
	}

	/**
	 * Parses a value whose white space is already normalized; the facets are checked by the
	 * caller.
	 */
	protected abstract Value doParse(String value,
					PrefixToNamespace prefixToNamespace,
					UnparsedEntities unparsedEntities)
		throws InvalidDataException;

	/////////////////////////////////////////////////////////////////////////
	// Interface com.obdelio.xml.validate.DataType
	/////////////////////////////////////////////////////////////////////////

	public Data parseData(String string, PrefixToNamespace prefixToNamespace,
				UnparsedEntities unparsedEntities)
		throws InvalidDataException {
		return valueOf(string, prefixToNamespace, unparsedEntities);
	}

	/**
	 * True when values depend on the namespace prefixes in scope, as QNames do.
	 */
	public boolean isContextDependentDataType() {
		return false;
	}

	public Data[] getEnumeratedValues() {
		return getEnumeration();
	}
}
