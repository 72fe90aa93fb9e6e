/*
 * Configures the image viewport gadget that renders a DITA image element. The image comes from the
 * resolved keyref when that yields a valid URL; otherwise the gadget edits the href attribute.
 * Content size comes from width and height if either is present, else from scale, else from
 * scalefit, and horizontal alignment comes from align. The style factory is also told that the
 * element's rendering depends on these attributes, once per element name.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.cssext.ImageViewport;
import com.obdelio.xmledit.cssext.ImageViewportFactory;
import com.obdelio.xmledit.cssext.ImageViewportGadget;
import com.obdelio.xmledit.cssext.ImageViewportVP;
import com.obdelio.xmledit.cssext.ResourceType;
import com.obdelio.xmledit.cssext.StyleValueUtil;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.net.MalformedURLException;

public final class Image
    extends ImageViewport
    implements Constants
{
    /**
     * Attributes whose changes must restyle the element; scalefit also serves as the marker that
     * the whole set has been registered.
     */
    private static final Name ALIGN_NAME =
        Name.get(Namespace.NONE, "align");
    private static final Name SCALE_NAME = 
        Name.get(Namespace.NONE, "scale");
    private static final Name SCALEFIT_NAME = 
        Name.get(Namespace.NONE, "scalefit");
    private static final Name[] ATTR_NAMES = new Name[]{
        HREF_NAME, KEYREF_NAME, 
        ALIGN_NAME, WIDTH_NAME, HEIGHT_NAME, SCALE_NAME, SCALEFIT_NAME};

    protected Style getImageViewportStyle(
        Element elem, Style style, StyleValue[] values, ViewFactoryBase styleFactory)
    {
        boolean shouldShare = false;

        // values holds pairs, and only the first value of each pair is checked; any non-identifier
        // makes the method return null. With no pairs, the given style is returned unchanged.
        for (int i = 0, ndecls = values.length / 2; i < ndecls; ++i) {
            StyleValue value = values[2 * i];
            if (value.type != StyleValue.Type.IDENTIFIER)
                // Only identifier values are supported.
                return null;

            shouldShare = true;
        }

        if (shouldShare) {
            // If the conversion yields null, the original style is kept.
            Style newStyle = 
                StyleValueUtil.valueListToStyle(styleFactory, values, style, elem);
            if (newStyle != null)
                style = styleFactory.shareStyle(newStyle);
        }

        return style;
    }

    protected void configureImageViewport(ImageViewportGadget gadget, 
        Element elem, Style style, StyleValue[] values, ViewFactoryBase styleFactory)
    {
        boolean useHref = true;

        // 1. Determine image URL.

        String keyref = elem.getAttribute(KEYREF_NAME);
        if (keyref != null) {
            keyref = keyref.trim();
            if (keyref.length() > 0) {
                // A blank keyref, a key that does not resolve, or a resolved URL that is malformed
                // all fall back to href.
                String imageURL = DITAHelp.resolveKey(keyref, elem);

                if (imageURL != null) {
                    try {
                        gadget.setSourceURL(URLUtil.createURL(imageURL));

                        useHref = false;
                    } catch (MalformedURLException e) {
                    }
                }
            }
        }

        if (useHref)
            gadget.setEditedAttribute(HREF_NAME);

        gadget.setResourceType(ResourceType.ANY_URI);
        gadget.setSmooth(true);

        // 2. Configure optional content width/height.

        String width = elem.getAttribute(WIDTH_NAME);
        String height = elem.getAttribute(HEIGHT_NAME);

        // One SizeInfo is reused for width and then height; when parseSize returns false, that
        // dimension is left unset.
        ImageViewportFactory.SizeInfo sizeInfo = 
            new ImageViewportFactory.SizeInfo();

        // Width or height takes precedence: when either is present, scale and scalefit are
        // ignored, even if only one dimension is given.
        if (width != null || height != null) {
            if (width != null && parseSize(width, styleFactory, style, sizeInfo))
                gadget.setContentWidth(sizeInfo.size, sizeInfo.sizeType);
            if (height != null && parseSize(height, styleFactory, style, sizeInfo))
                gadget.setContentHeight(sizeInfo.size, sizeInfo.sizeType);
        } else {
            String scale = elem.getAttribute(SCALE_NAME);
            if (scale != null) {
                scale = scale.trim();

                if (scale.endsWith("%")) {
                    scale = scale.substring(0, scale.length() - 1);
                }

                // Example: scale="50%" becomes 50, and both content dimensions are set to 50
                // percent; "0", a negative number or text that does not parse leaves the size
                // unscaled.
                double s = -1;

                try {
                    s = Double.parseDouble(scale);
                } catch (NumberFormatException e) {
                }

                if (s > 0) {
                    gadget.setContentWidth(s, SizeType.PERCENT);
                    gadget.setContentHeight(s, SizeType.PERCENT);
                }

            } else {
                boolean scalefit = false;

                String scalefitValue = elem.getAttribute(SCALEFIT_NAME);
                // Only "yes", after trimming, turns scalefit on.
                if (scalefitValue != null)
                    scalefit = "yes".equals(scalefitValue.trim());

                if (scalefit) {
                    // scalefit="yes"

                    gadget.setContentWidth(0, SizeType.FIT);
                    gadget.setContentHeight(0, SizeType.FIT);

                    // The viewport spans the full available width and height, and the content is
                    // fitted into it.
                    gadget.setViewportWidth(100, SizeType.PERCENT);
                    gadget.setViewportHeight(100, SizeType.PERCENT);
                }
            }
        }

        // 3. Configure horizontal alignment.

        gadget.setHAlign(ImageViewportGadget.ALIGN_LEFT);

        // Left is set first, so a missing or unrecognized align value keeps left alignment.
        String align = elem.getAttribute(ALIGN_NAME);

        if (align != null) {
            align = align.trim();
            if ("center".equals(align))
                gadget.setHAlign(ImageViewportGadget.ALIGN_CENTER);
            else if ("right".equals(align))
                gadget.setHAlign(ImageViewportGadget.ALIGN_RIGHT);
        }

        // 4. Dependencies.

        if (! styleFactory.hasDependency(elem.getName(), SCALEFIT_NAME)) {
            // Dependencies are registered against the element's own namespace and local name, so
            // this loop runs once per element name.
            Namespace nsCSS = elem.getNamespace();
            String localCSS = elem.getLocalName();

            for (Name attrName : ATTR_NAMES) {
                styleFactory.addDependency(nsCSS, localCSS, 
                    attrName.namespace, attrName.localPart);
            }
        }
    }

    /**
     * Uses the drag-and-drop capable variant of the image viewport.
     */
    protected ImageViewportVP newImageViewport(
        Style style, StyledElementView sev, StyledElementViewPart.Role hrole)
    {
        return newDnDImageViewport(style, sev, hrole);
    }
}
