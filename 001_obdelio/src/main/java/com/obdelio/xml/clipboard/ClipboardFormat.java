package com.obdelio.xml.clipboard;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.SpaceNormalizer;
import com.obdelio.xml.load.XIncluder;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xml.xinclude.XIncludeScheme;

import java.io.StringReader;
import java.io.StringWriter;
import org.xml.sax.InputSource;

/**
 * The XML format of the clipboard: an XML declaration followed by the
 * copied nodes. Several nodes, or nodes other than a single element, are
 * wrapped in an envelope element {@link #ENVELOPE_NAME}.
 */
public final class ClipboardFormat
{
    private ClipboardFormat()
    {
    }

    public static final Namespace CLIPBOARD_NAMESPACE =
        Namespace.get("http://www.obdelio.com/xmleditor/namespace/clipboard");

    public static final Name ENVELOPE_NAME = Name.get(CLIPBOARD_NAMESPACE, "clipboard");

    /**
     * Serializes the count first nodes.
     *
     * @param prefixes the prefixes to use for the namespaces; may be null.
     * @param preserveInclusions when true, the included nodes are written
     * as the references which included them.
     * @return the XML text, starting with "&lt;?xml ".
     */
    public static String format(Node[] nodes, int count, PrefixEntry[] prefixes,
                                boolean preserveInclusions)
    {
        Document doc = new Document();
        Element root;
        if (count == 1 && nodes[0].getType() == Node.Type.ELEMENT) {
            root = (Element) nodes[0].copy();
        } else {
            root = new Element(ENVELOPE_NAME);
            for (int i = 0; i < count; ++i) {
                root.appendChild(nodes[i].copy());
            }
        }
        doc.appendChild(root);

        StringWriter out = new StringWriter();
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        try {
            DocumentWriter writer = new DocumentWriter(out);
            if (prefixes != null) {
                writer.setPrefixPreferences(prefixes);
            }
            writer.setPreserveInclusions(preserveInclusions);
            writer.write(doc);
            writer.flush();
        } catch (java.io.IOException cannotHappen) {
            throw new RuntimeException(cannotHappen);
        }
        return out.toString();
    }

    /**
     * Parses text written by {@link #format}. Returns null if text is not
     * well-formed XML. The XIncludes written for the copied inclusions are
     * made again: the nodes they include, read-only, come in their place.
     */
    public static Node[] parse(String text)
    {
        Document doc;
        try {
            InputSource source = new InputSource(new StringReader(text));
            source.setSystemId("file:/clipboard.xml");
            doc = new DocumentLoader().load(source);
        } catch (Exception e) {
            return null;
        }
        if (doc == null) {
            return null;
        }
        new XIncluder(new XInclusionScheme[] {new XIncludeScheme()})
            .process(doc, null, null, null, null);
        Node[] nodes = docToNodes(doc);
        for (Node node : nodes) {
            if (node.getInclusion() != null && node.getType() == Node.Type.ELEMENT) {
                new SpaceNormalizer(null).processSpace((Element) node);
            }
        }
        return nodes;
    }

    /**
     * Returns the nodes represented by doc: the children of its root element
     * if this is the envelope, otherwise the root element. The nodes are
     * detached copies.
     */
    public static Node[] docToNodes(Document doc)
    {
        Element root = doc.getRootElement();
        if (root.getName() != ENVELOPE_NAME) {
            return new Node[] { root.copy() };
        }

        Node[] children = root.getChildren();
        Node[] nodes = new Node[children.length];
        for (int i = 0; i < children.length; ++i) {
            nodes[i] = children[i].copy();
        }
        return nodes;
    }
}
