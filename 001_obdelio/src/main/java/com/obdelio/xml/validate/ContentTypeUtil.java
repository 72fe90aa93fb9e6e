package com.obdelio.xml.validate;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;

/**
 * Guesses the content type of elements that no grammar describes.
 */
public final class ContentTypeUtil
{
    private ContentTypeUtil() {}

    /**
     * EMPTY when element has no child elements and no text, DATA when it has text only,
     * ELEMENT_ONLY when it has child elements separated by white space only, else MIXED1.
     * Comments and processing instructions do not count.
     */
    public static ContentType guessContentType(Element element)
    {
        boolean hasElements = false;
        boolean hasText = false;
        boolean hasNonSpace = false;

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            switch (child.getType()) {
            case ELEMENT:
                hasElements = true;
                break;
            case TEXT:
                String text = ((Text) child).getText();
                if (text.length() > 0) {
                    hasText = true;
                    if (!XMLText.isXMLSpace(text)) {
                        hasNonSpace = true;
                    }
                }
                break;
            default:
                break;
            }
        }

        if (hasElements) {
            return hasNonSpace ? ContentType.MIXED1 : ContentType.ELEMENT_ONLY;
        } else {
            return hasText ? ContentType.DATA : ContentType.EMPTY;
        }
    }
}
