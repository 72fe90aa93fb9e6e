package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;

import java.net.URL;
import java.util.Iterator;

/**
 * The node of an XML document as seen by XPath: documents, elements, attributes, texts, comments,
 * processing instructions and document type declarations.
 */
public interface XNode extends Comparable<XNode> {
    /**
     * The kinds of node.
     */
    public enum Type {
        DOCUMENT,
        DOCUMENT_TYPE_DECLARATION,
        ELEMENT,
        ATTRIBUTE,
        TEXT,
        COMMENT,
        PROCESSING_INSTRUCTION
    }

    Type type();

    XNode document();

    XNode parent();

    XNode firstChild();

    XNode lastChild();

    /**
     * Returns the next sibling.
     */
    XNode following();

    /**
     * Returns the previous sibling.
     */
    XNode preceding();

    /**
     * Returns the name of an element or attribute, the target of a processing instruction (as a
     * name without namespace), or null.
     */
    Name name();

    /**
     * Returns the character data of a text, comment, processing instruction or attribute, or null.
     */
    String data();

    String attributeValue(Name name);

    Iterator<XNode> attributes();

    NamespacePrefixMap namespacePrefixMap();

    XNode deepCopy();

    /**
     * Returns a label identifying this node in its document.
     */
    String getLabel();

    URL getSourceURL();

    URL getBaseURL();
}
