/*
 * Holds the pre-processing options of one run: language, front and back matter, resource path,
 * chunking, media and verbosity. parse fills them from an argument array, and fromString splits a
 * string first. toString writes them back as one option and value per line, with null fields shown
 * as their defaults. copy gives an instance whose matter arrays are independent of the original's,
 * and equals compares every field, arrays by content.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.convert.Format;
import com.obdelio.ditac.preprocess.Chunking;
import com.obdelio.ditac.preprocess.Media;
import com.obdelio.util.Console;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;

import java.net.URL;
import java.util.Arrays;

/**
 * PreProcess command options.
 * <p>
 * Not thread-safe.
 */
final class PreProcessOptions
    implements Cloneable
{
    public String lang;
    public int[] frontmatter;
    public int[] backmatter;
    public String resourcePath;
    public Chunking chunking;
    public Media media;
    public Console.MessageType verbosity;

    /**
     * These defaults also serve as the values that an empty option argument resets a field to in
     * parse.
     */
    public PreProcessOptions()
    {
        lang = null;
        frontmatter = null;
        backmatter = null;
        resourcePath = null;
        chunking = Chunking.AUTO;
        media = Media.SCREEN;
        verbosity = Console.MessageType.WARNING;
    }

    /**
     * clone alone would share the two arrays. Copying them means that editing the copy's matter
     * leaves this instance untouched. The catch cannot fire, because the class implements
     * Cloneable.
     */
    public PreProcessOptions copy()
    {
        PreProcessOptions options = null;

        try {
            options = (PreProcessOptions) clone();

            if (options.frontmatter != null) {
                options.frontmatter = options.frontmatter.clone();
            } 
            if (options.backmatter != null) {
                options.backmatter = options.backmatter.clone();
            }
        } catch (CloneNotSupportedException ex) {
        }

        return options;
    }

    /**
     * Returns null rather than a partly filled object when the arguments are rejected.
     */
    public static PreProcessOptions fromString(String options, URL sourceURL)
    {
        PreProcessOptions po = new PreProcessOptions();
        String[] args = StringUtil.splitArguments(options);

        if (! po.parse(args, sourceURL)) { 
            po = null;
        }

        return po;
    }

    /**
     * Returns false for an option missing its value or for an unknown option starting with "-".
     * Fields already set by earlier options keep their new values in that case. The first argument
     * not starting with "-" ends parsing without error. For example, {"-lang", " fr ", "-chunk",
     * "", "x.dita"} gives lang "fr" and chunking AUTO, stops at "x.dita", and returns true.
     */
    public boolean parse(String[] args, URL sourceURL)
    {
        boolean inferMedia = true;
        String outURL = null;

        int i = 0;
        String s;

        while (i < args.length) {
            s = args[i];

            if ("-out".equals(s)) {
                if (i+1 >= args.length) {
                    return false;
                }
                outURL = args[++i].trim();
                if (outURL.length() == 0) {
                    outURL = null;
                }
            } else if ("-chunk".equals(s)) {
                if (i+1 >= args.length) {
                    return false;
                }

                Chunking chk = Chunking.AUTO;
                s = args[++i];
                if (s.length() > 0) {
                    chk = Chunking.fromString(s);
                }
                chunking = chk;
            } else if ("-media".equals(s)) {
                if (i+1 >= args.length) {
                    return false;
                }

                Media md = Media.SCREEN;
                s = args[++i];
                if (s.length() > 0) {
                    md = Media.fromString(s);
                }
                media = md;

                inferMedia = false;
            } else if ("-resources".equals(s) || "-images".equals(s)) {
                if (i+1 >= args.length) {
                    return false;
                }
                resourcePath = args[++i].trim();
                if (resourcePath.length() == 0) {
                    resourcePath = null;
                }
            } else if ("-resourcehandler".equals(s)) {
                // Two values follow this option, so the check looks two positions ahead and the
                // index skips both.
                if (i+2 >= args.length) {
                    return false;
                }
                i += 2; // ignored
            } else if ("-filter".equals(s)) {
                if (i+1 >= args.length) {
                    return false;
                }
                ++i; // ignored
            } else if ("-toc".equals(s)) {
                // A flag with no value that overwrites any frontmatter set earlier, and is in turn
                // overwritten by a later -frontmatter.
                frontmatter = new int[] {1};
            } else if ("-index".equals(s)) {
                backmatter = new int[] {32};
            } else if ("-frontmatter".equals(s)) {
                if (i+1 >= args.length) {
                    return false;
                }

                int[] matter = null;
                s = args[++i];
                if (s.length() > 0) {
                    matter = PreProcessUtil.parseFrontBackMatter(s);
                }
                frontmatter = matter;
            } else if ("-backmatter".equals(s)) {
                if (i+1 >= args.length) {
                    return false;
                }

                int[] matter = null;
                s = args[++i];
                if (s.length() > 0) {
                    matter = PreProcessUtil.parseFrontBackMatter(s);
                }
                backmatter = matter;
            } else if ("-lang".equals(s)) {
                if (i+1 >= args.length) {
                    return false;
                } 
                lang = args[++i].trim();
                if (lang.length() == 0) {
                    lang = null;
                }
            } else if ("-v".equals(s)) {
                if (i+1 >= args.length) {
                    return false;
                }

                Console.MessageType vbs = Console.MessageType.WARNING;
                s = args[++i];
                if (s.length() > 0) {
                    vbs = PreProcessUtil.parseVerbosity(s);
                }
                verbosity = vbs;
            } else if ("-options".equals(s)) {
                if (i+1 >= args.length) {
                    return false;
                }
                ++i; // ignored
            } else {
                if (s.startsWith("-")) {
                    return false;
                } else {
                    break;
                }
            }

            ++i;
        }

        // An explicit -media always wins, even if it comes after -out. Otherwise the media follows
        // the output file's extension when Format recognizes it, and stays unchanged when it does
        // not.
        if (inferMedia && outURL != null) {
            Format format = Format.fromExtension(outURL);

            if (format != null) {
                media = format.toMedia();
            }
        }

        return true;
    }

    /**
     * Each value is quoted with StringUtil.quoteArgument, so empty values still appear as an
     * argument.
     */
    @Override
    public String toString()
    {
        String theLang = (lang == null) ? "" : lang;
        int[] theFrontMatter = (frontmatter == null) ? new int[0] : frontmatter;
        int[] theBackMatter = (backmatter == null) ? new int[0] : backmatter;
        String theResources = (resourcePath == null) ? "" : resourcePath;
        Chunking theChunking = (chunking == null) ? Chunking.AUTO : chunking;
        Media theMedia = (media == null) ? Media.SCREEN : media;
        Console.MessageType theVerbosity = (verbosity == null) ? Console.MessageType.WARNING : verbosity;

        StringBuilder buf = new StringBuilder();

        buf.append("-lang");
        buf.append(' ');
        buf.append(StringUtil.quoteArgument(theLang));
        buf.append('\n');

        buf.append("-frontmatter");
        buf.append(' ');
        buf.append(StringUtil.quoteArgument(
                       PreProcessUtil.formatFrontBackMatter(theFrontMatter)));
        buf.append('\n');

        buf.append("-backmatter");
        buf.append(' ');
        buf.append(StringUtil.quoteArgument(
                       PreProcessUtil.formatFrontBackMatter(theBackMatter)));
        buf.append('\n');

        buf.append("-resources");
        buf.append(' ');
        buf.append(StringUtil.quoteArgument(theResources));
        buf.append('\n');

        buf.append("-chunk");
        buf.append(' ');
        buf.append(StringUtil.quoteArgument(theChunking.toString()));
        buf.append('\n');

        buf.append("-media");
        buf.append(' ');
        buf.append(StringUtil.quoteArgument(theMedia.toString()));
        buf.append('\n');

        buf.append("-v");
        buf.append(' ');
        buf.append(StringUtil.quoteArgument(PreProcessUtil.formatVerbosity(theVerbosity)));
        buf.append('\n');

        return buf.toString();
    }

    /**
     * Enums are compared by identity and strings by ObjectUtil.equals. Arrays.equals treats two
     * null arrays as equal but null and an empty array as different.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof PreProcessOptions) {
            PreProcessOptions po = (PreProcessOptions) obj;
            return
                ObjectUtil.equals(lang, po.lang) &&
                Arrays.equals(frontmatter, po.frontmatter) && 
                Arrays.equals(backmatter, po.backmatter) && 
                ObjectUtil.equals(resourcePath, po.resourcePath) &&
                chunking == po.chunking &&
                media == po.media && verbosity == po.verbosity;
        } else {
            return false;
        }
    }
}
