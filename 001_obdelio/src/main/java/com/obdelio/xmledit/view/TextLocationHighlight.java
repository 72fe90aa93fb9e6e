/*
 * Draws a thin vertical bar at a text location in a document view, above the text and never
 * printed. relayout asks the view to map the location's text node and offset into the shared
 * bounds rectangle, then narrows the bar to LINE_THICKNESS. paint, contains and getBounds all read
 * those cached bounds, so relayout must run before they give a useful result. dispose drops the
 * view and location references.
 */
package com.obdelio.xmledit.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.TextLocation;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Highlights a text location by a vertical bar.
 */
public class TextLocationHighlight implements Highlight
{
    /**
     * Defaults the bar color to blue; a caller may change color on its own instance.
     */
    public static class Settings extends HighlightSettings
    {
        public Settings()
        {
            color = java.awt.Color.blue;
        }
    }

    /**
     * The width of the bar.
     */
    public static final int LINE_THICKNESS = Math.max(1, AWTUtil.px(1));

    protected DocumentView docView;
    protected TextLocation textLocation;
    protected Settings settings;

    /**
     * The bounds computed by the last {@link #relayout}.
     */
    protected Rectangle bounds = new Rectangle();

    public TextLocationHighlight(DocumentView docView, TextLocation textLocation,
                                 Settings settings)
    {
        this.docView = docView;
        this.textLocation = textLocation;
        this.settings = settings;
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
        return true;
    }

    public Rectangle getBounds()
    {
        return bounds;
    }

    public boolean contains(int x, int y)
    {
        return bounds.contains(x, y);
    }

    public Rectangle relayout()
    {
        // modelToView fills bounds in place; a height of zero means the location has no visible
        // position, so the width is left as the view set it and paint draws nothing.
        docView.modelToView(textLocation.getTextNode(), textLocation.getOffset(), bounds);
        if (bounds.height > 0) {
            bounds.width = LINE_THICKNESS;
        }
        return bounds;
    }

    public void paint(Graphics graphics)
    {
        // Example: bounds x=40, y=10, height=14 fill a bar from x=40 to 40+LINE_THICKNESS, but
        // only while the view is showing marks.
        if (bounds.height > 0 && docView.isShowingMarks()) {
            graphics.setColor(settings.color);
            graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    public void dispose()
    {
        docView = null;
        textLocation = null;
    }

    public Mark getMark()
    {
        // The location is this highlight's single mark; getMark2 returns null because there is no
        // second end.
        return textLocation;
    }

    public Mark getMark2()
    {
        return null;
    }
}
