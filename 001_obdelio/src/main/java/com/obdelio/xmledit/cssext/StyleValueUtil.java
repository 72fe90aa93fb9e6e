package com.obdelio.xmledit.cssext;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styled.StockImage;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.styled.ViewFactoryUtil;
import com.obdelio.xmledit.styled.ViewParameters;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.FontMetrics;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Methods useful when processing StyleValue's.
 */
public final class StyleValueUtil
{
    private StyleValueUtil()
    { }

    /**
     * Converts StyleValue[] to Style.
     * valueList is a list of name-value pairs such as:
     * { :FONT_STYLE:, ITALIC, :BACKGROUND_COLOR:, YELLOW }
     * @return newly created Style or null.
     */
    public static Style valueListToStyle(ViewFactoryBase viewFactory,
                                         StyleValue[] valueList,
                                         Style parentStyle,
                                         Element element)
    {
        // At least one name-value pair is needed; a list of 0 or 1 values gives null.
        if (valueList.length <= 1)
            return null;

        StyleSpec styleSpec = ViewFactoryUtil.valueListToStyleSpec(valueList, 0);
        if (styleSpec == null)
            return null;

        // The result is written into a copy of parentStyle, with INLINE as the display.
        Style newStyle = parentStyle.copy();
        ViewParameters viewParams = new ViewParameters();
        viewFactory.specToStyle(styleSpec, parentStyle, StyleValue.Keyword.INLINE,
                                element, newStyle, viewParams);

        return newStyle;
    }

    /**
     * Converts StyleValue to java.net.URL.
     *
     * @param styleValue can be of type URI (then it is directly converted
     * to an URL) or of another type (then it is converted using
     * StyleValue.stringValue and next to a URL using
     * element.getBaseURL and URLUtil.createURL).
     * @param element context element.
     * @return URL or null if conversion fails.
     */
    public static URL styleValueToURL(StyleValue styleValue, Element element)
    {
        URL url = null;
        switch (styleValue.type) {
        case URI:
            try {
                // A URI value is used as written, not resolved against the element's base URL. A
                // malformed URI gives null.
                url = URLUtil.createURL(styleValue.string);
            } catch (MalformedURLException x) {
            }

            break;
        default:
            String urlString = styleValue.stringValue(element);
            if (urlString != null) {
                // Other values are resolved against the element's base URL; a null element means
                // no base.
                URL base = (element == null) ? null : element.getBaseURL();
                try {
                    url = URLUtil.createURL(base, urlString);
                } catch (MalformedURLException x) {
                }
            }
            break;
        }

        return url;
    }

    /**
     * Converts StyleValue to java.awt.Image.
     * The StyleValue is interpreted as containing either an url
     * (:URI: or :STRING:), an icon function or a bullet identifier.
     * If no image can be obtained, a stock "no image" image is returned.
     * @param style used for types :FUNCTION: and :KEYWORD:.
     */
    public static Image styleValueToImage(StyleValue styleValue, Element context, Style style)
    {
        Image image = null;
        URL url = null;

        switch (styleValue.type) {
        case URI:
            url = styleValueToURL(styleValue, context);
            break;
        case FUNCTION:
            // A function other than icon yields no image here and ends up as the stock "no image".
            if ("icon".equals(styleValue.string)) {
                image = ViewFactoryUtil.iconToImage(styleValue.list, style);
                // A failed icon() returns the stock "no image" at once.
                if (image == null)
                    return StockImage.get("no-image-small");
            }
            break;
        default:
            switch (styleValue.keyword) {
            case DISC:
                // Bullets are tinted with style.color, so style must not be null for these
                // keywords.
                image = StockImage.get("disc", style.color, null);
                break;
            case CIRCLE:
                image = StockImage.get("circle", style.color, null);
                break;
            case SQUARE:
                image = StockImage.get("filled-square", style.color, null);
                break;
            default:
                // :STRING:
                String urlString = styleValue.stringValue(context);
                if (urlString != null) {
                    URL base = (context == null) ? null : context.getBaseURL();
                    try {
                        url = URLUtil.createURL(base, urlString);
                    } catch (MalformedURLException x) {
                    }
                }
                break;
            }
        }

        // A URL that cannot be loaded also falls back to the stock image below.
        if (url != null)
            image = ImageResource.get(url);

        if (image == null)
            image = StockImage.get("no-image-small");

        return image;
    }

    /**
     * Converts StyleValue to integer interpreted as a length in pixels.
     */
    public static int styleValueToPixels(StyleValue styleValue,
                                         Element context,
                                         ViewFactoryBase viewFactory,
                                         Style style,
                                         int undefined)
    {
        // UNSPECIFIED marks a failed conversion, for which the caller's undefined value is
        // returned.
        StyleValue.Type type = StyleValue.Type.UNSPECIFIED;
        double value = 0.0;

        switch (styleValue.type) {
        case LENGTH_PX:
        case LENGTH_IN:
        case LENGTH_CM:
        case LENGTH_MM:
        case LENGTH_PT:
        case LENGTH_PC:
        case LENGTH_EM:
        case LENGTH_EX:
            type = styleValue.type;
            value = styleValue.number;
            break;
        // A unitless number is taken as pixels.
        case NUMBER:
            type = StyleValue.Type.LENGTH_PX;
            value = styleValue.number;
            break;
        default:
            String ss = styleValue.stringValue(context);

            if (ss != null) {
                ss = ss.trim();

                // nn is the suffix length, and every unit suffix is two characters. For example, "
                // 1.5cm " gives 1.5 in LENGTH_CM, and "12" gives 12 px.
                int nn = 2;
                if (ss.endsWith("px"))
                    type = StyleValue.Type.LENGTH_PX;
                else if (ss.endsWith("in"))
                    type = StyleValue.Type.LENGTH_IN;
                else if (ss.endsWith("cm"))
                    type = StyleValue.Type.LENGTH_CM;
                else if (ss.endsWith("mm"))
                    type = StyleValue.Type.LENGTH_MM;
                else if (ss.endsWith("pt"))
                    type = StyleValue.Type.LENGTH_PT;
                else if (ss.endsWith("pc"))
                    type = StyleValue.Type.LENGTH_PC;
                else if (ss.endsWith("em"))
                    type = StyleValue.Type.LENGTH_EM;
                else if (ss.endsWith("ex"))
                    type = StyleValue.Type.LENGTH_EX;
                else {
                    type = StyleValue.Type.LENGTH_PX;
                    nn = 0;
                }

                if (nn > 0)
                    ss = ss.substring(0, ss.length() - nn);

                try {
                    value = Double.parseDouble(ss);
                } catch (NumberFormatException x) {
                    // Unparsable text, such as "12%" or an unknown unit, makes the method return
                    // undefined.
                    type = StyleValue.Type.UNSPECIFIED;
                }
            }

            break;
        }

        if (type == StyleValue.Type.UNSPECIFIED)
            return undefined;

        return lengthToPixels(type, value, viewFactory, style);
    }

    /**
     * Converts and rounds length to pixels.
     * @param type must be a LENGTH_xxx.
     * @param viewFactory used when type == LENGTH_EM or LENGTH_EX.
     */
    public static int lengthToPixels(StyleValue.Type type, double length,
                                     ViewFactoryBase viewFactory,
                                     Style style)
    {
        FontMetrics fontMetrics = null;

        // Only em and ex need font metrics, taken from the document view for the style's font;
        // other units pass null.
        switch (type) {
        case LENGTH_EM:
        case LENGTH_EX:
            fontMetrics = viewFactory.getDocumentView().getFontMetrics(
                style.fontSpec.font);
            break;
        }

        return ViewFactoryUtil.lengthToPixels(type, length, fontMetrics);
    }
}
