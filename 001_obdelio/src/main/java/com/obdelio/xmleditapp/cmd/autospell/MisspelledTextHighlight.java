/*
 * Paints a misspelled range as a red underline, drawn as two interleaved dashed rows on rectangles
 * taller than two pixels and as one plain line otherwise.
 */
package com.obdelio.xmleditapp.cmd.autospell;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.TextHighlight;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

final class MisspelledTextHighlight extends TextHighlight
{
	public static class Settings extends TextHighlight.Settings
	{
		public Settings()
		{
			color = Color.red;
		}
	}

	/**
	 * Shared by all instances and built by the first constructor call.
	 */
	private static float[] PATTERN;
	private static BasicStroke STROKE1;
	private static BasicStroke STROKE2;

	public MisspelledTextHighlight(DocumentView docView,
			TextLocation start, TextLocation end,
			Settings settings)
	{
		super(docView, start, end, settings);

		if (PATTERN == null) {
			PATTERN = new float[] {AWTUtil.px(2.0F), AWTUtil.px(2.0F)};
			STROKE1 = new BasicStroke(AWTUtil.px(1.0F),
					BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
					AWTUtil.px(10.0F), PATTERN, 0); 
			// Same dash pattern as STROKE1 but with a phase equal to one dash length, so its
			// dashes fall into STROKE1's gaps.
			STROKE2 = new BasicStroke(AWTUtil.px(1.0F),
					BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
					AWTUtil.px(10.0F), PATTERN, AWTUtil.px(2.0F)); 
		}
	}

	@Override
    public void paint(Graphics graphics)
	{
		if (!docView.isShowingMarks()) {
			return;
		}

		int nrects = rectList.size;
		if (nrects <= 0) {
			return;
		}

		Graphics2D g2s = (Graphics2D) graphics;
		Rectangle clip = g2s.getClipBounds();

		g2s.setColor(settings.color);

		Rectangle[] list = rectList.list;
		for (int i = 0; i < nrects; ++i) {
			Rectangle r = list[i];

			// Skips rectangles lying wholly outside the clip; a null clip means every rectangle is
			// painted.
			if (clip != null &&
			    (r.x >= clip.x + clip.width ||
			     r.y >= clip.y + clip.height ||
			     r.x + r.width <= clip.x ||
			     r.y + r.height <= clip.y)) {
				continue;
			}

			// For r at x 10, y 20, width 30, height 15, the line runs from x 10 to 39 on y 34, the
			// rectangle's last row, and the second row sits at y 34 minus px(1).
			int x1 = r.x;
			int y1 = r.y + r.height - 1;
			int x2 = r.x + r.width - 1;

			if (r.height > 2) {
				// Paint a double, dashed underline below r
				
				Stroke saved = g2s.getStroke();
				
				g2s.setStroke(STROKE1);
				g2s.drawLine(x1, y1, x2, y1);
				
				int y2 = y1 - AWTUtil.px(1);
				g2s.setStroke(STROKE2);
				g2s.drawLine(x1, y2, x2, y2);
				
				g2s.setStroke(saved);
			} else {
				graphics.drawLine(x1, y1, x2, y1);
			}
		}
	}
}
