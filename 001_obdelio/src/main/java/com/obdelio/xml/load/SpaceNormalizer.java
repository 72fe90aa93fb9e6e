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
import com.obdelio.xml.validate.ContentTypeUtil;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;

import java.util.regex.Pattern;

/**
 * Removes the white space which is not part of the content: the text made only of white space
 * in an element whose type has element-only content. Without a type, or with an AnyElementType,
 * the content type is guessed ({@link ContentTypeUtil#guessContentType}). In mixed content, each
 * run of white space becomes one space, as the indented save wraps such content into lines.
 * White space is kept in the elements having xml:space="preserve" (or such a default in their
 * type) and in those the document preserves (Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY).
 */
public final class SpaceNormalizer
{
    private static final Pattern SPACE_RUN = Pattern.compile("[ \t\r\n]+");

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
        if (isPreserved(element, type, parent)) {
            return;
        }

        // An AnyElementType, such as those of AutoDocumentType, tells nothing of the content.
        ContentType contentType = (type != null && !(type instanceof AnyElementType)) ?
            type.getElementContentType() : ContentTypeUtil.guessContentType(element);
        boolean elementOnly = (contentType == ContentType.ELEMENT_ONLY);
        boolean mixed = !elementOnly && contentType != ContentType.DATA &&
            contentType != ContentType.EMPTY;

        for (Node child = element.getFirstChild(); child != null;) {
            Node next = child.getNextSibling();
            switch (child.getType()) {
            case TEXT:
                if (child.getInclusion() != null) {
                    break;
                }
                Text text = (Text) child;
                if (elementOnly && isSpace(text.getText())) {
                    element.removeChild(child);
                } else if (mixed) {
                    String collapsed = SPACE_RUN.matcher(text.getText()).replaceAll(" ");
                    if (!collapsed.equals(text.getText())) {
                        text.setText(collapsed);
                    }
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

    /**
     * The nearest of element and its ancestors that has xml:space (its own or its type's default)
     * or that the document preserves decides.
     */
    private boolean isPreserved(Element element, ElementType type, Element parent)
    {
        Document doc = (parent != null) ? parent.getDocument() : element.getDocument();
        ElementMatcher matcher = (doc == null) ? null : (ElementMatcher)
            doc.getProperty(Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY);

        for (Element e = element; e != null;) {
            String space = e.getAttribute(Name.XML_SPACE);
            if (space == null && type != null) {
                Data data = type.getAttributeDefaultValue(Name.XML_SPACE);
                if (data != null) {
                    space = data.formatData(e);
                }
            }
            if (space != null) {
                return "preserve".equals(space.trim());
            }
            if (matcher != null && matcher.match(e)) {
                return true;
            }

            e = (e == element) ? parent : e.getParentElement();
            type = (e == null || documentType == null) ? null : documentType.getElementType(e);
        }
        return false;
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
