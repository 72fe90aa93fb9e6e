package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * A grammar loaded from one schema (a DTD, a RELAX NG or a W3C XML Schema), used alone or with
 * others by a DocumentType. The methods work on the sub-document rooted at validationRoot.
 */
public interface SubDocumentType
{
    SchemaKind getSchemaKind();

    Namespace[] getTargetNamespaces();

    URL[] getSchemaURLs();

    PrefixEntry[] getSchemaDeclaredPrefixes();

    Diagnostic[] checkDocument(Element validationRoot);

    ElementType getElementType(Element element, Element validationRoot);

    String getElementAttribute(Element element, Element validationRoot, Name name,
                               AttributeDefaultValue defaults);

    String lookupElementAttribute(Element element, Element validationRoot, Name name,
                                  AttributeDefaultValue defaults);

    Element[] findElementById(Element context, Element validationRoot, String id,
                              boolean caseSensitive);

    void collectIds(Element context, Element validationRoot, Map<String, IdEntry> idTable);

    void collectIdRefs(Element context, Element validationRoot, List<IdRefItem> idrefList);
}
