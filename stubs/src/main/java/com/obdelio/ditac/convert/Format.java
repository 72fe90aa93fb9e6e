/*
 * Stand-in for the DITA converter's Format (the maker's DITA library is not on Maven Central): the
 * output formats, their command-line forms, the file extensions that name them and their medium.
 */
package com.obdelio.ditac.convert;

import com.obdelio.ditac.preprocess.Media;

public enum Format
{
    XHTML("xhtml", "html", "htm", "xhtml"),
    XHTML1_1("xhtml1.1"),
    HTML("html"),
    XHTML5("xhtml5"),
    WEB_HELP("webhelp"),
    WEB_HELP5("webhelp5"),
    JAVA_HELP("javahelp", "jar"),
    HTML_HELP("htmlhelp", "chm"),
    ECLIPSE_HELP("eclipsehelp"),
    EPUB("epub", "epub"),
    EPUB3("epub3"),
    PS("ps", "ps"),
    PDF("pdf", "pdf"),
    ODT("odt", "odt"),
    RTF("rtf", "rtf"),
    WML("wml", "wml"),
    DOCX("docx", "docx"),
    FO("fo", "fo");

    private final String form;
    private final String[] extensions;

    private Format(String form, String... extensions)
    {
        this.form = form;
        this.extensions = extensions;
    }

    @Override
    public String toString()
    {
        return form;
    }

    /**
     * Returns null for an unknown form.
     */
    public static Format fromString(String s)
    {
        for (Format value : values()) {
            if (value.form.equals(s)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Guesses the format from the extension of a file name or URL, in any case: "manual.pdf"
     * gives PDF, "_.html" XHTML. Returns null for an unknown or missing extension.
     */
    public static Format fromExtension(String name)
    {
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        if (dot <= slash) {
            return null;
        }
        String extension = name.substring(dot + 1);
        for (Format value : values()) {
            for (String e : value.extensions) {
                if (e.equalsIgnoreCase(extension)) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * PRINT for the paged formats, SCREEN for the others.
     */
    public Media toMedia()
    {
        switch (this) {
        case PS:
        case PDF:
        case ODT:
        case RTF:
        case WML:
        case DOCX:
        case FO:
            return Media.PRINT;
        default:
            return Media.SCREEN;
        }
    }

    /**
     * The stand-in knows no limits of the XSL-FO processors: null, nothing is extracted as an
     * image.
     */
    public String[] getExtractAsImageSpecifications(String xslFoProcessor)
    {
        return null;
    }

    /**
     * The stand-in knows no limits of the XSL-FO processors: null, any image is allowed.
     */
    public String[] getSupportedImageExtensions(String xslFoProcessor)
    {
        return null;
    }
}
