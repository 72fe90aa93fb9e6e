/*
 * An ElementHandler that reads each element's attributes and sorts them by data type into an ID
 * map and a list of IDREF and IDREFS items. Each attribute's declaration is resolved from the
 * element's ComplexType, then the schema's globals. collect keeps both outputs in fields only for
 * one traverse and clears them afterwards, so handleElement sees them only inside collect.
 * handleElement returns null in every case, so the walk covers the whole subtree.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.IdEntry;
import com.obdelio.xml.validate.IdRefItem;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;
import com.obdelio.xml.wxs.datatype.IDType;

import java.util.List;
import java.util.Map;

/**
 * Collects the ID attributes and the IDREF(S) attributes of an element subtree. Either output may
 * be null.
 */
final class IdCollector extends ElementHandler {
    private Map<String, IdEntry> idMap;
    private List<IdRefItem> idRefItems;

    public IdCollector(Schema schema)
    {
        super(schema);
    }

    public void collect(Element root, Element validationRoot, Map<String, IdEntry> idMap,
                        List<IdRefItem> idRefItems)
    {
        this.idMap = idMap;
        this.idRefItems = idRefItems;

        traverse(root, validationRoot);

        this.idMap = null;
        this.idRefItems = null;
    }

    protected Object handleElement(Element elem, ElementDeclaration decl, Type elemType)
    {
        // Elements with a simple or unknown type have no attribute declarations to look up, so
        // they are passed over.
        if (!(elemType instanceof ComplexType) || elem.getAttributeCount() == 0)
            return null;
        ComplexType ct = (ComplexType) elemType;

        for (Attribute attribute : elem.getAllAttributes()) {
            // Attributes the type does not list as fields are ignored.
            if (!ct.containsAttributeField(attribute.name))
                continue;
            AttributeDeclaration ad = ct.getAttributeDeclaration(attribute.name);
            if (ad == null)
                ad = schema.getAttributeDeclaration(attribute.name);
            if (ad == null)
                continue;

            DataType dt = ad.dataType;
            // The trimmed value is the ID key and the reference text, so " x " and "x" are the
            // same ID.
            String value = attribute.value.trim();
            if (dt instanceof IDType) {
                if (idMap != null) {
                    // A repeated ID adds the element to the existing entry; two elements with id
                    // "x" give one entry holding both.
                    IdEntry entry = idMap.get(value);
                    if (entry == null)
                        idMap.put(value, new IdEntry(value, elem));
                    else
                        entry.addElement(elem);
                }
            } else if (dt instanceof IDREFType) {
                // An empty IDREF value produces no item.
                if (idRefItems != null && value.length() > 0)
                    idRefItems.add(new IdRefItem(elem, value));
            } else if (dt instanceof IDREFSType) {
                // The value is split on runs of whitespace, so "a  b" gives {"a", "b"}; trimming
                // above prevents a leading empty token.
                if (idRefItems != null && value.length() > 0)
                    idRefItems.add(new IdRefItem(elem, value.split("\\s+")));
            }
        }

        return null;
    }
}
