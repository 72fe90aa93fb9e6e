package com.obdelio.xmledit.view;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * View which displays a fragment of text, a comment
 * or a processing instruction.
 */
public class CharView extends Gadget implements TextNodeView, TextNodeViewText2
{
    public final TextNode text;
    public final TreeViewSettings settings;
    protected int[] lineOffsets; // One element for each line:
    // (the first char of) this element is the starting offset of a line
		      
    protected int[] lineHAlign; // One element for each line:
    // horizontal alignment (i.e., relative offset) in pixels
		  
    // Compute only once, depending on text node type:
    protected short textLeft;
    protected short textRight;
	
    public CharView(TextNode text, TreeViewSettings settings)
    {
	this.text = text;
	this.settings = settings;
		
	lineOffsets = new int[0];
	lineHAlign = new int[0];
    }
	
    //--------------------------------------------------------------------
    // Node
    //--------------------------------------------------------------------

    public Node getModel()
    {
	return text;
    }
	
    public void getGadgets(GadgetList gadgets, int pos)
    {
	gadgets.appendGadget(this);
    }
	
    public void detachingFromModel(Document doc, int pos)
    {
    }

    //--------------------------------------------------------------------
    // TextNodeView
    //--------------------------------------------------------------------

    public TextNode getTextNode()
    {
	return text;
    }

    public void getTextGadgets(GadgetList gadgets, int pos)
    {
	gadgets.appendGadget(this);
    }
		
    public NodeView getView()
    {
	return this;
    }
		
    public TextNodeView getTextNodeView()
    {
	return this;
    }

    //--------------------------------------------------------------------
    // Gadget, NodeView and Container
    //--------------------------------------------------------------------

    public void layout(int pw, int ph, boolean full)
    {
	// Both insets start as margin, one pixel of border and padding. Comment and PI delimiters
	// widen them so text starts after the opening markup and stops before the closing one.
	textLeft = textRight = (short)
	    (settings.textNodeHMargin + 1 + settings.textNodeHPadding);

	switch (text.getType()) {
	case COMMENT:
	{
	    FontMetrics fm = getFontMetrics(settings.verbatimTextFont);
	    // "<!--" and "-->" are constant length.
	    textLeft += fm.stringWidth("<!--");
	    textRight += fm.stringWidth("-->");
	    break;
	}

	case PROCESSING_INSTRUCTION:
	{
	    FontMetrics fm = getFontMetrics(settings.verbatimTextFont);
	    textLeft += fm.stringWidth(piMarkup(text));
	    textRight += fm.stringWidth("?>");
	    break;
	}

	default:
	    break;
	}
		
	relayoutLines(pw, 0);
    }
    
    /**
     * Only valid for a processing instruction; the cast fails for any other node.
     */
    protected static final String piMarkup(TextNode text)
    {
	// "<?" + TARGET
	return "<?" + ((ProcessingInstruction)text).getTarget();
    }

    // Returns the index of the first line which has been recomputed,
    // that is, the line which contains given offset.

    protected int relayoutLines(int pw, int offset)
    {
	int margin = settings.textNodeVMargin + 1 + settings.textNodeVPadding;
		
	int[] offsets = new int[10];
	int line = 0; // W.r.t. new offsets
		
	// The new offsets are identical to the old ones up to line
	// containing offset (not included).
		
	if (lineOffsets.length <= 1) {
	    // With zero or one line nothing can be reused, so wrapping restarts at 0.
	    offset = 0; // Simplify code below.

	} else {	
	    int i = 1;
	    // Starts of lines that end at or before offset are reused unchanged. Offset is then moved
	    // back to the start of its own line so wrapping resumes at a line boundary. With offsets
	    // {0, 10, 20} and offset 15, only 0 is copied, offset becomes 10 and current is 1.
	    while (i != lineOffsets.length && lineOffsets[i] <= offset) {
		offsets = addLineOffset(offsets, line, lineOffsets[i-1]);
		++line;
		++i;
	    }

	    offset = lineOffsets[i-1];
	}

	int current = line;
		
	char[] buffer = text.getTextChars();
	int len = text.getTextLength();
		
	FontMetrics fm = getFontMetrics(settings.verbatimTextFont);

	// Every character is measured as wide as 'x', so columns map to pixels only with a monospaced
	// font.
	int charWidth = fm.charWidth('x');

	// Despite its name, maxCols is a width in pixels: the room between the insets minus the wrap
	// icon, floored at 1.
	int maxCols;
	if (pw > 0) {
	    int pws = pw - textLeft - TreeViewSettings.lineWrapIconWidth - textRight;	
	    maxCols = pws > 0 ? pws : 1;
	} else {
	    // A width of zero or less means no constraint, so lines break only at '\n'.
	    maxCols = Integer.MAX_VALUE;
	}
		
	int lineStart = offset;
	int cols = 0;
		
	for (int i = offset; i < len; ++i) {
	    if (buffer[i] == '\n') {
		offsets = addLineOffset(offsets, line, lineStart);
		++line;

		lineStart = i + 1;
		cols = 0;
	    
	    } else {
		// The cols > 0 test puts at least one character on every line, even when one character is
		// wider than the room available, so wrapping always progresses.
		if ((cols > 0) && (cols + charWidth > maxCols)) {
		    offsets = addLineOffset(offsets, line, lineStart);
		    ++line;

		    lineStart = i;
		    cols = 0;
		}

		cols += charWidth;
	    }
	}

	// The last line is always recorded, so lineOffsets is never empty after layout. Text ending in
	// '\n' gets a final empty line whose start equals len.
	offsets = addLineOffset(offsets, line, lineStart);
	++line;

	lineOffsets = new int[line];
	System.arraycopy(offsets, 0, lineOffsets, 0, line);
		
	// Initialize size.

	height = margin
	    + fm.getAscent() + fm.getDescent()
	    + (line - 1) * fm.getHeight()
	    + margin;
		
	int maxCols2 = 0;

	for (int i = 0; i < line; ++i) {
	    int lineStart2 = lineOffsets[i];
	    // The empty final line adds nothing to the width.
	    if (lineStart2 >= len) {
		break;
	    }

	    int lineEnd2 = (i + 1 < line ? lineOffsets[i + 1] : len);
	    if (buffer[lineEnd2 - 1] == '\n') {
		--lineEnd2;
	    }
			
	    int maxCols3 = (lineEnd2 - lineStart2) * charWidth;
	    if (maxCols3 > maxCols2) {
		maxCols2 = maxCols3;
	    }
	}

	width = textLeft + maxCols2 + TreeViewSettings.lineWrapIconWidth + textRight;
	// The view stretches to the available width whenever pw is positive.
	if (pw > 0 && width < pw) {
	    width = pw;
	}
	
	hAlignLines();
		
	// Index of the first line that may differ from the old layout; refreshFrom repaints only from
	// this line down.
	return current;
    }
	
    protected static final int[] addLineOffset(
	int[] offsets, int line, int lineOffset)
    {
	// Capacity doubles; the max also covers an initially empty array.
	if (line + 1 > offsets.length) {
            int[] newOffsets = new int[Math.max(line + 1, 2 * offsets.length)];
            System.arraycopy(offsets, 0, newOffsets, 0, line);

	    offsets = newOffsets;
	}

	offsets[line] = lineOffset;
	return offsets;
    }
    
    protected void hAlignLines()
    {
	int lines = lineOffsets.length;
	if (lines != lineHAlign.length) {
	    // Reallocated only when the line count changes; all values stay zero.
	    lineHAlign = new int[lines];
	}
	
	// FIXME: Horizontal alignment is not implemented yet: all values
	// of lineHAlign are left to zero.
    }

    //--------------------------------------------------------------------

    public void paint(Graphics g)
    {
	TextNode textNode = text; // shortcut

	Color bg = textNode.isReadOnly() ? settings.readOnlyColor : null;
	if (bg != null) {
	    g.setColor(bg);
	    g.fillRect(0, 0, width, height);
	}

	Color border;
	switch (textNode.getType()) {	
	case COMMENT:
	    border = settings.commentBorderColor;
	    break;

	case PROCESSING_INSTRUCTION:
	    border = settings.piBorderColor;
	    break;

	default:
	    border = settings.textBorderColor;
	    break;
	}
	
	if (border != null) {
	    g.setColor(border);

	    // For comments and PIs, textLeft and textRight include the markup widths, so the frame
	    // encloses only the text and the delimiters are painted outside it.
	    int x = textLeft - settings.textNodeHPadding;
	    int rw = textRight - settings.textNodeHPadding;
	    int by = settings.textNodeVMargin;
	    
	    g.drawRect(x, by,
		       width - x - rw - 1,
		       height - by - by - 1);
	}
    }

    public void paintText(Graphics g)
    {
	// Paint things inside the box-like frontier of this text node.

	int lines = lineOffsets.length;
	if (lines == 0) {
	    return;
	}
	
	int margin = settings.textNodeVMargin + 1 + settings.textNodeVPadding;
	
	char[] buffer = text.getTextChars();
	int len = text.getTextLength();

	FontMetrics fm = g.getFontMetrics(settings.verbatimTextFont);
	int ascent = fm.getAscent();
	int descent  = fm.getDescent();
	int leading = fm.getLeading();
	int lineHeight = leading + ascent + descent;

	// Optimization: paint only visible lines.
	
	Rectangle clip = g.getClipBounds();
	// Moves the clip top into text coordinates. Adding leading matches the line lookup in
	// gadgetToModel, and lineHeight equals fm.getHeight().
	int clipY = clip.y - margin + leading;
		
	int firstLine = clipY / lineHeight;
	if (firstLine < 0) {
	    firstLine = 0;
	} else if (firstLine >= lines) {
	    firstLine = (lines - 1);
	}

	int lastLine = (clipY + (clip.height - 1)) / lineHeight;
	if (lastLine < 0) {
	    lastLine = 0;
	} else if (lastLine >= lines) {
	    lastLine = (lines - 1);
	}

	String start = null; // "<?foo", "<!--", or null
	String end = null; // "?>", "-->", or null

	Color color; // text color
	Image icon;

	switch (text.getType()) {	
	case COMMENT:
	    start = "<!--";
	    end = "-->";

	    color = settings.commentColor;
	    icon = settings.commentLineWrapIcon;
	    break;

	case PROCESSING_INSTRUCTION:
	    start = piMarkup(text);
	    end = "?>";

	    color = settings.piColor;
	    icon = settings.piLineWrapIcon;
	    break;

	default:
	    color = settings.textColor;
	    icon = settings.textLineWrapIcon;
	    break;
	}
	
	PaintUtil.configureTextRendering(g);
	g.setColor(color);
	g.setFont(settings.verbatimTextFont);

	int baseline = margin + ascent;
	
	if (start != null) {
	    g.drawString(start, 0, baseline);

	    // This x equals width minus the width of end, so the closing markup ends at the view's
	    // right edge.
	    g.drawString(end,
			 width - textRight
			 + settings.textNodeHPadding + 1
			 + settings.textNodeHMargin,
			 baseline);
	}
	
	// Offset from the baseline that centres the icon between the top of the ascent and the bottom
	// of the descent.
	int iconY = (ascent - descent + TreeViewSettings.lineWrapIconHeight)/2;
	int iconX = width - textRight - TreeViewSettings.lineWrapIconWidth;

	int lineY = baseline + firstLine * lineHeight;

	for (int i = firstLine; i <= lastLine; ++i) {
	    int lineStart = lineOffsets[i];
	    // The empty line after a trailing '\n' has nothing to paint.
	    if (lineStart >= len) {
		break;
	    }

	    boolean isLastLine = (i == lines - 1);
	    int lineEnd = (isLastLine ? len : lineOffsets[i + 1]);

	    // The trailing newline, if any, is not painted.
	    
	    boolean wrapLine = false;
	    if (buffer[lineEnd - 1] == '\n') {
		--lineEnd;
	    } else {
		// A line that is not last and lacks a trailing '\n' was broken by wrapping, so it gets the
		// wrap icon.
		wrapLine = !isLastLine;
	    }

	    if (lineEnd > lineStart) {
		drawChars(g, fm, buffer, lineStart, lineEnd - lineStart,
			  textLeft + lineHAlign[i], lineY);
	    }

	    if (wrapLine) {
		drawLineWrapIcon(g, icon, iconX, lineY - iconY);
	    }
	    
	    lineY += lineHeight;
	}
    }

    protected void drawChars(Graphics g, FontMetrics fm,
			     char[] buffer, int start, int len,
			     int x, int y)
    {
	PaintUtil.drawChars(g, fm, buffer, start, len, x, y);
    }

    protected void drawLineWrapIcon(Graphics g, Image icon, int x, int y)
    {
	ImageResource.drawImage(g, icon, x, y);
    }

    //--------------------------------------------------------------------

    public boolean canMapGadgetToModel(int x, int y)
    {
	int margin = settings.textNodeHMargin + 1 + settings.textNodeHPadding;
	// For plain text this covers the whole width; for comments and PIs it excludes the delimiter
	// markup.
	if (x >= textLeft - margin && x <= width - textRight + margin) {
	    return true;
	} else {
	    return false;
	}
    }
    
    public int gadgetToModel(int x, int y)
    {
	// Convert (x, y), a position in pixels relative to the
	// top-left corner of this View, to a 0-based offset in text.
		
	TextNode textNode = text; // shortcut
		
	int margin = settings.textNodeVMargin + 1 + settings.textNodeVPadding;
	int line = lineOffsets.length;
		
	FontMetrics fm = getFontMetrics(settings.verbatimTextFont);
	int charWidth = fm.charWidth('x');
	int lineHeight = fm.getHeight();
		
	// lineOffsets must be non-empty (layout done), or the clamp yields -1.
	int l = (y - margin + fm.getLeading()) / lineHeight;

	if (l < 0) {
	    l = 0;
	} else if (l >= line) {
	    l = line - 1;
	}
		
	x -= (textLeft + lineHAlign[l]);
		
	char[] buffer = textNode.getTextChars();
	int len = textNode.getTextLength();
		
	int lineStart = lineOffsets[l];
	if (lineStart >= len) {
	    // On the empty final line every x maps to the end of the text.
	    return len;
	}

	int lineEnd = (l == line - 1 ? len : lineOffsets[l + 1]);
	if (buffer[lineEnd - 1] == '\n') {
	    --lineEnd;
	}

	return xToOffset(fm, charWidth, buffer, lineStart, lineEnd - lineStart, x);
    }

    protected int xToOffset(FontMetrics fm, int charWidth,
			    char[] buffer, int lineStart, int len,
			    int x)
    {
        // Rounds to the nearest boundary, half to even: with charWidth 8, x = 12 gives 1.5, which
        // rounds to 2.
        if (x <= 0) {
	    return lineStart;

	} else if (x >= charWidth * len) {
	    return lineStart + len;

	} else {
	    // Round x to the nearest character boundary.
	    int l = (int) Math.rint((double) x / charWidth);
	    return lineStart + l;
	}
    }
    
    public int modelToGadget(int start, int len, RectangleList result)
    {
	int margin = settings.textNodeVMargin + 1 + settings.textNodeVPadding;
		
	char[] buffer = text.getTextChars();
	int bufferLen = text.getTextLength();
	int lines = lineOffsets.length;
		
	FontMetrics fm = getFontMetrics(settings.verbatimTextFont);
	int charWidth = fm.charWidth('x');
	int lineHeight = fm.getHeight();
	int h = fm.getAscent() + fm.getDescent();
		
	if (start < 0) {
	    start = 0;
	} else if (start > bufferLen) {
	    start = bufferLen;
	}

	if (len < 0) {
	    len = 0;
	} else if (start + len > bufferLen) {
	    len = bufferLen - start;
	}

	// Find the line containing start. An empty range gives a single
	// rectangle.

	int startLine = 0;
	while (startLine < lines) {
	    int lineStart = lineOffsets[startLine];
	    // Start lies on the empty line after a trailing '\n': a zero-width caret rectangle at
	    // textLeft.
	    if (lineStart >= bufferLen) {
		// start >= bufferLen
		int y = margin + startLine * lineHeight;
		return noRangeToRectangle(textLeft, y, h, result);
	    }
	    
	    int lineEnd = (startLine == lines - 1 ?
			   bufferLen : lineOffsets[startLine + 1]);
	    if (buffer[lineEnd - 1] == '\n') {
		--lineEnd;
	    }

	    // An offset equal to lineEnd, just before a newline or at a wrap point, belongs to this
	    // line, not the next.
	    if (start <= lineEnd) {
		if (len == 0) {
		    int x = textLeft + lineHAlign[startLine];
		    int y = margin + startLine * lineHeight;
		    return rangeToRectangles(fm, charWidth,
					     buffer, lineStart, lineEnd - lineStart,
					     start, 0, /* zero length */
					     x, y, h, result);
		} else {
		    break; //for (startLine...)
		}
	    
	    } else { // start > lineEnd
		++startLine;
	    }
	}

	// 1, 2, or more recs

	int nrec = 0;
	// When the range reaches the end of text that ends with '\n', an extra zero-width rectangle
	// marks the empty last line.
	boolean noRangeAtEnd = (lines > 0 &&
				lineOffsets[lines - 1] >= bufferLen &&
				start + len >= bufferLen);

	for (int l = startLine; l < lines; ++l) {
	    int lineStart = lineOffsets[l];

	    int lineEnd;
	    int lineEnd2;
	    if (l == lines - 1) {
		lineEnd = lineEnd2 = bufferLen;
	    } else {
		lineEnd = (lineEnd2 = lineOffsets[l + 1]);
	    }
	    if (buffer[lineEnd - 1] == '\n') {
		// The trailing newline, if any, is handled separately.
		--lineEnd;
	    }

	    int subLen;
	    if (start + len <= lineEnd) {
		subLen = len;
	    } else {
		subLen = lineEnd - start;
	    }

	    nrec += rangeToRectangles(fm, charWidth,
				      buffer, lineStart, lineEnd - lineStart,
				      start, subLen,
				      textLeft + lineHAlign[l],
				      margin + l * lineHeight,
				      h,
				      result);
	    int oldStart = start;
	    start = lineEnd2;
			
	    // The trailing newline counts toward the consumed length, and start jumps to the next
	    // line's start.
	    len -= lineEnd2 - oldStart; // including the trailing newline
	    if (len <= 0) {
		break;
	    }
	}

	if (noRangeAtEnd) {
	    int y = margin + (lines - 1) * lineHeight;
	    nrec += noRangeToRectangle(textLeft, y, h, result);
	}
	
	return nrec;
    }

    protected int noRangeToRectangle(int x, int y, int h, RectangleList result)
    {
	result.appendRectangle(x, y, 0, h);
	return 1;
    }
    
    protected int rangeToRectangles(FontMetrics fm, int charWidth,
				    char[] buffer, int lineStart, int lineLen,
				    int start, int len,
				    int x, int y, int h, RectangleList result)
    {
	int l = x;
	if (start > lineStart) {
	    l += charWidth * (start - lineStart);
	}
	
	int w = charWidth * len;
	result.appendRectangle(l, y, l + w - l, h);
	
	return 1;
    }

    //--------------------------------------------------------------------

    public boolean acceptsControlChar(char ctrl)
    {
	switch (ctrl) {
	case '\n':
	case '\t':
	    return true;
	default:
	    return false;
	}
    }
	
    public void charInserted(char ch, int offset)
    {
	int margin = settings.textNodeVMargin + 1 + settings.textNodeVPadding;
	
	TextNode textNode = text; // shortcut
	
	char[] buffer = textNode.getTextChars();
	int len = textNode.getTextLength();
		
	// The buffer already holds ch while lineOffsets still describe the text before the insertion,
	// so every later line start is one too small until the loop below shifts them.
	int l = lineNumberOfChar(lineOffsets, offset);
	int lineStart = lineOffsets[l];
	
	if (ch == '\n') {
	    // Adding a '\n', whatever the position, means that lines
	    // below offset, including line l, are repositioned.
			
	    if (offset == lineStart && offset > 0) {
		// A line is shifted --> might be too long to fit in
		// the View --> fix previous line too.
		if (buffer[offset - 1] != '\n') {
		    refreshFrom(offset - 1);
		    return;
		}
	    }
	
	    refreshFrom(offset);
	    return;
	}

	// Else: ch != '\n'.

	int lines = lineOffsets.length;
		
	FontMetrics fm = getFontMetrics(settings.verbatimTextFont);
	int charWidth = fm.charWidth('x');
		
	// The stale start of line l + 1 plus one is where line l now ends in the updated buffer,
	// including its newline if any.
	int lineEnd = (l == lines - 1 ? len : lineOffsets[l + 1] + 1);
	if (buffer[lineEnd - 1] == '\n') {
	    --lineEnd;
	}

	// Same room as relayoutLines, but taken from the current width rather than the parent's
	// constraint.
	if (charWidth * (lineEnd - lineStart)
	    <= width - textLeft - TreeViewSettings.lineWrapIconWidth - textRight) {
	    // Line l still fits in the View.

	    // Add 1 to each line starting from line l + 1. String buffer[]
	    // is shifted on the right by one character.

	    for (int i = l + 1; i < lines; ++i) {
		++lineOffsets[i];
	    }

	    // Horizontal alignment of line l might change. Adjust
	    // lineHAlign[l].

	    hAlignLine(l);

	    // A character has been added on line l: requires a
	    // baseline-to-baseline repainting of this line.

	    int lineY = margin + l * fm.getHeight();
	    int repaintH = fm.getAscent() + fm.getDescent();

	    repaint(0, lineY, width, repaintH, true);

	} else {
	    // Line l is too long now: layout requires an update.

	    refreshFrom(offset);
	}
    }
    
    protected static final int lineNumberOfChar(int[] lineOffsets, int offset)
    {
	// Index of the greatest line offset <= offset.
	
	int i = 1;
	// Index of the greatest line start <= offset; 0 when there are zero or one lines.
	while (i != lineOffsets.length && lineOffsets[i] <= offset) {
	    i++;
	}

	return i - 1;
    }
    
    protected void hAlignLine(int line)
    {
	// FIXME: not implemented yet.
    }
    
    public void charDeleted(char c, int offset)
    {
	TextNode textNode = text; // shortcut
	
	int len = textNode.getTextLength();
	// Empty text relayouts to a single line starting at 0.
	if (len == 0) {
	    refreshFrom(0);
	    return;
	}

	int margin = settings.textNodeVMargin + 1 + settings.textNodeVPadding;
	
	char[] buffer = textNode.getTextChars();
		
	int l = lineNumberOfChar(lineOffsets, offset);

	int lineStart = lineOffsets[l];
	if (offset == lineStart && offset > 0) {
	    // Parent relayout might be needed if the line above
	    // offset is now too long to fit in this View.
	    if (buffer[offset - 1] != '\n') {
		refreshFrom(offset - 1);
		return;
	    }
	}

	int lines = lineOffsets.length;
	// Here the stale start of line l + 1 is one too large after the deletion, so subtracting one
	// gives the new end of line l, including its newline if any.
	int lineEnd = (l == lines - 1 ? len : lineOffsets[l + 1] - 1);

	// The line held only a '\n', so the line itself disappears.
	if (lineStart == lineEnd) {
	    // Delete the only '\n' left on an empty line.
	    refreshFrom(offset);
	    return;
	}

	// A line ended by wrapping may now take characters from the next line, so it must be
	// rewrapped.
	if (buffer[lineEnd - 1] != '\n') {
	    // Line could now be too long.
	    refreshFrom(offset);
	    return;

	} else {
	    // buffer[lineEnd - 1] == '\n'.

	    // Subtract 1 from each line starting from line l + 1.

	    for (int i = l + 1; i < lines; ++i) {
		--lineOffsets[i];
	    }

	    // Horizontal alignment of line l might change. Adjust
	    // lineHAlign[l].

	    hAlignLine(l);

	    // Deleted character was on line l: requires a
	    // baseline-to-baseline repainting of this line.

	    FontMetrics fm = getFontMetrics(settings.verbatimTextFont);
	    int lineY = margin +  l * fm.getHeight();
	    int lineH = fm.getAscent() + fm.getDescent();

	    repaint(0, lineY, width, lineH, true);
	}
    }

    protected void refreshFrom(int offset)
    {
	// Without a parent there are no size constraints to lay out against.
	if (parent == null) {
	    return;
	}
	
	int margin = settings.textNodeVMargin + 1 + settings.textNodeVPadding;

	int oldWidth = width;
	int oldHeight = height;

	Dimension size = new Dimension();
	parent.getSizeConstraints(this, size);
	    
	int offset2 = relayoutLines(size.width, offset);
	// After the call to relayoutLines(), fields `width', `height' and
	// `lineOffsets' of `this' have been updated.
		
	if (width == oldWidth && height == oldHeight) { // done
	    // Relayout not needed. Only the changed lines of `this'
	    // are repainted.
	    
	    FontMetrics fm = getFontMetrics(settings.verbatimTextFont);
	    int lineY = margin + offset2 * fm.getHeight();

	    repaint(0, lineY, width, height - lineY, true);

	} else {
	    // Relayout needed. When the width is unchanged, only the
	    // bottom part of this View, starting from the first changed
	    // line, is invalid.

	    GadgetContainer.Side invalidSide;
	    int invalidOffset;

	    // Width unchanged: only the part from the first changed line down is invalid. The offset
	    // is measured up from the bottom edge.
	    if (width == oldWidth) {
		FontMetrics fm = getFontMetrics(settings.verbatimTextFont);
		int lineY = margin + offset2 * fm.getHeight();
		    
		invalidSide = GadgetContainer.Side.BOTTOM;
		invalidOffset = height - lineY;

            } else {
		// Width changed: the whole view is invalid.
		invalidSide = GadgetContainer.Side.NONE;
		invalidOffset = -1;
            }

	    parent.paintRelayout(this, oldWidth, oldHeight,
				 invalidSide, invalidOffset);
	}
    }
}
