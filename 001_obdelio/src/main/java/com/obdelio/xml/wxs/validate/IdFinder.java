package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.IdEntry;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the elements having an ID attribute of a given value.
 */
final class IdFinder {
    private final Schema schema;

    public IdFinder(Schema schema)
    {
        this.schema = schema;
    }

    /**
     * Returns the elements of the document of node whose ID is value (compared ignoring case
     * unless caseSensitive); null if there is none.
     */
    public Element[] find(Element node, Element ancestor, String value, boolean caseSensitive)
    {
        Map<String, IdEntry> idMap = new HashMap<String, IdEntry>();
        new IdCollector(schema).collect(ancestor, ancestor, idMap, null);

        if (caseSensitive) {
            IdEntry entry = idMap.get(value);
            return (entry == null) ? null : entry.elements;
        }

        for (IdEntry entry : idMap.values())
            if (entry.id.equalsIgnoreCase(value))
                return entry.elements;
        return null;
    }
}
