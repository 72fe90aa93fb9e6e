package com.obdelio.xmleditapp.linktype;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Structure;

/**
 * Traverses elements, parses their links and anchors with each link type, and passes what is
 * found to {@link #handleLink}.
 */
public abstract class LinkHandler {
    /**
     * The link types of a document whose configuration lists none: ID/IDREF.
     */
    public static final LinkType[] DEFAULT_LINK_TYPES = { IDLinkType.INSTANCE };

    private final RefList refs = new RefList();
    private final StringList ids = new StringList();
    private final StringList errors = new StringList();
    private final Structure structure = new Structure();

    /**
     * Returns the link types stored in doc, or {@link #DEFAULT_LINK_TYPES}.
     */
    public static LinkType[] getLinkTypes(Document doc) {
        Object types = doc.getProperty(Constants.LINK_TYPES_PROPERTY);
        return (types instanceof LinkType[]) ? (LinkType[]) types : DEFAULT_LINK_TYPES;
    }

    /**
     * Returns the document type giving the element types of doc.
     */
    public static DocumentType getDocumentType(Document doc) {
        return DocumentTypeUtil.getDocumentType(doc);
    }

    /**
     * Traverses root and its descendants in document order. Stops at the first non-null result
     * of handleLink and returns it.
     *
     * @param flags what to look for: a combination of {@link Constants#LINK},
     * {@link Constants#ANCHOR} and {@link Constants#ERROR}
     */
    public Object traverse(Element root, final DocumentType docType, final LinkType[] linkTypes,
                           final int flags) {
        return Traversal.traverse(root, new Traversal.HandlerBase() {
            public Object enterElement(Element element) {
                return processElement(element, docType, linkTypes, flags);
            }
        });
    }

    /**
     * Same as {@link #traverse} for the elements following start, its descendants excepted.
     */
    public Object traverseAfter(Node start, final DocumentType docType,
                                final LinkType[] linkTypes, final int flags) {
        return Traversal.traverseAfter(start, new Traversal.HandlerBase() {
            public Object enterElement(Element element) {
                return processElement(element, docType, linkTypes, flags);
            }
        });
    }

    /**
     * Same as {@link #traverse} for the elements preceding start, its ancestors excepted, in
     * reverse document order.
     */
    public Object traverseBefore(Node start, final DocumentType docType,
                                 final LinkType[] linkTypes, final int flags) {
        return Traversal.traverseBefore(start, new Traversal.HandlerBase() {
            public Object leaveElement(Element element) {
                return processElement(element, docType, linkTypes, flags);
            }
        });
    }

    /**
     * Parses element with each link type and calls handleLink when something asked for by flags
     * is found. Returns the first non-null result of handleLink.
     */
    protected Object processElement(Element element, DocumentType docType,
                                    LinkType[] linkTypes, int flags) {
        ElementType elementType = null;
        boolean structureDone = false;

        for (LinkType linkType : linkTypes) {
            if (linkType.needsElementType() && !structureDone) {
                structureDone = true;
                if (docType != null) {
                    elementType = docType.getElementType(element);
                }
                if (elementType != null) {
                    structure.clear();
                    elementType.getStructure(element, false, structure);
                }
            }
            if (linkType.needsElementType() && elementType == null) {
                continue;
            }

            refs.clear();
            ids.clear();
            errors.clear();

            int found = linkType.getLinkParser().parseLink(
                element, elementType, (elementType == null) ? null : structure,
                ((flags & Constants.LINK) != 0) ? refs : null,
                ((flags & Constants.ANCHOR) != 0) ? ids : null,
                ((flags & Constants.ERROR) != 0) ? errors : null);
            found &= flags;

            if (found != 0) {
                Object result = handleLink(element, elementType, structure, linkType, found,
                                           refs, ids, errors);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Receives what element holds for linkType. Returns non-null to stop the traversal.
     *
     * @param flags what was found: {@link Constants#LINK} if refs is filled,
     * {@link Constants#ANCHOR} if ids is filled, {@link Constants#ERROR} if errors is
     */
    protected abstract Object handleLink(Element element, ElementType elementType,
                                         Structure structure, LinkType linkType, int flags,
                                         RefList refs, StringList ids, StringList errors);
}
