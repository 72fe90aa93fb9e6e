/*
 * Implements the domutil Loader so the assembly Processor reads documents with the editor's own
 * loader. load parses the stream with LoadDoc, records the base URL as xml:base on the root, and
 * copies the editor tree into a new W3C DOM. The copy recurses through elements and carries
 * attributes, text, comments and processing instructions. It attaches to each element a
 * NodeLocation with the source URL, line, column and, optionally, a pointer made of child indexes.
 * Pointers are built top-down: an element's pointer extends its DOM parent's, so each parent must
 * be annotated and attached before its children are visited.
 */
package com.obdelio.xmleditext.assembly;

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
    private EntityResolver entityResolver;

    public
    AppXLoader(CommandEnv commandEnv)
    {
        this.commandEnv = commandEnv;
    }

    public void
    setConsole(Console console)
    {
    }

    /**
     * The console always comes from the command environment given at construction.
     */
    public Console
    getConsole()
    {
        return commandEnv.getConsole();
    }

    public void
    setEntityResolver(EntityResolver resolver)
    {
        this.entityResolver = resolver;
    }

    public EntityResolver
    getEntityResolver()
    {
        return entityResolver;
    }

    public Document
    load(InputStream in, URL base)
        throws IOException
    {
        in = new BufferedInputStream(in, 65535);
        // The system id carries the base URL, so relative references in the document resolve
        // against it.
        InputSource source = new InputSource(in);
        if (base != null) {
            source.setSystemId(base.toExternalForm());
        }

        int flags = 3;
        AppLoadDocument.setDetectionContext(commandEnv);
        
        com.obdelio.xml.doc.Document doc =
            LoadDoc.load(source, null, flags, commandEnv.getConsole(), null);
        // A null result from LoadDoc is turned into an IOException that names the document.
        if (doc == null) {
            throw new IOException(Msg.msg("AXL.cannotLoadDoc", URLUtil.toLabel(base)));
        }
        
        // Store loaded document base URL as a standard xml:base="..."
        // attribute in the root element.
        DocumentWriter.addXMLBase(doc, true);

        // Pointers are added only while LoaderImpl's flag is set, as CheckAssemblyThread does
        // around its run. Any conversion failure is rewrapped, so callers of load only handle
        // IOException.
        try {
            return toW3CDOM(doc, LoaderImpl.isAddingElementPointer());
        } catch (Exception e) {
            throw new IOException(Msg.msg("AXL.cannotConvertToW3CDOM", URLUtil.toLabel(base), ThrowableUtil.detailedReason(e)));
        }
    }

    // Convert ObdeLio XML Editor's DOM to a W3C DOM

    private final static Document
    toW3CDOM(com.obdelio.xml.doc.Document doc,
             boolean addPointers)
    {
        final DOMImplementation domImpl = DOMUtil.getDOMImplementation();
        
        // ---

        final DocumentTypeDeclaration docTypeDecl = 
            doc.getDocumentTypeDeclaration();
        final Element xElement = doc.getRootElement();

        DocumentType domDocType = null;
        // A DOM document type is created only when the source document declares one.
        if (docTypeDecl != null) {
            domDocType = domImpl.createDocumentType(
                docTypeDecl.rootElementName,
                docTypeDecl.publicId,
                docTypeDecl.systemId);
        }

        // ---

        org.w3c.dom.Document domDoc = 
            domImpl.createDocument(nsURI(xElement),
                                   qName(xElement),
                                   domDocType);
        org.w3c.dom.Element domElement = domDoc.getDocumentElement();

        // Fills the root created by createDocument in place, so the root is annotated before its
        // descendants.
        toW3CDOM(domDoc, xElement, domElement, addPointers);

        // Put document source URL into Document.getDocumentURI().
        URL sourceURL = doc.getSourceURL();
        // Exposes the source URL through getDocumentURI on the converted document.
        if (sourceURL != null) {
            domDoc.setDocumentURI(sourceURL.toExternalForm());
        }

        return domDoc;
    }
    
    private final static void
    toW3CDOM(org.w3c.dom.Document domDoc, 
             Element xElement, 
             org.w3c.dom.Element domElement,
             boolean addPointers)
    {
        // NodeLocation information.

        URL sourceURL = xElement.getSourceURL();
        // The line and column property may be missing, and then no NodeLocation is attached.
        int[] line_column = (int[]) xElement.getProperty(
            com.obdelio.xml.doc.Constants.LINE_COLUMN_PROPERTY);
            
        // Without a source URL and a position the element gets no NodeLocation. Its children's
        // pointers then come out null, because elementPointer reads the parent's NodeLocation.
        if (sourceURL != null && line_column != null) {
            String elementPointer = null;
            if (addPointers) {
                elementPointer = elementPointer(xElement, domElement);
            }

            domElement.setUserData(
                "NODE_LOCATION", 
                new NodeLocation(sourceURL.toExternalForm(),
                                 line_column[0],
                                 line_column[1],
                                 elementPointer),
                DOMUtil.COPY_USER_DATA);
        }
        
        // Element's attributes.
            
        Iterator<Attribute> xattributes = xElement.getAttributes();
        while (xattributes.hasNext()) {
            Attribute xattribute = xattributes.next();

            domElement.setAttributeNS(nsURI(xattribute.name, xElement),
                                      qName(xattribute.name, xElement),
                                      xattribute.value);
        }
            
        // Element's child nodes, recursively.
            
        for (Node child = xElement.getFirstChild(); 
             child != null;
             child = child.getNextSibling()) {
            org.w3c.dom.Node domChild = null;
             
            // Node types other than the four handled cases are not copied.
            switch (child.getType()) {
            case ELEMENT:
            {
                Element childElement = (Element) child;

                domChild = 
                    domDoc.createElementNS(nsURI(childElement), qName(childElement));
                // The child is appended before recursing, because elementPointer finds the child's
                // parent through the DOM tree; an unattached child would have no parent to read.
                domElement.appendChild(domChild);
                    
                toW3CDOM(domDoc, childElement, (org.w3c.dom.Element) domChild, addPointers);
                break;
            }
        
            case TEXT:
                domChild = domDoc.createTextNode(((Text) child).getText());
                domElement.appendChild(domChild);
                break;
                    
            case COMMENT:
                domChild = domDoc.createComment(((Comment) child).getText());
                domElement.appendChild(domChild);
                break;

            case PROCESSING_INSTRUCTION:
            {
                ProcessingInstruction pi = (ProcessingInstruction) child;
                domChild = 
                    domDoc.createProcessingInstruction(pi.getTarget(), 
                                                       pi.getText());
                domElement.appendChild(domChild);
                break;
            }

            default:
                break;
            }            
        }            
    }

    /**
     * Builds a pointer of 1-based element indexes from the root, which is "/1". Only element
     * siblings are counted, so text and comments do not shift indexes. For example, the third
     * element child of the root is "/1/3" and its first element child is "/1/3/1".
     */
    private static String
    elementPointer(Element xElement,
                   org.w3c.dom.Element domElement)
    {
        Element xParent = xElement.getParentElement();
        if (xParent == null) { // xElement is root element
            return "/1";
        }

        // Get parent element's ElementPointer.
        
        String parentPointer = null;

        org.w3c.dom.Element parentDomElement =
            DOMUtil.getParentElement(domElement);
        if (parentDomElement != null) {
            NodeLocation loci =  (NodeLocation)
                parentDomElement.getUserData("NODE_LOCATION");
            if (loci != null) {
                parentPointer = loci.elementPointer;
            }
        }

        // Without the parent's pointer no path can be built, so null is returned.
        if (parentPointer == null) { // should not happen
            return null;
        }

        // Find xElement's child index in its parent element.
        
        int index = 1;
        // Counts element siblings that come before xElement; the loop stops when it reaches
        // xElement itself.
        for (Node xChild = xParent.getFirstChild(); 
             xChild != null;
             xChild = xChild.getNextSibling()) {
            Node.Type xType = xChild.getType();
            
            if (xType == Node.Type.ELEMENT) {
                if (xChild == xElement) {
                    break;
                }
                
                ++index;
            }
        }

        // ---

        StringBuilder buffer = new StringBuilder();
        buffer.append(parentPointer);
        buffer.append('/');
        buffer.append(Integer.toString(index));

        return buffer.toString();
    }

    private final static String
    nsURI(Element xElement)
    {
        Namespace ns = xElement.getNamespace();
        // The W3C DOM namespace-aware methods take null for "no namespace", so Namespace.NONE maps
        // to null.
        return ns == Namespace.NONE ? null : ns.uri;
    }

    private final static String
    qName(Element xElement)
    {        
        return xElement.getName().format(false, xElement);
    }

    private final static String
    nsURI(Name name, Element xElement)
    {
        Namespace ns = name.namespace;
        return ns == Namespace.NONE ? null : ns.uri;
    }

    private final static String
    qName(Name name, Element xElement)
    {        
        return name.format(true, xElement);
    }
}
