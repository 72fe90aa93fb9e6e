package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.security.SecureRandom;

/**
 * Asks the DocumentType of a document (Constants.DOCUMENT_TYPE_PROPERTY) about its elements and
 * attributes.
 */
public final class DocumentTypeUtil
{
    private DocumentTypeUtil() {}

    /**
     * Returns the document type of document; null if it has none.
     */
    public static DocumentType getDocumentType(Document document)
    {
        return (document == null) ? null :
            (DocumentType) document.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
    }

    /**
     * True if documentType comes from a schema, not just AnyDocumentType (or null).
     */
    public static boolean isActualDocumentType(DocumentType documentType)
    {
        return documentType != null && !(documentType instanceof AnyDocumentType);
    }

    /**
     * Returns the type of element given by the document type of its document; null if none.
     */
    public static ElementType getElementType(Element element)
    {
        DocumentType documentType = getDocumentType(element.getDocument());
        return (documentType == null) ? null : documentType.getElementType(element);
    }

    /**
     * Returns the type of the attribute name of element, and in required[0] whether it is
     * required; null if the document type does not declare it.
     */
    public static AttributeType getAttributeType(Element element, Name name, boolean[] required)
    {
        if (required != null) {
            required[0] = false;
        }

        ElementType elementType = getElementType(element);
        if (elementType == null) {
            return null;
        }

        List<Field> fields = new ArrayList<Field>();
        elementType.getAttributeFields(name, fields);
        if (fields.isEmpty()) {
            return null;
        }

        Field field = fields.get(0);
        if (required != null) {
            required[0] = elementType.isRequiredAttribute(field);
        }
        return elementType.getAttributeType(field, name);
    }

    /**
     * Returns the data type of the attribute name of element; null if unknown.
     */
    public static DataType getAttributeDataType(Element element, Name name)
    {
        AttributeType type = getAttributeType(element, name, null);
        return (type == null) ? null : type.getAttributeDataType();
    }

    /**
     * Returns the data type of the attribute name of element, or of the content of element when
     * name is null; null if unknown.
     */
    public static DataType getDataType(Element element, Name name)
    {
        if (name != null) {
            return getAttributeDataType(element, name);
        }

        ElementType elementType = getElementType(element);
        return (elementType == null) ? null : elementType.getElementDataType();
    }

    /**
     * Returns the fixed or default value that the document type declares for the attribute name
     * of element; null if none.
     */
    public static String getDefaultValue(Element element, Name name)
    {
        AttributeType type = getAttributeType(element, name, null);
        if (type == null) {
            return null;
        }

        Data data = type.getAttributeFixedValue();
        if (data == null) {
            data = type.getAttributeDefaultValue();
        }
        return (data == null) ? null : data.formatData(element);
    }

    /**
     * Returns the attribute of element, else its default value; null if none.
     */
    public static String getElementAttribute(Element element, Name name,
                                             AttributeDefaultValue defaults)
    {
        DocumentType documentType = getDocumentType(element.getDocument());
        if (documentType == null) {
            return AttributeUtil.getAttribute(element, name, defaults);
        }
        return documentType.getElementAttribute(element, name, defaults);
    }

    /**
     * Returns the xml:space in effect for element, counting default values; null if none.
     */
    public static String getElementSpaceAttribute(Element element)
    {
        DocumentType documentType = getDocumentType(element.getDocument());
        if (documentType == null) {
            return AttributeUtil.getSpaceAttribute(element);
        }
        return documentType.lookupElementAttribute(element, Name.XML_SPACE,
                                                   PreserveSpaceDefaultValue.INSTANCE);
    }

    /**
     * True if white space is preserved in element.
     */
    public static boolean hasPreserveSpace(Element element)
    {
        String value = getElementSpaceAttribute(element);
        return value != null && value.trim().equals("preserve");
    }

    /**
     * Returns the IDs defined in document, in no particular order; null if it has no root.
     */
    public static String[] getIds(Document document, DocumentType documentType)
    {
        Element root = document.getRootElement();
        if (root == null) {
            return null;
        }

        Map<String, IdEntry> ids = new HashMap<String, IdEntry>();
        documentType.collectIds(root, ids);
        return ids.keySet().toArray(new String[ids.size()]);
    }

    /**
     * Returns the elements having ID id, searched in context and its descendants; null if none.
     * Without a document type, only xml:id is an ID.
     */
    public static Element[] findElementById(DocumentType documentType, Element context,
                                            String id, boolean caseSensitive)
    {
        if (documentType == null) {
            documentType = AnyDocumentType.INSTANCE;
        }
        return documentType.findElementById(context, id, caseSensitive);
    }

    private static final SecureRandom random = new SecureRandom();

    /**
     * Returns a new ID, an NCName that is very unlikely to be used in any document.
     */
    public static String generateUniqueId()
    {
        StringBuilder id = new StringBuilder("I_");
        id.append(Long.toString(System.currentTimeMillis(), 36));
        id.append('_');
        id.append(Integer.toString(random.nextInt() & 0x7FFFFFFF, 36));
        return id.toString();
    }
}
