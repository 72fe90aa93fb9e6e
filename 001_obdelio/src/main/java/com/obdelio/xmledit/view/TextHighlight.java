/*
 * Fills the rectangles covering the text between two locations in light blue by default, drawn
 * below the text. relayout puts the two locations in order, lets the document view write the
 * covering rectangles into rectList, and derives bounds as their union. paint and contains read
 * that list afterwards, so they reflect the last relayout only.
 */
package com.obdelio.xmledit.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.TextLocation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Highlights the text between two text locations by filling the
 * rectangles covering it.
 */
public class TextHighlight implements Highlight
{
    public static class Settings extends HighlightSettings
    {
        public Settings()
        {
            color = new Color(0xb8, 0xcf, 0xe5);
        }
    }

    protected DocumentView docView;
    protected TextLocation textLocation;
    protected TextLocation textLocation2;
    protected Settings settings;

    /**
     * The rectangles computed by the last {@link #relayout}.
     */
    protected RectangleListImpl rectList = new RectangleListImpl();
    protected Rectangle bounds = new Rectangle();

    public TextHighlight(DocumentView docView, TextLocation textLocation,
                         TextLocation textLocation2, Settings settings)
    {
        this.docView = docView;
        this.textLocation = textLocation;
        this.textLocation2 = textLocation2;
        this.settings = settings;
    }

    public TextLocation getTextLocation()
    {
        return textLocation;
    }

    public TextLocation getTextLocation2()
    {
        return textLocation2;
    }

    public DocumentView getDocumentView()
    {
        return docView;
    }

    public boolean isPrintable()
    {
        return false;
    }

    public boolean isAboveText()
    {
        return false;
    }

    public Rectangle getBounds()
    {
        return bounds;
    }

    public boolean contains(int x, int y)
    {
        // Only the first size entries are live; slots beyond size hold old rectangles kept for
        // reuse.
        for (int i = 0; i < rectList.size; ++i) {
            if (rectList.list[i].contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    public Rectangle relayout()
    {
        TextLocation from = textLocation;
        TextLocation to = textLocation2;
        // The locations may come in either order; when the first is after the second they are
        // swapped, so modelToView receives the earlier location first.
        if (from.isAfter(to)) {
            from = textLocation2;
            to = textLocation;
        }
        docView.modelToView(from.getTextNode(), from.getOffset(),
                            to.getTextNode(), to.getOffset(), rectList);

        // bounds is recomputed on every call from the rectangles just produced.
        bounds.setBounds(0, 0, 0, 0);
        for (int i = 0; i < rectList.size; ++i) {
            AWTUtil.union(bounds, rectList.list[i]);
        }
        return bounds;
    }

    public void paint(Graphics graphics)
    {
        // Hidden marks skip drawing but keep the computed rectangles.
        if (!docView.isShowingMarks()) {
            return;
        }
        graphics.setColor(settings.color);
        for (int i = 0; i < rectList.size; ++i) {
            Rectangle r = rectList.list[i];
            // Unlike NodeHighlight's outlines, these rectangles are filled at their full width and
            // height.
            graphics.fillRect(r.x, r.y, r.width, r.height);
        }
    }

    public void dispose()
    {
        // After this, getMark, getMark2 and the location getters return null.
        docView = null;
        textLocation = textLocation2 = null;
    }

    public Mark getMark()
    {
        return textLocation;
    }

    public Mark getMark2()
    {
        return textLocation2;
    }
}
