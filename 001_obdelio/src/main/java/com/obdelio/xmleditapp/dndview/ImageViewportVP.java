package com.obdelio.xmleditapp.dndview;

import com.obdelio.xmledit.gadget.AppEvent;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;

/**
 * An image viewport from which the image can be dragged: dragging it drops its location.
 */
public class ImageViewportVP extends com.obdelio.xmledit.cssext.ImageViewportVP
{
    public ImageViewportVP(Style style, StyledElementView elementView, Role role)
    {
        super(style, elementView, role);
    }

    /**
     * Handles drag events, when the image has a location.
     */
    public boolean isAppEventHandler(AppEvent event)
    {
        return (event instanceof DragEvent) && getSourceURL() != null;
    }

    /**
     * Returns the location of the image, or null if the event is outside this viewport.
     */
    public Object handleAppEvent(AppEvent event)
    {
        int x = event.getX();
        int y = event.getY();
        if (x < 0 || x >= width || y < 0 || y >= height || getSourceURL() == null)
            return null;

        return getSourceURL().toExternalForm();
    }
}
