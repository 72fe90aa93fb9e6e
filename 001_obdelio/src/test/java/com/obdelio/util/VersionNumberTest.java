/*
 * Checks that VersionNumber reads back its own text form, returns null for malformed strings
 * instead of a value, and orders versions by their numbers before their release level.
 */
package com.obdelio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionNumberTest
{
    @Test
    void parsesWhatItWritesAndShortForms()
    {
        VersionNumber v = new VersionNumber(11, 3, 0, VersionNumber.LevelType.PATCH, 2);
        // Round trip: for equals to hold, fromString must read back every field that toString
        // writes, including the PATCH level and its number.
        assertEquals(v, VersionNumber.fromString(v.toString()));

        VersionNumber beta =
            new VersionNumber(11, 3, 0, VersionNumber.LevelType.BETA, 1);
        assertEquals(beta, VersionNumber.fromString(beta.toString()));

        // A two-part string reads with its third number set to zero.
        assertEquals(new VersionNumber(3, 7, 0), VersionNumber.fromString("3.7"));
    }

    @Test
    void rejectsWhatIsNotAVersion()
    {
        assertNull(VersionNumber.fromString("abc"));
        // An empty component between two dots counts as malformed, as does empty input.
        assertNull(VersionNumber.fromString("1..2"));
        assertNull(VersionNumber.fromString(""));
    }

    @Test
    void comparesNumbersThenLevel()
    {
        VersionNumber v = VersionNumber.fromString("11.3.0");
        assertTrue(VersionNumber.fromString("11.10.0").compareTo(v) > 0);
        assertTrue(VersionNumber.fromString("3.7").compareTo(v) < 0);
        // A pre-release such as beta2 ranks below the plain release with the same numbers, while
        // the _01 form ranks above it.
        assertTrue(VersionNumber.fromString("11.3.0-beta2").compareTo(v) < 0);
        assertTrue(VersionNumber.fromString("11.3.0-alpha9").compareTo(
                       VersionNumber.fromString("11.3.0-beta1")) < 0);
        assertTrue(VersionNumber.fromString("11.3.0_01").compareTo(v) > 0);
        // MIN_VERSION_NUMBER sorts below even 0.0.0, so it serves as a floor in comparisons.
        assertTrue(VersionNumber.MIN_VERSION_NUMBER.compareTo(
                       VersionNumber.fromString("0.0.0")) < 0);
    }
}
