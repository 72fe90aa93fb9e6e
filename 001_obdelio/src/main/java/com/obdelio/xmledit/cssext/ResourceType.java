/*
 * Sorts the source of a resource by its schema data type: an attribute or element typed as anyURI,
 * base64Binary or hexBinary gets the matching constant. XML stands for element content with no
 * data type, and UNSPECIFIED covers everything else. toString gives short labels.
 */
package com.obdelio.xmledit.cssext;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.wxs.datatype.AnyURIType;
import com.obdelio.xml.wxs.datatype.Base64BinaryType;
import com.obdelio.xml.wxs.datatype.HexBinaryType;

public enum ResourceType
{
    ANY_URI,
    HEX_BINARY,
    BASE64_BINARY,
    XML,
    UNSPECIFIED;

    public String toString()
    {
        switch (this) {
        case ANY_URI:
            return "anyURI";
        case HEX_BINARY:
            return "hexBinary";
        case BASE64_BINARY:
            return "base64Binary";
        case XML:
            return "XML";
        case UNSPECIFIED:
            return "-";
        }

        return "???";
    }

    public static ResourceType get(Element element, Name attributeName)
    {
        // Stays UNSPECIFIED when a data type is found but is none of the three, or when an
        // attribute has no data type.
        ResourceType resourceType = UNSPECIFIED;

        DataType dataType =
            DocumentTypeUtil.getDataType(element, attributeName);

        if (dataType != null) {
            if (dataType instanceof AnyURIType)
                resourceType = ANY_URI;
            else if (dataType instanceof Base64BinaryType)
                resourceType = BASE64_BINARY;
            else if (dataType instanceof HexBinaryType)
                resourceType = HEX_BINARY;
        } else if (attributeName == null)
            resourceType = XML;

        return resourceType;
    }
}
