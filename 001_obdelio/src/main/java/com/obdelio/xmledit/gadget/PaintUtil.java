/*
 * Measures and draws text so that tabs, line breaks and a fixed set of invisible Unicode
 * formatting characters take up visible space and, on screen, appear as small markers. charWidth
 * and charsWidth give widths, and drawChars advances its pen by exactly the same amounts, so a
 * measured width matches what is drawn as long as the same FontMetrics is passed to both.
 * charHasSpecialGlyph and the switches in charsWidth and drawChars list the same characters.
 * drawChars splits the input into runs of ordinary characters, drawn with Graphics.drawChars,
 * separated by special characters that each fill one slot. On a PrinterGraphics the slots are
 * still reserved, but no markers are drawn and configureTextRendering leaves anti-aliasing alone.
 */
package com.obdelio.xmledit.gadget;

import com.obdelio.guiutil.AWTUtil;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.print.PrinterGraphics;

/**
 * Helper methods to render text.
 */
public final class PaintUtil
{
    /**
     * Private so the class, which holds only static helpers, is never instantiated.
     */
    private PaintUtil()
    {
    }

    /**
     * Configures the anti-aliasing of text.
     *
     * <p>
     *
     * If <code>g</code> is a PrinterGraphics, does nothing.
     *
     * @param g graphics to be configured.
     */
    public static final void configureTextRendering(Graphics g)
    {
        // Printing output is left with its default rendering hints; only screen graphics get text
        // anti-aliasing.
        if (! (g instanceof PrinterGraphics)) { 
            AWTUtil.setTextAntialiasing(g);
        }
    }

    /**
     * Gets the width of a char.
     * 
     * @param fontMetrics metrics of the font being used.
     * @param c any char.
     *
     * @return This method handles zero-width chars, unicode by mapping them to
     * displayable chars, then returning the width of the mapped char.
     */
    public static final int charWidth(FontMetrics fontMetrics, char c)
    {
        switch (c) {
        case '\t':
        case '\n':
        case '\r':
            // Tab, line feed and carriage return each take the width of one 'x'; a tab is not
            // expanded to a tab stop.
            return fontMetrics.charWidth('x');
        case '\u00a0':
            // NO-BREAK SPACE.
            return fontMetrics.charWidth(' ');
        case '\u200b':
            // ZERO WIDTH SPACE.
            return fontMetrics.charWidth('.');
        case '\u200e':
            // LEFT-TO-RIGHT MARK.
            return fontMetrics.charWidth('M');
        case '\u200f':
            // RIGHT-TO-LEFT MARK.
            return fontMetrics.charWidth('M');
        case '\u202a':
            // LEFT-TO-RIGHT EMBEDDING.
            return fontMetrics.charWidth('M');
        case '\u202b':
            // RIGHT-TO-LEFT EMBEDDING.
            return fontMetrics.charWidth('M');
        case '\u202c':
            // POP DIRECTIONAL FORMATTING.
            return fontMetrics.charWidth('M');
        case '\u202d':
            // LEFT-TO-RIGHT OVERRIDE.
            return fontMetrics.charWidth('M');
        case '\u202e':
            // RIGHT-TO-LEFT OVERRIDE.
            return fontMetrics.charWidth('M');
        case '\u2061':
            // FUNCTION APPLICATION.
            return fontMetrics.charWidth('.');
        case '\u2062':
            // INVISIBLE TIMES.
            return fontMetrics.charWidth('.');
        case '\u2063':
            // INVISIBLE SEPARATOR.
            return fontMetrics.charWidth('.');
        case '\u2066':
            // LEFT-TO-RIGHT ISOLATE.
            return fontMetrics.charWidth('M');
        case '\u2067':
            // RIGHT-TO-LEFT ISOLATE.
            return fontMetrics.charWidth('M');
        case '\u2068':
            // FIRST STRONG ISOLATE.
            return fontMetrics.charWidth('M');
        case '\u2069':
            // POP DIRECTIONAL ISOLATE.    
            return fontMetrics.charWidth('M');
        case '\u061c':
            // ARABIC LETTER MARK.
            return fontMetrics.charWidth('M');
        default:
            return fontMetrics.charWidth(c);
        }
    }

    /**
     * Gets the width of a char array.
     *
     * @param fontMetrics metrics of the font being used.
     * @param chars any char array.
     * @param offset array start index.
     * @param length number of chars to measure.
     *
     * @return This method handles zero-width chars, unicode by mapping them to
     * displayable chars, then returning the width of the mapped char.
     */
    public static final int charsWidth(
        FontMetrics fontMetrics, char chars[], int offset, int length)
    {
        int tabWidth   = -1;
        int spaceWidth = -1;
        int dotWidth   = -1;
        int mWidth     = -1;
                
        // i0 and n describe the pending run of ordinary characters, and cx holds the width so far.
        // For "ab\tc": at the tab, width("ab") plus width('x') is added and the run restarts at
        // index 3; after the loop width("c") is added, giving width("ab") + width('x') +
        // width("c").
        int i0   = offset;
        int n    = 0;
        int cx   = 0;
        // Exclusive end index. If length is zero or negative the loop does not run and the result
        // is 0; if offset + length exceeds the array, chars[i] throws
        // ArrayIndexOutOfBoundsException.
        int maxi = offset + length;
        
        for (int i = offset; i < maxi; ++i) {
            char c = chars[i];
            
            boolean special;
            // This list must stay equal to the special cases in charWidth, charHasSpecialGlyph and
            // drawChars, or measured and drawn widths will disagree.
            switch (c) {
            case '\t':
            case '\n':
            case '\r':
            case '\u00a0': // NO-BREAK SPACE.
            case '\u200b': // ZERO WIDTH SPACE.
            case '\u200e': // LEFT-TO-RIGHT MARK.
            case '\u200f': // RIGHT-TO-LEFT MARK.
            case '\u202a': // LEFT-TO-RIGHT EMBEDDING.
            case '\u202b': // RIGHT-TO-LEFT EMBEDDING.
            case '\u202c': // POP DIRECTIONAL FORMATTING.
            case '\u202d': // LEFT-TO-RIGHT OVERRIDE.
            case '\u202e': // RIGHT-TO-LEFT OVERRIDE.
            case '\u2061': // FUNCTION APPLICATION.
            case '\u2062': // INVISIBLE TIMES.
            case '\u2063': // INVISIBLE SEPARATOR.
            case '\u2066': // LEFT-TO-RIGHT ISOLATE.
            case '\u2067': // RIGHT-TO-LEFT ISOLATE.
            case '\u2068': // FIRST STRONG ISOLATE.
            case '\u2069': // POP DIRECTIONAL ISOLATE.
            case '\u061c': // ARABIC LETTER MARK.
                special = true;
                break;
            default:
                special = false;
                break;
            }
            
            if (special) {
                // The pending ordinary run is measured with one charsWidth call before the special
                // character's width is added, keeping the sum in left-to-right order.
                if (n > 0) {
                    cx += fontMetrics.charsWidth(chars, i0, n);
                }
                
                switch (c) {
                case '\t':
                case '\n':
                case '\r':
                    if (tabWidth < 0) {
                        tabWidth = fontMetrics.charWidth('x');
                    }
                    cx += tabWidth;
                    break;
                case '\u00a0': // NO-BREAK SPACE.
                    if (spaceWidth < 0) {
                        spaceWidth = fontMetrics.charWidth(' ');
                    }
                    cx += spaceWidth;
                    break;
                case '\u200b': // ZERO WIDTH SPACE.
                    if (dotWidth < 0) {
                        dotWidth = fontMetrics.charWidth('.');
                    }
                    cx += dotWidth;
                    break;
                case '\u200e': // LEFT-TO-RIGHT MARK.
                case '\u200f': // RIGHT-TO-LEFT MARK.
                case '\u202a': // LEFT-TO-RIGHT EMBEDDING.
                case '\u202b': // RIGHT-TO-LEFT EMBEDDING.
                case '\u202c': // POP DIRECTIONAL FORMATTING.
                case '\u202d': // LEFT-TO-RIGHT OVERRIDE.
                case '\u202e': // RIGHT-TO-LEFT OVERRIDE.
                case '\u2066': // LEFT-TO-RIGHT ISOLATE.
                case '\u2067': // RIGHT-TO-LEFT ISOLATE.
                case '\u2068': // FIRST STRONG ISOLATE.
                case '\u2069': // POP DIRECTIONAL ISOLATE.
                case '\u061c': // ARABIC LETTER MARK.
                    if (mWidth < 0) {
                        mWidth = fontMetrics.charWidth('M');
                    }                   
                    cx += mWidth;
                    break;
                case '\u2061': // FUNCTION APPLICATION.
                case '\u2062': // INVISIBLE TIMES.
                case '\u2063': // INVISIBLE SEPARATOR.
                    if (dotWidth < 0) {
                        dotWidth = fontMetrics.charWidth('.');
                    }
                    cx += dotWidth;
                    break;
                default:
                    break;
                }
                
                // The next ordinary run begins just after the special character.
                i0 = i + 1;
                n  = 0;
            } else {
                ++n;
            }
        }
        
        // Characters after the last special character, or the whole range if there was none, are
        // measured here.
        if (n > 0) {
            cx += fontMetrics.charsWidth(chars, i0, n);
        }
        
        return cx;
    }
    
    //////////////////////////////////////////////////////////////////////////////
    
    /**
     * Tells whether a char has a special representation when 
     * displayed in text.
     *
     * @param c any char.
     *
     * @return true if c has a special representation when 
     * displayed in text, false otherwise.
     */
    public static final boolean charHasSpecialGlyph(char c)
    {
        // Returns true for exactly the characters that charWidth, charsWidth and drawChars handle
        // specially.
        switch (c) {
        case '\t':
        case '\n':
        case '\r':
        case '\u00a0': // NO-BREAK SPACE.
        case '\u200b': // ZERO WIDTH SPACE.
        case '\u200e': // LEFT-TO-RIGHT MARK.
        case '\u200f': // RIGHT-TO-LEFT MARK.
        case '\u202a': // LEFT-TO-RIGHT EMBEDDING.
        case '\u202b': // RIGHT-TO-LEFT EMBEDDING.
        case '\u202c': // POP DIRECTIONAL FORMATTING.
        case '\u202d': // LEFT-TO-RIGHT OVERRIDE.
        case '\u202e': // RIGHT-TO-LEFT OVERRIDE.
        case '\u2061': // FUNCTION APPLICATION.
        case '\u2062': // INVISIBLE TIMES.
        case '\u2063': // INVISIBLE SEPARATOR.
        case '\u2066': // LEFT-TO-RIGHT ISOLATE.
        case '\u2067': // RIGHT-TO-LEFT ISOLATE.
        case '\u2068': // FIRST STRONG ISOLATE.
        case '\u2069': // POP DIRECTIONAL ISOLATE.
        case '\u061c': // ARABIC LETTER MARK.
            return true;
        default:
            return false;
        }
    }
    
    /**
     * Three-letter labels drawn inside the box that marks a directional formatting character;
     * UNKNOWN_CHARS is only the starting value, and every directional case in drawChars replaces
     * it.
     */
    private static final char UNKNOWN_CHARS[] = {'?', '?', '?'};
    private static final char LRE_CHARS[] = {'L', 'R', 'E'};
    private static final char RLE_CHARS[] = {'R', 'L', 'E'};
    private static final char LRO_CHARS[] = {'L', 'R', 'O'};
    private static final char RLO_CHARS[] = {'R', 'L', 'O'};
    private static final char PDF_CHARS[] = {'P', 'D', 'F'};
    private static final char LRI_CHARS[] = {'L', 'R', 'I'};
    private static final char RLI_CHARS[] = {'R', 'L', 'I'};
    private static final char FSI_CHARS[] = {'F', 'S', 'I'};
    private static final char PDI_CHARS[] = {'P', 'D', 'I'};
    private static final char LRM_CHARS[] = {'L', 'R', 'M'};
    private static final char RLM_CHARS[] = {'R', 'L', 'M'};
    private static final char ALM_CHARS[] = {'A', 'L', 'M'};
    
    /**
     * Draws ordinary runs at the current pen position cx and advances cx by their fontMetrics
     * width, so g's current font should be the one fontMetrics describes. Each special character
     * takes the same width charsWidth gives it; when not printing, a marker is drawn inside that
     * slot. Sizes, fonts and metrics are all obtained lazily on the first character that needs
     * them, so plain text costs nothing extra.
     */
    public static final void drawChars(
        Graphics g, FontMetrics fontMetrics, 
        char chars[], int offset, int length, int x, int y)
    {
        // (x, y) coordinates represent the left baseline 
        // of the text segment.
        
        int markingSize = -1;
        // Side of the square and stroke length used by the small markers; markingHalfSize is the
        // integer half, so if AWTUtil.px(3) returned 3 the half would be 1 and a marker would span
        // cx1 - 1 to cx1 + 1.
        int markingHalfSize = -1;
                
        // Small SansSerif font for the three-letter labels, created only when a directional
        // character appears; its 'M' width and ascent place the letters.
        Font fontLRf = null;
        int fontLRfWidth = -1;
        int fontLRfAscent = -1;
        
        // Line metrics and the printing flag, read once on the first special character; ascent < 0
        // marks them as not yet read.
        int ascent = -1;
        int descent = -1;
        boolean printing = false;
        
        int tabWidth   = -1;
        int spaceWidth = -1;
        int dotWidth   = -1;
        int mWidth     = -1;
        
        int i0   = offset;
        int n    = 0;
        int cx   = x;
        int maxi = offset + length;
        
        // Vertices of the newline arrow, allocated on the first '\n' and reused for later ones in
        // the same call.
        int xpolygon[] = null;
        int ypolygon[] = null;
        int arrowSize = 0;
                
        for (int i = offset; i < maxi; ++i) {
            char c = chars[i];
            
            boolean special;
            switch (c) {
            case '\t':
            case '\n':
            case '\r':
                special = true;
                break;
            case '\u00a0': // NO-BREAK SPACE.
            case '\u200b': // ZERO WIDTH SPACE.
            case '\u2061': // FUNCTION APPLICATION.
            case '\u2062': // INVISIBLE TIMES.
            case '\u2063': // INVISIBLE SEPARATOR.   
                // The sentinel is -1, so this test runs the setup only once per call.
                if (markingSize <= 0) {
                    markingSize = AWTUtil.px(3);
                    markingHalfSize = markingSize / 2;
                }
                special = true;
                break;
            case '\u200e': // LEFT-TO-RIGHT MARK.
            case '\u200f': // RIGHT-TO-LEFT MARK.
            case '\u202a': // LEFT-TO-RIGHT EMBEDDING.
            case '\u202b': // RIGHT-TO-LEFT EMBEDDING.
            case '\u202c': // POP DIRECTIONAL FORMATTING.
            case '\u202d': // LEFT-TO-RIGHT OVERRIDE.
            case '\u202e': // RIGHT-TO-LEFT OVERRIDE.
            case '\u2066': // LEFT-TO-RIGHT ISOLATE.
            case '\u2067': // RIGHT-TO-LEFT ISOLATE.
            case '\u2068': // FIRST STRONG ISOLATE.
            case '\u2069': // POP DIRECTIONAL ISOLATE.
            case '\u061c': // ARABIC LETTER MARK.
                if (fontLRf == null) {
                    // Its metrics come from g rather than fontMetrics, because the labels are
                    // drawn on g in this separate font.
                    fontLRf = new Font("SansSerif", Font.PLAIN,
                        AWTUtil.px(5));
                    FontMetrics fm = g.getFontMetrics(fontLRf);
                    fontLRfWidth = fm.charWidth('M');
                    fontLRfAscent = fm.getAscent();
                }
                special = true;
                break;
            default:
                special = false;
                break;
            }
            
            if (special) {
                if (n > 0) {
                    // The pending run is drawn at the pen and the pen moves by its measured width
                    // before the special character's slot is handled.
                    g.drawChars(chars, i0, n, cx, y);
                    cx += fontMetrics.charsWidth(chars, i0, n);
                }
                
                if (ascent < 0) {
                    ascent = fontMetrics.getAscent();
                    descent = fontMetrics.getDescent();
                    printing = (g instanceof PrinterGraphics);
                }
                
                switch (c) {
                case '\t':
                    if (tabWidth < 0) {
                        tabWidth = fontMetrics.charWidth('x');
                    }
                 
                    // When printing, no marker is drawn but cx still advances, so layout is
                    // identical to the screen.
                    if (! printing) {
                        // cx1 is the last pixel column of the slot, so the marker stays inside the
                        // tabWidth reserved for it.
                        int cx1 = cx + tabWidth - 1;
                        // px is half the line height, and py1 is the vertical middle of the line.
                        // With ascent 12 and descent 4: px = 8, py1 = y - 4, and the end ticks run
                        // from y - 8 to y, forming a |—| shape across the slot.
                        int px = (ascent + descent) / 2;
                        int py1 = (y - ascent) + px;
                        
                        int py0 = py1 - px / 2;
                        int py2 = py1 + px / 2;
                        
                        g.drawLine(cx, py0, cx, py2);
                        g.drawLine(cx, py1, cx1, py1);
                        g.drawLine(cx1, py0, cx1, py2); 
                    }
                    
                    cx += tabWidth;
                    break;
                case '\n':
                case '\r':
                    if (tabWidth < 0) {
                        tabWidth = fontMetrics.charWidth('x');
                    }
                    
                    if (! printing) {
                        // Horizontal bar followed by a vertical bar.

                        int cx1 = cx + 1;
                        int cx2 = cx + tabWidth - 1;

                        int cy = y;
                        int cy1 = y - ascent / 2;
                        
                        g.drawLine(cx1, cy, cx2, cy);
                        g.drawLine(cx2, cy, cx2, cy1);

                        // The same corner is drawn again one pixel lower and one pixel left,
                        // making both strokes two pixels thick.
                        --cx2;
                        ++cy;
                        
                        g.drawLine(cx1, cy, cx2, cy);
                        g.drawLine(cx2, cy, cx2, cy1);

                        // Solid arrow, for '\n' only.
                        
                        if (c == '\n') {
                            // The arrow size depends only on metrics fixed for this call, so it is
                            // computed once. With ascent 12, descent 4 and tabWidth 7: min(4, 6) =
                            // 4, then min(4, 3) = 3.
                            if (xpolygon == null) {
                                xpolygon = new int[3];
                                ypolygon = new int[3];
                                
                                arrowSize = Math.min(descent, ascent / 2);
                                arrowSize = Math.min(arrowSize, tabWidth / 2);
                            }
                            
                            // A filled triangle pointing left: tip on the baseline at the slot
                            // start, base arrowSize to the right, spanning arrowSize above and
                            // below the baseline.
                            xpolygon[0] = cx;
                            ypolygon[0] = y;
                            
                            xpolygon[1] = cx + arrowSize;
                            ypolygon[1] = y - arrowSize;
                            
                            xpolygon[2] = xpolygon[1];
                            ypolygon[2] = y + arrowSize;
                            
                            g.fillPolygon(xpolygon, ypolygon, 3);
                        }
                    }

                    cx += tabWidth;
                    break;
                case '\u00a0':
                    if (spaceWidth < 0) {
                        spaceWidth = fontMetrics.charWidth(' ');
                    }

                    if (! printing) {
                        // Centers a markingSize square horizontally in the space slot and
                        // vertically on the line middle, y + (descent - ascent) / 2, which is y -
                        // 4 for ascent 12 and descent 4.
                        int cx1 = cx + spaceWidth / 2 - markingHalfSize;
                        int cy1 = (y + (descent - ascent) / 2) - markingHalfSize;

                        g.fillRect(cx1, cy1, markingSize, markingSize);
                    }
                    
                    cx += spaceWidth;
                    break;
                case '\u200b':
                    if (dotWidth < 0) {
                        dotWidth = fontMetrics.charWidth('.');
                    }

                    if (! printing) {
                        // cy1 is the last pixel row of the line, so the mark is an upside-down T
                        // standing on the bottom edge of the slot.
                        int cx1 = cx + dotWidth / 2;
                        int cy1 = y + descent - 1;

                        g.drawLine(cx1, cy1 - markingSize, cx1, cy1); // | vertical
                        g.drawLine(cx1 - markingHalfSize, cy1, cx1 + markingHalfSize, cy1); // - horizontal
                    }
                    
                    cx += dotWidth;
                    break;
                case '\u200e':
                case '\u200f':
                case '\u202a':
                case '\u202b':
                case '\u202c':
                case '\u202d':
                case '\u202e':
                case '\u2066':
                case '\u2067':
                case '\u2068':
                case '\u2069':
                case '\u061c':
                    if (mWidth < 0) {
                        mWidth = fontMetrics.charWidth('M');
                    }

                    if (! printing) {
                        // The caller's font is saved because the labels are drawn in fontLRf, and
                        // it is put back once the box is drawn.
                        Font font0 = g.getFont();
                        g.setFont(fontLRf);

                        char marking[] = UNKNOWN_CHARS;

                        switch (c) {
                        case '\u200e':
                            marking = LRM_CHARS;
                            break;
                        case '\u200f':
                            marking = RLM_CHARS;
                            break;
                        case '\u202a':
                            marking = LRE_CHARS;
                            break;
                        case '\u202b':
                            marking = RLE_CHARS;
                            break;
                        case '\u202c':
                            marking = PDF_CHARS;
                            break;
                        case '\u202d':
                            marking = LRO_CHARS;
                            break;
                        case '\u202e':
                            marking = RLO_CHARS;
                            break;
                        case '\u2066':
                            marking = LRI_CHARS;
                            break;
                        case '\u2067':
                            marking = RLI_CHARS;
                            break;
                        case '\u2068':
                            marking = FSI_CHARS;
                            break;
                        case '\u2069':
                            marking = PDI_CHARS;
                            break;
                        case '\u061c':
                            marking = ALM_CHARS;
                            break;
                        }

                        // blankW is a third of the small font's 'M' width, at least 1, and is the
                        // horizontal step between letters. The letters step right by blankW and
                        // down by the small ascent, so they run diagonally. With mWidth 10 and
                        // fontLRfWidth 6: blankW = 2, cx1 = cx + 1, and the letters start at cx +
                        // 1, cx + 3 and cx + 5.
                        int blankW = Math.max(1, fontLRfWidth / 3);
                        int cx1 = cx + (mWidth - 4 * blankW) / 2;
                        // Starting one pixel below the top of the line plus the small ascent puts
                        // the first letter's top just inside the box.
                        int cy1 = (y + 1 - ascent) + fontLRfAscent;

                        for (int k = 0; k < marking.length; ++k) {
                            g.drawChars(marking, k, 1, cx1, cy1);
                            cx1 += blankW;
                            cy1 += fontLRfAscent;
                        }

                        // Graphics.drawRect covers width + 1 by height + 1 pixels, hence the -1
                        // terms, so the box fills exactly the mWidth by line-height slot.
                        g.drawRect(cx, y - ascent, mWidth - 1, ascent + descent - 1);

                        g.setFont(font0);
                    }
                    
                    cx += mWidth;
                    break;
                case '\u2061':
                    if (dotWidth < 0) {
                        dotWidth = fontMetrics.charWidth('.');
                    }

                    if (! printing) {
                        // A U shape centered in the dot slot, hanging markingSize below the line
                        // middle.
                        int cx1 = cx + dotWidth / 2;
                        int cy1 = y + (descent - ascent) / 2;
                        
                        g.drawLine(cx1 - markingHalfSize, cy1, cx1 - markingHalfSize, cy1 + markingSize); // |_ left
                        g.drawLine(cx1 - markingHalfSize, cy1 + markingSize, cx1 + markingHalfSize, cy1 + markingSize); // _ horizontal
                        g.drawLine(cx1 + markingHalfSize, cy1, cx1 + markingHalfSize, cy1 + markingSize); // right _|
                    }
                    
                    cx += dotWidth;
                    break;
                case '\u2062':
                    if (dotWidth < 0) {
                        dotWidth = fontMetrics.charWidth('.');
                    }
                    
                    if (! printing) {
                        // Two diagonals crossing at the line middle form an X about markingSize
                        // wide.
                        int cx1 = cx + dotWidth / 2;
                        int cy1 = y + (descent - ascent) / 2;
                        
                        g.drawLine(cx1 - markingHalfSize, cy1 - markingHalfSize, cx1 + markingHalfSize, cy1 + markingHalfSize); // \ backward diagonal
                        g.drawLine(cx1 + markingHalfSize, cy1 - markingHalfSize, cx1 - markingHalfSize, cy1 + markingHalfSize); // / diagonal
                    }
                    
                    cx += dotWidth;
                    break;
                case '\u2063':
                    if (dotWidth < 0) { 
                        dotWidth = fontMetrics.charWidth('.');
                    }
                    
                    if (! printing) {
                        // A short vertical stroke rising from the line middle, joined by a
                        // diagonal going down to the left.
                        int cx1 = cx + dotWidth / 2;
                        int cy1 = y + (descent - ascent) / 2;
                        
                        g.drawLine(cx1, cy1, cx1, cy1 - markingHalfSize); // | vertical
                        g.drawLine(cx1, cy1, cx1 - markingHalfSize, cy1 + markingHalfSize); // / diagonal
                    }
                    
                    cx += dotWidth;
                    break;
                default:
                    break;
                }
                
                // The next ordinary run begins just after the special character.
                i0 = i + 1;
                n  = 0;
            } else {
                ++n;
            }
        }
        
        // The trailing run is drawn at the final pen position; cx is not advanced since nothing
        // after it uses the position.
        if (n > 0) {
            g.drawChars(chars, i0, n, cx, y);
        }
    }
}
