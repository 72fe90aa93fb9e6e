/*
 * Builds a map from id strings to the elements that carry them, using the document's W3C XML
 * Schema to decide how each id attribute is read. collect finds the schema, or returns false, and
 * run then clears the caller's map and walks down from the root element. During the walk a stack
 * holds one entry per open element: its id when the schema types it as ID, or an empty marker
 * otherwise. handleElement pushes and leaveElement pops, so the stack follows the current ancestor
 * chain.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.MultiDocumentType;
import com.obdelio.xml.validate.SingleDocumentType;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.validate.AttributeDeclaration;
import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.ElementHandler;
import com.obdelio.xml.wxs.validate.Schema;
import com.obdelio.xml.wxs.validate.SimpleType;
import com.obdelio.xml.wxs.validate.Type;

import java.net.URL;
import java.util.Map;
import java.util.Stack;

final class IdCollector extends ElementHandler
{
    public static boolean collect(Document doc, Map<String, Element[]> ids)
    {
        Schema xmlSchema = null;
        DocumentType docType = DocumentTypeUtil.getDocumentType(doc);

        if (docType != null) {
            SubDocumentType subDocType = null;

            // A multi-document type contributes only its main document type; anything that is not
            // a Schema makes collect return false without touching the map.
            if (docType instanceof SingleDocumentType)
                subDocType = ((SingleDocumentType) docType).subDocumentType;
            else if (docType instanceof MultiDocumentType)
                subDocType = ((MultiDocumentType) docType).mainDocumentType;
            
            if (subDocType != null && subDocType instanceof Schema)
                xmlSchema = (Schema) subDocType;
        }

        if (xmlSchema == null)
            return false;

        IdCollector c = new IdCollector(xmlSchema);
        c.run(doc, ids);

        return true;
    }

    private IdCollector(Schema xmlSchema)
    {
        super(xmlSchema);
    }

    /**
     * The map and the stack are held only for one traversal and are set back to null afterwards.
     */
    private void run(Document doc, Map<String, Element[]> ids)
    {
        docURL = doc.getSourceURL();

        ids.clear();
        this.ids = ids;
        idStack = new Stack<String>();

        Element rootElem = doc.getRootElement();
        traverse(rootElem, rootElem);

        this.ids = null;
        idStack = null;
    }

    protected Object handleElement(
        Element elem, ElementDeclaration ed, Type type)
    {
        // Default pushed for elements without an ID-typed id, so descendants skip them when they
        // look for a parent id.
        String fullyResolvedId = NOT_AN_ID;

        if (ed != null && !(type instanceof SimpleType) &&
            elem.getAttributeCount() != 0) {

            String id = elem.getAttribute(Constants.ID_NAME);

            if (id != null) {
                id = id.trim();

                ComplexType ct = (ComplexType) type;
                AttributeDeclaration ad = null;

                // The declaration comes from the complex type, or from the schema-level
                // declaration as a fallback, only when the type lists an id attribute field;
                // otherwise the value is handled as a non-ID id.
                if (ct.containsAttributeField(Constants.ID_NAME)) {
                    ad = ct.getAttributeDeclaration(Constants.ID_NAME);
                    if (ad == null)
                        ad = schema.getAttributeDeclaration(Constants.ID_NAME);
                } 

                DataType dt;

                if (ad != null && (dt = ad.dataType) instanceof IDType) {
                    // id is perfectly OK.
                    fullyResolvedId = id;
                } else {
                    // May contain colon, space, comma etc.

                    fullyResolvedId = NOT_AN_ID;

                    // Searches from the innermost ancestor outward for the first real id. Example:
                    // an element with id "p1" inside a topic whose ID-typed id is "t1" is keyed as
                    // "t1/p1"; with no such ancestor the key becomes "/p1".
                    for (int i = idStack.size() - 1; i >= 0; --i) {
                        String parentID = idStack.elementAt(i);
                        if (parentID != NOT_AN_ID) {
                            fullyResolvedId = parentID;
                            break;
                        }
                    }

                    id = fullyResolvedId + "/" + id;
                    // A composed key is never pushed as a parent id, so only ID-typed values
                    // prefix their descendants.
                    fullyResolvedId = NOT_AN_ID;
                }

                if (ids != null) {
                    // Duplicate keys accumulate: each further element is appended in traversal
                    // order by copying into an array one slot longer.
                    Element[] elems = ids.get(id);
                    if (elems == null) {
                        elems = new Element[]{elem};
                    } else {
                        Element[] newElems = new Element[elems.length + 1];
                        System.arraycopy(elems, 0, newElems, 0, elems.length);
                        newElems[elems.length] = elem;
                        elems = newElems;
                    }

                    ids.put(id, elems);
                }
            }
        }

        idStack.push(fullyResolvedId);
        return null;
    }

    public Object leaveElement(Element elem)
    {
        idStack.pop();
        return super.leaveElement(elem);
    }  

    private Map<String, Element[]> ids;
    private Stack<String> idStack;
    private URL docURL;

    private static final String NOT_AN_ID = "";
}
