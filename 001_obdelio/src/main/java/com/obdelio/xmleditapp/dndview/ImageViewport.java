/*
 * Builds an image viewport gadget whose kind depends on an optional "interactive: <boolean>" pair
 * in the style arguments. True or absent selects this package's ImageViewportVP through the
 * overriding factory method; false selects the base class's viewport. The pair is removed before
 * the arguments reach style and configuration handling.
 */
package com.obdelio.xmleditapp.dndview;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class ImageViewport extends com.obdelio.xmledit.cssext.ImageViewport
{
    public Gadget createGadget(StyledElementView elementView,
        StyledElementViewPart.Role role,
        Style style, StyleValue[] args, StyledViewFactory viewFactory)
    {
        Element element = elementView.getElement();

        boolean interaction = true;

        // With 5 arguments n is 4, so a trailing unpaired argument is never read as a key.
        int n = (args.length/2) * 2; // only complete key/value pairs

        // Look for "interactive: <boolean>" key/value pair.

        int i = 0;
        while (i < n) 
        {
            StyleValue key = args[i];
            if (key.type == StyleValue.Type.IDENTIFIER) 
            {
                String id = key.string;
                StyleValue value = args[i+1];

                if ("interactive".equals(id)) 
                {
                    interaction = value.booleanValue(element, true);
                    // Only the first such pair counts; breaking here leaves i at its key.
                    break;
                }
            }

            i += 2;
        }

        // If the loop ran out, i equals n and nothing is removed; for [a, 1, interactive, false],
        // i is 2 and the array becomes [a, 1].
        if (i + 1 < n) {
            // Key/value pair "interactive: <boolean>" is to be removed.
            args = ArrayUtil.removeAt(args, i, 2);
        }

        Style s = getImageViewportStyle(element, style, args, viewFactory);

        com.obdelio.xmledit.cssext.ImageViewportVP imageViewport;
        
        if (interaction) {
            imageViewport = newImageViewport(s, elementView, role);
        } else {
            // Calls super explicitly to bypass the override below.
            imageViewport = super.newImageViewport(s, elementView, role);
        }

        configureImageViewport(imageViewport, element, s, args, viewFactory);

        return imageViewport;
    }

    protected com.obdelio.xmledit.cssext.ImageViewportVP newImageViewport(
        Style s, StyledElementView elementView,
        StyledElementViewPart.Role role) 
    {
        return new ImageViewportVP(s, elementView, role);
    }
}
