/*
 * Turns a list of image-viewport style properties, given as alternating name and value entries,
 * into a configured image viewport for an element. createGadget first derives a style with
 * getImageViewportStyle, then builds the gadget through the overridable newImageViewport hook. It
 * then hands the same list to configureImageViewport, which applies each recognised property to
 * the gadget. A descendant source is found by evaluating an XPath expression against the element,
 * and an edited attribute registers a style dependency with the view factory. newDnDImageViewport
 * offers another construction path: it looks up a class by name once and falls back to the plain
 * viewport part.
 */
package com.obdelio.xmledit.cssext;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.styledgadget.AbstractImageViewport;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.lang.reflect.Constructor;
import java.net.URL;

/**
 * Supplies the style and configuration steps that ImageViewportFactory.createImageViewport calls,
 * and also serves as a GadgetFactory for styled element views.
 */
public class ImageViewport
    extends ImageViewportFactory
    implements GadgetFactory
{
    public ImageViewport()
    {
    }

    /**
     * Returns parentStyle unchanged when every name in the list is one of the image-viewport
     * properties below, because those only configure the gadget. Otherwise the whole list is
     * converted into a style and shared through bf.
     */
    protected Style getImageViewportStyle(
        Element element, Style parentStyle, StyleValue[] list,
        ViewFactoryBase bf)
    {
        Style style = parentStyle;

        boolean useless = true;
        // The list holds name/value pairs, and rounding its length down to an even number drops an
        // unpaired trailing name: a length of 5 gives n = 4, which is two pairs.
        for (int i = 0, n = list.length/2*2; i < n; i += 2) {
            StyleValue sv = list[i];

            if (sv.type == StyleValue.Type.IDENTIFIER) {
                String id = sv.string;

                if ("attribute".equals(id) ||
                    "source".equals(id) ||
                    "descendant".equals(id) ||
                    "data-type".equals(id) ||
                    "gzip".equals(id) ||
                    "viewport-width".equals(id) ||
                    "viewport-height".equals(id) ||
                    "content-width".equals(id) ||
                    "content-height".equals(id) ||
                    "preserve-aspect-ratio".equals(id) ||
                    "smooth".equals(id) ||
                    "horizontal-align".equals(id) ||
                    "vertical-align".equals(id) ||
                    "fallback-image".equals(id)) {

                    // Useless.
                } else {
                    // One property that is not an image-viewport property is enough to need a
                    // derived style, so the scan stops here.
                    useless = false;
                    break;
                }
            } else {
                // A name slot that is not an identifier ends the scan with a null result, which
                // createGadget passes on as the gadget's style.
                return null;
            }
        }

        if (useless) {
            // The same style will be generated eventually.
            // Optimize: reuse the parent style.
        } else {
            Style s = StyleValueUtil.valueListToStyle(bf, list, style, element);

            // If conversion yields nothing, the parent style is kept; otherwise the instance
            // returned by bf.shareStyle is used.
            if (s != null) {
                style = bf.shareStyle(s);
            }
        }

        return style;
    }

    /**
     * Applies each recognised name/value pair to iv in list order and skips unknown identifiers.
     * The single SizeInfo holder is reused for every size property; styleValueToSize overwrites it
     * or resets it on each call, so no size carries over from one property to the next.
     */
    protected void configureImageViewport(
        ImageViewportGadget iv,
        Element element, Style style, StyleValue[] list, ViewFactoryBase bf)
    {
        Name editedAttr = null;

        SizeInfo size = new SizeInfo();

        for (int i = 0, n = list.length/2*2; i < n; i += 2) {
            StyleValue sv = list[i];

            if (sv.type == StyleValue.Type.IDENTIFIER) {
                String id = sv.string;

                StyleValue value = list[i + 1];

                if ("attribute".equals(id)) {
                    // The attribute name is resolved against the stylesheet; the last one resolved
                    // is remembered for the dependency set up after the loop.
                    editedAttr = value.nameValue(element, bf.getStyleSheet());
                    if (editedAttr != null) {
                        iv.setEditedAttribute(editedAttr);
                    }
                } else if ("source".equals(id)) {
                    URL url = StyleValueUtil.styleValueToURL(value, element);
                    if (url != null) {
                        iv.setSourceURL(url);
                    }
                } else if ("descendant".equals(id)) {
                    Element e = null;
                    String xpath = value.stringValue(element);

                    if (xpath != null) {
                        try {
                            // The expression is evaluated with the element as context and the
                            // stylesheet as prefix map. Any parse or evaluation exception is
                            // swallowed and leaves e null.
                            XNode sourceElement = evalAsNode(
                                xpath, bf.getStyleSheet(), element);

                            if (sourceElement != null &&
                                sourceElement instanceof Element) {

                                e = (Element)sourceElement;
                            }
                        } catch (Exception x) {
                        }
                    }

                    // Only a proper descendant is accepted; checking it here avoids the
                    // IllegalArgumentException that setSourceElement throws for the element itself
                    // or for a node outside it.
                    if (e != null && e.isDescendantOf(element) && e != element) {
                        iv.setSourceElement(e);
                    }
                } else if ("data-type".equals(id)) {
                    String type = value.stringValue(element);

                    if (type != null) {
                        // Matching ignores case, so HEXBINARY selects HEX_BINARY. An unrecognised
                        // name leaves the type as it was (UNSPECIFIED by default), to be resolved
                        // later by the gadget's resourceType().
                        if ("anyURI".equalsIgnoreCase(type)) {
                            iv.setResourceType(ResourceType.ANY_URI);
                        } else if ("hexBinary".equalsIgnoreCase(type)) {
                            iv.setResourceType(ResourceType.HEX_BINARY);
                        } else if ("base64Binary".equalsIgnoreCase(type)) {
                            iv.setResourceType(ResourceType.BASE64_BINARY);
                        } else if ("xml".equalsIgnoreCase(type)) {
                            iv.setResourceType(ResourceType.XML);
                        }
                    }
                } else if ("gzip".equals(id)) {
                    iv.setGzip(value.booleanValue(element, false));
                } else if ("viewport-width".equals(id)) {
                    if (styleValueToSize(value, element, bf, style, size)) {
                        // Viewport sizes accept only pixel and percent results; scale-to-fit (FIT)
                        // and max forms (MAX) parse successfully but are ignored here.
                        if (size.sizeType == SizeType.PIXEL ||
                            size.sizeType == SizeType.PERCENT) {
                            iv.setViewportWidth(size.size, size.sizeType);
                        }
                    }
                } else if ("viewport-height".equals(id)) {
                    if (styleValueToSize(value, element, bf, style, size)) {
                        if (size.sizeType == SizeType.PIXEL ||
                            size.sizeType == SizeType.PERCENT) {
                            iv.setViewportHeight(size.size, size.sizeType);
                        }
                    }
                } else if ("content-width".equals(id)) {
                    if (styleValueToSize(value, element, bf, style, size)) {
                        // Content sizes take any successful result, including FIT and MAX.
                        iv.setContentWidth(size.size, size.sizeType);
                    }
                } else if ("content-height".equals(id)) {
                    if (styleValueToSize(value, element, bf, style, size)) {
                        iv.setContentHeight(size.size, size.sizeType);
                    }
                } else if ("preserve-aspect-ratio".equals(id)) {
                    iv.setPreserveAspectRatio(value.booleanValue(element, false));
                } else if ("smooth".equals(id)) {
                    iv.setSmooth(value.booleanValue(element, false));
                } else if ("horizontal-align".equals(id)) {
                    // The id variable is reused for the value text. Any value other than the three
                    // listed leaves the alignment unchanged.
                    id = value.stringValue(element);

                    if ("left".equals(id)) {
                        iv.setHAlign(AbstractImageViewport.ALIGN_LEFT);
                    } else if ("right".equals(id)) {
                        iv.setHAlign(AbstractImageViewport.ALIGN_RIGHT);
                    } else if ("center".equals(id)) {
                        iv.setHAlign(AbstractImageViewport.ALIGN_CENTER);
                    }
                } else if ("vertical-align".equals(id)) {
                    id = value.stringValue(element);

                    if ("top".equals(id)) {
                        iv.setVAlign(AbstractImageViewport.ALIGN_TOP);
                    } else if ("bottom".equals(id)) {
                        iv.setVAlign(AbstractImageViewport.ALIGN_BOTTOM);
                    } else if ("middle".equals(id)) {
                        iv.setVAlign(AbstractImageViewport.ALIGN_MIDDLE);
                    }
                } else if ("fallback-image".equals(id)) {
                    // The fallback image is resolved from the value relative to the element and
                    // the style; a null result leaves any earlier fallback in place.
                    java.awt.Image image = StyleValueUtil.styleValueToImage(
                        value, element, style);

                    if (image != null) {
                        iv.setFallbackImage(image);
                    }
                }
            } else {
                // A name that is not an identifier stops configuration at once: later pairs are
                // not applied, and the attribute dependency below is not registered.
                return;
            }
        }

        // Set up a style dependency.
        if (editedAttr != null) {
            // The dependency links this element's qualified name to the edited attribute's
            // qualified name, passed to bf as namespace and local-part pairs.
            Name selector = element.getName();
            bf.addDependency(
                selector.namespace, selector.localPart,
                editedAttr.namespace, editedAttr.localPart);
        }
    }

    /**
     * Parses xpath as a node-set expression, using ptn to resolve prefixes, evaluates it from
     * contextNode in a fresh context, and returns the first node the result yields.
     */
    private static final XNode evalAsNode(
        String xpath, PrefixToNamespace ptn, XNode contextNode)
        throws ParseException, EvalException
    {
        ExprContextImpl ec = new ExprContextImpl();

        return ExprParser.parseNodeSetExpr(xpath, ptn).eval(
            contextNode, ec).next();
    }

    // GadgetFactory -----------------------------------------------------

    public Gadget createGadget(
        StyledElementView view, StyledElementViewPart.Role viewpartRole,
        Style parentStyle, StyleValue[] list, StyledViewFactory vf)
    {
        Element element = view.getElement();

        // Follows the same order as the base class's createImageViewport (style, then
        // construction, then configuration), except that the part comes from newImageViewport and
        // the view factory serves as the ViewFactoryBase.
        Style style = getImageViewportStyle(element, parentStyle, list, vf);

        ImageViewportVP iv = newImageViewport(style, view, viewpartRole);
        configureImageViewport(iv, element, style, list, vf);

        return iv;
    }

    /**
     * Overridable construction hook; a subclass can return a different viewport part here, for
     * example one made by newDnDImageViewport.
     */
    protected ImageViewportVP newImageViewport(
        Style style, StyledElementView view, StyledElementViewPart.Role role)
    {
        return new ImageViewportVP(style, view, role);
    }

    // ---

    private static boolean initConstructor = true;

    /**
     * Cached reflective constructor, resolved on the first newDnDImageViewport call while
     * initConstructor is still true; it stays null if the lookup failed.
     */
    private static Constructor<?> constructor = null;

    protected static final ImageViewportVP newDnDImageViewport(
        Style style, StyledElementView view, StyledElementViewPart.Role role)
    {
        if (initConstructor) {
            // The flag is cleared before the lookup, so a failed lookup is not retried and later
            // calls go straight to the fallback.
            initConstructor = false;

            try {
                // Failure to find the class or its (Style, StyledElementView, Role) constructor is
                // ignored and leaves constructor null.
                constructor = Class.forName(
                    "com.obdelio.xmleditapp.dndview.ImageViewportVP").getConstructor(
                    Style.class,
                    StyledElementView.class,
                    StyledElementViewPart.Role.class);
            } catch (Throwable ignored) {
            }
        }

        ImageViewportVP iv = null;

        if (constructor != null) {
            try {
                Object[] args = {
                    style, view, role
                };

                // If instantiation throws, or the cast fails because the object is not an
                // ImageViewportVP, the Throwable is ignored and iv stays null.
                iv = (ImageViewportVP)constructor.newInstance(args);
            } catch (Throwable ignored) {
            }
        }

        // Cannot use it. Fallback to the plain ImageViewportVP.
        if (iv == null) {
            return new ImageViewportVP(style, view, role);
        } else {
            return iv;
        }
    }

}
