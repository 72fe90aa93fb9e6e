/*
 * Displays an image for a styled element view and answers to the styled view as one of its parts,
 * with a view and a role. Image content is made by createImageContent, which hands an
 * ImageContentBuilder the effective mode: the viewport's own mode if set, else the mode stored on
 * the document view's factory, else IMAGE. For URLs where asynchronous loading is preferred, the
 * content is queued with AsyncImageLoader and returned at once; otherwise it is built on the spot.
 * The tooltip is worked out once per image content and cached until discardImageContent clears it.
 */
package com.obdelio.xmledit.cssext;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.ImageContent;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Image;

/**
 * A ViewPart implementation to display an image.
 */
public class ImageViewportVP
    extends ImageViewportGadget
    implements StyledElementViewPart
{
    protected StyledElementView view;

    protected Role role;

    protected String toolTip;

    /** Not null = override the mode used by the StyledDocumentView. */
    protected ImageViewportMode mode;

    public ImageViewportVP(Style style, StyledElementView view, Role role)
    {
        // The inline flag must be known before super runs, so a static helper works it out from
        // the arguments and not from fields.
        super(style, view.getElement(), isInline(view, role));
        this.view = view;
        this.role = role;
        this.toolTip = null;
        this.mode = null;
    }

    /**
     * Standard and custom views follow the element view's own inline display; every other role is
     * laid out inline.
     */
    private static final boolean isInline(StyledElementView view, Role role)
    {
        boolean inline;

        switch (role) {
        case STANDARD_VIEW:
        case CUSTOM_VIEW:
            inline = view.isInlineDisplay();
            break;
        default:
            inline = true;
            break;
        }

        return inline;
    }

    // Intercepted to display image dimensions.

    public String getToolTip(int x, int y)
    {
        // A null toolTip means "not yet worked out"; it is computed only once image content
        // exists, then reused until discardImageContent resets it.
        if (toolTip == null && imageContent != null) {
            String text = imageContent.getImageDescription();

            if (text == null) {
                // The empty string records "no description" so later calls skip this work, yet the
                // check at the end still returns null.
                toolTip = "";
            } else {
                toolTip = text;

                // Size details are added only for VIEW content; other roles show the bare
                // description.
                if (imageContent.getRole() == ImageContent.Role.VIEW) {
                    Image image = imageContent.getImageView();

                    int width, height;
                    int natWidth, natHeight;

                    int[] size = AWTUtil.getUnscaledImageSize(image);
                    // Without an unscaled size, the image's own size is turned into logical pixels
                    // and no natural size (0) is given.
                    if (size == null) {
                        width  = image.getWidth(null);
                        height = image.getHeight(null);
                        natWidth = natHeight = 0;

                        int scaling = AWTUtil.getDisplayScaling();
                        // Only scalings above 100 percent are undone, e.g. 300 px at scaling 150
                        // gives rint(30000 / 150) = 200.
                        if (scaling > 100) {
                            width  = (int) Math.rint((100.0*width ) / scaling);
                            height = (int) Math.rint((100.0*height) / scaling);
                        }
                    } else {
                        // Here the unscaled size is shown as the size and the image's own pixel
                        // size as the natural size.
                        width  = size[0];
                        height = size[1];
                        natWidth  = image.getWidth(null);
                        natHeight = image.getHeight(null);
                    }

                    StringBuilder buf = new StringBuilder(text);
                    buf.append('\n');
                    BoxedImageContent.appendSizeInfo(width, height,
                                                     natWidth , natHeight,
                                                     buf);
                    toolTip = buf.toString();
                }
            }
        }

        // null rather than an empty string, so no tooltip shows for content with no description.
        if (toolTip == null || toolTip.length() == 0)
            return null;
        else
            return toolTip;
    }

    // ---------------------------------------------------------------------
    // Implementation of StyledElementViewPart interface

    public NodeView getView()
    {
        return view;
    }

    public ElementView getElementView()
    {
        return view;
    }

    public StyledElementView getStyledElementView()
    {
        return view;
    }

    public Role getRole()
    {
        return role;
    }

    // ---------------------------------------------------------------------
    // Implementation of DocumentListener interface

    public void detachingViewFromModel(Document doc, int listenerIndex)
    {
        // Dropping the content when the view leaves the model also clears the cached tooltip.
        discardImageContent();
    }

    // ---------------------------------------------------------------------
    // Mode and ImageContent

    /**
     * Sets mode.
     * The current image content is discarded.
     * @param mode mode.
     */
    public void setMode(ImageViewportMode mode)
    {
        // Unlike changeMode, this discards the content so that the next build uses the new mode;
        // ImageViewportMode.applyMode calls changeMode and makes its own choice about discarding.
        changeMode(mode);
        discardImageContent();
    }

    /**
     * Used by ImageViewportMode.applyMode.
     */
    protected void changeMode(ImageViewportMode mode)
    {
        this.mode = mode;
    }

    /**
     * Returns mode.
     * @return mode or null.
     */
    public ImageViewportMode getMode()
    {
        return mode;
    }

    /**
     * Returns mode.
     * @return mode or mode used by StyledDocumentView if no mode has been
     * set explicitly (mode == null).
     */
    public ImageViewportMode getModeDefaulted()
    {
        // The cast requires the root gadget to be a StyledDocumentView, where the shared mode is
        // stored.
        return (mode != null) ? mode :
            ImageViewportMode.getModeDefaulted((StyledDocumentView) getRoot());
    }

    /** Extended. */
    public void discardImageContent()
    {
        // Cleared first so the tooltip is rebuilt from whatever content comes next.
        toolTip = null;
        super.discardImageContent();
    }

    /** Overridden. */
    protected ImageContent createImageContent(
        double width, SizeType widthType,
        double height, SizeType heightType,
        boolean autoWidth, boolean autoHeight,
        ImageContent oldContent) throws Exception
    {
        ImageContentBuilder builder =
            new ImageContentBuilder(this, width, widthType, height, heightType,
                                    autoWidth, autoHeight);

        // The builder gets the effective mode, so a view-wide change reaches viewports that have
        // no mode of their own.
        builder.mode = getModeDefaulted();
        builder.fallbackImageContent = fallbackImageContent;

        setImageContentSource(builder);

        // Asynchronous content is handed the old content and returned before loading ends; the
        // synchronous branch lets build errors pass to the caller.
        if (builder.imageURL != null &&
            AsyncImageLoading.isPreferredFor(builder.imageURL)) {
            AsyncImageContent content =
                new AsyncImageContent(builder, oldContent);
            AsyncImageLoader.add(content);
            return content;
        }
        // else
        return builder.build();
    }
}
