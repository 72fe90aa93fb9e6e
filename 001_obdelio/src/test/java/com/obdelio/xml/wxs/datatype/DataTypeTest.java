/*
 * Checks the XML Schema built-in datatypes and the facets that restrict them. A fixed table maps
 * each tested type name to that type's BASE instance. assertEdge takes a pair of strings: one
 * lexical form that must parse and one that must throw InvalidDataException. The two parameterized
 * tests feed it such pairs for the date/time family and for the numeric family. The remaining
 * tests derive new types from Restriction objects, check that every facet narrows the values and
 * that illegal facet sets throw InvalidTypeException, and convert DateTimeValue to and from
 * java.util.Date.
 */
package com.obdelio.xml.wxs.datatype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.xml.name.PrefixToNamespace;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DataTypeTest
{
    /**
     * Maps every prefix to null; none of the values parsed in these tests contains a prefix.
     */
    private static final PrefixToNamespace NO_PREFIXES = prefix -> null;

    /**
     * The keys are the names used in the first CSV column below. A name missing here makes
     * TYPES.get return null, and assertEdge then fails on a null dataType instead of checking the
     * type.
     */
    private static final Map<String, DataType> TYPES = Map.ofEntries(
        Map.entry("dateTime", DateTimeType.BASE), Map.entry("time", TimeType.BASE),
        Map.entry("date", DateType.BASE), Map.entry("gYearMonth", GYearMonthType.BASE),
        Map.entry("gYear", GYearType.BASE), Map.entry("gMonthDay", GMonthDayType.BASE),
        Map.entry("gDay", GDayType.BASE), Map.entry("gMonth", GMonthType.BASE),
        Map.entry("duration", DurationType.BASE),
        Map.entry("decimal", DecimalType.BASE), Map.entry("integer", IntegerType.BASE),
        Map.entry("long", LongType.BASE),
        Map.entry("nonNegativeInteger", NonNegativeIntegerType.BASE),
        Map.entry("nonPositiveInteger", NonPositiveIntegerType.BASE),
        Map.entry("float", FloatType.BASE), Map.entry("double", DoubleType.BASE));

    private static void assertEdge(String type, String accepted, String rejected)
        throws InvalidDataException
    {
        DataType dataType = TYPES.get(type);
        // This call has no assertion of its own: if the accepted form throws, the exception
        // propagates and fails the test.
        dataType.valueOf(accepted, NO_PREFIXES);
        // The rejected string doubles as the failure message, so a report shows which input was
        // wrongly accepted.
        assertThrows(InvalidDataException.class,
                     () -> dataType.valueOf(rejected, NO_PREFIXES), rejected);
    }

    /**
     * CsvSource trims the padding around each column. Each row sits on a boundary: 2023 has no
     * February 29, +14:01 is past the largest offset, date rejects year 0000 but takes -0001, a
     * five-digit gYear may not start with 0, and P1YT has a T with nothing after it.
     */
    @ParameterizedTest
    @CsvSource({
        "dateTime,   2024-02-29T23:59:59.999+14:00, 2023-02-29T00:00:00",
        "dateTime,   -0001-01-01T00:00:00Z,         2024-01-01T00:00:00+14:01",
        "time,       23:59:59.5,                    24:00:00",
        "date,       -0001-12-31,                   0000-01-01",
        "gYearMonth, 2024-12,                       2024-13",
        "gYear,      10000,                         02024",
        "gMonthDay,  --02-29,                       --02-30",
        "gDay,       ---31Z,                        ---32",
        "gMonth,     --12,                          --13",
        "duration,   -P1Y2M3DT4H5M6.7S,             P1YT"
    })
    void dateTimeFamilyAcceptsAndRejectsAtTheEdge(String type, String accepted, String rejected)
        throws InvalidDataException
    {
        assertEdge(type, accepted, rejected);
    }

    /**
     * Each row pairs a value at the edge of the type with one just past it. Decimal takes a sign
     * and a bare fraction but no exponent. Integer accepts -0 but not 1.0. Long stops at 2^63-1.
     * Float accepts the spelling -INF, double rejects Infinity, and 1e has no exponent digits.
     */
    @ParameterizedTest
    @CsvSource({
        "decimal,            +.5,                  1e3",
        "integer,            -0,                   1.0",
        "long,               9223372036854775807,  9223372036854775808",
        "nonNegativeInteger, 0,                    -1",
        "nonPositiveInteger, 0,                    1",
        "float,              -INF,                 1e",
        "double,             1.5E-3,               Infinity"
    })
    void numericFamilyAcceptsAndRejectsAtTheEdge(String type, String accepted, String rejected)
        throws InvalidDataException
    {
        assertEdge(type, accepted, rejected);
    }

    @Test
    void restrictionFacetsNarrowTheBaseType()
        throws Exception
    {
        // The facets on int allow 10 to 19, and the pattern allows only digits. " 19 " passes once
        // its spaces are stripped. 9 is below the minimum, 20 hits the exclusive maximum, and +15
        // is a valid int that the pattern rejects because of its sign.
        Restriction range = new Restriction(IntType.BASE);
        range.setMinInclusive(new DecimalValue(BigDecimal.TEN));
        range.setMaxExclusive(new DecimalValue(BigDecimal.valueOf(20)));
        range.setPattern("\\d+");
        DataType teens = range.derive(null);
        // Deriving from int yields an IntType instead of some generic restricted type, so callers
        // can still test the value space by class.
        assertTrue(teens instanceof IntType);
        assertEquals(new IntValue(19), teens.valueOf(" 19 ", NO_PREFIXES));
        for (String bad : new String[] { "9", "20", "+15" }) {
            assertThrows(InvalidDataException.class, () -> teens.valueOf(bad, NO_PREFIXES));
        }

        Restriction words = new Restriction(StringType.BASE);
        // The pattern uses character-class subtraction: lowercase letters without vowels. All
        // facets must hold together. bcdfg is enumerated and matches the pattern, but its five
        // characters exceed maxLength 4. xyzz fits both the pattern and the length but is not
        // enumerated.
        words.setPattern("[a-z-[aeiou]]+");
        words.setEnumeration(new Value[] { new StringValue("xyz"), new StringValue("bcdfg") });
        words.setMaxLength(4);
        DataType w = words.derive(null);
        w.valueOf("xyz", NO_PREFIXES);
        assertThrows(InvalidDataException.class, () -> w.valueOf("bcdfg", NO_PREFIXES));
        assertThrows(InvalidDataException.class, () -> w.valueOf("xyzz", NO_PREFIXES));

        // A timezoned bound orders an untimezoned value only when 14 hours lie between them.
        Restriction until = new Restriction(DateTimeType.BASE);
        until.setMaxInclusive(DateTimeValue.parseDateTime("2024-01-01T00:00:00Z"));
        DataType u = until.derive(null);
        // With the extreme offset -14:00, 09:59:59 becomes 23:59:59Z, still before the bound, so
        // it passes. 10:00:01 becomes 00:00:01Z on the next day, past the bound, so the order is
        // uncertain and the value is refused.
        u.valueOf("2023-12-31T09:59:59", NO_PREFIXES);
        assertThrows(InvalidDataException.class, () -> u.valueOf("2023-12-31T10:00:01", NO_PREFIXES));

        // Byte values end at 127, so a maxInclusive of 128 would widen the base type, and the test
        // expects derive to refuse it.
        Restriction widening = new Restriction(ByteType.BASE);
        widening.setMaxInclusive(new DecimalValue(BigDecimal.valueOf(128)));
        assertThrows(InvalidTypeException.class, () -> widening.derive(null));
        // A length facet has no meaning for int, so deriving with it must fail.
        Restriction inapplicable = new Restriction(IntType.BASE);
        inapplicable.setLength(2);
        assertThrows(InvalidTypeException.class, () -> inapplicable.derive(null));
        // Even a restriction with no facets is refused when its base is NOTATION.
        assertThrows(InvalidTypeException.class,
                     () -> new Restriction(NOTATIONType.BASE).derive(null));
    }

    @Test
    void dateTimeValuesConvertToAndFromDates()
        throws InvalidDataException
    {
        // 1700000000000 ms is 2023-11-14T22:13:20Z, and Paris is at +01:00 in November, so its
        // local time is 23:13:20.
        TimeZone paris = TimeZone.getTimeZone("Europe/Paris");
        Date instant = new Date(1700000000000L);
        assertEquals("2023-11-14T23:13:20+01:00",
                     DateTimeValue.fromDate(instant, false, paris).format());
        // With the flag set to true, the local wall time is kept and the offset is dropped.
        assertEquals("2023-11-14T23:13:20", DateTimeValue.fromDate(instant, true, paris).format());
        assertEquals(instant, DateTimeValue.parseDateTime("2023-11-14T22:13:20Z").toDate());
        // An untimezoned value converted with a zone is read as local time in that zone, so
        // 23:13:20 in Paris gives the same instant as 22:13:20Z.
        assertEquals(instant, DateTimeValue.parseDateTime("2023-11-14T23:13:20").toDate(paris));
        // toString normalizes to UTC, unlike format on the fromDate result above, which kept the
        // +01:00 offset.
        assertEquals("2023-11-14T22:13:20Z",
                     DateTimeValue.parseDateTime("2023-11-14T23:13:20+01:00").toString());
    }
}
