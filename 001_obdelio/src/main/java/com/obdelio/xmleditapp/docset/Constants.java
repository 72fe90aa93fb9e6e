package com.obdelio.xmleditapp.docset;

import com.obdelio.xml.name.Name;

public interface Constants {
    /**
     * Document property holding the {@link DocumentSet} the document belongs to.
     */
    static final Name DOCUMENT_SET_PROPERTY =
        Name.get(com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "documentSet");
}
