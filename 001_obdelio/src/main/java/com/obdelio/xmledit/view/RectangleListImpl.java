package com.obdelio.xmledit.view;

import java.awt.Rectangle;

/**
 * A reusable RectangleList: the first size entries of list are used. The
 * Rectangle objects are kept and refilled by later appends.
 */
public final class RectangleListImpl implements RectangleList
{
    public Rectangle[] list = new Rectangle[8];
    public int size;

    public void appendRectangle(int x, int y, int width, int height)
    {
        if (size == list.length) {
            Rectangle[] list2 = new Rectangle[2 * size];
            System.arraycopy(list, 0, list2, 0, size);
            list = list2;
        }
        Rectangle r = list[size];
        if (r == null) {
            r = list[size] = new Rectangle();
        }
        r.setBounds(x, y, width, height);
        ++size;
    }

    public void removeAll()
    {
        size = 0;
    }
}
