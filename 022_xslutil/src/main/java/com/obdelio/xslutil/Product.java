/*
 * Holds the product's name and version constants. On first request it derives a VersionNumber, its
 * string form and a long name from them, caching each. All three getters share one lock.
 * getLongName calls getVersionString, which calls getVersionNumber, so the same thread re-enters
 * that lock, which Java monitors allow.
 */
package com.obdelio.xslutil;

import com.obdelio.util.VersionNumber;

public final class Product
{
    public static final String NAME  = "ObdeLio XSL Utility";

    public static final int BUILD_YEAR = 2012;

    public static final int VERSION_MAJOR = 4; // 4.6.1
    public static final int VERSION_MINOR = 6;
    public static final int VERSION_MICRO = 1;

    public static final VersionNumber.LevelType VERSION_LEVEL_TYPE =
        VersionNumber.LevelType.PATCH;

    public static final int VERSION_LEVEL = 0;

    private static final Object lock = new Object();

    private static VersionNumber versionNumber;
    private static String versionString;
    private static String longName;

    /**
     * Private so the class is never instantiated.
     */
    private Product()
    {
    }

    public static final VersionNumber getVersionNumber()
    {
        synchronized (lock) {
            if (versionNumber == null) {
                versionNumber =
                    new VersionNumber(VERSION_MAJOR,
                                      VERSION_MINOR,
                                      VERSION_MICRO,
                                      VERSION_LEVEL_TYPE,
                                      VERSION_LEVEL);
            }

            return versionNumber;
        }
    }

    public static final String getVersionString()
    {
        synchronized (lock) {
            if (versionString == null)
                versionString = getVersionNumber().toString();

            return versionString;
        }
    }

    // The product name followed by the version string.
    public static final String getLongName()
    {
        synchronized (lock) {
            // NAME is a String, so adding the char ' ' appends a space rather than producing a
            // numeric sum.
            if (longName == null)
                longName = NAME + ' ' + getVersionString();

            return longName;
        }
    }
}
