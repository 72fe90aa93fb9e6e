package com.obdelio.guiutil;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter which accepts directories and the files having one
 * of the given extensions. Extensions are compared ignoring case. Two
 * filters having the same extensions are equal.
 */
public class FilterByExtension extends FileFilter
{
    private final String[] extensions;
    private String description;

    /**
     * @param extensions extensions, without the leading '.', e.g. "xml"
     */
    public FilterByExtension(String... extensions)
    {
        this.extensions = new String[extensions.length];
        for (int i = 0; i < extensions.length; ++i) {
            this.extensions[i] = extensions[i].toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Returns a filter for the extension of <code>file</code>, or null if
     * its name has no extension.
     */
    public static FilterByExtension create(File file)
    {
        return createFromName(file.getName());
    }

    /**
     * Returns a filter for the extension of the path of <code>url</code>, or
     * null if it has no extension.
     */
    public static FilterByExtension create(URL url)
    {
        String path = url.getPath();
        return createFromName(path.substring(path.lastIndexOf('/') + 1));
    }

    private static FilterByExtension createFromName(String name)
    {
        int dot = name.lastIndexOf('.');
        if (dot <= 0 || dot == name.length() - 1) {
            return null;
        }
        return new FilterByExtension(name.substring(dot + 1));
    }

    public String[] getExtensions()
    {
        return extensions.clone();
    }

    /**
     * Returns the extensions preceded by '.', in lower case.
     */
    public String[] getFileNameSuffixes()
    {
        String[] suffixes = new String[extensions.length];
        for (int i = 0; i < extensions.length; ++i) {
            suffixes[i] = "." + extensions[i];
        }
        return suffixes;
    }

    public boolean acceptsExtension(String extension)
    {
        if (extension == null) {
            return false;
        }
        extension = extension.toLowerCase(Locale.ROOT);
        for (String e : extensions) {
            if (e.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean accept(File file)
    {
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 && acceptsExtension(name.substring(dot + 1));
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Returns the description if one has been set, else a list of patterns
     * such as "*.xml, *.xhtml".
     */
    @Override
    public String getDescription()
    {
        if (description != null) {
            return description;
        }
        StringBuilder buffer = new StringBuilder();
        for (String e : extensions) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append("*.").append(e);
        }
        return buffer.toString();
    }

    @Override
    public boolean equals(Object other)
    {
        return (other instanceof FilterByExtension) &&
            Arrays.equals(extensions, ((FilterByExtension) other).extensions);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(extensions);
    }

    @Override
    public String toString()
    {
        return getDescription();
    }
}
