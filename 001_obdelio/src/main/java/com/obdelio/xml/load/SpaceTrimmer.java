package com.obdelio.xml.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;

/**
 * Trims the white space of a tree about to be converted: the ignorable white space is removed
 * (as {@link SpaceNormalizer} guesses it), and each other run of white space becomes one space,
 * except in the elements having xml:space="preserve".
 */
public final class SpaceTrimmer
{
    private SpaceTrimmer()
    {
    }

    public static void trimSpace(Element element)
    {
        new SpaceNormalizer(null).processSpace(element);
        collapse(element, false);
    }

    private static void collapse(Element element, boolean preserve)
    {
        String space = element.getAttribute(Name.XML_SPACE);
        if (space != null) {
            preserve = "preserve".equals(space.trim());
        }

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            switch (child.getType()) {
            case TEXT:
                if (!preserve) {
                    Text text = (Text) child;
                    String collapsed = text.getText().replaceAll("[ \t\r\n]+", " ");
                    if (!collapsed.equals(text.getText())) {
                        text.setText(collapsed);
                    }
                }
                break;
            case ELEMENT:
                collapse((Element) child, preserve);
                break;
            default:
                break;
            }
        }
    }
}
