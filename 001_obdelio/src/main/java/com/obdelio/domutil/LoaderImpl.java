/*
 * Builds a W3C DOM document from a SAX parse. The public load methods wrap a file or stream in an
 * InputSource; the private load creates an empty document, records the system id as its document
 * URI, and runs a namespace-aware SAX parser whose content, lexical and error handler is one inner
 * Builder. Builder appends elements, text, comments and processing instructions under the node
 * currently open and tags elements with a NodeLocation when the locator knows the system id. The
 * static pointer flag is read once per load, so changing it affects only later loads.
 */
package com.obdelio.domutil;

import com.obdelio.util.Console;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Parses XML documents into W3C DOM documents. Each element gets a {@link NodeLocation} as its
 * "NODE_LOCATION" user data, with an element pointer when
 * {@link #setAddingElementPointer} is on.
 */
public class LoaderImpl implements Loader {
    /**
     * Static and volatile, so one setting is shared by all loaders and threads.
     */
    private static volatile boolean addingElementPointer = false;

    private final boolean validate;
    /**
     * When null, parser warnings and recoverable errors are dropped.
     */
    private ConsoleHelper console;
    private EntityResolver entityResolver;

    /**
     * @param validate validate the documents against their DTD
     * @param console reports the warnings and the validity errors
     */
    public LoaderImpl(boolean validate, ConsoleHelper console) {
        this.validate = validate;
        this.console = console;
    }

    /**
     * Whether the element pointers of the elements are computed by the loaders.
     */
    public static void setAddingElementPointer(boolean adding) {
        addingElementPointer = adding;
    }

    public static boolean isAddingElementPointer() {
        return addingElementPointer;
    }

    public void setConsole(Console console) {
        // A null console is wrapped as well, giving a helper that prints to System.err, while
        // getConsole still returns null.
        this.console = (console instanceof ConsoleHelper) ?
            (ConsoleHelper) console : new ConsoleHelper(console);
    }

    public Console getConsole() {
        // Returns the wrapped console, so a ConsoleHelper passed to setConsole comes back as its
        // inner console.
        return (console == null) ? null : console.console;
    }

    public void setEntityResolver(EntityResolver resolver) {
        this.entityResolver = resolver;
    }

    public EntityResolver getEntityResolver() {
        return entityResolver;
    }

    public Document load(File file) throws IOException {
        // The file URI becomes the system id, so the parser opens the file itself and relative
        // references resolve against it.
        InputSource source = new InputSource(file.toURI().toString());
        return load(source);
    }

    public Document load(InputStream in, URL base) throws IOException {
        InputSource source = new InputSource(in);
        if (base != null) {
            // Without a base the document URI stays unset.
            source.setSystemId(base.toExternalForm());
        }
        return load(source);
    }

    private Document load(InputSource source) throws IOException {
        Document doc = DOMUtil.newDocument();
        if (source.getSystemId() != null) {
            doc.setDocumentURI(source.getSystemId());
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(validate);
            SAXParser parser = factory.newSAXParser();
            Builder builder = new Builder(doc, addingElementPointer);
            // Without this property the parser would never call comment(), and comments would be
            // lost.
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", builder);
            parser.parse(source, builder);
        } catch (SAXException | ParserConfigurationException e) {
            // Fatal parse errors, thrown by the inherited fatalError, and parser setup failures
            // both surface as IOException keeping the cause.
            throw new IOException(e.getMessage(), e);
        }
        return doc;
    }

    private final class Builder extends DefaultHandler2 {
        private final Document doc;
        private final boolean addPointers;
        private Node current;
        private Locator locator;
        /**
         * Parallel stacks with one entry per open element plus one for the document: the count of
         * child elements seen so far, and the element pointer of that node.
         */
        private final ArrayList<int[]> childCounts = new ArrayList<int[]>();
        private final ArrayList<String> pointers = new ArrayList<String>();

        Builder(Document doc, boolean addPointers) {
            this.doc = doc;
            this.addPointers = addPointers;
            this.current = doc;
            // The document's entry has pointer "", so the root element gets "/1".
            childCounts.add(new int[1]);
            pointers.add("");
        }

        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        public InputSource resolveEntity(String name, String publicId, String baseURI,
                                         String systemId) throws SAXException, IOException {
            return (entityResolver == null) ?
                null : entityResolver.resolveEntity(publicId, systemId);
        }

        public void startElement(String uri, String localName, String qName,
                                 Attributes attrs) {
            // An empty namespace URI means no namespace; the qualified name keeps its prefix.
            Element element = doc.createElementNS((uri.length() == 0) ? null : uri, qName);
            for (int i = 0; i < attrs.getLength(); ++i) {
                String attrURI = attrs.getURI(i);
                String attrQName = attrs.getQName(i);
                if (attrQName.equals("xmlns") || attrQName.startsWith("xmlns:")) {
                    // Namespace declarations must be put in the xmlns namespace, or setAttributeNS
                    // rejects the "xmlns" prefix with a NAMESPACE_ERR.
                    attrURI = "http://www.w3.org/2000/xmlns/";
                }
                element.setAttributeNS((attrURI.length() == 0) ? null : attrURI, attrQName,
                                       attrs.getValue(i));
            }

            // Increments the parent's counter and appends it: the root gets "" + "/1"; the third
            // child element of the root gets "/1" + "/3" = "/1/3".
            int index = ++childCounts.get(childCounts.size() - 1)[0];
            String pointer = pointers.get(pointers.size() - 1) + "/" + index;
            childCounts.add(new int[1]);
            pointers.add(pointer);

            // COPY_USER_DATA keeps the location on clones and imported copies.
            if (locator != null && locator.getSystemId() != null) {
                element.setUserData("NODE_LOCATION", new NodeLocation(
                    locator.getSystemId(), locator.getLineNumber(),
                    locator.getColumnNumber(), addPointers ? pointer : null),
                    DOMUtil.COPY_USER_DATA);
            }
            current.appendChild(element);
            current = element;
        }

        public void endElement(String uri, String localName, String qName) {
            childCounts.remove(childCounts.size() - 1);
            pointers.remove(pointers.size() - 1);
            // Popping both stacks keeps them aligned with the element depth.
            current = current.getParentNode();
        }

        public void characters(char[] ch, int start, int length) {
            // Text outside the root element is skipped, since a Document node cannot hold text
            // children.
            if (current != doc) {
                current.appendChild(doc.createTextNode(new String(ch, start, length)));
            }
        }

        public void ignorableWhitespace(char[] ch, int start, int length) {
            // Whitespace the DTD marks as ignorable is kept as ordinary text.
            characters(ch, start, length);
        }

        public void processingInstruction(String target, String data) {
            current.appendChild(doc.createProcessingInstruction(target, data));
        }

        public void comment(char[] ch, int start, int length) {
            current.appendChild(doc.createComment(new String(ch, start, length)));
        }

        public void warning(SAXParseException e) {
            if (console != null) {
                console.warning(message(e));
            }
        }

        public void error(SAXParseException e) {
            if (console != null) {
                console.error(message(e));
            }
        }

        /**
         * Formats as systemId:line:column: message.
         */
        private String message(SAXParseException e) {
            return e.getSystemId() + ":" + e.getLineNumber() + ":" + e.getColumnNumber() +
                ": " + e.getMessage();
        }
    }
}
