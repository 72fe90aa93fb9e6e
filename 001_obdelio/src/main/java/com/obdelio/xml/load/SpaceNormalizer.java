package com.obdelio.xml.load;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;

/**
 * Removes the white space which is not part of the content: the text made only of white space
 * in an element whose type has element-only content. Without a type, or with an AnyElementType,
 * such content is guessed: the element has child elements and its text is only white space.
 * White space is kept in the elements having xml:space="preserve" and in those the document
 * preserves (Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY).
 */
public final class SpaceNormalizer
{
    private final DocumentType documentType;

    /**
     * documentType may be null.
     */
    public SpaceNormalizer(DocumentType documentType)
    {
        this.documentType = documentType;
    }

    /**
     * Processes element and its descendants.
     */
    public void processSpace(Element element)
    {
        ElementType type = (documentType == null) ? null :
            documentType.getElementType(element);
        processSpace(element, type, element.getParentElement());
    }

    /**
     * Processes the root element of document and its descendants, if it has one.
     */
    public void processSpace(Document document)
    {
        Element root = document.getRootElement();
        if (root != null) {
            processSpace(root);
        }
    }

    /**
     * Processes element, whose type is type (may be null) and which is (or will be) a child of
     * parent (may be null), and its descendants.
     */
    public void processSpace(Element element, ElementType type, Element parent)
    {
        if (isPreserved(element, parent)) {
            return;
        }

        boolean elementOnly;
        // An AnyElementType, such as those of AutoDocumentType, tells nothing of the content.
        if (type != null && !(type instanceof AnyElementType)) {
            elementOnly = (type.getElementContentType() == ContentType.ELEMENT_ONLY);
        } else {
            elementOnly = guessElementOnly(element);
        }

        for (Node child = element.getFirstChild(); child != null;) {
            Node next = child.getNextSibling();
            switch (child.getType()) {
            case TEXT:
                if (elementOnly && child.getInclusion() == null &&
                    isSpace(((Text) child).getText())) {
                    element.removeChild(child);
                }
                break;
            case ELEMENT:
                Element childElement = (Element) child;
                processSpace(childElement, (documentType == null) ? null :
                             documentType.getElementType(childElement), element);
                break;
            default:
                break;
            }
            child = next;
        }
    }

    private static boolean guessElementOnly(Element element)
    {
        boolean hasElement = false;
        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            switch (child.getType()) {
            case ELEMENT:
                hasElement = true;
                break;
            case TEXT:
                if (!isSpace(((Text) child).getText())) {
                    return false;
                }
                break;
            default:
                break;
            }
        }
        return hasElement;
    }

    private static boolean isPreserved(Element element, Element parent)
    {
        String space = element.getAttribute(Name.XML_SPACE);
        for (Element e = parent; space == null && e != null; e = e.getParentElement()) {
            space = e.getAttribute(Name.XML_SPACE);
        }
        if (space != null) {
            return "preserve".equals(space.trim());
        }

        Document doc = (parent != null) ? parent.getDocument() : element.getDocument();
        ElementMatcher matcher = (doc == null) ? null : (ElementMatcher)
            doc.getProperty(Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY);
        return matcher != null && matcher.match(element);
    }

    static boolean isSpace(String text)
    {
        for (int i = 0, n = text.length(); i < n; ++i) {
            char c = text.charAt(i);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                return false;
            }
        }
        return true;
    }
}
