/*
 * Builds a PlaceholderVP for an element from name/value pairs in the style parameter list. A first
 * pass checks whether any pair has a name other than icon, min-width, min-height or
 * show-attributes. If one does, the whole list is turned into a derived style, shared through the
 * view factory, and the placeholder is drawn with that style. A second pass then applies the four
 * known settings to the placeholder.
 */
package com.obdelio.xmleditext.xhtml.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cssext.StyleValueUtil;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Image;

public class Placeholder implements GadgetFactory
{
    public Gadget createGadget(
        StyledElementView elementView, StyledElementViewPart.Role role,
        Style style, StyleValue[] params, StyledViewFactory svf)
    {
        boolean styleNeeded = false;

        int len = (params.length/2)*2; // Just in case, make len be even
        for (int i = 0; i < len; i += 2) {
            StyleValue name = params[i];

            // A non-identifier in a name slot means no gadget is made; the second pass repeats
            // this check because the first one may stop before reaching such a slot.
            if (name.type != StyleValue.Type.IDENTIFIER) {
                return null;
            }

            String s = name.string;

            if ("icon".equals(s) || "min-width".equals(s) ||
                "min-height".equals(s) || "show-attributes".equals(s)) {
                continue;
            }

            // A single unknown name is enough to need a derived style, so the scan stops here.
            styleNeeded = true;
            break;
        }

        Element element = elementView.getElement();

        if (styleNeeded) {
            Style child = StyleValueUtil.valueListToStyle(
                svf, params, style, element);

            // If the list yields no style, the given style is kept.
            if (child != null) {
                // Use the shared form of the derived style.
                style = svf.shareStyle(child);
            }
        }

        PlaceholderVP ret = new PlaceholderVP(style, elementView, role);

        for (int i = 0; i < len; i += 2) {
            StyleValue name = params[i];

            if (name.type != StyleValue.Type.IDENTIFIER) {
                return null;
            }

            StyleValue value = params[i+1];
            String s = name.string;

            if ("icon".equals(s)) {
                Image icon = StyleValueUtil.styleValueToImage(value, element, style);

                if (icon != null) {
                    ret.setIcon(icon);
                }
            } else
            if ("min-width".equals(s)) {
                int w = StyleValueUtil.styleValueToPixels(value, element, svf, style, -1);

                // Only positive pixel sizes are applied; otherwise, including the -1 fallback
                // passed in, the placeholder keeps its minimum of 1.
                if (w > 0) {
                    ret.setMinWidth(w);
                }
            } else
            if ("min-height".equals(s)) {
                int h = StyleValueUtil.styleValueToPixels(value, element, svf, style, -1);

                if (h > 0) {
                    ret.setMinHeight(h);
                }
            } else
            if ("show-attributes".equals(s)) {
                boolean b = value.booleanValue(element, false);
                ret.setShowAttributes(b);
                if (b) {
                    // The attributes are drawn: any change of one redraws the placeholder.
                    svf.addDependency(element.getNamespace(), element.getLocalName(), null, null);
                }
            }
        }

        return ret;
    }
}
