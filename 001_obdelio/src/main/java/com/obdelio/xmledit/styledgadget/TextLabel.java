/*
 * Lays out and paints a block of text that is broken into lines only at newline characters, inside
 * a styled box. Layout measures each line with font metrics, adds indentation for left alignment,
 * takes the widest line as the width, and multiplies the line count by the rounded, scaled font
 * height. Painting splits the text the same way, places each line by alignment, draws it on a
 * baseline centered in its line height, then adds any decoration. The baseline getters repeat the
 * line-height and baseline formulas and add the top border and padding, so all three must change
 * together.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.PaintUtil;
import com.obdelio.xmledit.styled.Style;

import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A gadget which paints a multiline text.
 * Lines are separated by newline characters.
 *
 * @see Style#textAlign
 * @see Style#textIndent
 * @see Style#lineHeight
 * @see Style#textDecoration
 */
public class TextLabel extends TextLineBox {
    /**
     * Characters to be painted.
     * May be empty but never <code>null</code>.
     * Newline characters separate lines.
     */
    protected char[] textChars;

    /**
     * Creates a text label with the default style, containing no text.
     */
    public TextLabel() {
        this(DEFAULT_STYLE, "");
    }

    /**
     * Creates a text label with the specified style, containing no text.
     * <code>style.fontSpec</code> cannot be <code>null</code>.
     *
     * @param style style of the text label
     */
    public TextLabel(Style style) {
        this(style, "");
    }

    /**
     * Creates a text label with the default style, containing the
     * specified text.
     *
     * @param text text contained by the text label
     * ({@code text} cannot be {@code null})
     */
    public TextLabel(String text) {
        this(DEFAULT_STYLE, text);
    }

    /**
     * Creates a text label with the specified style, containing the
     * specified text.
     * <code>style.fontSpec</code> cannot be <code>null</code>.
     *
     * @param style style of the text label
     * @param text text contained by the text label
     * ({@code text} cannot be {@code null})
     */
    public TextLabel(Style style, String text) {
        super(style);
        setText(text);
    }

    /**
     * Sets the text to be painted.
     *
     * @param text text to be painted
     * ({@code text} cannot be {@code null})
     */
    public void setText(String text) {
        // Empty text shares the one NO_CHARS array; layout then gives width 0 and the height of
        // one line.
        if (text.length() == 0) {
            textChars = NO_CHARS;
        } else {
            textChars = text.toCharArray();
        }
    }

    /**
     * Returns the painted text.
     *
     * @return painted text
     */
    public String getText() {
        return new String(textChars, 0, textChars.length);
    }

    //-----

    @Override
    protected void layoutContent(int availWidth, int availHeight,
    boolean layoutChildren) {
        // The available width and height are ignored: lines never wrap and break only at newlines.
        FontMetrics metrics = getFontMetrics(style.fontSpec.font);
        doLayoutContent(metrics);
    }

    /**
     * Computes the width and height of the text using the specified
     * font metrics.
     */
    protected final void doLayoutContent(FontMetrics metrics) {
        // first marks the first line, because a positive textIndent shifts only the first line
        // while a negative one shifts every later line instead.
        boolean first = true;
        int start = 0;
        int maxLineWidth = 0;
        // nlines starts at 1 and grows per newline, so "a\nb\n" counts 3 lines; empty lines add
        // height but no width.
        int nlines = 1;

        for (int i = 0, len = textChars.length; i < len; ++i) {
            if (textChars[i] == '\n') {
                // Empty segments, such as those between consecutive newlines, are not measured.
                if (i > start) {
                    int w = metrics.charsWidth(textChars, start, i-start);
                    if (style.getTextAlign() == Style.TextAlign.LEFT) {
                        if (style.textIndent > 0) {
                            // With textIndent 20, the first line gains 20; with textIndent -20,
                            // every line after the first gains 20.
                            w += (first ? style.textIndent : 0);
                        } else if (style.textIndent < 0) {
                            w += (first ? 0 : -style.textIndent);
                        }
                    }

                    if (w > maxLineWidth) {
                        maxLineWidth = w;
                    }
                }

                first = false;
                start = i+1;
                ++nlines;
            }
        }

        // The segment after the last newline, or the whole text if there is none, is measured the
        // same way.
        int len = textChars.length;
        if (len > start) {
            int w = metrics.charsWidth(textChars, start, len-start);
            if (style.getTextAlign() == Style.TextAlign.LEFT) {
                if (style.textIndent > 0) {
                    w += (first ? style.textIndent : 0);
                } else if (style.textIndent < 0) {
                    w += (first ? 0 : -style.textIndent);
                }
            }

            if (w > maxLineWidth) {
                maxLineWidth = w;
            }
        }

        width = maxLineWidth;
        // With font height 15 and lineHeight 1.2, (int)(0.5 + 18.0) gives 18 per line, so 3 lines
        // give height 54.
        height = nlines*(int)(0.5 + metrics.getHeight()*style.lineHeight);
    }

    @Override
    protected void paintContent(Graphics g) {
        PaintUtil.configureTextRendering(g);
        // doPaintContent reads its metrics from g, so the font must be set here before that call.
        g.setFont(style.fontSpec.font);
        g.setColor(style.color);

        // Removes both borders and the horizontal padding from width, leaving the width used for
        // aligning lines.
        int w = width - (2*style.borderWidth +
            style.paddingLeft + style.paddingRight);

        doPaintContent(g, w);
    }

    /**
     * Paints the text lines, aligned within the specified available width.
     */
    protected final void doPaintContent(Graphics g, int availWidth) {
        FontMetrics metrics = g.getFontMetrics();
        int ascent = metrics.getAscent();
        int descent = metrics.getDescent();

        boolean first = true;
        int start = 0;

        int lineHeight = (int)(0.5 + metrics.getHeight()*style.lineHeight);
        // Centers the ascent and descent within the line: with lineHeight 18, ascent 12 and
        // descent 3, the baseline is (18+12-3)/2 = 13.
        int baseline = (lineHeight + ascent - descent)/2;

        for (int i = 0, len = textChars.length; i < len; ++i) {
            if (textChars[i] == '\n') {
                if (i > start) {
                    int x;

                    switch (style.getTextAlign()) {
                    case RIGHT:
                        // RIGHT ends the line at availWidth and CENTER halves the leftover space
                        // with integer division; x goes negative when a line is wider than
                        // availWidth.
                        x = availWidth -
                            metrics.charsWidth(textChars, start, i-start);
                        break;
                    case CENTER:
                        x = (availWidth -
                            metrics.charsWidth(textChars, start, i-start))/2;
                        break;
                    case LEFT:
                    default:
                        // Indentation applies only under LEFT or default alignment, matching the
                        // width added in doLayoutContent.
                        if (style.textIndent > 0) {
                            x = (first ? style.textIndent : 0);
                        } else if (style.textIndent < 0) {
                            x = (first ? 0 : -style.textIndent);
                        } else {
                            x = 0;
                        }
                        break;
                    }

                    g.drawChars(textChars, start, i-start, x, baseline);

                    switch (style.textDecoration) {
                    case UNDERLINE: {
                        // Underline sits one pixel above the bottom of the descent, overline one
                        // pixel below the top of the ascent, and line-through midway; each line
                        // ends one pixel short because drawLine includes both end points.
                        int y = baseline + descent - 1;
                        g.drawLine(x, y, x +
                            metrics.charsWidth(textChars, start, i-start)-1, y);
                        break;
                    }
                    case OVERLINE: {
                        int y = baseline - ascent + 1;
                        g.drawLine(x, y, x +
                            metrics.charsWidth(textChars, start, i-start)-1, y);
                        break;
                    }
                    case LINE_THROUGH: {
                        int y = baseline + (descent - ascent)/2;
                        g.drawLine(x, y, x +
                            metrics.charsWidth(textChars, start, i-start)-1, y);
                        break;
                    }
                    default:
                        break;
                    }
                }

                first = false;
                start = i+1;
                // The baseline advances at every newline, including empty lines that draw nothing.
                baseline += lineHeight;
            }
        }

        int len = textChars.length;
        // Paints the segment after the last newline with the same alignment and decoration rules.
        if (len > start) {
            int x;

            switch (style.getTextAlign()) {
            case RIGHT:
                x = availWidth -
                    metrics.charsWidth(textChars, start, len-start);
                break;
            case CENTER:
                x = (availWidth -
                    metrics.charsWidth(textChars, start, len-start))/2;
                break;
            case LEFT:
            default:
                if (style.textIndent > 0) {
                    x = (first ? style.textIndent : 0);
                } else if (style.textIndent < 0) {
                    x = (first ? 0 : -style.textIndent);
                } else {
                    x = 0;
                }
                break;
            }

            g.drawChars(textChars, start, len-start, x, baseline);

            switch (style.textDecoration) {
            case UNDERLINE: {
                int y = baseline + descent - 1;
                g.drawLine(x, y, x +
                    metrics.charsWidth(textChars, start, len-start)-1, y);
                break;
            }
            case OVERLINE: {
                int y = baseline - ascent + 1;
                g.drawLine(x, y, x +
                    metrics.charsWidth(textChars, start, len-start)-1, y);
                break;
            }
            case LINE_THROUGH: {
                int y = baseline + (descent - ascent)/2;
                g.drawLine(x, y, x +
                    metrics.charsWidth(textChars, start, len-start)-1, y);
                break;
            }
            default:
                break;
            }
        }
    }

    //-----------------------------------------------------------------

    public int getFirstBaseLine() {
        FontMetrics metrics = getFontMetrics(style.fontSpec.font);

        // Uses the same rounded line height and centered baseline as doPaintContent, shifted down
        // by the top border and padding.
        int baseline = ((int)(0.5 + metrics.getHeight()*style.lineHeight) +
            metrics.getAscent() - metrics.getDescent())/2;
        return style.borderWidth + style.paddingTop + baseline;
    }

    public int getLastBaseLine() {
        // Counts lines as layout does, so a trailing newline makes the last baseline that of an
        // empty final line.
        int nlines = 1;
        for (int i = 0, len = textChars.length; i < len; ++i) {
            if (textChars[i] == '\n') {
                ++nlines;
            }
        }

        FontMetrics metrics = getFontMetrics(style.fontSpec.font);
        int lineHeight = (int)(0.5 + metrics.getHeight()*style.lineHeight);

        int baseline = (lineHeight +
            metrics.getAscent() - metrics.getDescent())/2;

        // With 3 lines, lineHeight 18, baseline 13, borderWidth 1 and paddingTop 2, the result is
        // 1 + 2 + 13 + 2*18 = 52.
        return style.borderWidth + style.paddingTop +
            (baseline + (nlines-1)*lineHeight);
    }

    //------------------------------------------------------------------

    private static final char[] NO_CHARS = new char[0];
}
