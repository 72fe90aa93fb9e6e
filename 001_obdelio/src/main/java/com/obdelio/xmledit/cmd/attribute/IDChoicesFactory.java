package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.IdEntry;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Lists the IDs of a document, the possible values of an IDREF or IDREFS attribute.
 */
final class IDChoicesFactory
{
    private IDChoicesFactory()
    {
    }

    /**
     * Returns one item per ID defined in doc, sorted by ID, each described by the (first) element
     * having this ID. Without a document type, only xml:id attributes are IDs.
     */
    public static SetAttribute.ListItem[] collectItems(Document doc)
    {
        Element root = doc.getRootElement();
        if (root == null)
            return SetAttribute.NO_LIST_ITEMS;

        DocumentType docType = DocumentTypeUtil.getDocumentType(doc);
        if (docType == null)
            docType = AnyDocumentType.INSTANCE;

        HashMap<String, IdEntry> ids = new HashMap<String, IdEntry>();
        docType.collectIds(root, ids);

        SetAttribute.ListItem[] items = new SetAttribute.ListItem[ids.size()];
        int i = 0;
        for (IdEntry entry : ids.values()) {
            items[i++] = new SetAttribute.ListItem(entry.id,
                SetAttribute.getElementDescription(entry.elements[0]));
        }

        if (items.length > 1)
            Arrays.sort(items);
        return items;
    }
}
