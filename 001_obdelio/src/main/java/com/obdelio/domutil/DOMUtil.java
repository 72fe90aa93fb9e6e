package com.obdelio.domutil;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

/**
 * Helpers for W3C DOM documents.
 */
public final class DOMUtil {
    private DOMUtil() {}

    /**
     * Copies the user data of a node to its clones and imported copies.
     */
    public static final UserDataHandler COPY_USER_DATA = new UserDataHandler() {
        public void handle(short operation, String key, Object data, Node src, Node dst) {
            if (dst != null && (operation == NODE_CLONED || operation == NODE_IMPORTED)) {
                dst.setUserData(key, data, this);
            }
        }
    };

    private static DOMImplementation domImplementation;

    public static synchronized DOMImplementation getDOMImplementation() {
        if (domImplementation == null) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                domImplementation = factory.newDocumentBuilder().getDOMImplementation();
            } catch (ParserConfigurationException e) {
                throw new IllegalStateException(e);
            }
        }
        return domImplementation;
    }

    /**
     * Returns a new, empty document.
     */
    public static Document newDocument() {
        return getDOMImplementation().createDocument(null, null, null);
    }

    /**
     * Returns the parent of node if it is an element, otherwise null.
     */
    public static Element getParentElement(Node node) {
        Node parent = node.getParentNode();
        return (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) ?
            (Element) parent : null;
    }

    /**
     * Returns the first child element of parent having this namespace (null for none) and local
     * name, or null.
     */
    public static Element getChildElementByName(Element parent, String namespace,
                                                 String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(localName(n)) &&
                equals(namespace, n.getNamespaceURI())) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Returns the value of the attribute having this namespace (null for none) and local name,
     * trimmed, or null if it is absent or blank.
     */
    public static String getNonEmptyAttribute(Element element, String namespace,
                                              String localName) {
        if (!element.hasAttributeNS(namespace, localName)) {
            return null;
        }
        String value = element.getAttributeNS(namespace, localName).trim();
        return (value.length() == 0) ? null : value;
    }

    /**
     * Returns the base URL of node: the URL of its document resolved by the xml:base attributes
     * of node and of its ancestors. Returns null if it cannot be determined.
     */
    public static URL getBaseURL(Node node) {
        URL base = null;
        Document doc = (node.getNodeType() == Node.DOCUMENT_NODE) ?
            (Document) node : node.getOwnerDocument();
        try {
            if (doc != null && doc.getDocumentURI() != null) {
                base = new URL(doc.getDocumentURI());
            }
        } catch (MalformedURLException ignored) {}

        java.util.ArrayList<String> xmlBases = new java.util.ArrayList<String>();
        for (Node n = node; n != null; n = n.getParentNode()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String xmlBase =
                    getNonEmptyAttribute((Element) n, XMLConstants.XML_NS_URI, "base");
                if (xmlBase != null) {
                    xmlBases.add(0, xmlBase);
                }
            }
        }
        for (String xmlBase : xmlBases) {
            try {
                base = (base == null) ? new URL(xmlBase) : new URL(base, xmlBase);
            } catch (MalformedURLException e) {
                return null;
            }
        }
        return base;
    }

    private static String localName(Node node) {
        String name = node.getLocalName();
        return (name == null) ? node.getNodeName() : name;
    }

    private static boolean equals(String s1, String s2) {
        if (s1 != null && s1.length() == 0) {
            s1 = null;
        }
        if (s2 != null && s2.length() == 0) {
            s2 = null;
        }
        return (s1 == null) ? (s2 == null) : s1.equals(s2);
    }
}
