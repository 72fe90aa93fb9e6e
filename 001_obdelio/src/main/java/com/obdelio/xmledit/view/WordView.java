/*
 * Renders a text node as a box of word-wrapped lines and maps between points in that box and
 * character offsets. The layout lives in lineLayout as (start offset, pixel width) pairs built by
 * relayoutLines, which keeps the lines before a given offset and wraps the rest at whitespace,
 * splitting over-long words only when the shared wrap setting is on. paint draws the background
 * and border, and paintText draws only the lines the clip touches. gadgetToModel and modelToGadget
 * use the same rule as paintText for where each line's visible text ends. charInserted and
 * charDeleted adjust one line in place when the edit cannot move words between lines, and
 * otherwise call refreshFrom, which lays out again from the affected line and then either repaints
 * or asks the parent to relayout.
 */
package com.obdelio.xmledit.view;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Acts as both its own node view and its own text view, so getView and getTextNodeView return
 * this, and both gadget queries append only this gadget.
 */
public class WordView
    extends Gadget
    implements TextNodeView, TextNodeViewText
{
    // Shared setting, also used as its own lock.
    private static final boolean wrapLongWords[] = new boolean[1];

    /**
     * Changes the setting for every WordView. relayoutLines, paintText, both model/gadget mappings
     * and charDeleted each read it on every call, so an existing layout reflects a change only
     * after its next relayout.
     */
    static public void setWrapLongWords(boolean wrap)
    {
        synchronized (wrapLongWords) {
            wrapLongWords[0] = wrap;
        }
    }

    static public boolean getWrapLongWords()
    {
        synchronized (wrapLongWords) {
            return wrapLongWords[0];
        }
    }

    public final TextNode text;
    public final TreeViewSettings settings;

    // Pairs of (line start offset in doc, line width).
    protected int lineLayout[];

    // Horizontal shift of each line.
    protected int lineHAlign[];
    
    /**
     * Starts with no lines, so until layout runs, paintText draws nothing, gadgetToModel returns
     * 0, modelToGadget gives one caret rectangle and charInserted lays out from 0.
     */
    public WordView(TextNode text, TreeViewSettings settings)
    {
        this.text = text;
        this.settings = settings;
        lineLayout = new int[0];
        lineHAlign = new int[0];
    }

    public Node getModel()
    {
        return text;
    }

    public void getGadgets(GadgetList gadgets, int position)
    {
        gadgets.appendGadget(this);
    }

    public void detachingFromModel(Document doc, int position)
    {}
    
    public TextNode getTextNode()
    {
        return text;
    }

    public void getTextGadgets(GadgetList gadgets, int position)
    {
        gadgets.appendGadget(this);
    }

    public boolean acceptsControlChar(char c)
    {
        return false;
    }

    public NodeView getView()
    {
        return this;
    }
    
    public TextNodeView getTextNodeView()
    {
        return this;
    }

    ////////////////////////////////////////////////////////////////////////

    public void layout(int maxWidth, int maxHeight, boolean full)
    {
        // Offset 0 keeps no old line, because the second line always starts after 0, so all of the
        // text is laid out again. The maxHeight and full arguments are not used.
        relayoutLines(maxWidth, 0);
    }

    // Return the number of lines *not* rebuilt.
    private int relayoutLines(int width, int offset)
    { 
        // Distance from the gadget edge to the text: margin, then the one-pixel border drawn by
        // paint, then padding. It applies on both sides.
        final int hInset = settings.textNodeHMargin + 1 + settings.textNodeHPadding;
        final int vInset = settings.textNodeVMargin + 1 + settings.textNodeVPadding;
        
        // The new layout is built here. count counts ints, two per line, and addLineLayout may
        // return a larger array.
        int lineLayout0[] = new int[10];
        int count = 0;
        int begOff;
     
        // With one line or none there is nothing worth keeping, and the scan restarts at offset 0.
        if (this.lineLayout.length <= 2) {
            begOff = 0; // Start at beginning of text.
        } else {
            int i;

            // Copies each line that lies wholly before the line holding offset. Example: with
            // starts 0, 10 and 22 and offset 15, the line at 0 is copied and the scan stops at 22
            // > 15.
            for(i = 2; i != this.lineLayout.length; i += 2) {
                if (this.lineLayout[i] > offset) {
                    break;
                }

                lineLayout0 = addLineLayout(lineLayout0, count,
                                            this.lineLayout[i-2],
                                            this.lineLayout[i-1]);
                count += 2;
            }

            // begOff is the start of the line holding offset, or of the last line when every start
            // is <= offset. That line and all later ones are rebuilt.
            begOff = this.lineLayout[i-2];
        }

        final int nLines = count/2;
        
        final char textChars[] = text.getTextChars();
        final int textLength = text.getTextLength();

        final FontMetrics fontMetrics = getFontMetrics(settings.textFont);

        // Inner width available for text. A non-positive width means unlimited, and Math.max keeps
        // at least 1 pixel when the insets use up the whole width.
        final int maxWidth = (width > 0 ? Math.max(1, width - hInset - hInset) :
                              Integer.MAX_VALUE);

        final boolean wrapLongWords = getWrapLongWords();
        int lineBegOff = begOff;
        int lineWidth  = 0; // Width of current line.
        
        // A word which does not fit within the current line is moved
        // to the beginning of the next line rather than split.

        int wordBegOff = -1;
        int wordWidth  = 0; // Width of word started at wordBegOff.
        
        // lineWidth holds finished words and spaces. wordWidth holds the word in progress, which
        // joins lineWidth only when whitespace ends it.
        for(int off = begOff; off < textLength; ++off) {
            final char c = textChars[off];

            final int charWidth = PaintUtil.charWidth(fontMetrics, c);

            switch (c) {
            case '\n': case '\r': case '\t':
            case ' ':
                // A space ends the current word.
                    
                if (wordBegOff >= 0) {
                    wordBegOff = -1;
                    lineWidth += wordWidth;
                    wordWidth = 0;
                }

                // It can be slightly wider than maxWidth! whatever.
                    
                if (lineWidth + charWidth <= maxWidth || lineWidth == 0) {
                    lineWidth += charWidth;
                    break; // case ' ' et al.
                }

                // The space does not fit, so the line ends before it, its width is left out, and
                // the next line starts after it. The break character thus ends the previous line's
                // range, where paintText drops it.
                lineLayout0 = addLineLayout
                    (lineLayout0, count, lineBegOff, lineWidth);
                count += 2;

                lineBegOff = off + 1;
                lineWidth  = 0;

                break; // case ' ' et al.

            default:
                if (wordBegOff < 0) {
                    wordBegOff = off;
                }

                wordWidth += charWidth;
                    
                if (lineWidth + wordWidth <= maxWidth) {
                    break; // default
                }

                // At this point, current word does not fit in the current line.

                if (lineWidth > 0) {
                    // The line already has content, so it ends before this word, with a width that
                    // includes any trailing spaces. The word keeps its wordWidth and starts the
                    // next line.
                    lineLayout0 = addLineLayout
                        (lineLayout0, count, lineBegOff, lineWidth);
                    count += 2;

                    lineBegOff = wordBegOff;
                    lineWidth  = 0;

                    // Don't do anything else: proceed with current word on
                    // next line.

                    break; // default
                }

                // wordWidth > maxWidth.

                if (!wrapLongWords) {
                    // Without long-word wrapping the word stays whole on this line, which then
                    // exceeds maxWidth.
                    break; // default
                }

                // Include the case where there is a rather big char which
                // is greater than maxWidth all by itself.
                
                if (wordBegOff == off) { // There was no non-space
                                         // character before.
                    lineLayout0 = addLineLayout
                        (lineLayout0, count, lineBegOff, lineWidth + charWidth);
                    // A single char wider than maxWidth ends the line it sits on, and the next
                    // line begins after it.
                    count += 2;

                    wordBegOff = -1;
                    wordWidth = 0;

                    lineBegOff = off + 1;
                    lineWidth  = 0;

                    break; // default
                }

                // Ok, wordWidth > maxWidth -> split on the char
                // immediately preceding current char.

                lineLayout0 = addLineLayout
                    (lineLayout0, count, lineBegOff,
                     lineWidth + (wordWidth - charWidth));
                count += 2;

                // Example: maxWidth 50, chars 12 wide, no space before the word. The fifth char
                // brings wordWidth to 60, so the line keeps the first four chars (48), and the
                // fifth starts a new word on the next line.
                wordBegOff = off;
                wordWidth  = charWidth;

                lineBegOff = wordBegOff;
                lineWidth  = 0;

                break; // default
            }
        } // for

        // Emits the last line. Empty text leaves no lines, which paintText and both mappings
        // handle separately.
        if (lineWidth + wordWidth > 0) {
            lineLayout0 = addLineLayout
                (lineLayout0, count, lineBegOff, lineWidth + wordWidth);
            count += 2;
        }

        lineLayout = new int[count];
        System.arraycopy(lineLayout0, 0, lineLayout, 0, count);

        int maxLineWidth = 0;
        for(int i = 1; i < count; i += 2) {
            if (lineLayout0[i] > maxLineWidth) {
                maxLineWidth = lineLayout0[i];
            }
        }

        // Width comes from the widest line, kept or rebuilt, plus both insets. Height is one text
        // row plus insets, plus one font height per extra line; 3 lines give 2 * vInset + ascent +
        // descent + 2 * height.
        this.width  = hInset + maxLineWidth + hInset;
        this.height = vInset + fontMetrics.getAscent() +
            fontMetrics.getDescent() + vInset;

        final int nLines2 = count/2;
        if (nLines2 > 1) {
            this.height += (nLines2 - 1) * fontMetrics.getHeight();
        }
        
        // The gadget is stretched to fill a positive width constraint, but never narrowed below
        // its widest line.
        if (width > 0 && this.width < width) {
            this.width = width;
        }

        hAlignLines();
        // The number of kept lines lets refreshFrom find where the rebuilt part begins.
        return nLines;
    }

    /**
     * Grows the array to at least count + 2 ints, doubling its length when that is larger. Callers
     * must keep the returned reference, since it may be a new array.
     */
    private final static int[] addLineLayout(int lineLayout[], int count,
                                             int begOff, int width)
    {
        if (count + 2 > lineLayout.length) {
            int newSize = Math.max(count + 2, 2 * lineLayout.length);
            int newLineLayout[] = new int[newSize];
            System.arraycopy(lineLayout, 0, newLineLayout, 0, count);

            lineLayout = newLineLayout;
        }

        lineLayout[count  ] = begOff;
        lineLayout[count+1] = width;

        return lineLayout;
    }

    protected void hAlignLines()
    {
        final int nLines = lineLayout.length/2;

        // A new array starts all zero, while an unchanged line count keeps the old shifts. Nothing
        // in this class sets a non-zero shift, so lines start at hInset.
        if (nLines != lineHAlign.length) {
            lineHAlign = new int[nLines];
        }
    }
    
    ////////////////////////////////////////////////////////////////////////

    public void paint(Graphics g)
    {
        // Read-only text gets a filled background over the whole gadget.
        if (text.isReadOnly() && settings.readOnlyColor != null) {
            g.setColor(settings.readOnlyColor);
            g.fillRect(0, 0, width, height);
        }

        if (settings.textBorderColor != null) {
            g.setColor(settings.textBorderColor);

            // The border sits inside the margins and is one pixel wide; that pixel is the 1
            // counted in every inset.
            final int x = settings.textNodeHMargin;
            final int y = settings.textNodeVMargin;
            g.drawRect(x, y, width - x - x - 1, height - y - y - 1);
        }
    }

    public void paintText(Graphics g)
    {
        final int nLines = lineLayout.length/2;
        if (nLines == 0) {
            return; // Nothing like a totally empty word (length = 0).
        }
        
        final int hInset = settings.textNodeHMargin + 1 +
            settings.textNodeHPadding;
        final int vInset = settings.textNodeVMargin + 1 +
            settings.textNodeVPadding;

        final char textChars[] = text.getTextChars();
        final int textLength = text.getTextLength();

        PaintUtil.configureTextRendering(g);
        
        g.setColor(settings.textColor);
        g.setFont(settings.textFont);

        final FontMetrics fontMetrics = g.getFontMetrics(settings.textFont);

        final int lineHeight = fontMetrics.getHeight();

        final Rectangle clipRect = g.getClipBounds();

        // Maps the clip's top to a line index, adding the leading just as gadgetToModel does.
        // Negative results are clamped to 0, and indices past the end are clamped to the last
        // line.
        final int clipY0 = clipRect.y - vInset + fontMetrics.getLeading();
        int line0 = clipY0/lineHeight;
        if (line0 < 0) {
            line0 = 0;
        } else if (line0 >= nLines) {
            line0 = nLines - 1;
        }

        int line1 = (clipY0 + clipRect.height - 1)/lineHeight;
        if (line1 < 0) {
            line1 = 0;
        } else if (line1 >= nLines) {
            line1 = nLines - 1;
        }

        final boolean wrapLongWords = getWrapLongWords();
        // Baseline of the first drawn line: inset and ascent, then one font height per skipped
        // line, consistent with the height set in relayoutLines.
        int y = vInset + fontMetrics.getAscent() + line0 * lineHeight;
        
        for(int line = line0; line <= line1; ++line) {
            final int i = 2 * line;

            final int begOff = lineLayout[i];

            int endOff;
            // A non-last line ends at the next line's start minus the break character. That
            // character is dropped unless long-word wrapping is on and it is not whitespace, which
            // means the line ended inside a split word or after an oversized char.
            if (line < nLines - 1) {
                endOff = lineLayout[i+2];

                if (wrapLongWords &&
                    !XMLText.isXMLSpace(textChars[endOff - 1])) {
                    // Display the line as is.
                } else { // word wrapping -> omit space
                    --endOff;
                }
            } else { // last -> include all xml space
                // The last line runs to the end of the text, so trailing whitespace is drawn.
                endOff = textLength;
            }

            // Each line starts at hInset plus its own shift.
            drawChars(g, fontMetrics, textChars, begOff,
                      endOff - begOff, hInset + lineHAlign[line], y);

            y += lineHeight;
        }
    }

    protected void drawChars(Graphics g, FontMetrics fontMetrics,
                             char textChars[], int beg, int length,
                             int xLeft, int yBase)
    {
        PaintUtil.drawChars(g, fontMetrics, textChars, beg, length, xLeft,
                            yBase);
    }

    ////////////////////////////////////////////////////////////////////////

    public int gadgetToModel(int ax, int ay)
    {
        // Empty text maps every point to offset 0.
        final int nLines = lineLayout.length/2;
        
        if (nLines == 0) {
            return 0;
        }
        
        final int hInset = settings.textNodeHMargin + 1 +
            settings.textNodeHPadding;
        final int vInset = settings.textNodeVMargin + 1 +
            settings.textNodeVPadding;

        final FontMetrics fontMetrics = getFontMetrics(settings.textFont);

        final int lineHeight = fontMetrics.getHeight();

        // Row from y, clamped, so points above or below the text map to the first or last line.
        int line = (ay - vInset + fontMetrics.getLeading())/lineHeight;
        if (line < 0) {
            line = 0;
        } else if (line >= nLines) {
            line = nLines - 1;
        }

        // Makes ax relative to the line's first drawn character.
        ax -= hInset + lineHAlign[line];

        final boolean wrapLongWords = getWrapLongWords();

        final char textChars[] = text.getTextChars();
        final int textLength = text.getTextLength();
        
        final int i = 2 * line;

        final int begOff = lineLayout[i];

        final int endOff;
        if (line < nLines - 1) {
            int temp = lineLayout[i+2];

            // Same end-of-line rule as paintText, written as its negation: the break character is
            // excluded unless long-word wrapping is on and that character is not whitespace.
            if (!wrapLongWords ||
                XMLText.isXMLSpace(textChars[temp - 1])) {
                temp -= 1;
            }

            endOff = temp;
        } else {
            endOff = textLength;
        }

        // Only the line's visible span is passed to xToOffset, which is overridable and here
        // measures left to right.
        return xToOffset(fontMetrics, textChars, begOff, endOff - begOff,
                         ax);
    }

    protected int xToOffset(FontMetrics fontMetrics, char textChars[],
                            int begOff, int length, int ax)
    {
        return LTRSupport.xToOffsetLTR(fontMetrics, textChars,
                                       begOff, length, ax);
    }

    ////////////////////////////////////////////////////////////////////////

    public int modelToGadget(int off, int len, RectangleList rectangles)
    {
        final int hInset = settings.textNodeHMargin + 1 +
            settings.textNodeHPadding;
        final int vInset = settings.textNodeVMargin + 1 +
            settings.textNodeVPadding;

        final FontMetrics fontMetrics = getFontMetrics(settings.textFont);

        final int lineHeight = fontMetrics.getHeight();
        final int ascentDescent = fontMetrics.getAscent() +
            fontMetrics.getDescent();

        // Empty text gives a zero-width caret at the text's top-left corner, one row tall.
        final int nLines = lineLayout.length/2;
        if (nLines == 0) {
            return noRangeToRectangle(hInset, vInset, ascentDescent,
                                      rectangles);
        }

        final boolean wrapLongWords = getWrapLongWords();

        final char textChars[] = text.getTextChars();
        final int textLength = text.getTextLength();
        
        // Out-of-range off and len are clamped so the range lies within the text.
        if (off < 0) {
            off = 0;
        } else if (off > textLength) {
            off = textLength;
        }

        if (len < 0) {
            len = 0;
        } else if (off + len > textLength) {
            len = textLength - off;
        }

        int begLine; // On same line as off.

        // Finds the first line whose visible end is at or after off. The last line's end is
        // textLength and off is clamped to that, so the loop always stops on some line.
        for(begLine = 0; begLine < nLines; ++begLine) {
            final int endOff;
            if (begLine < nLines - 1) {
                int temp = lineLayout[2*(begLine+1)];

                if (!wrapLongWords ||
                    XMLText.isXMLSpace(textChars[temp - 1])) {
                    temp -= 1;
                }

                endOff = temp;
            } else {
                endOff = textLength;
            }

            if (off > endOff) {
                continue;
            }

            // An empty range gives one caret rectangle. An off equal to a line's visible end, just
            // before a hidden break space, puts the caret at the end of that line rather than at
            // the start of the next.
            if (len == 0) {
                // Empty range: a single caret rectangle on this line.
                
                final int line = begLine;

                final int i = 2 * line; // begOff = lineLayout[i]

                return rangeToRectangles(fontMetrics, textChars, lineLayout[i], endOff - lineLayout[i], off, 0,
                                         hInset + lineHAlign[line],
                                         vInset + line * lineHeight,
                                         ascentDescent, rectangles);
            }

            break;
        }

        int countR = 0;
        int endLine; // On same line as off + len.
        
        // Walks the lines from begLine until the range is used up.
        for(endLine = begLine; endLine < nLines; ++endLine) {
            final int nextBegOff;
            final int endOff;
            if (endLine < nLines - 1) {
                nextBegOff = lineLayout[2*(endLine+1)];

                int temp = nextBegOff;

                if (!wrapLongWords ||
                    XMLText.isXMLSpace(textChars[temp - 1])) {
                    temp -= 1;
                }

                endOff = temp;
            } else {
                nextBegOff = textLength;
                endOff = textLength;
            }

            final int line = endLine;

            final int i = 2 * line;

            final int begOff = lineLayout[i];

            // Each line adds its part of the range, cut at the line's visible end. The return
            // value sums the rectangles appended.
            countR +=
                rangeToRectangles(fontMetrics, textChars, begOff, endOff - begOff,
                                  off, off + len <= endOff ? len : endOff - off,
                                  hInset + lineHAlign[line],
                                  vInset + line * lineHeight,
                                  ascentDescent, rectangles);

            len -= nextBegOff - off; // This line has just been consumed.
                                     // If not positive -> done.
            if (len <= 0) {
                break;
            }
            
            off = nextBegOff;
        }

        return countR;
    }

    protected int noRangeToRectangle(int xOff, int yOff, int height,
                                     RectangleList rectangles)
    {
        // A zero-width rectangle marks a caret position and counts as one rectangle.
        rectangles.appendRectangle(xOff, yOff, 0, height);
        return 1;
    }

    protected int rangeToRectangles(FontMetrics fontMetrics, char textChars[],
                                    int begOff, int length, int off, int len,
                                    int xOff, int yOff, int height,
                                    RectangleList rectangles)
    {
        return LTRSupport.rangeToRectanglesLTR
            (fontMetrics, textChars, begOff, length, off, len,
             xOff, yOff, height, rectangles);
    }

    ////////////////////////////////////////////////////////////////////////

    public void charInserted(char c, int off)
    {
        // With no lines yet, the whole text is laid out afresh.
        if (lineLayout.length == 0) {
            // Previously textless paragraph.
            refreshFrom(0);
            return;
        }

        final int hInset = settings.textNodeHMargin + 1 +
            settings.textNodeHPadding;
        final int vInset = settings.textNodeVMargin + 1 +
            settings.textNodeVPadding;
        
        // Find line containing char at off.
        final int i = layoutIndexOfChar(lineLayout, off);

        // A space inserted within the first word of a line may allow this
        // word to move up to the previous line -> relayout from there.
        
        if (i != 0 && XMLText.isXMLSpace(c)) {
            final char textChars[] = text.getTextChars();
            final int textLength = text.getTextLength();
            
            // A space inserted inside the first word of line i can leave a leading fragment short
            // enough to fit at the end of line i - 1, so layout restarts at the start of that
            // previous line.
            if (off <= findWordEnd(textChars, textLength, lineLayout[i])) {
                refreshFrom(lineLayout[i-2]);
                return;
            }
        }

        final FontMetrics fontMetrics = getFontMetrics(settings.textFont);

        final int charWidth = PaintUtil.charWidth(fontMetrics, c);

        // Char does not fit within current line. The allowed width comes from the parent, since
        // the gadget itself may be wider than that.
        int maxWidth = width - hInset - hInset;
        // The width limit comes from the parent's size constraints, as in refreshFrom, and a
        // non-positive constraint means unlimited.
        if (parent != null) {
            final Dimension size = new Dimension();
            parent.getSizeConstraints(this, size);
            maxWidth = (size.width > 0 ? Math.max(1, size.width - hInset - hInset) :
                        Integer.MAX_VALUE);
        }
        // If the grown line would pass the limit, words may have to move down, so layout is redone
        // from the line holding off.
        if (lineLayout[i+1] + charWidth > maxWidth) {
            refreshFrom(off);
            return;
        }
        
        // Otherwise only this line's width grows, and every later line start moves right by one,
        // keeping the starts aligned with the text.
        lineLayout[i+1] += charWidth;

        for(int j = i + 2; j < lineLayout.length; j += 2) {
            lineLayout[j] += 1; // One char inserted in doc.
        }

        hAlignLine(i/2);
        
        // Repaints only this line's strip, one row tall.
        final int y = vInset + ((i/2) * fontMetrics.getHeight());
        final int h = fontMetrics.getAscent() + fontMetrics.getDescent();
        repaint(0, y, width, h, true);
    }

    /**
     * Returns the even index of the pair for the line holding off, which is the last line whose
     * start is <= off. Example: starts 0, 10 and 22 with off 15 stop the scan at 22 and give 2.
     * One line gives 0, and an off past the last start gives the last pair.
     */
    private final static int layoutIndexOfChar(int lineLayout[], int off)
    {
        int i;

        if (lineLayout.length <= 2) {
            return 0;
        }

        for(i = 2; i != lineLayout.length; i += 2) {
            if (lineLayout[i] > off) {
                break;
            }
         }

        return i-2;
    }

    /**
     * Skips leading whitespace, then one word, and returns the offset just past the first word at
     * or after off, or textLength.
     */
    private final static int findWordEnd(char textChars[], int textLength,
                                         int off)
    {
        for(; off < textLength && XMLText.isXMLSpace(textChars[off]); ++off) {
        }

        for(; off < textLength && !XMLText.isXMLSpace(textChars[off]); ++off) {
        }

        return off;
    }
    
    /**
     * Does nothing here, so lineHAlign entries keep their values after in-place edits.
     */
    protected void hAlignLine(int line)
    {}
    
    ////////////////////////////////////////////////////////////////////////

    public void charDeleted(char c, int off)
    {
        // Zero length means the text is now empty, so all lines are dropped by a full relayout.
        int textLength = text.getTextLength();
        if (textLength == 0) {
            // Previously textful paragraph.
            refreshFrom(0);
            return;
        }

        final int hInset = settings.textNodeHMargin + 1 +
            settings.textNodeHPadding;
        final int vInset = settings.textNodeVMargin + 1 +
            settings.textNodeVPadding;
        final boolean wrapLongWords = getWrapLongWords();

        // Find line containing char at off.
        final int i = layoutIndexOfChar(lineLayout, off);

        final char textChars[] = text.getTextChars();

        // Within the first word of a line -> relayout from previous line.
        
        if (i != 0) {
            // Deleting within the first word of a non-first line can shrink that word enough to
            // fit on the previous line, so layout restarts there.
            if (off <= findWordEnd(textChars, textLength, lineLayout[i])) {
                refreshFrom(lineLayout[i-2]);
                return;
            }
        }

        // Deleting the break character before the next line joins two lines. With long-word
        // wrapping, the split points depend on exact widths. In both cases layout is redone from
        // off.
        if ((i < lineLayout.length - 2 &&
             off == lineLayout[i+2] - 1) ||
            wrapLongWords) {
            refreshFrom(off);
            return;
        }

        final FontMetrics fontMetrics = getFontMetrics(settings.textFont);

        final int charWidth = PaintUtil.charWidth(fontMetrics, c);

        final int currLineWidth = lineLayout[i+1];

        final int nextWordWidth;

        // On the last line, nextWordWidth is set to the gadget width, so the test below passes for
        // any line at least as wide as the deleted char and the deletion stays in place.
        if (i == lineLayout.length - 2) {
            // _Current_ line contains last word.
            nextWordWidth = width;
        } else {
            // Width of the first word of the _next_ line.

            int begOff = lineLayout[i+2];

            // endOff is reused as a char count: the next line's first word plus its following
            // space, or up to the end of the text when no space follows.
            int endOff = findNextSpace(textChars, textLength, begOff);

            if (endOff >= textLength) {
                endOff = textLength - begOff;
            } else {
                endOff = endOff - begOff + 1; // With following space.
            }

            nextWordWidth = PaintUtil.charsWidth(fontMetrics, textChars, begOff, endOff);
        }

        // >= as the very last word from the text is never wrapped down.
        if (currLineWidth - charWidth + nextWordWidth >= width - hInset - hInset) {
            // The limit here is the gadget's own inner width. Example: line width 100, char 8,
            // next word 30, inner width 120; 100 - 8 + 30 = 122 >= 120, so the word still cannot
            // move up and the line shrinks in place. With a 20-wide word, 112 < 120, and layout is
            // redone instead.
            lineLayout[i+1] -= charWidth;

            for(int j = i + 2; j < lineLayout.length; j += 2) {
                lineLayout[j] -= 1; // One char removed from doc.
            }

            hAlignLine(i/2);

            final int y = vInset + ((i/2) * fontMetrics.getHeight());
            final int h = fontMetrics.getAscent() + fontMetrics.getDescent();
            repaint(0, y, width, h, true);
        } else {
            refreshFrom(off);
        }
    }

    /**
     * Returns the first whitespace offset at or after off, or textLength.
     */
    private final static int findNextSpace(char textChars[], int textLength,
                                           int off)
    {
        for(; off < textLength && !XMLText.isXMLSpace(textChars[off]); ++off) {
        }

        return off;
    }

    ////////////////////////////////////////////////////////////////////////

    private void refreshFrom(int offset)
    {
        // Without a parent there are no size constraints to lay out against, so the call returns
        // and leaves the layout unchanged.
        if (parent == null) {
            return;
        }

        final int vInset = settings.textNodeVMargin + 1 +
            settings.textNodeVPadding;

        final int width0  = width;
        final int height0 = height;

        final Dimension size = new Dimension();
        parent.getSizeConstraints(this, size);

        // Lines before the one holding offset are kept. The returned count places the first
        // rebuilt line at vInset + count * font height.
        final int nLinesNotRebuilt = relayoutLines(size.width, offset);
        
        if (width == width0 && height == height0) {
	    // Simple case (size stays the same).
	    final int yOff = vInset + nLinesNotRebuilt *
                getFontMetrics(settings.textFont).getHeight();
	    // Example: vInset 3, font height 15 and two kept lines give yOff 33, so a gadget of height
	    // 81 repaints its lower 48 pixels.
	    repaint(0, yOff, width, height - yOff, true);
        } else {
            // Size changes. Less simple case.
            final GadgetContainer.Side side; 
	    final int currOffset;

	    // For a new height with the same width, the parent is told the change is at the bottom and
	    // is given the distance from the first rebuilt line to the new bottom edge. A width change
	    // passes Side.NONE and -1 instead.
	    if (width == width0) {
	        // Cheap.
	        side = GadgetContainer.Side.BOTTOM;
	        currOffset = height - (vInset + nLinesNotRebuilt *
                                       getFontMetrics(settings.textFont).getHeight());
	    } else {
	        // Expensive.
	        side = GadgetContainer.Side.NONE;
	        currOffset = -1;
	    }

            // The old size goes to the parent along with the side and offset chosen above.
            parent.paintRelayout(this, width0, height0, side, currOffset);
        }        
    }
}
