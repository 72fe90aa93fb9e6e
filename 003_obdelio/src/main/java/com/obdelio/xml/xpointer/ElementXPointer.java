/*
 * Holds a parsed element() pointer, an optional id plus a sequence of 1-based child positions, and
 * resolves it to one element of a Document. Id lookup goes through the Context interface;
 * ContextImpl does it with a DocumentType, using AnyDocumentType when none is given. findElement
 * starts either from the element with the id or from the root, then follows each child step in
 * turn, and yields null as soon as a step has no such child. findNodes picks or builds the Context
 * and wraps the single result in an array.
 */
package com.obdelio.xml.xpointer;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;

public final class ElementXPointer implements SimpleXPointer
{
    public interface Context
    {
        Element findElementById(Document document, String id);
    }
    
    public static final class ContextImpl implements Context
    {
        public final DocumentType documentType;

        public ContextImpl(DocumentType documentType)
        {
            // A null document type is replaced so that id lookups still run.
            if (documentType == null) {
                documentType = AnyDocumentType.INSTANCE;
            }
            this.documentType = documentType;
        }
        
        public Element findElementById(Document document, String id)
        {
            Element root = document.getRootElement();
                
            Element[] a = DocumentTypeUtil.findElementById(
                documentType, root, id, true);
            // When several elements match, the first one found is used.
            if (a == null) {
                return null;
            } else {
                return a[0];
            }
        }
    }
    
    public final String id;
    public final int[] descendant;

    public ElementXPointer(String id)
    {
        this(id, null);
    }
    
    public ElementXPointer(String id, int[] descendant)
    {
        this.id = id;
        // A null step array becomes an empty one, so later code can test length without a null
        // check.
        this.descendant = descendant != null ? descendant : new int[0];
    }

    public boolean isRootElement()
    {
        // True only for element(/1), the root with no id.
        return (id == null) && (descendant.length == 1) &&
            (descendant[0] == 1);
    }

    public boolean isElementID()
    {
        return (id != null) && (descendant.length == 0);
    }
    
    public String toString()
    {
        // With no steps the pointer prints as the bare id, the shorthand form.
        if (descendant.length == 0) {
            return id;
        }

        StringBuilder b = new StringBuilder();
        b.append("element");
        b.append('(');
        if (id != null) {
            b.append(id);
        }
        for (int i = 0; i < descendant.length; ++i) {
            b.append('/');
            b.append( Integer.toString(descendant[i]) );
        }
        b.append(')');
        return b.toString();
    }

    public Element findElement(Document document)
    {
        DocumentType documentType = DocumentTypeUtil.getDocumentType(document);
        return findElement(document, new ContextImpl(documentType));
    }
    
    public Element findElement(Document document, Context context)
    {
        Element source;
        int minIndex;
        
        // Without an id the first step must be 1, since it stands for the single root; the loop
        // then starts at step 1. For element(/1/3/2) that gives the root, its third child element,
        // then that child's second child element.
        if (id == null) {
            if ((descendant.length > 0) && (descendant[0] == 1)) {
                source = document.getRootElement();
                minIndex = 1;
            } else {
                return null;
            }
        } else {
            // With an id, every step applies from the identified element, so the loop starts at
            // step 0.
            source = context.findElementById(document, id);
            if (source == null) {
                return null;
            }
            
            minIndex = 0;
        }
        
        for (int i = minIndex, n = descendant.length; i < n; ++i) {
            // Child positions are 1-based, so one is subtracted for the 0-based lookup.
            Element e = source.getChildElement(descendant[i]-1);
            if (e != null) {
                source = e;
            } else {
                source = null;
                break;
            }
        }
        return source;
    }

    public Node[] findNodes(Document document, Object context)
    {
        Context c;
        
        // A caller context is used only if it implements Context; any other object is ignored and
        // a default built from the document's type is used.
        if ((context != null) && context instanceof Context) {
            c = (Context) context;
        } else {
            DocumentType documentType = DocumentTypeUtil.getDocumentType(
                document);
            c = new ContextImpl(documentType);
        }
        Element e = findElement(document, c);
        // Nothing found gives null rather than an empty array.
        return (e == null) ? null : new Node[] { e };
    }
}
