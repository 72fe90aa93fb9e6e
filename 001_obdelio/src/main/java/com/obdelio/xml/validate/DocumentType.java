package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * The grammar that a document is checked against. Stored in Constants.DOCUMENT_TYPE_PROPERTY.
 */
public interface DocumentType
{
    SchemaKind getSchemaKind();

    /**
     * The namespaces of the elements declared by the schema; may be null.
     */
    Namespace[] getTargetNamespaces();

    /**
     * The locations of the schemas; may be null.
     */
    URL[] getSchemaURLs();

    /**
     * The namespace prefixes declared in the schemas; may be null.
     */
    PrefixEntry[] getSchemaDeclaredPrefixes();

    /**
     * Checks the whole document and returns a diagnostic for each problem (an empty array, or
     * null, when there is none).
     */
    Diagnostic[] checkDocument(Document document);

    /**
     * Returns the type of element, null if the grammar does not declare it.
     */
    ElementType getElementType(Element element);

    /**
     * Returns the attribute of element, else defaults' value for it, else the default value
     * declared by the grammar; null if none.
     */
    String getElementAttribute(Element element, Name name, AttributeDefaultValue defaults);

    /**
     * Like getElementAttribute, trying element then its ancestors.
     */
    String lookupElementAttribute(Element element, Name name, AttributeDefaultValue defaults);

    /**
     * Returns the elements, context and its descendants, having an attribute of type ID whose
     * value is id; null if none.
     */
    Element[] findElementById(Element context, String id, boolean caseSensitive);

    /**
     * Clears idTable and fills it with the IDs found in context and its descendants.
     */
    void collectIds(Element context, Map<String, IdEntry> idTable);

    /**
     * Clears idrefList and fills it with the elements, context and its descendants, having
     * IDREF(S) attributes.
     */
    void collectIdRefs(Element context, List<IdRefItem> idrefList);
}
