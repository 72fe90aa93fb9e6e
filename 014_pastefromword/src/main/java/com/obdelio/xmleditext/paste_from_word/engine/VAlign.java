package com.obdelio.xmleditext.paste_from_word.engine;

/**
 * Vertical alignment of table cells. {@link #toString} gives the value of the valign attribute.
 */
enum VAlign
{
    TOP,
    MIDDLE,
    BOTTOM,
    BASELINE;

    /**
     * Parses the value of a valign attribute or of the vertical-align property
     * (case-insensitive; "center" is taken as middle). Returns null for any other value.
     */
    public static VAlign parse(String s)
    {
        s = s.trim().toLowerCase();
        switch (s) {
        case "top":
            return TOP;
        case "middle":
        case "center":
            return MIDDLE;
        case "bottom":
            return BOTTOM;
        case "baseline":
            return BASELINE;
        default:
            return null;
        }
    }

    public String toString()
    {
        return name().toLowerCase();
    }
}
