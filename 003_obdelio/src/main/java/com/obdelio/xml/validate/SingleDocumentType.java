/*
 * Adapts one SubDocumentType to the DocumentType interface by forwarding every call to it, always
 * passing the owning document's root element as the validation root. An element not attached to a
 * document gets null or no action, except for attribute reads, which fall back to AttributeUtil.
 * Its only state is one final field, so calls share nothing mutable.
 */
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
 * Document type comprising a single (main) sub-document type.
 *
 * <p><b>Multithreading</b>: MT-safe.</p>
 */
public final class SingleDocumentType implements DocumentType
{
    /**
     * The only state; every operation forwards to it.
     */
    public final SubDocumentType subDocumentType;

    public SingleDocumentType(SubDocumentType subDocumentType) {
	this.subDocumentType = subDocumentType;
    }

    /**
     * Two instances are equal only when they wrap the very same sub-document type object, not
     * merely an equal one.
     */
    public boolean equals(Object o) {
	if (o == null || !(o instanceof SingleDocumentType)) {
	    return false;
	}

	SingleDocumentType t = (SingleDocumentType) o;
	return this.subDocumentType == t.subDocumentType;
    }

    /**
     * Uses the identity hash so it agrees with the reference comparison in equals.
     */
    public int hashCode() {
	return System.identityHashCode(subDocumentType);
    }

    //--------------------------------------------------------------------

    public SchemaKind getSchemaKind() {
	return subDocumentType.getSchemaKind();
    }

    public Namespace[] getTargetNamespaces() {
	return subDocumentType.getTargetNamespaces();
    }

    public URL[] getSchemaURLs() {
	return subDocumentType.getSchemaURLs();
    }

    public PrefixEntry[] getSchemaDeclaredPrefixes() {
	return subDocumentType.getSchemaDeclaredPrefixes();
    }

    /**
     * The whole document is checked from its root element as a single sub-document, with no search
     * for embedded namespaces.
     */
    public Diagnostic[] checkDocument(Document document) {
	Element element = document.getRootElement();
	return subDocumentType.checkDocument(element);
    }

    public ElementType getElementType(Element element) {
	Document document = element.getDocument();
	if (document == null) {
	    return null;
	}

	// The validation root is always the document root, whatever the element's namespace or depth.
	Element validationRoot = document.getRootElement();
	return subDocumentType.getElementType(element, validationRoot);
    }

    public String getElementAttribute(Element element, Name name,
	AttributeDefaultValue defaultValue) {
	Document document = element.getDocument();
	if (document == null) {
	    // A detached element has no validation root, so the attribute is read from the element
	    // itself, with defaultValue supplying any default.
	    return AttributeUtil.getAttribute(element, name, defaultValue);
	}

	Element validationRoot = document.getRootElement();
	return subDocumentType.getElementAttribute(element, validationRoot,
	    name, defaultValue);
    }

    public String lookupElementAttribute(Element element, Name name,
	AttributeDefaultValue defaultValue) {
	Document document = element.getDocument();
	if (document == null) {
	    return AttributeUtil.lookupAttribute(element, name, defaultValue);
	}

	Element validationRoot = document.getRootElement();
	return subDocumentType.lookupElementAttribute(element, validationRoot,
	    name, defaultValue);
    }

    public Element[] findElementById(Element subRoot, String id,
	boolean caseSensitive) {
	Document document = subRoot.getDocument();
	if (document == null) {
	    // A disconnected element cannot have an ID.
	    return null;
	}

	// subRoot limits where the search looks, while the document root stays the validation root.
	Element validationRoot = document.getRootElement();

	return subDocumentType.findElementById(subRoot, validationRoot,
	    id, caseSensitive);
    }

    public void collectIds(Element from, Map<String, IdEntry> idTable) {
	Document document = from.getDocument();
	if (document == null) {
	    // The ID table is left unchanged for a detached element.
	    return;
	}

	Element validationRoot = document.getRootElement();
	subDocumentType.collectIds(from, validationRoot, idTable);
    }

    public void collectIdRefs(Element from, List<IdRefItem> references) {
	Document document = from.getDocument();
	if (document == null) {
	    return;
	}

	Element validationRoot = document.getRootElement();
	subDocumentType.collectIdRefs(from, validationRoot, references);
    }
}
