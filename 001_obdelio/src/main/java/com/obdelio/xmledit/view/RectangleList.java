package com.obdelio.xmledit.view;

/**
 * Receives the rectangles computed by a view, e.g. those covering a range of text.
 */
public interface RectangleList
{
    void appendRectangle(int x, int y, int width, int height);
}
