package com.obdelio.xml.load;

import com.obdelio.xml.validate.SubDocumentType;

import java.io.IOException;
import java.net.URL;

/**
 * Loads W3C XML Schemas. Implemented by com.obdelio.xml.wxs.load.WXSLoaderImpl.
 */
public interface WXSLoader
{
    SubDocumentType loadSubDocumentType(URL schemaURL)
        throws IOException;

    /**
     * Loads the schemas of several namespaces as a single grammar.
     */
    SubDocumentType loadSubDocumentType(NamespaceURLPair[] schemaLocations)
        throws IOException;

    /**
     * The errors of the last load.
     */
    LoadError[] getLoadErrors();

    /**
     * The warnings of the last load.
     */
    LoadError[] getLoadWarnings();
}
