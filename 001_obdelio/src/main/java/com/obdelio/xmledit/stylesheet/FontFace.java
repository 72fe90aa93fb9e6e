package com.obdelio.xmledit.stylesheet;

import java.awt.Font;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A font declared by a <code>@font-face</code> rule: the font file at
 * <code>src</code> is to be used for <code>family</code> in
 * <code>style</code>.
 */
public final class FontFace
{
    public final String family;
    /**
     * Font.PLAIN, Font.BOLD, Font.ITALIC or Font.BOLD|Font.ITALIC.
     */
    public final int style;
    public final URL src;

    private FontFace(String family, int style, URL src)
    {
        this.family = family;
        this.style = style;
        this.src = src;
    }

    /**
     * Creates a FontFace from the descriptors of a <code>@font-face</code>
     * rule: font-family (one name), src (the first url() is used),
     * font-style and font-weight (optional).
     *
     * @exception IllegalArgumentException if a descriptor is missing or invalid
     */
    public static FontFace parse(StyleSpec spec)
        throws IllegalArgumentException
    {
        StyleValue family = spec.fontFamily;
        if (family == null ||
            (family.type != StyleValue.Type.STRING &&
             family.type != StyleValue.Type.IDENTIFIER)) {
            throw new IllegalArgumentException(Msg.msg("invalidFontFaceFamily"));
        }

        URL src = null;
        if (spec.fontFaceSrc != null) {
            StyleValue[] list = (spec.fontFaceSrc.type == StyleValue.Type.LIST) ?
                spec.fontFaceSrc.list : new StyleValue[] { spec.fontFaceSrc };
            for (StyleValue value : list) {
                if (value.type == StyleValue.Type.URI) {
                    try {
                        src = new URL(value.string);
                    } catch (MalformedURLException e) {
                        throw new IllegalArgumentException(
                            Msg.msg("invalidFontFaceSrc", value.string));
                    }
                    break;
                }
            }
        }
        if (src == null) {
            throw new IllegalArgumentException(Msg.msg("invalidFontFaceSrc", ""));
        }

        int style = Font.PLAIN;
        if (spec.fontWeight != null && spec.fontWeight.keyword == StyleValue.Keyword.BOLD) {
            style |= Font.BOLD;
        }
        if (spec.fontStyle != null && spec.fontStyle.keyword == StyleValue.Keyword.ITALIC) {
            style |= Font.ITALIC;
        }

        return new FontFace(family.string, style, src);
    }

    @Override
    public String toString()
    {
        return "@font-face { font-family: \"" + family + "\"; font-style: " +
            (((style & Font.ITALIC) != 0) ? "italic" : "normal") + "; font-weight: " +
            (((style & Font.BOLD) != 0) ? "bold" : "normal") + "; src: url(" + src + "); }";
    }
}
