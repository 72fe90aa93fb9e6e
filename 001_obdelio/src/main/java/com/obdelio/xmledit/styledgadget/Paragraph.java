package com.obdelio.xmledit.styledgadget;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.TextAccess;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.gadget.PaintUtil;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.Styled;
import com.obdelio.xmledit.view.WordView;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.util.ArrayList;

/**
 * A block of inline content: its children are placed on lines, aligned on
 * their base lines, which are broken to fit in the width of the paragraph.
 * A {@link ParagraphText} which does not fit is split into several
 * fragments, the first one being the ParagraphText itself and the others
 * {@link ParagraphText#copy() copies} of it showing other ranges of the
 * same text. Block children (see {@link #isBlockChild}) are put on a line
 * of their own.
 */
public class Paragraph extends TextLineContainerBox
{
    public Paragraph()
    {
        super();
    }

    public Paragraph(Style style)
    {
        super(style);
    }

    /**
     * Tells whether child is to be laid out as a block, on a line of its
     * own. No child is by default.
     */
    protected boolean isBlockChild(Gadget child)
    {
        return false;
    }

    /**
     * Returns an array whose items start..end-1 are the children
     * start..end-1, in the order in which they are to be displayed from
     * left to right. No reordering by default.
     */
    protected Gadget[] reorderChildrenVisually(int start, int end)
    {
        return children;
    }

    // ---------------------------------------------------------------------
    // Text fragments
    // ---------------------------------------------------------------------

    /**
     * Appends to list all the fragments of text contained in this paragraph.
     */
    public void getParagraphTexts(TextAccess text, GadgetList list)
    {
        for (Gadget child : children) {
            if (child instanceof ParagraphText &&
                ((ParagraphText) child).getTextAccess() == text) {
                list.appendGadget(child);
            }
        }
    }

    /**
     * Returns the first fragment of text, null if text is not contained in
     * this paragraph.
     */
    public ParagraphText getFirstParagraphText(TextAccess text)
    {
        for (Gadget child : children) {
            if (child instanceof ParagraphText &&
                ((ParagraphText) child).getTextAccess() == text) {
                return (ParagraphText) child;
            }
        }
        return null;
    }

    /**
     * Called after character c has been inserted at offset in text: the
     * text is broken into lines again.
     */
    public void charInserted(char c, TextAccess text, int offset)
    {
        refresh();
    }

    /**
     * Called after character c has been deleted at offset in text.
     */
    public void charDeleted(char c, TextAccess text, int offset)
    {
        refresh();
    }

    // ---------------------------------------------------------------------
    // Layout
    // ---------------------------------------------------------------------

    /**
     * An inline block (a ContainerBox which is not a block child) is laid
     * out as wide as its content; the other children within the width of
     * the paragraph.
     */
    public void getSizeConstraints(Gadget child, Dimension constraints)
    {
        super.getSizeConstraints(child, constraints);
        if (child instanceof ContainerBox && !isBlockChild(child)) {
            constraints.width = -1;
        }
    }

    private static final class Line
    {
        int first, end;
        boolean block;
        int width;
        int top, ascent, descent;
    }

    // Work state of layoutContent.
    private ArrayList<Gadget> laidOut;
    private ArrayList<Line> lines;
    private Line line;
    private int lineX;

    protected void layoutContent(int maxWidth, int maxHeight,
                                 boolean layoutChildren)
    {
        laidOut = new ArrayList<Gadget>(children.length);
        lines = new ArrayList<Line>();
        newLine();

        TextAccess previousText = null;
        for (Gadget child : children) {
            if (child instanceof ParagraphText) {
                ParagraphText text = (ParagraphText) child;
                // Copies made by a previous layout are dropped.
                if (text.getTextAccess() == previousText) {
                    continue;
                }
                previousText = text.getTextAccess();
                layoutText(text, maxWidth);
                continue;
            }
            previousText = null;

            if (isBlockChild(child)) {
                if (layoutChildren) {
                    child.layout(getChildMaxWidth(child, maxWidth), -1, true);
                }
                if (line.first < laidOut.size()) {
                    newLine();
                }
                line.block = true;
                add(child, 0);
                newLine();
            } else {
                if (child instanceof ContainerBox) {
                    // An inline block is as wide as its content, within maxWidth.
                    if (layoutChildren) {
                        child.layout(-1, -1, true);
                    }
                    if (maxWidth > 0 && child.width > maxWidth) {
                        child.layout(maxWidth, -1, true);
                    }
                } else if (layoutChildren) {
                    child.layout(maxWidth, -1, true);
                }
                int w = child.width + getHorizontalMargins(child);
                if (maxWidth > 0 && lineX + w > maxWidth &&
                    line.first < laidOut.size()) {
                    newLine();
                }
                add(child, w);
            }
        }

        Gadget[] list = laidOut.toArray(new Gadget[laidOut.size()]);
        for (Gadget gadget : list) {
            gadget.parent = this;
        }
        children = list;

        positionLines(maxWidth);

        laidOut = null;
        lines = null;
        line = null;
    }

    private void newLine()
    {
        if (line != null) {
            line.end = laidOut.size();
            if (line.end == line.first && !lines.isEmpty()) {
                // Nothing on this line: reuse it.
                lines.remove(lines.size() - 1);
            }
        }
        line = new Line();
        line.first = laidOut.size();
        lines.add(line);
        lineX = (lines.size() == 1) ? Math.max(0, style.textIndent) : 0;
    }

    private void add(Gadget gadget, int width)
    {
        laidOut.add(gadget);
        lineX += width;
        line.width = lineX;
        line.end = laidOut.size();
    }

    private static int getHorizontalMargins(Gadget gadget)
    {
        if (gadget instanceof Styled) {
            Style s = ((Styled) gadget).getStyle();
            return Math.max(0, s.marginLeft) + Math.max(0, s.marginRight);
        }
        return 0;
    }

    /**
     * Breaks text in fragments which fit in the lines.
     */
    private void layoutText(ParagraphText text, int maxWidth)
    {
        TextAccess access = text.getTextAccess();
        char[] chars = access.getTextChars();
        int end = access.getTextLength();
        Style textStyle = text.getStyle();
        boolean pre = (textStyle.whiteSpace == Style.WhiteSpace.PRE);
        boolean wrap = (textStyle.whiteSpace == Style.WhiteSpace.NORMAL) &&
            maxWidth > 0;
        FontMetrics metrics = getFontMetrics(textStyle.fontSpec.font);

        int pos = 0;
        ParagraphText fragment = text;
        do {
            int limit = end;
            boolean forcedBreak = false;
            if (pre) {
                for (int i = pos; i < end; ++i) {
                    if (chars[i] == '\n') {
                        limit = i + 1;
                        forcedBreak = true;
                        break;
                    }
                }
            }

            int breakPos = limit;
            if (wrap && pos < limit) {
                breakPos = findBreak(chars, pos, limit, maxWidth - lineX, metrics);
                if (breakPos < 0) {
                    if (line.first < laidOut.size()) {
                        newLine();
                        continue;
                    }
                    breakPos = findOverflowBreak(chars, pos, limit, maxWidth - lineX, metrics);
                }
            }

            fragment.setRange(pos, breakPos - pos);
            fragment.layout(-1, -1, true);
            add(fragment, fragment.width);

            pos = breakPos;
            if (pos < end) {
                fragment = text.copy();
                fragment.parent = this;
                if (forcedBreak || pos < limit || wrap) {
                    newLine();
                }
            } else if (forcedBreak) {
                // A line feed which ends the text ends the line too.
                newLine();
            }
        } while (pos < end);
    }

    /**
     * Returns the largest break position b in (pos, limit] such that the
     * characters pos..b-1, less a trailing space, fit in available; -1 if
     * none fits.
     */
    private static int findBreak(char[] chars, int pos, int limit,
                                 int available, FontMetrics metrics)
    {
        int found = -1;
        for (int i = pos; i < limit; ++i) {
            if (XMLText.isXMLSpace(chars[i]) || i == limit - 1) {
                int b = i + 1;
                int length = XMLText.isXMLSpace(chars[i]) ? i - pos : b - pos;
                if (PaintUtil.charsWidth(metrics, chars, pos, length) <= available) {
                    found = b;
                } else {
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Returns where to break a word which does not fit on an empty line:
     * after the word, or, if long words are to be wrapped, after the last
     * character which fits.
     */
    private static int findOverflowBreak(char[] chars, int pos, int limit,
                                         int maxWidth, FontMetrics metrics)
    {
        int wordEnd = limit;
        for (int i = pos; i < limit; ++i) {
            if (XMLText.isXMLSpace(chars[i])) {
                wordEnd = i + 1;
                break;
            }
        }
        if (WordView.getWrapLongWords()) {
            int b = pos + 1;
            while (b < wordEnd &&
                   PaintUtil.charsWidth(metrics, chars, pos, b + 1 - pos) <= maxWidth) {
                ++b;
            }
            return b;
        }
        return wordEnd;
    }

    /**
     * Computes the height of each line and positions its gadgets.
     */
    private void positionLines(int maxWidth)
    {
        Style.TextAlign align = style.getTextAlign();
        int y = 0;
        int contentWidth = 0;
        firstBaseLine = -1;
        lastBaseLine = -1;

        for (int l = 0; l < lines.size(); ++l) {
            Line ln = lines.get(l);
            if (ln.end <= ln.first) {
                continue;
            }
            ln.top = y;

            if (ln.block) {
                Gadget child = children[ln.first];
                int marginTop = 0, marginBottom = 0, marginLeft = 0;
                if (child instanceof Styled) {
                    Styled styled = (Styled) child;
                    marginTop = Math.max(0, styled.getMarginTop());
                    marginBottom = Math.max(0, styled.getMarginBottom());
                    marginLeft = Math.max(0, styled.getStyle().marginLeft);
                }
                child.x = marginLeft;
                child.y = y + marginTop;
                int baseLine = (child instanceof TextLines) ?
                    ((TextLines) child).getFirstBaseLine() : -1;
                if (baseLine >= 0) {
                    if (firstBaseLine < 0) {
                        firstBaseLine = child.y + baseLine;
                    }
                    lastBaseLine = child.y +
                        ((TextLines) child).getLastBaseLine();
                }
                y = child.y + child.height + marginBottom;
                contentWidth = Math.max(contentWidth, child.x + child.width +
                                        getHorizontalMargins(child) - marginLeft);
                continue;
            }

            // Height of the line: gadgets are aligned on their base line.
            int ascent = 0, descent = 0;
            for (int i = ln.first; i < ln.end; ++i) {
                Gadget child = children[i];
                int b = getBaseLine(child);
                ascent = Math.max(ascent, b);
                descent = Math.max(descent, child.height - b);
            }
            int lineHeight = ascent + descent;
            for (int i = ln.first; i < ln.end; ++i) {
                Gadget child = children[i];
                Style.VerticalAlign valign = (child instanceof Styled) ?
                    ((Styled) child).getStyle().verticalAlign : null;
                if (valign == null) {
                    valign = Style.VerticalAlign.BASELINE;
                }
                switch (valign) {
                case TOP:
                case TEXT_TOP:
                    child.y = y;
                    break;
                case BOTTOM:
                case TEXT_BOTTOM:
                    child.y = y + lineHeight - child.height;
                    break;
                case MIDDLE:
                    child.y = y + (lineHeight - child.height)/2;
                    break;
                default:
                    child.y = y + ascent - getBaseLine(child);
                    break;
                }
            }

            // Horizontal position, in visual order.
            int x;
            int free = (maxWidth > 0) ? maxWidth - ln.width : 0;
            switch (align) {
            case RIGHT:
                x = free;
                break;
            case CENTER:
                x = free/2;
                break;
            default:
                x = (l == 0) ? Math.max(0, style.textIndent) : 0;
                break;
            }
            Gadget[] order = (ln.end - ln.first > 1) ?
                reorderChildrenVisually(ln.first, ln.end) : children;
            for (int i = ln.first; i < ln.end; ++i) {
                Gadget child = order[i];
                int marginLeft = 0, marginRight = 0;
                if (child instanceof Styled && !(child instanceof ParagraphText)) {
                    Style s = ((Styled) child).getStyle();
                    marginLeft = Math.max(0, s.marginLeft);
                    marginRight = Math.max(0, s.marginRight);
                }
                child.x = x + marginLeft;
                x = child.x + child.width + marginRight;
            }
            contentWidth = Math.max(contentWidth, x);

            if (firstBaseLine < 0) {
                firstBaseLine = y + ascent;
            }
            lastBaseLine = y + ascent;
            y += lineHeight;
        }

        width = (maxWidth > 0) ? Math.max(maxWidth, contentWidth) : contentWidth;
        height = (y <= 0) ? 1 : y;
        if (width <= 0) {
            width = 1;
        }
    }

    private static int getBaseLine(Gadget gadget)
    {
        if (gadget instanceof TextLines) {
            int baseLine = ((TextLines) gadget).getFirstBaseLine();
            if (baseLine >= 0) {
                return baseLine;
            }
        }
        return gadget.height;
    }
}
