/*
 * A link type that finds links and anchors through declared attribute datatypes: IDREF and IDREFS
 * attributes give references, and ID attributes give anchors. It serves as its own LinkParser, and
 * INSTANCE uses the default link-type name. parseLink scans each attribute field of the element's
 * structure. It adds valid names to refs or ids and messages to errors, then returns the OR of the
 * LINK, ANCHOR and ERROR bits for what it found.
 */
package com.obdelio.xmleditapp.linktype;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.IDDataType;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;

public final class IDLinkType implements LinkType, LinkParser {
    public static final IDLinkType INSTANCE = new IDLinkType();
    
    public final String name; // same as LinkType.getName()

    public IDLinkType() {
        this(Constants.DEFAULT_LINK_TYPE_NAME);
    }

    public IDLinkType(String linkTypeName) {
        this.name = linkTypeName;
    }

    @Override public String getName() {
        return name;
    }

    @Override public boolean hasGlobalRefs() { return true; }

    /**
     * Always answers true: ID and IDREF attributes are found using
     * the element type.
     */
    @Override public boolean needsElementType() { return true; }
    
    @Override public LinkParser getLinkParser() { return this; }

    /**
     * This implementation reads attributes having a ID or
     * IDREF/IDREFS datatype: hard coded W3C/WXS XML Schema semantics.
     */
    @Override public int parseLink(Element elem, ElementType type, Structure struct,
                                   RefList refs, StringList ids, StringList errors) {

        // Collects the LINK, ANCHOR and ERROR bits; 0 means no ID, IDREF or IDREFS value was
        // recorded.
        int flags = 0;

        for (int i = 0, attrCount = struct.attributeFieldCount; i < attrCount; ++i) {
            Name attrQName = struct.attributeNames[i];
            // The attribute type is resolved from the element type by structure field and name,
            // which is why needsElementType answers true.
            AttributeType attrType = type.getAttributeType(struct.attributeFields[i], attrQName);

            if (attrType == null) {
                // Very weird.
                continue;
            }

            DataType type2 = attrType.getAttributeDataType();

            // A null refs skips all IDREF and IDREFS handling; ID handling below does not depend
            // on it.
            if (refs != null) {
                if (type2 instanceof IDREFType) {
                    // The IDREF value is trimmed before the NCName check, so " a1 " is recorded as
                    // "a1".
                    String value = elem.getAttribute(attrQName).trim();

                    if (XMLText.isNCName(value)) { // or isName()?
                        refs.add(null, value);
                        flags |= Constants.LINK;

                    } else {
                        // An invalid value is recorded and flagged only when an errors list is
                        // given; otherwise it is dropped without notice.
                        if (errors != null) {
                            errors.add(Msg.msg("invalidValue", value, "IDREF"));
                            flags |= Constants.ERROR;
                        }
                    }

                } else if (type2 instanceof IDREFSType) {
                    String value = elem.getAttribute(attrQName);
                    // The whole IDREFS value is rejected if the split list is empty or any name in
                    // it is not an NCName; for a list of "a" and "1b", no reference is added at
                    // all.
                    String[] list = XMLText.splitList(value);

                    int nitems = list.length;

                    if (nitems != 0) {
                        for (int j = 0; j < nitems; ++j) {
                            if (!XMLText.isNCName(list[j])) { // or isName()?
                                list = null;
                                break;
                            }
                        }
                    } else {
                        list = null;
                    }

                    if (list == null) {
                        if (errors != null) {
                            errors.add(Msg.msg("invalidValue", value, "IDREFS"));
                            flags |= Constants.ERROR;
                        }
                    } else {
                        // LINK is ORed once per valid name; after the first, repeating it changes
                        // nothing.
                        for (int j = 0; j < nitems; ++j) {
                            refs.add(null, list[j]);
                            flags |= Constants.LINK;
                        }
                    }
                }
            }

            // ID handling runs even when refs is null, and is skipped only when ids is null.
            if (ids != null && type2 instanceof IDDataType) {
                String value = elem.getAttribute(attrQName).trim();

                if (XMLText.isNCName(value)) { // or isName()?
                    ids.add(value);
                    flags |= Constants.ANCHOR;

                } else {
                    if (errors != null) {
                        errors.add(Msg.msg("invalidValue", value, "ID"));
                        flags |= Constants.ERROR;
                    }
                }
            }
        }
        
        return flags;
    }
}
