package com.obdelio.xmleditapp.docset;

/**
 * Base class of the {@link DocumentSet} implementations.
 */
public abstract class DocumentSetBase implements DocumentSet {
    @Override
    public String toString() {
        return getClass().getName() + "[" + getSpecificationURL() + "]";
    }
}
