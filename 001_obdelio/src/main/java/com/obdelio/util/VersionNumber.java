package com.obdelio.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version number: <i>major</i>.<i>minor</i>.<i>micro</i> followed by a level. Its string
 * form is <code>11.3.0</code> for patch level 0, <code>11.3.0_02</code> for patch level 2,
 * <code>11.3.0-beta1</code> and <code>11.3.0-alpha1</code> for pre-releases. Versions
 * compare by major, minor and micro numbers, then level type (alpha before beta before
 * patch), then level.
 */
public final class VersionNumber implements Comparable<VersionNumber>
{
    /**
     * Kind of release, in increasing order.
     */
    public enum LevelType
    {
        ALPHA,
        BETA,
        PATCH
    }

    /**
     * Smaller than or equal to any other version number.
     */
    public static final VersionNumber MIN_VERSION_NUMBER =
        new VersionNumber(0, 0, 0, LevelType.ALPHA, 0);

    public final int major;
    public final int minor;
    public final int micro;
    public final LevelType levelType;
    public final int level;

    /**
     * Creates major.minor.micro, patch level 0.
     */
    public VersionNumber(int major, int minor, int micro)
    {
        this(major, minor, micro, LevelType.PATCH, 0);
    }

    public VersionNumber(int major, int minor, int micro, LevelType levelType, int level)
    {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.levelType = levelType;
        this.level = level;
    }

    private static final Pattern PATTERN = Pattern.compile(
        "(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?" +
        "(?:(_|[-_ ]?(?:alpha|beta|a|b)\\s*)(\\d+))?",
        Pattern.CASE_INSENSITIVE);

    /**
     * Parses s, as written by {@link #toString}; the minor and micro numbers may be left
     * out (<code>3.7</code> is 3.7.0). Also accepted: <code>11.3.0 beta 1</code>,
     * <code>11.3.0a1</code>, <code>11.3.0b1</code>.
     *
     * @return the version, or null if s is null or not a version number
     */
    public static VersionNumber fromString(String s)
    {
        if (s == null) {
            return null;
        }
        Matcher m = PATTERN.matcher(s.trim());
        if (!m.matches()) {
            return null;
        }

        try {
            int major = Integer.parseInt(m.group(1));
            int minor = (m.group(2) == null)? 0 : Integer.parseInt(m.group(2));
            int micro = (m.group(3) == null)? 0 : Integer.parseInt(m.group(3));
            LevelType levelType = LevelType.PATCH;
            int level = 0;
            if (m.group(4) != null) {
                String kind = m.group(4).replaceAll("[-_\\s]", "").toLowerCase();
                if (kind.startsWith("a")) {
                    levelType = LevelType.ALPHA;
                } else if (kind.startsWith("b")) {
                    levelType = LevelType.BETA;
                }
                level = Integer.parseInt(m.group(5));
            }
            return new VersionNumber(major, minor, micro, levelType, level);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int compareTo(VersionNumber other)
    {
        int diff = Integer.compare(major, other.major);
        if (diff == 0) {
            diff = Integer.compare(minor, other.minor);
        }
        if (diff == 0) {
            diff = Integer.compare(micro, other.micro);
        }
        if (diff == 0) {
            diff = levelType.compareTo(other.levelType);
        }
        if (diff == 0) {
            diff = Integer.compare(level, other.level);
        }
        return diff;
    }

    @Override
    public boolean equals(Object other)
    {
        return (other instanceof VersionNumber) && compareTo((VersionNumber) other) == 0;
    }

    @Override
    public int hashCode()
    {
        return ((major * 31 + minor) * 31 + micro) * 31 + levelType.ordinal() * 1000 + level;
    }

    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(major).append('.').append(minor).append('.').append(micro);
        switch (levelType) {
        case ALPHA:
            buffer.append("-alpha").append(level);
            break;
        case BETA:
            buffer.append("-beta").append(level);
            break;
        default:
            if (level > 0) {
                buffer.append('_');
                if (level < 10) {
                    buffer.append('0');
                }
                buffer.append(level);
            }
        }
        return buffer.toString();
    }
}
