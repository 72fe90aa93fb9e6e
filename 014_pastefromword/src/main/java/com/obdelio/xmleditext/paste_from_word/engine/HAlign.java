package com.obdelio.xmleditext.paste_from_word.engine;

/**
 * Horizontal alignment of table cells and paragraphs. {@link #toString} gives the value of the
 * align attribute.
 */
enum HAlign
{
    LEFT,
    CENTER,
    RIGHT,
    JUSTIFY;

    /**
     * Parses the value of an align attribute or of the text-align property (case-insensitive;
     * "start" and "end" are taken as left and right). Returns null for any other value.
     */
    public static HAlign parse(String s)
    {
        s = s.trim().toLowerCase();
        switch (s) {
        case "left":
        case "start":
            return LEFT;
        case "center":
        case "middle":
            return CENTER;
        case "right":
        case "end":
            return RIGHT;
        case "justify":
            return JUSTIFY;
        default:
            return null;
        }
    }

    public String toString()
    {
        return name().toLowerCase();
    }
}
