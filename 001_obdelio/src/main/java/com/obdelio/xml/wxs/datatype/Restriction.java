/*
 * Builds a restricted data type in two phases. The setters, in any order, record each facet value
 * and OR its bit into facets. derive then checks those bits against what the base supports, copies
 * the base, validates and installs each facet, and checks the merged facets against one another.
 * compilePattern translates XML Schema regular expressions into java.util.regex syntax.
 */
package com.obdelio.xml.wxs.datatype;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Collects the facets of one restriction step, then derives from the base type a copy restricted
 * by them. The copy has the class of the base type.
 */
public class Restriction {
	private final DataType base;
	/**
	 * Holds the bits of the facets set in this step only. derive checks and installs just these
	 * and ignores fields whose bit is clear.
	 */
	private int facets;

	private int length;
	private int minLength;
	private int maxLength;
	private Pattern[] patterns;
	private Value[] enumeration;
	private DataType.WhiteSpace whiteSpace;
	private Value maxInclusive;
	private Value maxExclusive;
	private Value minInclusive;
	private Value minExclusive;
	private int totalDigits;
	private int fractionDigits;

	public Restriction(DataType base) {
		this.base = base;
	}

	public void setLength(int length) {
		this.length = length;
		facets |= DataType.LENGTH;
	}

	public void setMinLength(int minLength) {
		this.minLength = minLength;
		facets |= DataType.MIN_LENGTH;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		facets |= DataType.MAX_LENGTH;
	}

	/**
	 * The patterns of this step, in XML Schema regular expression syntax. A value must match one
	 * of them, as well as a pattern of each step of the base type.
	 */
	public void setPattern(String... regexps) throws InvalidTypeException {
		// A second call replaces this step's patterns rather than adding to them. Each expression
		// is compiled here, so a bad one fails before derive.
		patterns = new Pattern[regexps.length];
		for (int i = 0; i < regexps.length; ++i)
			patterns[i] = compilePattern(regexps[i]);
		facets |= DataType.PATTERN;
	}

	/**
	 * The values, already parsed by the base type.
	 */
	public void setEnumeration(Value[] enumeration) {
		this.enumeration = enumeration;
		facets |= DataType.ENUMERATION;
	}

	public void setWhiteSpace(DataType.WhiteSpace whiteSpace) {
		this.whiteSpace = whiteSpace;
		facets |= DataType.WHITE_SPACE;
	}

	public void setMaxInclusive(Value value) {
		maxInclusive = value;
		facets |= DataType.MAX_INCLUSIVE;
	}

	public void setMaxExclusive(Value value) {
		maxExclusive = value;
		facets |= DataType.MAX_EXCLUSIVE;
	}

	public void setMinInclusive(Value value) {
		minInclusive = value;
		facets |= DataType.MIN_INCLUSIVE;
	}

	public void setMinExclusive(Value value) {
		minExclusive = value;
		facets |= DataType.MIN_EXCLUSIVE;
	}

	public void setTotalDigits(int totalDigits) {
		this.totalDigits = totalDigits;
		facets |= DataType.TOTAL_DIGITS;
	}

	public void setFractionDigits(int fractionDigits) {
		this.fractionDigits = fractionDigits;
		facets |= DataType.FRACTION_DIGITS;
	}

	/**
	 * Returns a copy of the base type restricted by the facets set so far.
	 *
	 * @param type the schema type that the result defines; the data type does not use it
	 * @throws InvalidTypeException when a facet does not apply to the base type, widens it or
	 * contradicts another facet
	 */
	public DataType derive(Object type) throws InvalidTypeException {
		// Holds the facets set here that the base does not support. Only the lowest such bit is
		// reported, and its index into FACET_NAMES must follow the facet constants' bit order.
		int unsupported = facets & ~base.getSupportedFacets();
		if (unsupported != 0) {
			throw new InvalidTypeException("cos-applicable-facets",
				Msg.msg("facetNotApplicable",
					FACET_NAMES[Integer.numberOfTrailingZeros(unsupported)],
					base.getDataTypeLabel(null)));
		}

		// Derived NOTATION types keep the class, so they are checked too. An enumeration inherited
		// from any earlier step satisfies the rule.
		if (base instanceof NOTATIONType && !has(DataType.ENUMERATION)
			&& !base.hasFacet(DataType.ENUMERATION)) {
			throw new InvalidTypeException("enumeration-required-notation",
				Msg.msg("notationNeedsEnumeration"));
		}

		DataType t = base.copy();
		// Setting baseType is what makes the copy's readResolve keep it instead of returning the
		// built-in BASE.
		t.baseType = base;

		if (has(DataType.LENGTH)) {
			// An inherited length may not change: a base length of 4 with a step length of 5
			// fails.
			if (base.hasFacet(DataType.LENGTH) && base.length != length)
				fail("length-valid-restriction", "length");
			t.length = length;
		}
		if (has(DataType.MIN_LENGTH)) {
			// minLength may only grow: with base minLength 2, a value of 1 fails and 2 passes.
			if (base.hasFacet(DataType.MIN_LENGTH) && minLength < base.minLength)
				fail("minLength-valid-restriction", "minLength");
			t.minLength = minLength;
		}
		if (has(DataType.MAX_LENGTH)) {
			if (base.hasFacet(DataType.MAX_LENGTH) && maxLength > base.maxLength)
				fail("maxLength-valid-restriction", "maxLength");
			t.maxLength = maxLength;
		}
		if (has(DataType.PATTERN)) {
			// Patterns form one row per derivation step, and a value must match some pattern of
			// every row. With two inherited rows, steps gets three and this step's patterns go at
			// index 2.
			int n = (base.patterns == null) ? 0 : base.patterns.length;
			Pattern[][] steps = new Pattern[n + 1][];
			if (n > 0)
				System.arraycopy(base.patterns, 0, steps, 0, n);
			steps[n] = patterns;
			t.patterns = steps;
		}
		if (has(DataType.ENUMERATION)) {
			t.enumeration = enumeration;
		}
		if (has(DataType.WHITE_SPACE)) {
			// Treats a lower ordinal than the base's as widening, so it depends on
			// DataType.WhiteSpace declaring its constants from least to most normalizing.
			if (whiteSpace.ordinal() < base.whiteSpace.ordinal())
				fail("whiteSpace-valid-restriction", "whiteSpace");
			t.whiteSpace = whiteSpace;
		}
		if (has(DataType.TOTAL_DIGITS)) {
			if (base.hasFacet(DataType.TOTAL_DIGITS) && totalDigits > base.totalDigits)
				fail("totalDigits-valid-restriction", "totalDigits");
			t.totalDigits = totalDigits;
		}
		if (has(DataType.FRACTION_DIGITS)) {
			// IntegerType sets fractionDigits to 0, so fractionDigits 2 on any integer type fails
			// here.
			if (base.hasFacet(DataType.FRACTION_DIGITS)
				&& fractionDigits > base.fractionDigits)
				fail("fractionDigits-valid-restriction", "fractionDigits");
			t.fractionDigits = fractionDigits;
		}

		// A bound replaces the base's bound on the same side.
		if (has(DataType.MIN_INCLUSIVE)) {
			checkWithinBase(minInclusive, "minInclusive");
			t.minInclusive = minInclusive;
			// Drops the base's exclusive lower bound so only the new bound limits that side.
			t.facets &= ~DataType.MIN_EXCLUSIVE;
		}
		if (has(DataType.MIN_EXCLUSIVE)) {
			checkWithinBase(minExclusive, "minExclusive");
			t.minExclusive = minExclusive;
			t.facets &= ~DataType.MIN_INCLUSIVE;
		}
		if (has(DataType.MAX_INCLUSIVE)) {
			checkWithinBase(maxInclusive, "maxInclusive");
			t.maxInclusive = maxInclusive;
			t.facets &= ~DataType.MAX_EXCLUSIVE;
		}
		if (has(DataType.MAX_EXCLUSIVE)) {
			checkWithinBase(maxExclusive, "maxExclusive");
			t.maxExclusive = maxExclusive;
			t.facets &= ~DataType.MAX_INCLUSIVE;
		}

		// Merged after the clearing above, so this step's bits survive even when it sets both
		// kinds of bound on one side.
		t.facets |= facets;

		// Checked on the merged type, so a step's minLength meets an inherited maxLength. For
		// example, base maxLength 5 with step minLength 6 fails here, even though the minLength
		// check above passed.
		if ((t.hasFacet(DataType.MIN_LENGTH) && t.hasFacet(DataType.MAX_LENGTH)
				&& t.minLength > t.maxLength)
			|| (t.hasFacet(DataType.LENGTH)
				&& ((t.hasFacet(DataType.MIN_LENGTH) && t.minLength > t.length)
					|| (t.hasFacet(DataType.MAX_LENGTH) && t.maxLength < t.length))))
			fail("minLength-less-than-equal-to-maxLength", "minLength");
		if (t.hasFacet(DataType.TOTAL_DIGITS) && t.hasFacet(DataType.FRACTION_DIGITS)
			&& t.fractionDigits > t.totalDigits)
			fail("fractionDigits-totalDigits", "fractionDigits");

		Value min = t.hasFacet(DataType.MIN_INCLUSIVE) ? t.minInclusive :
			(t.hasFacet(DataType.MIN_EXCLUSIVE) ? t.minExclusive : null);
		Value max = t.hasFacet(DataType.MAX_INCLUSIVE) ? t.maxInclusive :
			(t.hasFacet(DataType.MAX_EXCLUSIVE) ? t.maxExclusive : null);
		// Only a strictly greater minimum fails, e.g. minInclusive 10 against an inherited
		// maxInclusive 5.
		if (min != null && max != null && min.isGT(max))
			fail("minInclusive-less-than-equal-to-maxInclusive", "minInclusive");

		return t;
	}

	private boolean has(int facet) {
		return (facets & facet) != 0;
	}

	private void checkWithinBase(Value bound, String facetName)
		throws InvalidTypeException {
		// The new bound must lie inside every bound of the base. Deriving from IntType, whose
		// maxInclusive is 2147483647, a maxInclusive of 3000000000 fails.
		if ((base.hasFacet(DataType.MIN_INCLUSIVE) && !bound.isGE(base.minInclusive))
			|| (base.hasFacet(DataType.MIN_EXCLUSIVE) && !bound.isGE(base.minExclusive))
			|| (base.hasFacet(DataType.MAX_INCLUSIVE) && !bound.isLE(base.maxInclusive))
			|| (base.hasFacet(DataType.MAX_EXCLUSIVE) && !bound.isLE(base.maxExclusive)))
			fail(facetName + "-valid-restriction", facetName);
	}

	private static void fail(String constraint, String facetName)
		throws InvalidTypeException {
		throw new InvalidTypeException(constraint,
			Msg.msg("facetWidensBase", facetName));
	}

	/**
	 * derive indexes this array by bit position, so its order must follow the facet constants.
	 */
	private static final String[] FACET_NAMES = {
		"length", "minLength", "maxLength", "pattern", "enumeration", "whiteSpace",
		"maxInclusive", "maxExclusive", "minInclusive", "minExclusive",
		"totalDigits", "fractionDigits"
	};

	/////////////////////////////////////////////////////////////////////////
	// Regular expressions
	/////////////////////////////////////////////////////////////////////////

	private static final String NAME_START =
		":A-Z_a-z\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u02FF\\u0370-\\u037D"
		+ "\\u037F-\\u1FFF\\u200C-\\u200D\\u2070-\\u218F\\u2C00-\\u2FEF"
		+ "\\u3001-\\uD7FF\\uF900-\\uFDCF\\uFDF0-\\uFFFD";
	/**
	 * Both lists are written without brackets so that \i and \c can be spliced into an enclosing
	 * character class as bare ranges.
	 */
	private static final String NAME_CHAR =
		NAME_START + "\\-.0-9\\u00B7\\u0300-\\u036F\\u203F-\\u2040";

	/**
	 * Compiles an XML Schema regular expression (implicitly anchored, with \i, \c, block
	 * escapes \p{IsX} and class subtraction [a-z-[aeiou]]) as a Java pattern.
	 */
	static Pattern compilePattern(String regexp) throws InvalidTypeException {
		StringBuilder sb = new StringBuilder();
		int depth = 0; // nesting of character classes
		int n = regexp.length();

		for (int i = 0; i < n; ++i) {
			char c = regexp.charAt(i);
			switch (c) {
			case '\\':
				// A trailing lone backslash falls through and is appended as is, which makes
				// Pattern.compile fail with badPattern.
				if (i + 1 >= n)
					break;
				char e = regexp.charAt(++i);
				switch (e) {
				case 'i': sb.append(depth > 0 ? NAME_START : "[" + NAME_START + "]"); break;
				case 'I': sb.append("[^" + NAME_START + "]"); break;
				case 'c': sb.append(depth > 0 ? NAME_CHAR : "[" + NAME_CHAR + "]"); break;
				case 'C': sb.append("[^" + NAME_CHAR + "]"); break;
				case 'd': sb.append("\\p{Nd}"); break;
				case 'D': sb.append("\\P{Nd}"); break;
				case 's': sb.append("[ \\t\\n\\r]"); break;
				case 'S': sb.append("[^ \\t\\n\\r]"); break;
				case 'w': sb.append("[^\\p{P}\\p{Z}\\p{C}]"); break;
				case 'W': sb.append("[\\p{P}\\p{Z}\\p{C}]"); break;
				case 'p':
				case 'P':
					// Java names blocks with In, so \p{IsGreek} is written as \p{InGreek}, with i
					// skipping past "{Is".
					if (regexp.startsWith("{Is", i + 1)) {
						sb.append('\\').append(e).append("{In");
						i += 3;
					} else {
						sb.append('\\').append(e);
					}
					break;
				default:
					sb.append('\\').append(e);
				}
				// Skips the append below because the escape's output is already written.
				continue;
			case '[':
				++depth;
				break;
			case ']':
				--depth;
				break;
			case '-':
				// Class subtraction becomes Java intersection with a negated class: [a-z-[aeiou]]
				// turns into [a-z&&[^aeiou]]. The skipped '[' still counts in depth.
				if (depth > 0 && i + 1 < n && regexp.charAt(i + 1) == '[') {
					sb.append("&&[^");
					++depth;
					++i;
					continue;
				}
				break;
			case '^':
				// XML Schema has no anchors, so ^ is literal except as the first character of a
				// class, where it negates.
				if (depth == 0 || regexp.charAt(i - 1) != '[') {
					sb.append("\\^");
					continue;
				}
				break;
			case '$':
				sb.append("\\$");
				continue;
			}
			sb.append(c);
		}

		try {
			// No ^ or $ is added, so whole-value anchoring holds only when the pattern is applied
			// with matches().
			return Pattern.compile(sb.toString());
		} catch (PatternSyntaxException e) {
			// The message carries the schema's own expression, not the translated one.
			throw new InvalidTypeException("cos-pattern",
				Msg.msg("badPattern", regexp, e.getDescription()));
		}
	}
}
