/*
 * Converts two option values between their text form and their in-memory form. Front/back-matter
 * lists become arrays of bit masks, and verbosity words become Console message types. Each format
 * method produces text that its parse counterpart accepts. URL creation is also wrapped so that a
 * malformed spec yields null.
 */
package com.obdelio.xslutil;

import com.obdelio.util.Console;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;

import java.net.MalformedURLException;
import java.net.URL;

final class DITAOptionsUtil
{
    // Parses a comma-separated list of '+'-separated names into bit masks.
    // Returns null for a syntax error.
    public static int[] parseFrontBackMatter(String frontBackMatter)
    {
        // Trimming and lowercasing first makes names case-insensitive, so "TOC+FigureList" parses
        // like "toc+figurelist".
        frontBackMatter = frontBackMatter.trim().toLowerCase();

        String[] part = StringUtil.split(frontBackMatter, ',');
        int[] option = new int[part.length];

        // Each comma-separated part becomes one array element: toc contributes 1, figurelist 2,
        // tablelist 4, examplelist 8 and indexlist 0x10, so "toc+figurelist, indexlist" gives {3,
        // 0x10}.
        for (int i = 0; i < part.length; ++i) {
            String p = part[i].trim();
            int opt = 0;

            String[] n = StringUtil.split(p, '+');
            for (int j = 0; j < n.length; ++j) {
                String name = n[j];
                if ("toc".equals(name))
                    opt |= 1;
                else if ("figurelist".equals(name))
                    opt |= 2;
                else if ("tablelist".equals(name))
                    opt |= 4;
                else if ("examplelist".equals(name))
                    opt |= 8;
                else if ("indexlist".equals(name))
                    opt |= 0x10;
                else {
                    // An unknown name clears the whole mask and stops the inner loop, so the check
                    // below rejects the entire input; "toc+foo" makes the method return null.
                    opt = 0;
                    break;
                }
            }

            // A part whose mask stays zero rejects the whole string, so no partly filled array is
            // ever returned.
            if (opt != 0)
                option[i] = opt;
            else
                return null;
        }

        return option;
    }

    // Returns a String acceptable to parseFrontBackMatter.
    public static String formatFrontBackMatter(int[] option)
    {
        if (option.length == 0)
            return "";

        StringBuilder result = new StringBuilder();

        // Names are written in fixed bit order (toc, figurelist, tablelist, examplelist,
        // indexlist), whatever order was parsed, and bits outside these five are dropped; {3,
        // 0x10} gives "toc+figurelist,indexlist".
        for (int i = 0; i < option.length; ++i) {
            int opt = option[i];

            StringBuilder part = new StringBuilder();
            // nparts counts the names already written, so a '+' goes only between names and never
            // before the first.
            int nparts = 0;

            if ((opt & 1) != 0) {
                if (nparts > 0)
                    part.append('+');

                part.append("toc");
                ++nparts;
            }
            if ((opt & 2) != 0) {
                if (nparts > 0)
                    part.append('+');

                part.append("figurelist");
                ++nparts;
            }
            if ((opt & 4) != 0) {
                if (nparts > 0)
                    part.append('+');

                part.append("tablelist");
                ++nparts;
            }
            if ((opt & 8) != 0) {
                if (nparts > 0)
                    part.append('+');

                part.append("examplelist");
                ++nparts;
            }
            if ((opt & 0x10) != 0) {
                if (nparts > 0)
                    part.append('+');

                part.append("indexlist");
                ++nparts;
            }

            if (nparts > 0) {
                if (i > 0)
                    result.append(',');

                result.append(part.toString());
            }
        }

        return result.toString();
    }

    // Returns a null MessageType for a syntax error.
    public static Console.MessageType parseVerbosity(String verbosity)
    {
        Console.MessageType type = null;

        // Surrounding blanks and case are ignored; "quiet" maps to WARNING, and any other word
        // leaves type null.
        verbosity = verbosity.trim().toLowerCase();

        if ("info".equals(verbosity))
            type = Console.MessageType.INFO;
        else if ("verbose".equals(verbosity))
            type = Console.MessageType.VERBOSE;
        else if ("debug".equals(verbosity))
            type = Console.MessageType.DEBUG;
        else if ("quiet".equals(verbosity))
            type = Console.MessageType.WARNING;

        return type;
    }

    // Returns a String acceptable to parseVerbosity.
    public static String formatVerbosity(Console.MessageType type)
    {
        // Inverse of parseVerbosity; a type with no word here, such as ERROR, yields "???".
        switch (type) {
        case WARNING: return "quiet";
        case INFO: return "info";
        case VERBOSE: return "verbose";
        case DEBUG: return "debug";
        default: return "???";
        }
    }

    public static URL createURL(URL base, String spec)
    {
        URL url = null;

        // A MalformedURLException is swallowed, so callers test the result for null instead of
        // catching.
        try {
            url = URLUtil.createURL(base, spec);
        } catch (MalformedURLException e) {
        }

        return url;
    }
}
