package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;

/**
 * Walks an element subtree, handing each element to handleElement with its declaration and type
 * (either may be null), as a schema gives them. A non-null result of handleElement or
 * leaveElement stops the walk and is returned by traverse.
 */
public abstract class ElementHandler {
    protected final Schema schema;

    public ElementHandler(Schema schema)
    {
        this.schema = schema;
    }

    /**
     * Walks the subtree of root, an element of the document validated from validationRoot.
     */
    public Object traverse(Element root, Element validationRoot)
    {
        ElementDeclaration decl = schema.findElementDeclaration(root, validationRoot);
        Type type = schema.findElementType(root, validationRoot);
        return traverse(root, decl, type);
    }

    private Object traverse(Element elem, ElementDeclaration decl, Type type)
    {
        Object result = handleElement(elem, decl, type);
        if (result != null)
            return result;

        for (Node node = elem.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element))
                continue;
            Element child = (Element) node;

            ElementDeclaration childDecl = null;
            if (type instanceof ComplexType) {
                ComplexType ct = (ComplexType) type;
                if (ct.containsElementField(child.getName())) {
                    childDecl = ct.getElementDeclaration(child.getName());
                    if (childDecl == null)
                        childDecl = schema.getElementDeclaration(child.getName());
                }
            }

            Type childType = schema.getElementLocalType(child);
            if (childType == null && childDecl != null)
                childType = childDecl.type;

            result = traverse(child, childDecl, childType);
            if (result != null)
                return result;
        }

        return leaveElement(elem);
    }

    protected abstract Object handleElement(Element elem, ElementDeclaration decl,
                                            Type elemType);

    /**
     * Called after the subtree of elem was walked. Returns null.
     */
    public Object leaveElement(Element elem)
    {
        return null;
    }
}
