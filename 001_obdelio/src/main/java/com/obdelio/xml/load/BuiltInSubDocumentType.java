package com.obdelio.xml.load;

import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.SubDocumentType;

/**
 * A grammar used for the documents whose root element is in a namespace and which specify no
 * schema (e.g. the schema for W3C XML Schemas).
 */
public interface BuiltInSubDocumentType
{
    Namespace getTargetNamespace();

    SubDocumentType getSubDocumentType();
}
