package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * An {@link ExprContext} holding the global variables set by {@link #setGlobalVariable}.
 * <p>It also caches, for each document, the table used by the <code>id()</code> function.
 * {@link #reset} must be called after the documents have been modified.
 */
public class ExprContextImpl implements ExprContext {
    private final IdentityHashMap<Name, Variant> variables =
        new IdentityHashMap<Name, Variant>();
    private final IdentityHashMap<XNode, HashMap<String, Element>> idTables =
        new IdentityHashMap<XNode, HashMap<String, Element>>();

    public ExprContextImpl() {
    }

    /**
     * Defines global variable <code>name</code>. A null value removes the variable.
     */
    public void setGlobalVariable(Name name, Variant value) {
        if (value == null) {
            variables.remove(name);
        } else {
            variables.put(name, value);
        }
    }

    public Variant getGlobalVariable(Name name, XNode contextNode)
        throws EvalException {
        return variables.get(name);
    }

    /**
     * Discards what has been cached about the documents. The variables are kept.
     */
    public void reset() {
        idTables.clear();
    }

    /*package*/ HashMap<String, Element> getIdTable(XNode root) {
        HashMap<String, Element> table = idTables.get(root);
        if (table == null) {
            table = createIdTable(root);
            idTables.put(root, table);
        }
        return table;
    }

    /**
     * Maps the <code>xml:id</code> values found in the tree rooted at <code>root</code> to the
     * first element, in document order, having this ID.
     */
    /*package*/ static HashMap<String, Element> createIdTable(XNode root) {
        HashMap<String, Element> table = new HashMap<String, Element>();
        addIds(root, table);
        return table;
    }

    private static void addIds(XNode tree, HashMap<String, Element> table) {
        for (XNode child = tree.firstChild(); child != null;
             child = child.following()) {
            if (child.type() == XNode.Type.ELEMENT) {
                String id = child.attributeValue(Name.XML_ID);
                if (id != null) {
                    table.putIfAbsent(id.trim(), (Element) child);
                }
                addIds(child, table);
            }
        }
    }
}
