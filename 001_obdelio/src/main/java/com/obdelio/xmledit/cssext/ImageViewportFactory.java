/*
 * Defines the template for building an image viewport gadget: createImageViewport gets a style,
 * constructs an ImageViewportGadget and then configures it, leaving the style and configuration
 * steps to subclasses. It also holds the size parsing those subclasses share. styleValueToSize
 * turns a parsed style value, or its text, into a size and a SizeType written into a reusable
 * SizeInfo holder. parseSize does the same for a plain string and accepts fewer forms. Both return
 * false and reset the holder to 0 and NONE when the input cannot be used.
 */
package com.obdelio.xmledit.cssext;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.stylesheet.StyleValue;

public abstract class ImageViewportFactory
{
    protected ImageViewportFactory()
    {
    }

    // ---

    public ImageViewportGadget createImageViewport(
        Element element, Style parentStyle, boolean isInline,
        StyleValue[] list, ViewFactoryBase bf)
    {
        // The style is computed before construction because the gadget is built with it, and the
        // same style is handed to configuration, where size conversions receive it.
        Style style = getImageViewportStyle(element, parentStyle, list, bf);

        ImageViewportGadget iv = new ImageViewportGadget(
            style, element, isInline);

        configureImageViewport(iv, element, style, list, bf);

        return iv;
    }

    // ---

    protected abstract Style getImageViewportStyle(
        Element element, Style parentStyle, StyleValue[] list,
        ViewFactoryBase bf);

    protected abstract void configureImageViewport(
        ImageViewportGadget iv,
        Element element, Style style, StyleValue[] list, ViewFactoryBase bf);

    // ---

    protected static final class SizeInfo
    {
        /**
         * The meaning of size depends on sizeType: for PIXEL it is a figure from lengthToPixels,
         * for PERCENT the raw percentage, for MAX a figure from lengthToPixels or AWTUtil.px, and
         * 0 for FIT or NONE.
         */
        public double size;
        public SizeType sizeType;

        public SizeInfo()
        {
            // Starts as no size until a parser fills it in.
            size = 0;
            sizeType = SizeType.NONE;
        }
    }

    /**
     * First maps the value to a unit and a number, then rejects a missing unit or a non-positive
     * number, and converts whatever remains. For example, a LENGTH_IN value of 2 passes the check
     * and lengthToPixels turns it into a PIXEL size, while a PERCENTAGE of 50 is stored as 50 with
     * PERCENT.
     */
    protected static final boolean styleValueToSize(
        StyleValue value, Element element,
        ViewFactoryBase bf, Style style, SizeInfo size)
    {
        StyleValue.Type unit = StyleValue.Type.UNSPECIFIED;
        double val = 0;

        switch (value.type) {
        case NUMBER:
            // A bare number counts as pixels, so 120 becomes a PIXEL size that lengthToPixels
            // computes from LENGTH_PX 120.
            unit = StyleValue.Type.LENGTH_PX;
            val = value.number;
            break;

        case LENGTH_PX:
        case LENGTH_IN:
        case LENGTH_CM:
        case LENGTH_MM:
        case LENGTH_PT:
        case LENGTH_PC:
        case LENGTH_EM:
        case LENGTH_EX:
        case PERCENTAGE:
            unit = value.type;
            val = value.number;
            break;

        case DIMENSION:
            // Only a dimension whose string is max is kept (for example 3max), and it later
            // becomes a MAX size through AWTUtil.px. Any other dimension leaves the unit
            // unspecified and fails.
            if ("max".equals(value.string)) {
                unit = value.type;
                val = value.number;
            }
            break;

        case IDENTIFIER:
        case STRING:
            if ("scale-to-fit".equals(value.string)) {
                // scale-to-fit is carried as IDENTIFIER with val 1 only so it passes the
                // positivity check; it ends up as FIT with size 0.
                unit = StyleValue.Type.IDENTIFIER;
                val = 1;
            }
            break;


        case FUNCTION:
            // A max() call with a single number or length argument converts that argument to
            // pixels and returns a MAX size directly, skipping the val <= 0 check below. Any other
            // argument falls through to the failure result.
            if ("max".equals(value.string) && value.list.length == 1) {
                StyleValue val0 = value.list[0];
                StyleValue.Type type = val0.type;

                switch (type) {
                case NUMBER:
                    type = StyleValue.Type.LENGTH_PX;
                    break;

                case LENGTH_PX:
                case LENGTH_IN:
                case LENGTH_CM:
                case LENGTH_MM:
                case LENGTH_PT:
                case LENGTH_PC:
                case LENGTH_EM:
                case LENGTH_EX:
                    break;

                default:
                    type = StyleValue.Type.UNSPECIFIED;
                    break;
                }

                if (type != StyleValue.Type.UNSPECIFIED) {
                    double maxSize = StyleValueUtil.lengthToPixels(
                        type, val0.number, bf, style);

                    size.size = maxSize;
                    size.sizeType = SizeType.MAX;
                    return true;
                }
            }
            break;

        default:
            // Any other value type is read as text and parsed with the same suffixes as parseSize,
            // plus the scale-to-fit and max forms. For example, " 12mm " trims to 12mm, matches
            // mm, is chopped by two characters to 12, and yields LENGTH_MM with 12.
            String s = value.stringValue(element);
            if (s != null) {
                s = s.trim();

                if ("scale-to-fit".equals(s)) {
                    unit = StyleValue.Type.IDENTIFIER;
                    val = 1;
                } else {
                    // Two characters are chopped for the two-letter units, one for % and three for
                    // max; with no recognised suffix, the whole text must parse as a pixel number.
                    int chop = 2;

                    if (s.endsWith("px")) {
                        unit = StyleValue.Type.LENGTH_PX;
                    } else if (s.endsWith("in")) {
                        unit = StyleValue.Type.LENGTH_IN;
                    } else if (s.endsWith("cm")) {
                        unit = StyleValue.Type.LENGTH_CM;
                    } else if (s.endsWith("mm")) {
                        unit = StyleValue.Type.LENGTH_MM;
                    } else if (s.endsWith("pt")) {
                        unit = StyleValue.Type.LENGTH_PT;
                    } else if (s.endsWith("pc")) {
                        unit = StyleValue.Type.LENGTH_PC;
                    } else if (s.endsWith("em")) {
                        unit = StyleValue.Type.LENGTH_EM;
                    } else if (s.endsWith("ex")) {
                        unit = StyleValue.Type.LENGTH_EX;
                    } else if (s.endsWith("%")) {
                        unit = StyleValue.Type.PERCENTAGE;
                        chop = 1;
                    } else if (s.endsWith("max")) {
                        unit = StyleValue.Type.DIMENSION;
                        chop = 3;
                    } else {
                        // No unit: pixels.
                        unit = StyleValue.Type.LENGTH_PX;
                        chop = 0;
                    }

                    if (chop > 0) {
                        s = s.substring(0, s.length() - chop);
                    }

                    try {
                        val = Double.parseDouble(s);
                    } catch (NumberFormatException ignored) {
                        // Text that is not a number after chopping, such as 12xy, makes the result
                        // fail.
                        unit = StyleValue.Type.UNSPECIFIED;
                    }
                }
            }
            break;
        }

        // Failure clears the holder, so a SizeInfo reused across calls never keeps an earlier
        // size. Zero and negative sizes such as -5px also fail.
        if (unit == StyleValue.Type.UNSPECIFIED || val <= 0) {
            size.size = 0;
            size.sizeType = SizeType.NONE;
            return false;
        }

        switch (unit) {
        case PERCENTAGE:
            size.size = val;
            size.sizeType = SizeType.PERCENT;
            break;

        case DIMENSION:
            size.size = AWTUtil.px(val);
            size.sizeType = SizeType.MAX;
            break;

        case IDENTIFIER:
            size.size = 0;
            size.sizeType = SizeType.FIT;
            break;

        default:
            // All length units, em and ex included, are converted through lengthToPixels with bf
            // and style.
            size.size = StyleValueUtil.lengthToPixels(unit, val, bf, style);
            size.sizeType = SizeType.PIXEL;
            break;
        }

        return true;
    }

    /**
     * Parses a size string such as "10px" or "50%" and stores the result
     * in <code>size</code>.
     */
    protected static final boolean parseSize(
        String sizeString, ViewFactoryBase bf, Style style, SizeInfo size)
    {
        // sizeString must not be null. This method accepts neither scale-to-fit nor the max
        // suffix: both find no unit, fail to parse as numbers and return false.
        String s = sizeString.trim();

        StyleValue.Type unit = StyleValue.Type.UNSPECIFIED;
        double val = 0.0;

        int chop = 2;

        if (s.endsWith("px")) {
            unit = StyleValue.Type.LENGTH_PX;
        } else if (s.endsWith("in")) {
            unit = StyleValue.Type.LENGTH_IN;
        } else if (s.endsWith("cm")) {
            unit = StyleValue.Type.LENGTH_CM;
        } else if (s.endsWith("mm")) {
            unit = StyleValue.Type.LENGTH_MM;
        } else if (s.endsWith("pt")) {
            unit = StyleValue.Type.LENGTH_PT;
        } else if (s.endsWith("pc")) {
            unit = StyleValue.Type.LENGTH_PC;
        } else if (s.endsWith("em")) {
            unit = StyleValue.Type.LENGTH_EM;
        } else if (s.endsWith("ex")) {
            unit = StyleValue.Type.LENGTH_EX;
        } else if (s.endsWith("%")) {
            unit = StyleValue.Type.PERCENTAGE;
            chop = 1;
        } else {
            // No unit: pixels.
            unit = StyleValue.Type.LENGTH_PX;
            chop = 0;
        }

        if (chop > 0) {
            s = s.substring(0, s.length() - chop);
        }

        try {
            val = Double.parseDouble(s);
        } catch (NumberFormatException ignored) {
            unit = StyleValue.Type.UNSPECIFIED;
        }

        if (unit == StyleValue.Type.UNSPECIFIED || val <= 0) {
            size.size = 0;
            size.sizeType = SizeType.NONE;
            return false;
        }

        // For example, "1.5in" is chopped to 1.5 with LENGTH_IN and converted to pixels, while
        // "25%" is kept as 25 with PERCENT.
        if (unit == StyleValue.Type.PERCENTAGE) {
            size.size = val;
            size.sizeType = SizeType.PERCENT;
        } else {
            size.size = StyleValueUtil.lengthToPixels(unit, val, bf, style);
            size.sizeType = SizeType.PIXEL;
        }

        return true;
    }

}
