package com.obdelio.xmledit.styled;

import java.awt.Paint;

/** A paint that is applied to the entire background of a styled view. */
public interface BackgroundPaint {
    /**
     * Returns the Paint corresponding to this BackgroundPaint.
     * <p>
     * It may return <b>null</b> to indicate that this BackgroundPaint cannot be expressed as a java.awt.Paint.
     *
     * @param w Width of the rendering area.
     * @param h Height of the rendering area.
     * @return The Paint corresponding to this BackgroundPaint.
     */
    Paint getPaint(int w, int h);
}
