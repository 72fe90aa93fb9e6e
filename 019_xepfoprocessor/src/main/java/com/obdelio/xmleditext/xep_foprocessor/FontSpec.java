/*
 * Describes a font file together with the family, weight and style combinations it provides, and
 * converts lists of these to and from one preference string. Each spec is written as one line: the
 * quoted path followed by triples of family, weight and style, with lines joined by newlines.
 * fromPreferences parses that format back, skipping lines and triples it cannot use and printing
 * the reason to standard error. Equality, ordering and hashing depend on the file alone.
 */
package com.obdelio.xmleditext.xep_foprocessor;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;

import java.io.File;
import java.io.IOException;

final class FontSpec implements Comparable<FontSpec>
{
    /**
     * toPreference writes the constant name (NORMAL, BOLD), not the label, because that name is
     * what Enum.valueOf expects when reading back.
     */
    public enum Weight {
        NORMAL, BOLD;

        public String getLabel() {
            switch (this) {
            case NORMAL:
                return "";

            case BOLD:
                return "Bold";

            default:
                return "???";
            }
        }
    }

    public enum Style {
        NORMAL, ITALIC, OBLIQUE;

        public String getLabel() {
            switch (this) {
            case NORMAL:
                return "";

            case ITALIC:
                return "Italic";

            case OBLIQUE:
                return "Oblique";

            default:
                return "???";
            }
        }
    }

    public static final class Info {
        public final String family;
        public final Weight weight;
        public final Style style;
        
        public Info(String family, Weight weight, Style style) {
           this.family = family;
           this.weight = weight;
           this.style = style;
        }
    }

    public FontSpec(File file, Info[] infos) {
        this.file = file;
        this.infos = infos;
    }

    // Two FontSpec objects are equal when they refer to the same font file.

    public int hashCode() {
        return file.hashCode();
    }

    public boolean equals(Object other) {
        return file.equals(((FontSpec) other).file);
    }

    public int compareTo(FontSpec other) {
        // Orders by abstract path, matching equals, which also compares only the file.
        return file.compareTo(other.file);
    }

    public String toString() {
        return file.getName();
    }

    public String toPreference() {
        StringBuilder builder = new StringBuilder();
        toPreference(builder);
        return builder.toString();
    }

    public void toPreference(StringBuilder builder) {
        // Path and family names go through StringUtil.quoteArgument, and fromPreferences splits
        // lines with StringUtil.splitArguments; weights and styles are written as enum constant
        // names.
        builder.append(StringUtil.quoteArgument(file.getPath()));

        for (int i = 0; i < infos.length; ++i) {
            Info info = infos[i];
            builder.append(' ');
            builder.append(StringUtil.quoteArgument(info.family));
            builder.append(' ');
            builder.append(info.weight);
            builder.append(' ');
            builder.append(info.style);
        }
    }

    ////////////////////////////////////////////////////////////////////////

    public static FontSpec[] fromPreferences(Preferences prefs, String prefName)
    {
        // Returns EMPTY_LIST when the preference is unset or blank, or when no line yields a
        // usable spec.
        String preference = prefs.getString(prefName, null);
        if (preference == null) {
            return EMPTY_LIST;
        }

        preference = preference.trim();
        if (preference.length() == 0) {
            return EMPTY_LIST;
        }

        String[] lines = StringUtil.split(preference, '\n');
        FontSpec[] specs = new FontSpec[lines.length];
        
        int specCount = 0;
        for (int i = 0; i < lines.length; ++i) {
            String[] words = StringUtil.splitArguments(lines[i]);
            // A line needs a path plus at least one full triple, so fewer than 4 words means it is
            // skipped.
            if (words.length < 4) {
                System.err.println("Skipping short line '" + lines[i] + "'");
                continue;
            }

            File file = new File(words[0]);
            try {
                // Paths are canonicalized and must name an existing regular file; otherwise the
                // line is skipped.
                file = file.getCanonicalFile();
            } catch (IOException e) {
                file = null;
            }

            if (file == null || !file.isFile()) {
                System.err.println("Skipping invalid or non-existent file '" +
                                   words[0] + "'");
                continue;
            }

            // (words.length-1)/3 counts the complete triples, and extra words are ignored; for
            // example, 8 words give (8-1)/3 = 2 triples, at indices 1–3 and 4–6, and word 7 is
            // dropped.
            Info[] infos = new Info[(words.length-1)/3];
            int infoCount = 0;

            for (int j = 1; j + 2 < words.length; j += 3) {
                String family = words[j];
                Weight weight = null;
                Style style = null;

                // valueOf throws IllegalArgumentException for an unknown name; catching it leaves
                // weight or style null, so that triple is reported and dropped.
                try {
                    weight = Enum.valueOf(Weight.class, words[j+1]);
                    style = Enum.valueOf(Style.class, words[j+2]);
                } catch (IllegalArgumentException e) {
                }

                if (family.length() == 0 ||
                    weight == null ||
                    style == null) {
                    System.err.println("Invalid info '" + words[j] + "' '" + 
                                       words[j+1] + "' '" + 
                                       words[j+2] + "'");
                } else {
                    infos[infoCount++] = new Info(family, weight, style);
                }
            }

            // A line keeps a spec only if at least one triple was valid; the infos array is then
            // trimmed to the valid count.
            if (infoCount == 0) {
                System.err.println("Skipping invalid line '" + lines[i] + "'");
                continue;
            }

            if (infoCount != infos.length) {
                infos = ArrayUtil.trimToSize(infos, infoCount);
            }

            specs[specCount++] = new FontSpec(file, infos);
        }

        if (specCount == 0) {
            return EMPTY_LIST;
        }

        if (specCount != specs.length) {
            specs = ArrayUtil.trimToSize(specs, specCount);
        }

        return specs;
    }

    public static void toPreferences(FontSpec[] specs, Preferences prefs, 
                                     String prefName)
    {
        // Replaces the stored value with one line per spec and no trailing newline; an empty array
        // stores an empty string, which fromPreferences reads back as EMPTY_LIST.
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < specs.length; ++i) {
            if (i > 0) {
                builder.append('\n');
            }

            FontSpec spec = specs[i];
            spec.toPreference(builder);
        }

        prefs.putString(prefName, builder.toString());
    }

    /**
     * Shared zero-length array returned for every empty result.
     */
    public static final FontSpec[] EMPTY_LIST = new FontSpec[0];

    ////////////////////////////////////////////////////////////////////////

    public final File file;
    public final Info[] infos;
}
