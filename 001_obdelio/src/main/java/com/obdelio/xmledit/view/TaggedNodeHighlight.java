package com.obdelio.xmledit.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xmledit.edit.NodeMark;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Highlights a node by a small tag, a filled triangle, at the top-left
 * corner of its view, e.g. the place where something is going to be dropped.
 */
public class TaggedNodeHighlight extends NodeHighlight
{
    public static class Settings extends NodeHighlight.Settings
    {
        public Settings()
        {
            color = java.awt.Color.darkGray;
        }
    }

    public TaggedNodeHighlight(DocumentView docView, NodeMark mark, Settings settings)
    {
        super(docView, mark, null, settings);
    }

    @Override
    public Rectangle relayout()
    {
        super.relayout();
        int z = AWTUtil.px(8);
        if (bounds.width > 0) {
            bounds.setBounds(bounds.x, bounds.y, z + 1, z + 1);
        }
        return bounds;
    }

    @Override
    public void paint(Graphics graphics)
    {
        if (bounds.width <= 0 || !docView.isShowingMarks()) {
            return;
        }
        int z = bounds.width - 1;
        graphics.setColor(settings.color);
        graphics.fillPolygon(new int[] { bounds.x, bounds.x + z, bounds.x },
                             new int[] { bounds.y, bounds.y, bounds.y + z }, 3);
    }
}
