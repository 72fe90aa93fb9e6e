/*
 * Shared constants: the property name for a document's link types, the default link-type name, and
 * the combinable bit flags LINK, ANCHOR and ERROR.
 */
package com.obdelio.xmleditapp.linktype;

import com.obdelio.xml.name.Name;

public interface Constants {

    static final Name LINK_TYPES_PROPERTY =
        Name.get(com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "linkTypes");

    static final String DEFAULT_LINK_TYPE_NAME =
        "default";

    static final int LINK = 0x01;

    static final int ANCHOR = 0x02;

    static final int ERROR = 0x04;
}
