/*
 * Maps between character positions in a text node and pixel positions inside a paragraph text
 * gadget, for the slice given by rangeOffset and rangeLength. gadgetToModel turns an x coordinate
 * into a character offset, and modelToGadget turns an offset and length into rectangles appended
 * to a RectangleList. Both first clip the slice to the text's current length. When BidiExtension
 * exposes its reflective methods, the work goes to them with the cached directionality; otherwise
 * left-to-right measurement through LTRSupport and PaintUtil is used. A trailing tab, newline,
 * carriage return or space is left out of measurement unless the slice ends the text.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.PaintUtil;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.view.BidiExtension;
import com.obdelio.xmledit.view.LTRSupport;
import com.obdelio.xmledit.view.RectangleList;
import com.obdelio.xmledit.view.TextNodeViewText;

import java.awt.FontMetrics;
import java.awt.Graphics;

/**
   Virtual base class for all implementations of the {@link
   TextNodeViewText} interface which derive from the {@link
   ParagraphText} class.
*/
public abstract class TextNodeViewTextBase extends ParagraphText
    implements TextNodeViewText
{
    public TextNodeViewTextBase(Style style, TextNode textNode) {
	super(style, textNode);
    }

    /**
     * Directionality is found from the text node on first use and stored in the inherited field,
     * so later calls reuse it as long as it differs from DIRECTION_UNKNOWN.
     */
    protected int getDirectionality() {
	if (directionality == DIRECTION_UNKNOWN) {
	    directionality =
		BidiExtension.findDirectionality((TextNode) text, 0);
	}

	return directionality;
    }

    public void paint(Graphics g) {
	// Fills the whole gadget with the background colour only when no background paint is set; no
	// text is drawn here.
	if (style.backgroundColor != null && style.backgroundPaint == null) {
	    g.setColor(style.backgroundColor);
	    g.fillRect(0, 0, width, height);
	}
    }

    public int gadgetToModel(int x, int y) {
	char[] textChars = text.getTextChars();
	int textLength = text.getTextLength();

	int rangeOffset = this.rangeOffset;
	int rangeLength = this.rangeLength;

	// A slice that starts at or past the end of the text maps every x to the end of the text.
	if (rangeOffset >= textLength) {
	    return textLength;
	}
	// Clips the slice to the text, e.g. rangeOffset 8, rangeLength 5 and textLength 10 give
	// rangeLength 2.
	if ((rangeOffset+rangeLength) > textLength) {
	    rangeLength = textLength-rangeOffset;
	}
	if (rangeLength <= 0) {
	    return rangeOffset;
	}

	// When the slice ends in whitespace but is not the last slice of the text, that character is
	// dropped, so xToOffset only measures the characters before it.
	switch (textChars[rangeOffset+rangeLength-1]) {
	default:
	    break;

	case '\t': case '\n': case '\r': case ' ':
	    if ((rangeOffset+rangeLength) != textLength) {
		--rangeLength;
	    }
	    break;
	}

	FontMetrics fontMetrics = getFontMetrics(style.fontSpec.font);
	return xToOffset(fontMetrics, textChars, rangeOffset, rangeLength, x);
    }

//*** bidi->******************************************************************

    protected int xToOffset(FontMetrics fontMetrics,
			    char[] textChars, int rangeOffset, int rangeLength,
			    int x)
    {
	// With the bidi extension present, its static method is invoked reflectively; on an exception
	// or a non-Integer result, rangeOffset is returned after the stack trace is printed.
	if (BidiExtension.xToOffsetMethod != null) {
	    int offset = rangeOffset;

	    try {
		Object ob = BidiExtension.xToOffsetMethod.invoke(
		    null,
		    new Object[] {
			this,
			fontMetrics, getDirectionality(),
			textChars, rangeOffset, rangeLength,
			Integer.valueOf(x)
		    });
		if (ob != null && ob instanceof Integer) {
		    offset = ((Integer) ob).intValue();
		}
	    } catch (Exception e) {
		e.printStackTrace();
	    }

	    return offset;
	} else {
	    return LTRSupport.xToOffsetLTR(
		fontMetrics, textChars, rangeOffset,
		rangeLength, x);
	}
    }
    
//*** bidi<-******************************************************************

    public int modelToGadget(int offset, int length, RectangleList rList) {
	char[] textChars = text.getTextChars();
	int textLength = text.getTextLength();

	int rangeOffset = this.rangeOffset;
	int rangeLength = this.rangeLength;

	// offset can be equal to textLength if caret is at end of text.

	if (rangeOffset > textLength) {
	    // Not visible.
	    return 0;
	}
	if ((rangeOffset+rangeLength) > textLength) {
	    rangeLength = textLength-rangeOffset;
	}

	FontMetrics fontMetrics =  getFontMetrics(style.fontSpec.font);
	// Line height is the font height scaled by style.lineHeight and rounded half up, e.g. 15 * 1.2
	// = 18.0 gives 18.
	int height = (int) (0.5 + fontMetrics.getHeight()*style.lineHeight);

	// For an empty slice, only a caret exactly at rangeOffset gets a rectangle, and the return
	// value is the number of rectangles appended.
	if (rangeLength == 0) {
	    if (offset == rangeOffset) {
		return noRangeToRectangle(height, rList);
	    } else {
		return 0;
	    }
	}

	// Adjust offset and length if they are not included in the actual
	// range [rangeOffset, pastRangeOffset[.

	if (offset < rangeOffset) {
	    // Clips the start of the request, e.g. offset 3, length 5 and rangeOffset 5 give offset 5
	    // and length 3.
	    final int adjustment = rangeOffset-offset;
	    offset = rangeOffset;
	    length -= adjustment;

	    if (length < 0) {
		// Not visible.
		return 0;
	    }
	}

	final int pastRangeOffset = rangeOffset+rangeLength;

	// Clips the end of the request to the slice end; a negative result means the request lies
	// wholly before the slice.
	if ((offset+length) > pastRangeOffset) {
	    length = pastRangeOffset-offset;
	    if (length < 0) {
		// Not visible.
		return 0;
	    }
	}

	// An offset at the slice end belongs to the next slice, except at the end of the text, where
	// this slice must show the caret.
	if (offset == pastRangeOffset && offset != textLength) {
	    return 0;
	}

	return rangeToRectangle(fontMetrics,
				textChars, textLength,
				rangeOffset, rangeLength,
				offset, length, height, rList);
    }

    // ---

    protected int noRangeToRectangle(int height, RectangleList rList) {
	// The caret goes at the left edge, or at the right edge (width-1) when directionality is 1.
	int x = 0;
	if (getDirectionality() == 1) {
	    x = width-1;
	}

	rList.appendRectangle(x, 0, 0, height);
	return 1;
    }

    // ---
    
    protected int rangeToRectangle(FontMetrics fontMetrics,
				   char[] textChars, int textLength,
				   int rangeOffset, int rangeLength,
				   int offset, int length,
				   int height, RectangleList rList)
    {
	if (BidiExtension.rangeToRectanglesMethod != null) {
	    return rangeToRectangleBidi(fontMetrics,
					textChars, textLength,
					rangeOffset, rangeLength,
					offset, length, height, rList);
	} else {
	    return rangeToRectangleLTR(fontMetrics,
				       textChars, textLength,
				       rangeOffset, rangeLength,
				       offset, length, height, rList);
	}
    }

    // ---

    protected int rangeToRectangleBidi(FontMetrics fontMetrics,
				       char[] textChars, int textLength,
				       int rangeOffset, int rangeLength,
				       int offset, int length,
				       int height, RectangleList rList)
    {
	assert rangeLength > 0;

	switch (textChars[rangeOffset+rangeLength-1]) {
	default:
	    break;

	case '\t': case '\n': case '\r': case ' ':
	    if ((rangeOffset+rangeLength) != textLength) {
		// Trailing whitespace is excluded from the range unless it
		// ends the text.
		--rangeLength;

		// Example: a slice 0..5 whose last character, at 4, is a space not ending the text shrinks
		// to length 4. A request (5, 0) becomes (4, 0), and a request (2, 3) becomes (2, 2).
		if ((offset+length) == (rangeOffset+rangeLength+1)) {
		    // Range ends after the excluded whitespace character:
		    // move the offset back or shorten the range.
		    if (length == 0) {
			--offset;
		    } else {
			--length;
		    }
		}
	    }
	    break;
	}

	return invokeRangeToRectangles(fontMetrics,
				       textChars, rangeOffset, rangeLength,
				       offset, length, height, rList);
    }

    protected int invokeRangeToRectangles(FontMetrics fontMetrics,
					  char[] textChars,
					  int rangeOffset, int rangeLength,
					  int offset, int length,
					  int height, RectangleList rList)
    {
	// The extension is called with location (0, 0) and the given height. Its Integer result is the
	// number of rectangles it appended, and a failure yields 0.
	int nrects = 0;

	try {
	    Object ob = BidiExtension.rangeToRectanglesMethod.invoke(
		null,
		new Object[] {
		    this,
		    fontMetrics, getDirectionality(),
		    textChars, rangeOffset, rangeLength,
		    Integer.valueOf(offset), Integer.valueOf(length),
		    Integer.valueOf(0), Integer.valueOf(0), // location
		    Integer.valueOf(height), rList
		});
	    if (ob != null && ob instanceof Integer) {
		nrects = ((Integer) ob).intValue();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return nrects;
    }

    // ---
    
    protected int rangeToRectangleLTR(FontMetrics fontMetrics,
				      char[] textChars, int textLength,
				      int rangeOffset, int rangeLength,
				      int offset, int length,
				      int height, RectangleList rList)
    {
	// Always appends exactly one rectangle, whose x is the width of the characters between
	// rangeOffset and offset.
	final int pastRangeOffset = rangeOffset+rangeLength;
	final int locationX;
	final int width;

	// A caret at the end of the text is placed after the whole slice, with zero width.
	if (offset == pastRangeOffset) {
	    // Offset is at end of the range.
	    assert offset == textLength;

	    locationX = PaintUtil.charsWidth(
		fontMetrics, textChars, rangeOffset, rangeLength);
	    width = 0;
	} else {
	    locationX = PaintUtil.charsWidth(
		fontMetrics, textChars, rangeOffset, offset-rangeOffset);

	    // When the request reaches the slice end, the last character adds its width only if it is
	    // not whitespace or ends the text, e.g. a final space before more text adds 0.
	    if ((offset+length) == pastRangeOffset) {
		// The last character of the range is counted only if it is
		// not whitespace, or if it ends the text.
		final int charWidth;
		switch (textChars[pastRangeOffset-1]) {
		default:
		    charWidth = PaintUtil.charWidth(
			fontMetrics, textChars[pastRangeOffset-1]);
		    break;

		case '\t': case '\n': case '\r': case ' ':
		    if (pastRangeOffset == textLength) {
			charWidth = PaintUtil.charWidth(
			    fontMetrics, textChars[pastRangeOffset-1]);
		    } else {
			charWidth = 0;
		    }
		    break;
		}

		width = PaintUtil.charsWidth(
		    fontMetrics, textChars, offset, length-1) + charWidth;
	    } else {
		width = PaintUtil.charsWidth(
		    fontMetrics, textChars, offset, length);
	    }
	}

	rList.appendRectangle(locationX, 0, width, height);
	return 1;
    }
}
