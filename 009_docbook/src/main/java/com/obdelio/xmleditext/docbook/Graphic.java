/*
 * Maps the attributes of a DocBook graphic element onto an image viewport gadget.
 * getImageViewportStyle filters the style list handed over for the viewport.
 * configureImageViewport then picks the image source, either an SVG or MathML child found by
 * findSourceElement or the fileref attribute, and sets content size, viewport size and alignment
 * from the element's attributes. It also registers dependencies on those attributes with the view
 * factory once per element name. newImageViewport returns the drag-and-drop capable viewport.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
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

/**
 * DnD capable image viewport for DocBook graphics.
 */
public class Graphic
    extends ImageViewport
{
    /**
     * Every attribute below is in no namespace, so the same names apply to DocBook elements with
     * or without a namespace.
     */
    private static final Name FILEREF_ATTR =
        Name.get(Namespace.NONE, "fileref");
    private static final Name WIDTH_ATTR =
        Name.get(Namespace.NONE, "width");
    private static final Name DEPTH_ATTR =
        Name.get(Namespace.NONE, "depth");
    private static final Name CONTENTWIDTH_ATTR =
        Name.get(Namespace.NONE, "contentwidth");
    private static final Name CONTENTDEPTH_ATTR =
        Name.get(Namespace.NONE, "contentdepth");
    private static final Name SCALE_ATTR =
        Name.get(Namespace.NONE, "scale");
    private static final Name SCALEFIT_ATTR =
        Name.get(Namespace.NONE, "scalefit");
    private static final Name ALIGN_ATTR =
        Name.get(Namespace.NONE, "align");
    private static final Name VALIGN_ATTR =
        Name.get(Namespace.NONE, "valign");

    /**
     * Used to register one factory dependency per attribute, so a change to any of them triggers a
     * refresh.
     */
    private static final Name[] ATTR_NAMES = {
        FILEREF_ATTR, WIDTH_ATTR, DEPTH_ATTR,
        CONTENTWIDTH_ATTR, CONTENTDEPTH_ATTR,
        SCALE_ATTR, SCALEFIT_ATTR,
        ALIGN_ATTR, VALIGN_ATTR
    };

    /**
     * Constructor.
     */
    public Graphic()
    {}

    /**
     * Returns <code>null</code> unless every property of the style list
     * is an identifier.
     */
    @Override
    protected Style getImageViewportStyle(Element elem, Style baseStyle,
                                          StyleValue[] lstyle,
                                          ViewFactoryBase factory)
    {
        boolean includeBase = false;
        // The list is read as property/value pairs, and a trailing odd item is ignored; a length
        // of 5 gives pairCount 4, so items 0 and 2 are tested.
        int pairCount = (lstyle.length / 2 * 2);
        int p = 0;

        while (p < pairCount) {
            if (lstyle[p].type == StyleValue.Type.IDENTIFIER) {
                includeBase = true;
                p += 2; // skip property and value
            } else {
                return null;
            }
        }

        // An empty list leaves includeBase false and returns baseStyle; if the conversion yields
        // null, baseStyle is also returned, and a non-null result is shared through the factory.
        if (includeBase) {
            Style style =
                StyleValueUtil.valueListToStyle(factory, lstyle, baseStyle, elem);

            if (style != null) {
                return factory.shareStyle(style);
            }
        }

        return baseStyle;
    }

    @Override
    protected void configureImageViewport(ImageViewportGadget gadget,
                                          Element elem, Style style,
                                          StyleValue[] lstyle,
                                          ViewFactoryBase factory)
    {
        Element sourceElement = null;
        Namespace namespace = elem.getNamespace();

        // Only namespaced DocBook elements are searched for an inline source, and only when
        // fileref is absent, so fileref takes precedence.
        if (namespace == Namespace.DOCBOOK && !elem.hasAttribute(FILEREF_ATTR)) {
            // An SVG or MathML child element, if any, is the image
            // source; otherwise the fileref attribute is edited.

            sourceElement = findSourceElement(elem);
        }

        if (sourceElement != null) {
            gadget.setSourceElement(sourceElement);
            gadget.setResourceType(ResourceType.XML);
        } else {
            gadget.setEditedAttribute(FILEREF_ATTR);
            gadget.setResourceType(ResourceType.ANY_URI);
        }

        gadget.setSmooth(true);

        String contentWidth = elem.getAttribute(CONTENTWIDTH_ATTR);
        String contentDepth = elem.getAttribute(CONTENTDEPTH_ATTR);

        String width = elem.getAttribute(WIDTH_ATTR);
        String depth = elem.getAttribute(DEPTH_ATTR);

        // One SizeInfo is reused: each successful parseSize overwrites size and sizeType, so the
        // values are read right after each call.
        ImageViewportFactory.SizeInfo sizeinfo =
            new ImageViewportFactory.SizeInfo();

        // contentwidth or contentdepth, when either is present, overrides scale and scalefit
        // entirely.
        if (contentWidth == null && contentDepth == null) {
            String scale = elem.getAttribute(SCALE_ATTR);
            double pct;

            if (scale != null) {
                scale = scale.trim();
                // A trailing percent sign is optional, so "50%" and "50" both give 50 percent on
                // both axes; non-numeric, zero or negative values leave the content size unset.
                if (scale.endsWith("%")) {
                    scale = scale.substring(0, scale.length()-1);
                }

                pct = -1.0;
                try {
                    pct = Double.parseDouble(scale);
                } catch(NumberFormatException e) {
                }

                if (pct > 0.0) {
                    gadget.setContentWidth(pct, SizeType.PERCENT);
                    gadget.setContentHeight(pct, SizeType.PERCENT);
                }
            } else {
                // Enforce "fit" when:
                //   1. scalefit is 1, or
                //   2. scalefit is missing and width or depth is present.

                boolean enforceFit = false;

                // Any scalefit other than "1" disables fitting, even alongside width or depth; for
                // example scalefit="0" width="5cm" does not fit.
                String scaleFit = elem.getAttribute(SCALEFIT_ATTR);
                if (scaleFit != null) {
                    scaleFit = scaleFit.trim();
                    enforceFit = "1".equals(scaleFit);
                } else {
                    if (width != null || depth != null) {
                        enforceFit = true;
                    }
                }

                if (enforceFit) {
                    gadget.setContentWidth(0.0, SizeType.FIT);
                    gadget.setContentHeight(0.0, SizeType.FIT);
                }
            }
        } else {
            if (contentWidth != null &&
                parseSize(contentWidth, factory, style, sizeinfo)) {
                gadget.setContentWidth(sizeinfo.size, sizeinfo.sizeType);
            }

            if (contentDepth != null &&
                parseSize(contentDepth, factory, style, sizeinfo)) {
                gadget.setContentHeight(sizeinfo.size, sizeinfo.sizeType);
            }
        }

        // width and depth size the viewport in either branch above, independently of the content
        // size.
        if (width != null && parseSize(width, factory, style, sizeinfo)) {
            gadget.setViewportWidth(sizeinfo.size, sizeinfo.sizeType);
        }

        if (depth != null && parseSize(depth, factory, style, sizeinfo)) {
            gadget.setViewportHeight(sizeinfo.size, sizeinfo.sizeType);
        }

        String align = elem.getAttribute(ALIGN_ATTR);
        if (align != null) {
            align = align.trim();
            // Unrecognized align or valign values leave the gadget's alignment as it was.
            if ("left".equals(align)) {
                gadget.setHAlign(ImageViewportGadget.ALIGN_LEFT);
            } else if ("center".equals(align)) {
                gadget.setHAlign(ImageViewportGadget.ALIGN_CENTER);
            } else if ("right".equals(align)) {
                gadget.setHAlign(ImageViewportGadget.ALIGN_RIGHT);
            }
        }

        String valign = elem.getAttribute(VALIGN_ATTR);
        if (valign != null) {
            valign = valign.trim();
            if ("top".equals(valign)) {
                gadget.setVAlign(ImageViewportGadget.ALIGN_TOP);
            } else if ("middle".equals(valign)) {
                gadget.setVAlign(ImageViewportGadget.ALIGN_MIDDLE);
            } else if ("bottom".equals(valign)) {
                gadget.setVAlign(ImageViewportGadget.ALIGN_BOTTOM);
            }
        }

        // scalefit serves as the probe, because every name in ATTR_NAMES is registered in the same
        // pass, so one present means all are.
        if (!factory.hasDependency(elem.getName(), SCALEFIT_ATTR)) {
            // Register the dependencies on the image attributes once.

            String localName = elem.getLocalName();

            // Dependencies are keyed by the element's namespace and local name, so they cover
            // every element of that name, not only this one.
            for (Name name : ATTR_NAMES) {
                factory.addDependency(namespace, localName,
                                      name.namespace, name.localPart);
            }

            if (namespace == Namespace.DOCBOOK) {
                // Also depend on imagedata child elements.

                factory.addDependencyOnChildren(Namespace.DOCBOOK,
                                                "imagedata");
            }
        }
    }

    protected static final Element
    findSourceElement(Element elem)
    {
        // Returns the first SVG or MathML child in document order, skipping elements in other
        // namespaces, or null when there is none.
        for (Node child = elem.getFirstChild();
             child != null;
             child = child.getNextSibling()) {

            if (child instanceof Element) {
                Element elem0 = (Element) child;
                Namespace namespace = elem0.getNamespace();

                if (namespace == Namespace.SVG ||
                    namespace == Namespace.MATHML) {

                    return elem0;
                }
            }
        }

        return null;
    }

    @Override
    protected ImageViewportVP newImageViewport(Style style,
                                               StyledElementView view,
                                               StyledElementViewPart.Role role)
    {
        // Chooses the drag-and-drop variant of the image viewport for each view part.
        return newDnDImageViewport(style, view, role);
    }
}
