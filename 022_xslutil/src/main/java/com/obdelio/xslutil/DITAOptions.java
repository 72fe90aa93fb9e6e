/*
 * Holds the settings for a DITA conversion run and converts them to and from a command-line style
 * text. fromString splits text into arguments and hands them to parse, which reads option/value
 * pairs into the public fields. toString writes the fields back in the same option syntax, one
 * option per line. copy duplicates the object without sharing the page arrays, and equals compares
 * all eight fields.
 */
package com.obdelio.xslutil;

import com.obdelio.ditac.convert.Format;
import com.obdelio.ditac.preprocess.Chunking;
import com.obdelio.util.Console;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;

import java.net.URL;
import java.util.Arrays;

/**
 * Fields are public and mutable, so callers that keep a shared instance should work on copy()
 * rather than edit it in place.
 */
final class DITAOptions implements Cloneable {
    public String lang = null;

    public URL filter = null;

    /**
     * Null means unset; parse only ever stores a non-empty array here, and the same holds for
     * backmatter.
     */
    public int[] frontmatter = null;

    public int[] backmatter = null;

    public String imagePath = null;

    /**
     * These defaults stay in effect when the option is absent or its value is not recognized.
     */
    public Chunking chunking = Chunking.AUTO;

    public Format format = Format.XHTML;

    public Console.MessageType verbosity = Console.MessageType.WARNING;

    public DITAOptions() {
    }

    /**
     * Object.clone makes a shallow copy, so the two arrays are cloned again to keep edits to the
     * copy away from the original. Strings, the URL and the enum values stay shared. The catch
     * cannot fire because the class implements Cloneable; if it did, null would be returned.
     */
    public DITAOptions copy() {
        DITAOptions options = null;

        try {
            options = (DITAOptions) clone();
            if (options.frontmatter != null)
                options.frontmatter = options.frontmatter.clone();

            if (options.backmatter != null)
                options.backmatter = options.backmatter.clone();
        } catch (CloneNotSupportedException e) {}

        return options;
    }

    /**
     * Returns null rather than a partly filled object when parse rejects the arguments.
     */
    public static DITAOptions fromString(String s, URL base) {
        DITAOptions options = new DITAOptions();
        if (!options.parse(StringUtil.splitArguments(s), base)) {
            options = null;
        }
        return options;
    }

    /**
     * Updates this object in place, and fields set before a failure stay changed. Each known
     * option consumes the next argument, and a later repeat overrides an earlier one. A value that
     * is blank after trimming, or that the converter maps to null, is ignored and the field keeps
     * its previous value. For example, {"-format", "", "-lang", "fr"} keeps XHTML and sets lang to
     * fr.
     */
    public boolean parse(String[] args, URL base) {
        for (int i = 0; i < args.length; ++i) {
            String arg = args[i];

            if ("-chunk".equals(arg)) {
                // An option given as the last argument has no value, so the whole parse fails.
                if (i + 1 >= args.length)
                    return false;
                ++i;
                String value = args[i].trim();
                if (value.length() > 0) {
                    Chunking chunking = Chunking.fromString(value);
                    if (chunking != null) {
                        this.chunking = chunking;
                    }
                }
            } else if ("-format".equals(arg)) {
                if (i + 1 >= args.length)
                    return false;
                ++i;
                String value = args[i].trim();
                if (value.length() > 0) {
                    Format fmt = Format.fromString(value);
                    if (fmt != null) {
                        this.format = fmt;
                    }
                }
            } else if ("-images".equals(arg)) {
                if (i + 1 >= args.length)
                    return false;
                ++i;
                String value = args[i].trim();
                if (value.length() > 0) {
                    imagePath = value;
                }
            } else if ("-filter".equals(arg)) {
                if (i + 1 >= args.length)
                    return false;
                ++i;
                String value = args[i].trim();
                if (value.length() > 0) {
                    // The value is resolved with base into a URL; a null result leaves the
                    // previous filter in place.
                    URL filter = DITAOptionsUtil.createURL(base, value);
                    if (filter != null) {
                        this.filter = filter;
                    }
                }
            } else if ("-frontmatter".equals(arg)) {
                if (i + 1 >= args.length)
                    return false;
                ++i;
                String value = args[i].trim();
                if (value.length() > 0) {
                    int[] p = DITAOptionsUtil.parseFrontBackMatter(value);
                    if (p != null && p.length > 0) {
                        this.frontmatter = p;
                    }
                }
            } else if ("-backmatter".equals(arg)) {
                if (i + 1 >= args.length)
                    return false;
                ++i;
                String value = args[i].trim();
                if (value.length() > 0) {
                    int[] p = DITAOptionsUtil.parseFrontBackMatter(value);
                    if (p != null && p.length > 0) {
                        this.backmatter = p;
                    }
                }
            } else if ("-lang".equals(arg)) {
                if (i + 1 >= args.length)
                    return false;
                ++i;
                String value = args[i].trim();
                if (value.length() > 0) {
                    this.lang = value;
                }
            } else if ("-v".equals(arg)) {
                if (i + 1 >= args.length)
                    return false;
                ++i;
                String value = args[i].trim();
                if (value.length() > 0) {
                    Console.MessageType verbosity =
                        DITAOptionsUtil.parseVerbosity(value);
                    if (verbosity != null) {
                        this.verbosity = verbosity;
                    }
                }
            } else { // First non-option argument ends the options.
                // An unknown dash option fails the parse. Any other argument stops parsing
                // successfully and leaves the rest unread. For example, {"-lang", "en",
                // "doc.ditamap", "-v", "x"} returns true with only lang set.
                if (arg.startsWith("-"))
                    return false;
                return true;
            }
        }

        return true;
    }

    /**
     * Blank lang and imagePath and empty arrays are skipped. Chunking, format and verbosity are
     * written whenever they are non-null, so a default object yields three lines. Values pass
     * through StringUtil.quoteArgument, and every line ends with a newline.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();

        if (lang != null && lang.length() > 0) {
            buf.append("-lang");
            buf.append(' ');
            buf.append(StringUtil.quoteArgument(lang));
            buf.append('\n');
        }

        if (filter != null) {
            buf.append("-filter");
            buf.append(' ');
            buf.append(StringUtil.quoteArgument(filter.toExternalForm()));
            buf.append('\n');
        }

        // Page arrays are written back in text form by DITAOptionsUtil.formatFrontBackMatter, the
        // counterpart of the parser used in parse.
        if (frontmatter != null && frontmatter.length > 0) {
            buf.append("-frontmatter");
            buf.append(' ');
            buf.append(StringUtil.quoteArgument(
                            DITAOptionsUtil.formatFrontBackMatter(frontmatter)));
            buf.append('\n');
        }

        if (backmatter != null && backmatter.length > 0) {
            buf.append("-backmatter");
            buf.append(' ');
            buf.append(StringUtil.quoteArgument(
                            DITAOptionsUtil.formatFrontBackMatter(backmatter)));
            buf.append('\n');
        }

        if (imagePath != null && imagePath.length() > 0) {
            buf.append("-images");
            buf.append(' ');
            buf.append(StringUtil.quoteArgument(imagePath));
            buf.append('\n');
        }

        if (chunking != null) {
            buf.append("-chunk");
            buf.append(' ');
            buf.append(StringUtil.quoteArgument(chunking.toString()));
            buf.append('\n');
        }

        if (format != null) {
            buf.append("-format");
            buf.append(' ');
            buf.append(StringUtil.quoteArgument(format.toString()));
            buf.append('\n');
        }

        if (verbosity != null) {
            buf.append("-v");
            buf.append(' ');
            buf.append(StringUtil.quoteArgument(
                           DITAOptionsUtil.formatVerbosity(verbosity)));
            buf.append('\n');
        }

        return buf.toString();
    }

    /**
     * Arrays are compared by content and the enum fields by identity. Two objects parsed from the
     * same arguments therefore compare equal even though they hold different array instances.
     */
    public boolean equals(Object o) {
        if (o == null || !(o instanceof DITAOptions))
            return false;

        DITAOptions a = (DITAOptions) o;
        return ObjectUtil.equals(lang, a.lang) &&
            ObjectUtil.equals(filter, a.filter) &&
            Arrays.equals(frontmatter, a.frontmatter) &&
            Arrays.equals(backmatter, a.backmatter) &&
            ObjectUtil.equals(imagePath, a.imagePath) &&
            chunking == a.chunking &&
            format == a.format &&
            verbosity == a.verbosity;
    }
}
