package com.obdelio.xml.load;

import com.obdelio.xml.validate.SubDocumentType;

import java.net.URL;
import java.util.List;

/**
 * Loads the schemas detected for documents and keeps them for the next documents.
 */
public interface SubDocumentTypeCache
{
    /**
     * Returns the grammar of spec, null if it cannot be loaded; errors and warnings then tell why.
     */
    SubDocumentType getSubDocumentType(SubDocumentTypeSpec spec, List<LoadError> errors,
                                       List<LoadError> warnings);

    /**
     * Forgets the grammars loaded from these URLs; all of them if urls is null.
     */
    void uncacheSubDocumentTypes(URL[] urls);
}
