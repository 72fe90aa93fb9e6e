package com.obdelio.xmleditext.dita;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cssext.StyleValueUtil;
import com.obdelio.xmledit.cssext.media.Location;
import com.obdelio.xmledit.cssext.media.MediaUtil;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Reads the references and sizes found in the attributes of DITA media elements.
 */
final class MediaPlayerDelegateImpl
{
    private MediaPlayerDelegateImpl() {}

    /**
     * Returns the location of the resource which element references: the target of the key
     * named by attribute keyrefAttr, if this attribute is specified and the key is defined, else
     * attribute hrefAttr resolved against the base URL of element; null if there is none. When
     * typeAttr and type are not null, type[0] receives the value of attribute typeAttr (the MIME
     * type of the resource), null if absent.
     */
    public static Location getLocationAttribute(Element element, Name keyrefAttr,
                                                Name hrefAttr, Name typeAttr,
                                                String[] type)
    {
        if (typeAttr != null && type != null) {
            type[0] = MediaUtil.getNonEmptyTokenAttribute(element, typeAttr);
        }

        if (keyrefAttr != null) {
            String keyref = MediaUtil.getNonEmptyTokenAttribute(element, keyrefAttr);
            String url = (keyref == null)? null : DITAHelp.resolveKey(keyref, element);
            if (url != null) {
                Location location = MediaUtil.createLocation(null, url);
                if (location != null) {
                    return location;
                }
            }
        }

        return MediaUtil.getLocationAttribute(element, hrefAttr);
    }

    /**
     * Returns the length specified by attribute attrName of element in pixels: a number
     * optionally followed by a CSS absolute unit, em or ex (computed using style). Returns 0 if
     * the attribute is absent or is not a positive length.
     */
    public static int getSizeAttribute(Element element, Name attrName,
                                       StyledViewFactory viewFactory, Style style)
    {
        String value = MediaUtil.getNonEmptyTokenAttribute(element, attrName);
        if (value == null) {
            return 0;
        }

        String[] units = { "px", "in", "cm", "mm", "pt", "pc", "em", "ex" };
        StyleValue.Type[] types = {
            StyleValue.Type.LENGTH_PX, StyleValue.Type.LENGTH_IN,
            StyleValue.Type.LENGTH_CM, StyleValue.Type.LENGTH_MM,
            StyleValue.Type.LENGTH_PT, StyleValue.Type.LENGTH_PC,
            StyleValue.Type.LENGTH_EM, StyleValue.Type.LENGTH_EX
        };

        StyleValue.Type type = StyleValue.Type.LENGTH_PX;
        for (int i = 0; i < units.length; ++i) {
            if (value.endsWith(units[i])) {
                type = types[i];
                value = value.substring(0, value.length() - 2).trim();
                break;
            }
        }

        double length;
        try {
            length = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
        if (length <= 0) {
            return 0;
        }

        return StyleValueUtil.lengthToPixels(type, length, viewFactory, style);
    }
}
