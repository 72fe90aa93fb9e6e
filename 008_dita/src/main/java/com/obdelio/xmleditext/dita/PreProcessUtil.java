package com.obdelio.xmleditext.dita;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Parses and formats the values of the options of DITA preprocessing.
 */
final class PreProcessUtil
{
    private PreProcessUtil() {}

    /**
     * The sections which may be generated in the front or back matter. Each page of a
     * specification is a combination of these bits.
     */
    private static final String[] SECTIONS = {
        "toc", "figurelist", "tablelist", "examplelist", null, "indexlist"
    };

    /**
     * Returns the base name specified by option -out: the file name without its directory; null
     * if it is blank.
     */
    public static String parseOutName(String value)
    {
        String name = new File(value.trim()).getName();
        return (name.length() == 0)? null : name;
    }

    /**
     * Parses a front or back matter specification such as "toc,tablelist+figurelist": pages
     * separated by ',', each page being sections separated by '+'. Returns one combination of
     * section bits per page, or null if the specification is invalid.
     */
    public static int[] parseFrontBackMatter(String spec)
    {
        String[] pages = spec.split(",", -1);
        int[] matter = new int[pages.length];

        for (int i = 0; i < pages.length; ++i) {
            for (String section : pages[i].split("\\+", -1)) {
                int bit = sectionBit(section.trim());
                if (bit == 0 || (matter[i] & bit) != 0) {
                    return null;
                }
                matter[i] |= bit;
            }
        }
        return matter;
    }

    private static int sectionBit(String section)
    {
        for (int i = 0; i < SECTIONS.length; ++i) {
            if (section.equals(SECTIONS[i])) {
                return 1 << i;
            }
        }
        return 0;
    }

    /**
     * The inverse of {@link #parseFrontBackMatter}; "" for no pages.
     */
    public static String formatFrontBackMatter(int[] matter)
    {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < matter.length; ++i) {
            if (i > 0) {
                buf.append(',');
            }
            boolean first = true;
            for (int j = 0; j < SECTIONS.length; ++j) {
                if (SECTIONS[j] != null && (matter[i] & (1 << j)) != 0) {
                    if (!first) {
                        buf.append('+');
                    }
                    buf.append(SECTIONS[j]);
                    first = false;
                }
            }
        }
        return buf.toString();
    }

    /**
     * Parses the value of option -v: quiet (errors and warnings), info, verbose or debug. Returns
     * null for any other value.
     */
    public static Console.MessageType parseVerbosity(String value)
    {
        switch (value.trim()) {
        case "quiet":
            return Console.MessageType.WARNING;
        case "info":
            return Console.MessageType.INFO;
        case "verbose":
            return Console.MessageType.VERBOSE;
        case "debug":
            return Console.MessageType.DEBUG;
        default:
            return null;
        }
    }

    /**
     * The inverse of {@link #parseVerbosity}.
     */
    public static String formatVerbosity(Console.MessageType verbosity)
    {
        switch (verbosity) {
        case INFO:
            return "info";
        case VERBOSE:
            return "verbose";
        case DEBUG:
            return "debug";
        default:
            return "quiet";
        }
    }

    /**
     * Returns the URL specified by location: an absolute URL, an absolute file name, or a path
     * relative to baseURL (to the current working directory when baseURL is null). Returns null
     * if location is blank or is not a valid URL.
     */
    public static URL createURL(URL baseURL, String location)
    {
        location = location.trim();
        if (location.length() == 0) {
            return null;
        }

        File file = new File(location);
        if (file.isAbsolute()) {
            return FileUtil.fileToURL(file);
        }

        try {
            return (baseURL != null)? URLUtil.createURL(baseURL, location) :
                URLUtil.createURL(location);
        } catch (MalformedURLException e) {
            return (baseURL != null)? null : FileUtil.fileToURL(file.getAbsoluteFile());
        }
    }
}
