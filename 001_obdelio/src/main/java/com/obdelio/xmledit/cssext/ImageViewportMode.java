package com.obdelio.xmledit.cssext;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.view.ViewFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Identifies what an ImageViewportVP should display.
 */
public enum ImageViewportMode {
    /** Displays image scaled to fit viewport. */
    IMAGE,

    // Displays thumbnail scaled to fit viewport.
    THUMBNAIL,

    /** Displays unscaled image in a box. */
    BOX;

    private static final String PROPERTY_KEY =
        ImageViewportMode.class.getName() + ".mode";

    /**
     * Parses string and returns matching mode.
     * @param s the string to be parsed.
     * @return mode or null.
     */
    public static ImageViewportMode fromString(String s)
    {
        if ("image".equals(s))
            return IMAGE;
        else if ("thumbnail".equals(s))
            return THUMBNAIL;
        else if ("box".equals(s))
            return BOX;

        return null;
    }

    /**
     * Returns ImageViewportMode as string.
     * @return ImageViewportMode as string.
     */
    public String toString()
    {
        switch (this) {
        case IMAGE:
            return "image";
        case THUMBNAIL:
            return "thumbnail";
        case BOX:
            return "box";
        }
        return "???";
    }

    /**
     * Changes mode used by ImageViewportVP's.
     * @param mode the new mode. If null, IMAGE is used.
     * @param view the StyledDocumentView.
     * @see #getModeDefaulted
     */
    public static final void setMode(StyledDocumentView view, ImageViewportMode mode)
    {
        ViewFactory viewFactory = view.getViewFactory();

        if (mode == null)
            viewFactory.removeProperty(PROPERTY_KEY);
        else
            viewFactory.putProperty(PROPERTY_KEY, mode);
    }

    /**
     * Returns mode used by ImageViewportVP's.
     * @param view the StyledDocumentView.
     * @return mode or null.
     */
    public static final ImageViewportMode getMode(StyledDocumentView view)
    {
        return (ImageViewportMode)
            view.getViewFactory().getProperty(PROPERTY_KEY);
    }

    /**
     * Returns mode used by ImageViewportVP's.
     * @param view the StyledDocumentView.
     * @return mode or IMAGE if no mode has been set explicitly.
     */
    public static final ImageViewportMode getModeDefaulted(StyledDocumentView view)
    {
        ImageViewportMode mode = getMode(view);
        return (mode != null) ? mode : IMAGE;
    }

    /**
     * Sets mode and applies it to all the ImageViewportVP's of specified view.
     */
    public static final void applyMode(ImageViewportMode mode,
                                       StyledDocumentView view)
    {
        ImageViewportMode oldMode = getMode(view);
        // A null stored mode and a null argument count as equal. Setting IMAGE explicitly while
        // none is stored still goes on, even though the effective mode stays IMAGE.
        if (mode == oldMode)
            return;

        // Holds pairs: a viewport, then its effective mode before the change. They are collected
        // before setMode so that getModeDefaulted still reports the old view-wide mode.
        ArrayList<Object> list = new ArrayList<Object>();
        collectViewports(view, list);

        setMode(view, mode);
        applyMode((mode != null) ? mode : IMAGE, list);
    }

    private static final void collectViewports(GadgetContainer container,
                                               List<Object> list)
    {
        for (Gadget gadget : container.getChildren()) {
            if (gadget instanceof ImageViewportVP) {
                ImageViewportVP viewport = (ImageViewportVP) gadget;
                list.add(viewport);
                // Kept next to the viewport so applyMode can tell whether this viewport's
                // effective mode really changes.
                list.add(viewport.getModeDefaulted());
            } else if (gadget instanceof GadgetContainer)
                collectViewports((GadgetContainer) gadget, list);
        }
    }

    private static final void applyMode(ImageViewportMode mode, List<Object> list)
    {
        int n = list.size();
        // Steps by two over the (viewport, old mode) pairs built by collectViewports.
        for (int i = 0; i < n; i += 2) {
            ImageViewportVP viewport = (ImageViewportVP) list.get(i);
            ImageViewportMode oldMode = (ImageViewportMode) list.get(i + 1);

            // Drops any per-viewport override, so every viewport follows the view's new mode.
            viewport.changeMode(null);

            // Only viewports whose effective mode changes lose their content. The others keep what
            // is already built.
            if (mode != oldMode)
                viewport.discardImageContent();

            // A viewport without content, whether just discarded or never built, is refreshed.
            if (viewport.getImageContent() == null)
                viewport.refresh();
        }
    }
}
