/*
 * Loads an XML document with the editor's own parser and turns it into a W3C DOM. load buffers the
 * stream, parses it with LoadDoc, adds xml:base information, then copies the tree recursively into
 * a new DOM document. Each element whose source URL and line/column are known gets a NodeLocation
 * user data entry. When element pointers are enabled in LoaderImpl, that entry also holds a
 * pointer. Each child's pointer is derived from its parent's entry, so parents must be annotated
 * before their children.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.domutil.DOMUtil;
import com.obdelio.domutil.Loader;
import com.obdelio.domutil.LoaderImpl;
import com.obdelio.domutil.NodeLocation;
import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xmledit.cmd.include.LoadDoc;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmleditapp.base.AppLoadDocument;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

final class AppXLoader implements Loader
{
    private final CommandEnv commandEnv;

    /**
     * Only stored and returned here; load does not pass it to the parser.
     */
    private EntityResolver entityResolver;

    public AppXLoader(CommandEnv commandEnv)
    {
        this.commandEnv = commandEnv;
    }

    /**
     * Ignored: the console always comes from the command environment.
     */
    public void setConsole(Console console)
    {
    }

    public Console getConsole()
    {
        return commandEnv.getConsole();
    }

    public void setEntityResolver(EntityResolver entityResolver)
    {
        this.entityResolver = entityResolver;
    }

    public EntityResolver getEntityResolver()
    {
        return entityResolver;
    }

    public Document load(InputStream in, URL url)
        throws IOException
    {
        in = new BufferedInputStream(in, 65535);

        InputSource ins = new InputSource(in);
        if (url != null)
            ins.setSystemId(url.toExternalForm());

        int options = 3;
        // The detection context is set just before parsing so that LoadDoc.load runs with this
        // command environment.
        AppLoadDocument.setDetectionContext(commandEnv);
        com.obdelio.xml.doc.Document xdoc =
            LoadDoc.load(ins, null, options, commandEnv.getConsole(), null);
        // A null result from the parser becomes an IOException that names the URL.
        if (xdoc == null) {
            throw new IOException(Msg.msg("AXL.cannotLoadDoc",
                                          URLUtil.toLabel(url)));
        }

        // Applied to the editor tree before conversion, so whatever it adds is copied into the W3C
        // DOM.
        DocumentWriter.addXMLBase(xdoc, true);

        try {
            // Any failure during conversion is reported as an IOException that carries the
            // detailed reason.
            return toW3CDOM(xdoc, LoaderImpl.isAddingElementPointer());
        } catch (Exception ex) {
            throw new IOException
                (Msg.msg("AXL.cannotConvertToW3CDOM", URLUtil.toLabel(url),
                         ThrowableUtil.detailedReason(ex)));
        }
    }

    /**
     * A DocumentType is created only when the source has a declaration. The document is created
     * with the root element's namespace and qualified name, so its existing document element is
     * filled in place rather than appended.
     */
    private static final Document toW3CDOM(com.obdelio.xml.doc.Document xdoc,
                                           boolean addElementPointer)
    {
        DOMImplementation domi = DOMUtil.getDOMImplementation();

        DocumentTypeDeclaration xdtd = xdoc.getDocumentTypeDeclaration();
        Element root = xdoc.getRootElement();
        DocumentType dtd = null;

        if (xdtd != null) {
            dtd = domi.createDocumentType(xdtd.rootElementName,
                                          xdtd.publicId, xdtd.systemId);
        }

        Document doc = domi.createDocument(nsURI(root), qName(root), dtd);
        toW3CDOM(doc, root, doc.getDocumentElement(), addElementPointer);

        URL sourceURL = xdoc.getSourceURL();
        if (sourceURL != null)
            doc.setDocumentURI(sourceURL.toExternalForm());

        return doc;
    }

    /**
     * The location entry is set before the children are visited. The elementPointer call made for
     * a child reads it back from this element.
     */
    private static final void toW3CDOM(Document doc,
                                       Element xelem,
                                       org.w3c.dom.Element elem,
                                       boolean addElementPointer)
    {
        URL sourceURL = xelem.getSourceURL();
        int[] lineColumn =
            (int[]) xelem.getProperty(
                com.obdelio.xml.doc.Constants.LINE_COLUMN_PROPERTY);

        // Elements lacking a source URL or the line/column property get no NodeLocation, and
        // therefore no pointer. Their descendants then get no pointer either.
        if (sourceURL != null && lineColumn != null) {
            String elementPointer = null;

            if (addElementPointer)
                elementPointer = elementPointer(xelem, elem);

            elem.setUserData("NODE_LOCATION",
                             new NodeLocation(sourceURL.toExternalForm(),
                                              lineColumn[0], lineColumn[1],
                                              elementPointer),
                             DOMUtil.COPY_USER_DATA);
        }

        for (Iterator<Attribute> it = xelem.getAttributes(); it.hasNext(); ) {
            Attribute attr = it.next();
            elem.setAttributeNS(nsURI(attr.name, xelem),
                                qName(attr.name, xelem),
                                attr.value);
        }

        for (Node xchild = xelem.getFirstChild(); xchild != null;
                  xchild = xchild.getNextSibling()) {

            // Only elements, text, comments and processing instructions are copied; other node
            // types are skipped.
            switch (xchild.getType()) {
            case ELEMENT:
                Element xchildElem = (Element) xchild;
                org.w3c.dom.Element childElem =
                    doc.createElementNS(nsURI(xchildElem),
                                        qName(xchildElem));
                // The child is appended before the recursive call so that elementPointer can reach
                // this element through DOMUtil.getParentElement.
                elem.appendChild(childElem);
                toW3CDOM(doc, xchildElem, childElem, addElementPointer);
                break;

            case TEXT:
                elem.appendChild(doc.createTextNode(((Text) xchild).getText()));
                break;

            case COMMENT:
                elem.appendChild(doc.createComment(((Comment) xchild).getText()));
                break;

            case PROCESSING_INSTRUCTION:
                ProcessingInstruction pi = (ProcessingInstruction) xchild;
                elem.appendChild(doc.createProcessingInstruction(pi.getTarget(),
                                                                 pi.getText()));
                break;
            }
        }
    }

    // An "element pointer" is an XPath-like string made of the 1-based
    // indices of the child elements leading to an element, e.g. "/1/5/3".

    private static String elementPointer(Element xelem,
                                         org.w3c.dom.Element elem)
    {
        // Returns null when the parent's pointer is unknown. Otherwise it returns the parent's
        // pointer plus this element's 1-based position among element siblings. For example, a
        // parent at "/1" whose third element child is this one gives "/1/3".
        Element xparent = xelem.getParentElement();

        if (xparent == null) {
            return "/1"; // Root element.
        }

        String pointer = null;

        org.w3c.dom.Element xparentElem = DOMUtil.getParentElement(elem);
        if (xparentElem != null) {
            NodeLocation location =
                (NodeLocation) xparentElem.getUserData("NODE_LOCATION");
            if (location != null)
                pointer = location.elementPointer;
        }

        if (pointer == null)
            return null;

        // pointer is xparent's own element pointer.

        int index = 1;

        // Only element siblings are counted, so text, comments and processing instructions in
        // between do not shift the index.
        for (Node child = xparent.getFirstChild(); child != null;
                  child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                if (child == xelem)
                    break;
                ++index;
            }
        }

        StringBuilder buf = new StringBuilder();
        buf.append(pointer);
        buf.append('/');
        buf.append(Integer.toString(index));
        return buf.toString();
    }

    /**
     * Namespace.NONE maps to null, which makes the W3C DOM create the element without a namespace.
     */
    private static final String nsURI(Element e)
    {
        Namespace ns = e.getNamespace();
        return (ns == Namespace.NONE) ? null : ns.uri;
    }

    private static final String qName(Element e)
    {
        return e.getName().format(false, e);
    }

    private static final String nsURI(Name a, Element e)
    {
        Namespace ns = a.namespace;
        return (ns == Namespace.NONE) ? null : ns.uri;
    }

    private static final String qName(Name a, Element e)
    {
        return a.format(true, e);
    }
}
