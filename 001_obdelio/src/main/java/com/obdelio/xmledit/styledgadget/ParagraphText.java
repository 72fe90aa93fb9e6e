/*
 * Draws one range of a TextAccess's characters as a single line of text in the style's font,
 * colour and decoration. setTextAccess resets the range to the whole text and setRange narrows it.
 * layout measures the range and paintText draws it, and both first clamp the range to the current
 * character array. getFirstBaseLine repeats paintText's baseline formula, so a container such as
 * LabeledItem can align labels with the drawn text.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xml.doc.TextAccess;
import com.obdelio.xml.doc.TextAccessImpl;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.PaintUtil;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.Styleable;
import com.obdelio.xmledit.view.BidiExtension;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Fragment of a <code>TextAccess</code> drawn as a single styled line of text.
 */

public class ParagraphText extends Gadget
		implements Styleable, TextLines, Cloneable {
	protected Style style;
	/**
	 * The range is checked against the text length only in setRange, so the text may shrink
	 * afterwards. This is why layout and paintText clamp rangeLength.
	 */
	protected TextAccess text;
	protected int rangeOffset;
	protected int rangeLength;

	// ---------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------

	public ParagraphText(String str) {
		this(Box.DEFAULT_STYLE, str);
	}

	public ParagraphText(Style style, String str) {
		this(style, new TextAccessImpl(str));
	}

	public ParagraphText(Style style, TextAccess text) {
		setStyle(style);
		setTextAccess(text);
	}

	/**
	 * Object.clone gives a shallow copy: the clone shares style and text with this gadget. Because
	 * the class implements Cloneable, the catch branch is not reached.
	 */
	public ParagraphText copy() {
		ParagraphText clone;

		try {
			clone = (ParagraphText) clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace(); // never thrown
			clone = null;
		}

		return clone;
	}

	// ---------------------------------------------------------------------
	// Styleable implementation
	// ---------------------------------------------------------------------

	public final void setStyle(Style style) {
		this.style = style;
	}

	public final Style getStyle() {
		return style;
	}

	/**
	 * False lets LabeledItem.paintRelayout use its bottom-only height update when this gadget is
	 * its item.
	 */
	public final boolean hasDynamicVerticalMargins() {
		return false;
	}

	public final int getMarginTop() {
		return style.marginTop;
	}

	public final int getMarginBottom() {
		return style.marginBottom;
	}

	// ---------------------------------------------------------------------
	// Own methods
	// ---------------------------------------------------------------------

	public final void setTextAccess(TextAccess text) {
		this.text = text;
		this.rangeOffset = 0;
		this.rangeLength = text.getTextLength();
	}

	public final TextAccess getTextAccess() {
		return text;
	}

	public final int getRangeOffset() {
		return rangeOffset;
	}

	public final int getRangeLength() {
		return rangeLength;
	}

	public final void setRange(int rangeOffset, int rangeLength) {
		// For example, with a text of length 10, offset 8 and length 3 end at 11 and throw.
		if ((rangeOffset < 0) ||
				(rangeLength < 0) || (rangeOffset + rangeLength > text.getTextLength())) {
			throw new IllegalArgumentException("invalid range" + " offset=" + rangeOffset
					+ ", length=" + rangeLength + " (textLength="
					+ text.getTextLength() + ")");
		}

		this.rangeOffset = rangeOffset;
		this.rangeLength = rangeLength;
	}

	/**
	 * An offset equal to the range end counts only when the range reaches the end of the text, so
	 * the position after the last character belongs to the final fragment. With a text of length
	 * 10, range (6, 4) contains 10, while range (0, 6) does not contain 6.
	 */
	public final boolean containsChar(int offset) {
		int rangeEnd_ = rangeOffset + rangeLength;

		return ((offset >= rangeOffset) && (offset < rangeEnd_))
				|| ((offset == rangeEnd_) && (rangeEnd_ >= text.getTextLength()));
	}

	/**
	 * Relayouts this <code>ParagraphText</code> and lets its parent repaint
	 * and relayout it as needed.
	 */
	public final void refresh() {
		int oldWidth = width;
		int oldHeight = height;

		relayout(true);

		if (parent != null) {
			parent.paintRelayout(this, oldWidth, oldHeight, GadgetContainer.Side.NONE, -1);
		}
	}

	/**
	 * Evaluates to -1.
	 */
	protected static final int DIRECTION_UNKNOWN = Math.min(1, 0) - 1;

	protected int directionality = DIRECTION_UNKNOWN;

	// Unknown directionality is reported as 0.
	protected int getDirectionality() {
		return (directionality == DIRECTION_UNKNOWN) ? 0 : directionality;
	}

	public final void layout(int maxWidth, int maxHeight, boolean full) {
		int width_;
		int height_;

		char[] textChars = text.getTextChars();
		int textCharsLength = textChars.length;

		int rangeLength_ = rangeLength;
		// For example, a 5-character text with offset 3 and length 4 is clamped to length 2.
		if (rangeOffset + rangeLength_ > textCharsLength)
			rangeLength_ = textCharsLength - rangeOffset;

		if (rangeLength_ <= 0) {
			Dimension size = Box.getEmptyContentSize(this, style);
			width_ = size.width;
			height_ = size.height;
		} else {
			FontMetrics fm = getFontMetrics(style.fontSpec.font);
			// Font height times lineHeight, rounded half up: height 15 with lineHeight 1.5 gives
			// 22.5, then 23.
			height_ = (int) ((fm.getHeight() * style.lineHeight) + 0.5);

			{
				// Strip ending whitespace if any.

				int lastCharOffset = rangeOffset + rangeLength_ - 1;

				switch (textChars[lastCharOffset]) {
					case ' ':
					case '\t':
					case '\n':
					case '\r':
						// One trailing whitespace character is dropped unless it is the last
						// character of the whole text. This keeps a separator space from widening
						// the fragment.
						if (lastCharOffset != textCharsLength - 1)
							--rangeLength_;
						break;
				}
			}

			width_ = PaintUtil.charsWidth(fm, textChars, rangeOffset, rangeLength_);

			// Avoid being invisible.
			if (width_ == 0)
				width_ = 1;
		}

		this.width = width_;
		this.height = height_;
	}

	public void paint(Graphics g) {
		// A plain colour fill is done only when no backgroundPaint is set.
		if ((style.backgroundColor != null) && (style.backgroundPaint == null)) {
			g.setColor(style.backgroundColor);
			g.fillRect(0, 0, width, height);
		}

		paintText(g);
	}

	public final void paintText(Graphics g) {
		char[] textChars = text.getTextChars();
		int textCharsLength = textChars.length;

		// Same clamp and whitespace rule as layout, so the drawn characters match the measured
		// width.
		int rangeLength_ = rangeLength;
		if (rangeOffset + rangeLength_ > textCharsLength)
			rangeLength_ = textCharsLength - rangeOffset;

		if (rangeLength_ <= 0) {
			Box.drawEmptyTextContent(g, style, width, height);
			return;
		}

		PaintUtil.configureTextRendering(g);

		FontMetrics fm = g.getFontMetrics(style.fontSpec.font);
		int ascent = fm.getAscent();
		int descent = fm.getDescent();
		int linePitch = (int) ((fm.getHeight() * style.lineHeight) + 0.5);
		// Centres ascent plus descent within the line pitch: ascent 12, descent 3 and pitch 23
		// give (12 + 23 - 3) / 2 = 16.
		int baseLine = (ascent + linePitch - descent) / 2;

		g.setColor(style.color);
		g.setFont(style.fontSpec.font);

		{
			// Strip ending whitespace if any.

			int lastCharOffset = rangeOffset + rangeLength_ - 1;

			switch (textChars[lastCharOffset]) {
				case ' ':
				case '\t':
				case '\n':
				case '\r':
					if (lastCharOffset != textCharsLength - 1)
						--rangeLength_;
					break;
			}
		}

		drawChars(g, fm, textChars, rangeOffset, rangeLength_, 0, baseLine);

		switch (style.textDecoration) {
			case UNDERLINE: {
				int y = (baseLine + descent - 1);
				g.drawLine(0, y, width - 1, y);
				break;
			}

			case OVERLINE: {
				int y = (baseLine + (-ascent + 1));
				g.drawLine(0, y, width - 1, y);
				break;
			}

			case LINE_THROUGH: {
				// With baseline 16, ascent 12 and descent 3: -9 / 2 truncates to -4, which gives y
				// = 12.
				int y = baseLine + (-ascent + descent) / 2;
				g.drawLine(0, y, width - 1, y);
				break;
			}

			default:
				break;
		}
	}

	protected void drawChars(Graphics g, FontMetrics fm, char[] textChars, int offs,
			int len, int x, int y) {

		// When the bidi drawing method is available, it is called reflectively with this gadget's
		// directionality. If the call throws, the stack trace is printed and nothing is drawn.
		if (BidiExtension.drawCharsMethod != null) {
			try {
				BidiExtension.drawCharsMethod.invoke(null, g, fm, this.getDirectionality(),
						textChars, offs, len, x, y);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			PaintUtil.drawChars(g, fm, textChars, offs, len, x, y);
		}
	}

	public final int getFirstBaseLine() {
		// Uses the gadget's own font metrics, not a Graphics object, but the same formula as
		// paintText.
		FontMetrics fm = getFontMetrics(style.fontSpec.font);
		int ascent = fm.getAscent();
		int descent = fm.getDescent();
		int linePitch = (int) ((fm.getHeight() * style.lineHeight) + 0.5);
		return (ascent + linePitch - descent) / 2;
	}

	public final int getLastBaseLine() {
		// The text is a single line, so the last baseline equals the first.
		return getFirstBaseLine();
	}
}
