package com.obdelio.xmledit.view;

import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.FontMetrics;

/**
	Methods for laying out left-to-right text.
*/
public class LTRSupport
{
    protected LTRSupport()
    {
    }

    /**
    @return character offset in buf at which the x pixel offset occurs.
    */
    public static int xToOffsetLTR(FontMetrics fm, char[] buf, 
				   int pos, int len, int x)
    {
	// Binary search over the run [i, i+j). x is kept relative to buf[i]. With len 5: mid 2, and if
	// x is past 2 chars, then i += 2, j = 3 and x drops by that width. len must be at least 1,
	// since buf[i] is read afterwards.
	int i = pos;
	int j = len;

	// Binary search of the character containing x.
	while (j > 1) {

		int mid = (j / 2);

	    int w = PaintUtil.charsWidth(fm, buf, i, mid);

	    if (x < w) {
		j = mid;
	    } else {
		x -= w;
			i += mid;
			j -= mid;
	    }
	}

	// Past the middle of the character: offset is after it.
	int half = PaintUtil.charWidth(fm, buf[i]) / 2;
	// At or past the middle of a character the offset falls after it. A zero half-width never
	// advances.
	if (half > 0 && x >= half) {
	    ++i;
	}

	return i;
    }

    /**
    @return Number of rectangles generated.
    @param pos index of buffer's first char, which we will display at x y.
    @param len number of chars in buffer.
    @param r index of the first character of the range.
    @param rLen number of characters in the range.
    @param x x which we take as a reference.
    @param y y which we take as a reference.
    @param height height of the generated rectangle.
    @param rectList updated with the generated rectangle.
    */
    public static int rangeToRectanglesLTR(FontMetrics fm, 
					   char[] buf, int pos, int len,
					   int r, int rLen, 
					   int x, int y, int height, 
					   RectangleList rectList)
    {
	assert r >= pos && r <= pos + len;
	assert rLen >= 0 && r + rLen <= pos + len;

	// u and v are the pixel offsets, from pos, of the range start and end.
	int u = 0;
	if (r > pos) {
		u = PaintUtil.charsWidth(fm, buf, pos, r - pos);
	}

	int v = u;
	// Clamps the range to the buffer end when assertions are disabled.
	if (r + rLen > pos + len) {
	    rLen = pos + len - r;
	}
	if (rLen > 0) {
		v += PaintUtil.charsWidth(fm, buf, r, rLen);
	}

	rectList.appendRectangle(x + u, y, v - u, height);

	// Left-to-right text always yields exactly one rectangle.
	return 1;
    }
}
